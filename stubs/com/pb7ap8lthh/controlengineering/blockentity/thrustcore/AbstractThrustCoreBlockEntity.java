// Stand-in for ControlEngineering's AbstractThrustCoreBlockEntity: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.blockentity.thrustcore;

import java.util.List;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreConsumption;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreFrame;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreState;
import com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore.ThrustCorePhysicsControl;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A thrust core block: its control state, the force control on its body and its fuel use.
 */
public abstract class AbstractThrustCoreBlockEntity extends SmartBlockEntity {
    private final ThrustCoreState controlState = new ThrustCoreState();
    private final ThrustCorePhysicsControl force = new ThrustCorePhysicsControl();
    private final ThrustCoreConsumption.Runtime consumptionRuntime = new ThrustCoreConsumption.Runtime();

    protected AbstractThrustCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The frame the core runs this tick. */
    public ThrustCoreFrame frame() {
        return controlState.snapshot();
    }
}

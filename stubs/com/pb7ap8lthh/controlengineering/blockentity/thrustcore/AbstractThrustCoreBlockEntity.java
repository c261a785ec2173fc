// Stand-in for ControlEngineering's AbstractThrustCoreBlockEntity: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.blockentity.thrustcore;

import java.util.List;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreConsumption;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreFrame;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreState;
import com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore.ThrustCorePhysicsControl;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A thrust core block: its control state, the force control on its body and its fuel use.
 */
public abstract class AbstractThrustCoreBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    private final ThrustCoreState controlState = new ThrustCoreState();
    private final ThrustCorePhysicsControl force = new ThrustCorePhysicsControl(this::frame);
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

    /**
     * On the server the core binds its physics control to the body it sits on while it has fuel,
     * and burns a tick of fuel whenever it commands any force.
     */
    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        BodyId body = SynaxisPhysics.bodyAt(level, worldPosition);
        Direction facing = getBlockState().getOptionalValue(BlockStateProperties.FACING).orElse(null);
        if (body == null || facing == null || !consumptionRuntime.canRun()) {
            force.disable();
            return;
        }
        force.bind(body, worldPosition, facing);
        ThrustCoreFrame frame = frame();
        if (frame.thrust() != 0.0 || frame.horizontal() != 0.0 || frame.vertical() != 0.0) consumptionRuntime.consume();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        ThrustCoreFrame frame = controlState.snapshot();
        tag.putDouble("Thrust", frame.thrust());
        tag.putDouble("Horizontal", frame.horizontal());
        tag.putDouble("Vertical", frame.vertical());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        ThrustCoreFrame frame = controlState.snapshot();
        controlState.set(new ThrustCoreFrame(tag.getDouble("Thrust"), tag.getDouble("Horizontal"), tag.getDouble("Vertical"),
                frame.selfOffset(), frame.companionOffset()));
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        force.disable();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        force.disable();
    }

    @Override
    public void remove() {
        super.remove();
        force.disable();
    }

    @Override
    public void destroy() {
        super.destroy();
        force.disable();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        ThrustCoreFrame frame = frame();
        tooltip.add(Component.literal("Thrust " + frame.thrust() + ", horizontal " + frame.horizontal() + ", vertical " + frame.vertical()));
        return true;
    }
}

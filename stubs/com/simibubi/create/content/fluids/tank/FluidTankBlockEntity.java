// Stand-in for Create's FluidTankBlockEntity: only the members this mod calls.
package com.simibubi.create.content.fluids.tank;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * One fluid tank block with its own tank (8 buckets); multiblock joining is not rebuilt.
 */
public class FluidTankBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY_PER_BLOCK = 8000;

    protected final FluidTank tankInventory = new FluidTank(CAPACITY_PER_BLOCK);

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public FluidTank getTankInventory() {
        return tankInventory;
    }

    /** Saves and resends the tank after its content changed. */
    public void notifyMultiUpdated() {
        notifyUpdate();
    }

}

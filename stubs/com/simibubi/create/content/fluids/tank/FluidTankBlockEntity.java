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
 * One block of a fluid tank multiblock: the controller block holds the tank for the whole
 * multiblock (8 buckets a block); the others point at it. Automatic joining is not rebuilt.
 */
public class FluidTankBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY_PER_BLOCK = 8000;

    protected FluidTank tankInventory = new FluidTank(CAPACITY_PER_BLOCK);
    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;
    protected boolean updateConnectivity = true;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public FluidTank getTankInventory() {
        return tankInventory;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Sizes the tank for a multiblock the given number of blocks high, keeping its fluid. */
    public void applyFluidTankSize(int blocks) {
        FluidTank resized = new FluidTank(blocks * width * width * CAPACITY_PER_BLOCK);
        // Fluid above the new capacity is kept here, while Create drains the overflow when the
        // tank shrinks.
        resized.setFluid(tankInventory.getFluid());
        tankInventory = resized;
    }

    /** Stops the tank from re-forming its multiblock on its next update. */
    public void preventConnectivityUpdate() {
        updateConnectivity = false;
    }

    /** Saves and resends the tank after its content changed. */
    public void notifyMultiUpdated() {
        notifyUpdate();
    }

}

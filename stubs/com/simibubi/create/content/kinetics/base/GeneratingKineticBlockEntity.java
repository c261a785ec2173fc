// Stand-in for Create's GeneratingKineticBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kinetic source: it drives its network at its generated speed and adds stress capacity.
 */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getGeneratedSpeed() {
        return 0.0F;
    }

    /** Applies the generated speed to this block and refreshes the capacity it adds. */
    public void updateGeneratedRotation() {
        setSpeed(getGeneratedSpeed());
        if (hasNetwork()) network.updateCapacityFor(this, calculateAddedStressCapacity());
    }
}

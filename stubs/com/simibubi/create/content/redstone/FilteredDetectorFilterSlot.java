// Stand-in for Create's FilteredDetectorFilterSlot: only the members this mod calls.
package com.simibubi.create.content.redstone;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The filter slot of a detector block: on every side but the one it faces (or, when
 * hasSlotAtBottom, also not the bottom).
 */
public class FilteredDetectorFilterSlot extends ValueBoxTransform.Sided {
    private final boolean hasSlotAtBottom;

    public FilteredDetectorFilterSlot(boolean hasSlotAtBottom) {
        this.hasSlotAtBottom = hasSlotAtBottom;
    }

    @Override
    protected boolean isSideActive(BlockState state, Direction direction) {
        Direction facing = DirectedDirectionalBlock.getTargetDirection(state);
        if (direction == facing) return false;
        return hasSlotAtBottom || direction != Direction.DOWN;
    }

    @Override
    protected Vec3 getSouthLocation() {
        return new Vec3(0.5, 0.5, 15.5 / 16.0);
    }
}

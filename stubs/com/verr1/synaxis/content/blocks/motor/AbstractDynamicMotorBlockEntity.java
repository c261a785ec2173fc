// Stand-in for Synaxis's AbstractDynamicMotorBlockEntity: only the members this mod calls.
package com.verr1.synaxis.content.blocks.motor;

import java.util.Optional;

import com.verr1.synaxis.foundation.physics.WorldBlockPos;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A motor block joining two bodies; each constraint it declares is keyed by this block and a name.
 */
public abstract class AbstractDynamicMotorBlockEntity extends BlockEntity {
    private static final String SERVICE = "synaxis:block";

    protected AbstractDynamicMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ConstraintKey constraintKey(String name) {
        return new ConstraintKey(SERVICE, Optional.of(new WorldBlockPos(level.dimension(), worldPosition)), name);
    }
}

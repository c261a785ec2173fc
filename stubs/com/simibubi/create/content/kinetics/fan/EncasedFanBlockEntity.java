// Stand-in for Create's EncasedFanBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;
import dev.ryanhcode.sable.api.block.propeller.BlockEntitySubLevelPropellerActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * An encased fan; on a sub-level it works as a propeller whose thrust grows with its speed and
 * pushes against the direction it blows.
 */
public class EncasedFanBlockEntity extends KineticBlockEntity
        implements BlockEntityPropeller, BlockEntitySubLevelPropellerActor {
    /** Thrust per rpm of rotation speed. */
    public static final double THRUST_PER_RPM = 2.0;

    public EncasedFanBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public Direction getBlockDirection() {
        return getBlockState().getValue(BlockStateProperties.FACING);
    }

    /** Signed: positive speed blows out of the facing side. */
    @Override
    public double getThrust() {
        return getSpeed() * THRUST_PER_RPM;
    }

    @Override
    public boolean isActive() {
        return getSpeed() != 0.0F;
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!isActive()) return;
        Vec3 blowing = Vec3.atLowerCornerOf(getBlockDirection().getNormal());
        applyForces(subLevel, blowing.scale(-1.0), timeStep);
    }
}

// Stand-in for Create's ValueBoxTransform: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Where on a block the value box of a behaviour sits.
 */
public abstract class ValueBoxTransform {
    public float getScale() {
        return 0.5F;
    }

    public abstract Vec3 getLocalOffset(BlockState state);

    public boolean shouldRender(BlockState state) {
        return true;
    }

    /**
     * A box shown on one side at a time: the south location is turned to the side.
     */
    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        public Sided fromSide(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Direction getSide() {
            return direction;
        }

        protected abstract Vec3 getSouthLocation();

        protected boolean isSideActive(BlockState state, Direction direction) {
            return true;
        }

        @Override
        public Vec3 getLocalOffset(BlockState state) {
            Vec3 south = getSouthLocation();
            double x = south.x - 0.5;
            double y = south.y - 0.5;
            double z = south.z - 0.5;
            Vec3 turned = switch (direction) {
                case NORTH -> new Vec3(-x, y, -z);
                case EAST -> new Vec3(z, y, -x);
                case WEST -> new Vec3(-z, y, x);
                case UP -> new Vec3(x, z, -y);
                case DOWN -> new Vec3(x, -z, y);
                default -> new Vec3(x, y, z);
            };
            return turned.add(0.5, 0.5, 0.5);
        }

        @Override
        public boolean shouldRender(BlockState state) {
            return isSideActive(state, direction);
        }
    }
}

// Stand-in for Create's RotatingInstance: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import org.joml.Quaternionf;

/**
 * One rotating model instance: its base orientation, the speed it turns at and whether it shows.
 */
public class RotatingInstance {
    public final Quaternionf rotation = new Quaternionf();
    public float rotationalSpeed;
    private boolean visible = true;

    public RotatingInstance setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Turns the model so that its from face points along the axis (positive direction). */
    public RotatingInstance rotateToFace(Direction from, Direction.Axis axis) {
        Direction to = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        rotation.mul(new Quaternionf().rotationTo(from.getStepX(), from.getStepY(), from.getStepZ(), to.getStepX(),
                to.getStepY(), to.getStepZ()));
        return this;
    }

    public RotatingInstance setRotationalSpeed(float speed) {
        this.rotationalSpeed = speed;
        return this;
    }
}

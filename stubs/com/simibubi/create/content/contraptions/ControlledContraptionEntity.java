// Stand-in for Create's ControlledContraptionEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A contraption turned about one axis through its anchor by the block entity controlling it.
 */
public class ControlledContraptionEntity extends Entity {
    protected Contraption contraption;
    protected Direction.Axis rotationAxis = Direction.Axis.Y;
    protected Vec3 anchorVec = Vec3.ZERO;
    protected float angle;
    protected float prevAngle;
    protected IControlContraption controller;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption, Vec3 anchor, Direction.Axis axis) {
        this.contraption = contraption;
        this.anchorVec = anchor;
        this.rotationAxis = axis;
    }

    public void setController(IControlContraption controller) {
        this.controller = controller;
        controller.attach(this);
    }

    public Vec3 getAnchorVec() {
        return anchorVec;
    }

    public Direction.Axis getRotationAxis() {
        return rotationAxis;
    }

    public void setAngle(float angle) {
        this.prevAngle = this.angle;
        this.angle = angle;
    }

    /** The angle in degrees at the partial tick. */
    public float getAngle(float partialTicks) {
        return prevAngle + (angle - prevAngle) * partialTicks;
    }

    /** Turns a local vector about the rotation axis by the angle at the partial tick. */
    public Vec3 applyRotation(Vec3 localVec, float partialTicks) {
        double radians = Math.toRadians(getAngle(partialTicks));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return switch (rotationAxis) {
            case X -> new Vec3(localVec.x, localVec.y * cos - localVec.z * sin, localVec.y * sin + localVec.z * cos);
            case Y -> new Vec3(localVec.x * cos + localVec.z * sin, localVec.y, -localVec.x * sin + localVec.z * cos);
            case Z -> new Vec3(localVec.x * cos - localVec.y * sin, localVec.x * sin + localVec.y * cos, localVec.z);
        };
    }

    /** A local position (relative to the anchor's block corner) in the world. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 pivot = new Vec3(0.5, 0.5, 0.5);
        return applyRotation(localVec.subtract(pivot), partialTicks).add(pivot).add(anchorVec);
    }
}

// Stand-in for Create's ControlledContraptionEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.Pose3d;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A contraption turned about one axis through its anchor by the block entity controlling it. To
 * the physics it is a kinematic body: its pose relative to its host is the turn about the anchor,
 * and each carried block weighs one unit.
 */
public class ControlledContraptionEntity extends Entity implements KinematicContraption {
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

    protected IControlContraption getController() {
        return controller;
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
        // A plain linear blend, unlike Create, which takes the shorter way round. From 350 to 10
        // degrees, half a tick gives 180 here, not 0.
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

    /** The turn about the rotation axis at the partial tick. */
    public Quaterniond sable$getOrientation(double partial) {
        double radians = Math.toRadians(getAngle((float) partial));
        return switch (rotationAxis) {
            case X -> new Quaterniond().rotationX(radians);
            case Y -> new Quaterniond().rotationY(radians);
            case Z -> new Quaterniond().rotationZ(radians);
        };
    }

    @Override
    public boolean sable$isValid() {
        return !isRemoved() && contraption != null && !contraption.disassembled;
    }

    /** Unit mass per carried block, about the blocks' centre (contraption-local frame). */
    @Override
    public MassTracker sable$getMassTracker() {
        if (contraption == null || contraption.getBlocks().isEmpty()) return null;
        Vector3d center = new Vector3d();
        for (BlockPos pos : contraption.getBlocks().keySet()) center.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        int count = contraption.getBlocks().size();
        center.div(count);
        Matrix3d inertia = new Matrix3d().zero();
        for (BlockPos pos : contraption.getBlocks().keySet()) {
            Vector3d r = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5).sub(center);
            double cube = 1.0 / 6.0;
            inertia.m00 += r.y * r.y + r.z * r.z + cube;
            inertia.m11 += r.x * r.x + r.z * r.z + cube;
            inertia.m22 += r.x * r.x + r.y * r.y + cube;
            inertia.m01 -= r.x * r.y;
            inertia.m02 -= r.x * r.z;
            inertia.m12 -= r.y * r.z;
        }
        inertia.m10 = inertia.m01;
        inertia.m20 = inertia.m02;
        inertia.m21 = inertia.m12;
        return new MassTracker(count, center, inertia);
    }

    /** Pose relative to the host: turned about the anchor block's centre. */
    @Override
    public Pose3d sable$getLocalPose(Pose3d dest, double partialTick) {
        dest.position().set(anchorVec.x + 0.5, anchorVec.y + 0.5, anchorVec.z + 0.5);
        dest.orientation().set(sable$getOrientation(partialTick));
        dest.rotationPoint().set(0.5, 0.5, 0.5);
        dest.scale().set(1.0, 1.0, 1.0);
        return dest;
    }

    /** A local position (relative to the anchor's block corner) in the world. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 pivot = new Vec3(0.5, 0.5, 0.5);
        return applyRotation(localVec.subtract(pivot), partialTicks).add(pivot).add(anchorVec);
    }
}

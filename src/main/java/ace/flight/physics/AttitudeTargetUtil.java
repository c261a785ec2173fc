/*
 * Converts points and directions between a sub-level's body frame and the world, reads its logical
 * or render pose, finds the sub-level that holds a block, entity or vehicle, and builds attitude
 * targets for a flight controller. Sub-levels, poses and the Sable helper are reached through
 * reflection. Pose accessors and position-transform methods are looked up by name and cached per
 * class in ClassValue maps. Point transforms first try the pose's own
 * transformPosition/inverseTransformPosition methods and only then compute the result from
 * position, orientation, scale and rotation point. The attitude helpers rotate the controller's
 * body-forward axis into the world to get level targets, angles and rotation error, and store
 * targets in FlightControllerState fields.
 */
package ace.flight.physics;

import ace.flight.block.CreativeFlightTerminal;
import ace.flight.control.FlightControllerState;
import ace.flight.structure.FlightBodySnapshot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 用 logicalPose 统一封装姿态相关运算：
 *
 * body -> world:
 *   worldPoint = position + orientation * ((bodyPoint - rotationPoint) * scale)
 *
 * world -> body:
 *   bodyPoint = rotationPoint + (orientation^-1 * (worldPoint - position)) / scale
 *
 * 向量旋转时不能减 position：
 *   worldDirection = orientation * bodyDirection
 *   bodyDirection = orientation^-1 * worldDirection
 */
public final class AttitudeTargetUtil {
    /**
     * Squared-length floor, equal to a length of 1e-9. It rejects zero target quaternions and also
     * guards the projected vectors in rollDeg.
     */
    private static final double MIN_QUATERNION_LENGTH_SQUARED = 1.0e-18;
    /**
     * Length threshold used for the horizontal forward vector, the rotation-error sine and each
     * scale component before dividing.
     */
    private static final double VECTOR_EPSILON = 1.0e-9;

    /**
     * Per-class cache of no-argument pose accessors, keyed by method name. A miss is stored as
     * Optional.empty so getMethod is not retried for the same class and name.
     */
    private static final ClassValue<Map<String, Optional<Method>>> POSE_ACCESSORS = new ClassValue<>() {
        @Override
        protected Map<String, Optional<Method>> computeValue(Class<?> type) {
            // Concurrent because computeIfAbsent on this map may run from several threads for the
            // same class.
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * Per-class lists of two-argument position transforms, built once for both names. Map.of makes
     * each entry immutable, and tryPosePositionMethod only reads them.
     */
    private static final ClassValue<Map<String, List<Method>>> POSITION_TRANSFORMS = new ClassValue<>() {
        @Override
        protected Map<String, List<Method>> computeValue(Class<?> type) {
            return Map.of(
                    "transformPosition", findPositionTransforms(type, "transformPosition"),
                    "inverseTransformPosition", findPositionTransforms(type, "inverseTransformPosition")
            );
        }
    };

    private AttitudeTargetUtil() {
    }

    /**
     * Angles in degrees as produced by pitchYawRoll.
     */
    public record AttitudeAngles(double pitch, double yaw, double roll) {
    }

    /**
     * Returns a normalized copy, so callers may change it without touching the pose.
     */
    public static Quaterniond getOrientation(Object subLevel) throws Exception {
        return getPoseOrientation(getLogicalPose(subLevel), "logicalPose");
    }

    /**
     * Copies the current logical pose in one reflection pass.
     */
    public static LogicalPoseSnapshot getLogicalPoseSnapshot(Object subLevel) throws Exception {
        // Reads position and rotation from one pose object instead of calling logicalPose twice.
        Object pose = getLogicalPose(subLevel);
        Vector3d position = getPosePosition(pose);
        Quaterniond rotation = getPoseOrientation(pose, "logicalPose");
        // Flattens the pose into primitives; the rotation is already normalized by
        // getPoseOrientation.
        return new LogicalPoseSnapshot(
                position.x,
                position.y,
                position.z,
                rotation.x,
                rotation.y,
                rotation.z,
                rotation.w
        );
    }

    public record LogicalPoseSnapshot(
            double x,
            double y,
            double z,
            double qx,
            double qy,
            double qz,
            double qw
    ) {
    }

    /**
     * Uses the logical pose when the sub-level has no renderPose accessor; the "renderPose" string
     * only appears in the error message.
     */
    public static Quaterniond getRenderOrientation(Object subLevel) throws Exception {
        return getPoseOrientation(getRenderPoseOrLogical(subLevel), "renderPose");
    }

    /**
     * Rotates in place as a direction, without any position offset. It uses the orientation object
     * exactly as the pose returns it, without the normalized copy getPoseOrientation makes, and
     * looks up transformInverse on every call.
     */
    public static void worldToBody(Object subLevel, Vector3d vector) throws Exception {
        Object orientation = getOrientationObject(subLevel);
        Method transformInverse = orientation.getClass().getMethod("transformInverse", Vector3d.class);
        transformInverse.invoke(orientation, vector);
    }

    /**
     * Forward counterpart of worldToBody, with the same in-place, per-call reflective lookup.
     */
    public static void bodyToWorld(Object subLevel, Vector3d vector) throws Exception {
        Object orientation = getOrientationObject(subLevel);
        Method transform = orientation.getClass().getMethod("transform", Vector3d.class);
        transform.invoke(orientation, vector);
    }

    /**
     * Works on a copy, so the caller's vector is left unchanged.
     */
    public static Vector3d rotateWorldToBody(Object subLevel, Vector3d worldVector) throws Exception {
        Vector3d out = new Vector3d(worldVector);
        worldToBody(subLevel, out);
        return out;
    }

    public static Vector3d rotateBodyToWorld(Object subLevel, Vector3d bodyVector) throws Exception {
        Vector3d out = new Vector3d(bodyVector);
        bodyToWorld(subLevel, out);
        return out;
    }

    /**
     * Same as rotateWorldToBody, but uses the normalized render orientation and falls back to the
     * logical pose.
     */
    public static Vector3d rotateRenderWorldToBody(Object subLevel, Vector3d worldVector) throws Exception {
        Vector3d out = new Vector3d(worldVector);
        getRenderOrientation(subLevel).transformInverse(out);
        return out;
    }

    public static Vector3d rotateRenderBodyToWorld(Object subLevel, Vector3d bodyVector) throws Exception {
        Vector3d out = new Vector3d(bodyVector);
        getRenderOrientation(subLevel).transform(out);
        return out;
    }

    /**
     * Like getLogicalPositionStrict(), but returns the origin when the position can't be read.
     */
    public static Vector3d getLogicalPosition(Object subLevel) {
        // Catches every Throwable, including failures from the snapshot lookup, and answers with
        // the origin.
        try {
            return getLogicalPositionStrict(subLevel);
        } catch (Throwable ignored) {
            return new Vector3d(0.0, 0.0, 0.0);
        }
    }

    /**
     * Prefers the current FlightBodySnapshot over the sub-level's logical pose.
     */
    public static Vector3d getLogicalPositionStrict(Object subLevel) throws Exception {
        // A non-null snapshot wins, and its positionWorld is returned as is; only when it is null
        // is the reflective pose read.
        FlightBodySnapshot snapshot = FlightBodySnapshot.current(subLevel);
        if (snapshot != null) {
            return snapshot.positionWorld();
        }
        return getPosePosition(getLogicalPose(subLevel));
    }

    /**
     * Never throws: any failure reading the render or logical pose drops to getLogicalPosition,
     * which itself ends at the origin.
     */
    public static Vector3d getRenderPosition(Object subLevel) {
        try {
            Object pose = getRenderPoseOrLogical(subLevel);
            return getPosePosition(pose);
        } catch (Throwable ignored) {
            return getLogicalPosition(subLevel);
        }
    }

    public static Vector3d localToWorld(Object subLevel, Vector3d localPoint) throws Exception {
        return localToWorld(subLevel, localPoint, false);
    }

    /**
     * Yields the origin when the pose has no usable rotationPoint accessor.
     */
    public static Vector3d getLogicalRotationPoint(Object subLevel) throws Exception {
        return getPoseRotationPoint(getLogicalPose(subLevel));
    }

    public static Vector3d worldToLocal(Object subLevel, Vector3d worldPoint) throws Exception {
        return worldToLocal(subLevel, worldPoint, false);
    }

    public static Vector3d worldToRenderLocal(Object subLevel, Vector3d worldPoint) throws Exception {
        return worldToLocal(subLevel, worldPoint, true);
    }

    private static Vector3d worldToLocal(Object subLevel, Vector3d worldPoint, boolean renderPose) throws Exception {
        // Chooses the pose first so the pose's own method and the manual formula both use it.
        Object pose = renderPose ? getRenderPoseOrLogical(subLevel) : getLogicalPose(subLevel);

        // A non-null result means the pose's own inverseTransformPosition succeeded, and the
        // manual path is skipped.
        Vector3d transformed = tryInverseTransformPosition(pose, worldPoint);
        if (transformed != null) {
            return transformed;
        }

        // Inverts body-to-world by hand. Example: position (10,0,0), identity orientation, scale
        // 2, rotation point (1,1,1), world (14,0,0) → subtract (4,0,0) → rotate (4,0,0) → divide
        // (2,0,0) → add (3,1,1).
        Quaterniond orientation = getPoseOrientation(pose, "logicalPose");
        Vector3d local = new Vector3d(worldPoint).sub(getPosePosition(pose));
        orientation.transformInverse(local);
        Vector3d scale = getPoseScale(pose);
        // Any scale component near zero yields 0 on that axis rather than dividing by it.
        divideByScale(local, scale);
        local.add(getPoseRotationPoint(pose));
        return local;
    }

    public static Vector3d localToRenderWorld(Object subLevel, Vector3d localPoint) throws Exception {
        return localToWorld(subLevel, localPoint, true);
    }

    /**
     * A terminal block is resolved to its host block entity so the lookup runs on the block that
     * really sits in the sub-level.
     */
    public static Object getContainingSubLevel(Level level, BlockPos pos, BlockEntity blockEntity) throws Exception {
        if (blockEntity instanceof CreativeFlightTerminal terminal) {
            blockEntity = terminal.host();
        }

        // The Sable class is loaded by name and its static HELPER field read, so a missing class
        // or field propagates as an exception.
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);

        // Client-side levels try getContainingClient first; if that finds nothing, the
        // server-style lookups below still run.
        if (level != null && level.isClientSide) {
            Object clientResult = findContainingClient(helper, level, pos, blockEntity);
            if (clientResult != null) {
                return clientResult;
            }
        }

        Object result = findContainingServer(helper, level, pos, blockEntity);
        if (result != null) {
            return result;
        }

        // Reached only when both the block-entity and position lookups returned null or failed.
        throw new IllegalStateException("This block is not on a Sub-Level");
    }
    /**
     * Finds the sub-level containing the entity via any matching Sable getContaining overload.
     */
    public static Object getContainingSubLevel(Entity entity) throws Exception {
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);
        // Scans every public getContaining method taking one parameter that accepts the entity's
        // runtime class. The first non-null, unwrapped result wins, and overloads that throw are
        // skipped.
        for (Method method : helper.getClass().getMethods()) {
            if (!method.getName().equals("getContaining")) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !params[0].isAssignableFrom(entity.getClass())) {
                continue;
            }
            try {
                Object result = unwrapOptional(method.invoke(helper, entity));
                if (result != null) return result;
            } catch (Throwable ignored) {
            }
        }
        throw new IllegalStateException("This entity is not on a Sub-Level");
    }

    /**
     * Finds the sub-level represented by the entity's current vehicle, falling back to
     * the sub-level containing the vehicle itself.
     */
    public static Object getVehicleSubLevel(Entity entity) throws Exception {
        // Fails before any reflection when there is no vehicle.
        if (entity.getVehicle() == null) {
            throw new IllegalStateException("This entity is not riding a vehicle");
        }
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);
        try {
            // Tries the helper's dedicated getVehicleSubLevel first. An absent method, an
            // exception or an empty result all fall through to the vehicle's containing sub-level.
            Object result = helper.getClass().getMethod("getVehicleSubLevel", Entity.class).invoke(helper, entity);
            result = unwrapOptional(result);
            if (result != null) return result;
        } catch (Throwable ignored) {
        }
        // This may itself throw when the vehicle is not on a sub-level.
        return getContainingSubLevel(entity.getVehicle());
    }

    /**
     * Compares by identity, then equals, then getUniqueId. Any null argument, null id or
     * reflection failure counts as different.
     */
    public static boolean sameSubLevel(Object first, Object second) {
        if (first == null || second == null) return false;
        if (first == second || first.equals(second)) return true;
        try {
            Object firstId = first.getClass().getMethod("getUniqueId").invoke(first);
            Object secondId = second.getClass().getMethod("getUniqueId").invoke(second);
            return firstId != null && firstId.equals(secondId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * With no level there is nothing to project from, so a copy of the input comes back unchanged.
     */
    public static Vector3d projectOutOfSubLevel(Level level, Vector3dc position) throws Exception {
        if (level == null) return new Vector3d(position);
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);
        // The helper receives this copy, so the caller's position is never passed to it.
        Vector3d source = new Vector3d(position);

        // First choice: the exact overload that writes into a destination vector.
        try {
            Method exact = helper.getClass().getMethod("projectOutOfSubLevel", Level.class, Vector3dc.class, Vector3d.class);
            Vector3d projected = asVector3d(exact.invoke(helper, level, source, new Vector3d()));
            if (projected != null) return projected;
        } catch (Throwable ignored) {
        }

        // Second choice: the exact two-argument overload.
        try {
            Method exact = helper.getClass().getMethod("projectOutOfSubLevel", Level.class, Vector3dc.class);
            Vector3d projected = asVector3d(exact.invoke(helper, level, source));
            if (projected != null) return projected;
        } catch (Throwable ignored) {
        }

        // Last resort: scans every projectOutOfSubLevel overload, offering the position as a JOML
        // vector or as a Vec3, whichever the second parameter accepts.
        Vec3 mojangPosition = new Vec3(source.x, source.y, source.z);
        for (Method method : helper.getClass().getMethods()) {
            if (!method.getName().equals("projectOutOfSubLevel")) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            // Only two- or three-parameter overloads whose first parameter accepts this level's
            // class are tried.
            if (params.length < 2 || params.length > 3 || !params[0].isAssignableFrom(level.getClass())) {
                continue;
            }
            Object positionArgument;
            if (params[1].isAssignableFrom(source.getClass())) {
                positionArgument = source;
            } else if (params[1].isAssignableFrom(mojangPosition.getClass())) {
                positionArgument = mojangPosition;
            } else {
                continue;
            }
            try {
                Object result;
                if (params.length == 2) {
                    result = method.invoke(helper, level, positionArgument);
                } else if (params[2].isAssignableFrom(Vector3d.class)) {
                    result = method.invoke(helper, level, positionArgument, new Vector3d());
                } else {
                    continue;
                }
                // Results that are neither vector type give null, and the scan moves on to the
                // next overload.
                Vector3d projected = asVector3d(result);
                if (projected != null) return projected;
            } catch (Throwable ignored) {
            }
        }
        // Thrown when no overload produced a vector, including when the matching ones threw.
        throw new IllegalStateException("No compatible Sable projectOutOfSubLevel overload");
    }

    /**
     * Copies either vector type into a new Vector3d. Any other value, including null, gives null.
     */
    private static Vector3d asVector3d(Object value) {
        if (value instanceof Vector3dc vector) return new Vector3d(vector);
        if (value instanceof Vec3 vec) return new Vector3d(vec.x, vec.y, vec.z);
        return null;
    }

    /**
     * Tries the block-entity overload, then the level-and-position overload only when the first
     * returned null. An exception at either step returns null for the whole lookup.
     */
    private static Object findContainingServer(Object helper, Level level, BlockPos pos, BlockEntity blockEntity) {
        try {
            Object result = blockEntity != null
                    ? helper.getClass().getMethod("getContaining", BlockEntity.class).invoke(helper, blockEntity)
                    : null;
            if (result == null && level != null) {
                result = helper.getClass().getMethod("getContaining", Level.class, Vec3i.class).invoke(helper, level, pos);
            }
            return unwrapOptional(result);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans every getContainingClient method. A one-parameter overload is tried with the block
     * entity, and a two-parameter overload with level and position. The caller guarantees level is
     * non-null here.
     */
    private static Object findContainingClient(Object helper, Level level, BlockPos pos, BlockEntity blockEntity) {
        for (Method method : helper.getClass().getMethods()) {
            if (!method.getName().equals("getContainingClient")) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            try {
                Object result = null;
                if (blockEntity != null && params.length == 1 && params[0].isAssignableFrom(blockEntity.getClass())) {
                    result = method.invoke(helper, blockEntity);
                }
                if (result == null && params.length == 2
                        && params[0].isAssignableFrom(level.getClass())
                        && params[1].isAssignableFrom(pos.getClass())) {
                    result = method.invoke(helper, level, pos);
                }
                result = unwrapOptional(result);
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Builds an upright orientation that keeps the current heading: the body-forward axis is
     * rotated into the world, flattened to the horizontal plane and used as one axis of a frame
     * whose Y is world up.
     */
    public static Quaterniond levelOrientationKeepingYaw(Object subLevel, FlightControllerState state) throws Exception {
        Vector3d bodyForward = new Vector3d(state.bodyForwardX, state.bodyForwardY, state.bodyForwardZ);
        Vector3d forwardWorld = rotateBodyToWorld(subLevel, bodyForward);

        // Dropping the vertical part keeps only heading information.
        forwardWorld.y = 0.0;
        // When forward points almost straight up or down, the body-forward X and Z components are
        // used directly as the horizontal heading.
        if (forwardWorld.length() < VECTOR_EPSILON) {
            forwardWorld.set(state.bodyForwardX, 0.0, state.bodyForwardZ);
        }
        forwardWorld.normalize();

        Vector3d localYWorld = new Vector3d(0.0, 1.0, 0.0);
        Vector3d localXWorld;
        Vector3d localZWorld;

        // X-dominant forward axis: forwardWorld times bodyForwardX becomes local X, and Z = X × Y.
        // Example: bodyForward (-1,0,0), forwardWorld (0,0,1) → X (0,0,-1), Z (1,0,0).
        if (Math.abs(state.bodyForwardX) > 0.5) {
            localXWorld = new Vector3d(forwardWorld).mul(state.bodyForwardX);
            localZWorld = new Vector3d(localXWorld).cross(localYWorld, new Vector3d()).normalize();
        } else {
            // Otherwise forward is treated as the local Z axis, scaled by bodyForwardZ so the sign
            // matches, and X = Y × Z keeps the frame right-handed.
            localZWorld = new Vector3d(forwardWorld).mul(state.bodyForwardZ);
            localXWorld = new Vector3d(localYWorld).cross(localZWorld, new Vector3d()).normalize();
        }

        // JOML's Matrix3d constructor takes values column by column, so the local axes become
        // columns: a body-to-world rotation.
        Matrix3d matrix = new Matrix3d(
                localXWorld.x, localXWorld.y, localXWorld.z,
                localYWorld.x, localYWorld.y, localYWorld.z,
                localZWorld.x, localZWorld.y, localZWorld.z
        );

        Quaterniond target = new Quaterniond();
        // getNormalizedRotation normalizes the columns before extracting the quaternion, which
        // absorbs axes that are not exactly unit length.
        matrix.getNormalizedRotation(target);
        return target.normalize();
    }

    /**
     * Pitch is asin of forward's world Y. Yaw is atan2(x, -z), so facing -Z gives 0° and facing +X
     * gives 90°. Roll comes from rollDeg.
     */
    public static AttitudeAngles pitchYawRoll(Object subLevel, FlightControllerState state) throws Exception {
        Vector3d bodyForward = new Vector3d(state.bodyForwardX, state.bodyForwardY, state.bodyForwardZ);
        Vector3d forward = rotateBodyToWorld(subLevel, bodyForward);
        // Body up is taken to be local +Y regardless of the configured forward axis.
        Vector3d up = rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0));

        double pitch = asinDeg(forward.y);
        double yaw = atan2Deg(forward.x, -forward.z);
        double roll = rollDeg(forward, up);
        return new AttitudeAngles(pitch, yaw, roll);
    }

    /**
     * Normalizes first, so a zero quaternion throws before any state field is written. Setting a
     * target also turns levelHold on.
     */
    public static void setTargetOrientation(FlightControllerState state, Quaterniond orientation, String mode, boolean ignoreYawError) {
        Quaterniond target = normalizedTarget(orientation);
        state.targetQx = target.x;
        state.targetQy = target.y;
        state.targetQz = target.z;
        state.targetQw = target.w;
        state.hasTargetOrientation = true;
        state.attitudeTargetMode = mode;
        state.attitudeIgnoreYawError = ignoreYawError;
        state.levelHold = true;
    }

    /**
     * Resets only the flags and mode; the stored quaternion components keep their last values.
     */
    public static void clearTargetOrientation(FlightControllerState state) {
        state.levelHold = false;
        state.hasTargetOrientation = false;
        state.attitudeTargetMode = "none";
        state.attitudeIgnoreYawError = false;
    }

    /**
     * Always returns a normalized copy built from the four stored fields.
     */
    public static Quaterniond getTargetOrientation(FlightControllerState state) {
        return new Quaterniond(state.targetQx, state.targetQy, state.targetQz, state.targetQw).normalize();
    }

    /**
     * Error quaternion target * current⁻¹, expressed in world axes; the conjugate acts as the
     * inverse because both inputs are treated as unit quaternions.
     */
    public static Vector3d rotationErrorWorld(Quaterniond currentOrientation, Quaterniond targetOrientation) {
        Quaterniond qErr = new Quaterniond(targetOrientation)
                .mul(new Quaterniond(currentOrientation).conjugate())
                .normalize();

        // q and -q are the same rotation; forcing w ≥ 0 picks the short way, so the angle stays
        // within [0, π].
        if (qErr.w < 0.0) {
            qErr.x = -qErr.x;
            qErr.y = -qErr.y;
            qErr.z = -qErr.z;
            qErr.w = -qErr.w;
        }

        // Returns a rotation vector, axis times angle in radians. Example: 90° about Y gives qErr
        // (0, 0.707, 0, 0.707), sinHalf 0.707, angle π/2, so the result is (0, π/2, 0).
        double sinHalf = Math.sqrt(qErr.x * qErr.x + qErr.y * qErr.y + qErr.z * qErr.z);
        Vector3d rotErrorWorld = new Vector3d();
        // Below the epsilon the axis is undefined and the error is left as zero.
        if (sinHalf > VECTOR_EPSILON) {
            double angle = 2.0 * Math.atan2(sinHalf, qErr.w);
            rotErrorWorld.set(
                    qErr.x / sinHalf * angle,
                    qErr.y / sinHalf * angle,
                    qErr.z / sinHalf * angle
            );
        }
        return rotErrorWorld;
    }

    /**
     * Rejects lengths below 1e-9 before normalizing, since dividing by such a length is
     * meaningless.
     */
    private static Quaterniond normalizedTarget(Quaterniond orientation) {
        double lengthSquared = orientation.x * orientation.x
                + orientation.y * orientation.y
                + orientation.z * orientation.z
                + orientation.w * orientation.w;
        if (lengthSquared < MIN_QUATERNION_LENGTH_SQUARED) {
            throw new IllegalArgumentException("target quaternion must be non-zero");
        }
        return new Quaterniond(orientation).normalize();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamping keeps rounding just past ±1 from making asin return NaN.
     */
    private static double asinDeg(double value) {
        return Math.toDegrees(Math.asin(clamp(value, -1.0, 1.0)));
    }

    private static double atan2Deg(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Signed roll in degrees about the forward axis, measured against world up.
     * Falls back to atan2(-up.x, up.y) when either projected up vector degenerates.
     */
    private static double rollDeg(Vector3d forward, Vector3d up) {
        // A zero forward vector has no roll axis, so the roll is 0.
        Vector3d f = new Vector3d(forward);
        if (f.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED) {
            return 0.0;
        }
        f.normalize();

        // Projects world up and body up onto the plane perpendicular to forward so the two can be
        // compared as a rotation about forward.
        Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(f).mul(f.y));
        Vector3d actualUp = new Vector3d(up).sub(new Vector3d(f).mul(up.dot(f)));

        // Forward near vertical collapses the reference up, so the simpler atan2(-up.x, up.y) is
        // used instead.
        if (referenceUp.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED
                || actualUp.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED) {
            return atan2Deg(-up.x, up.y);
        }

        referenceUp.normalize();
        actualUp.normalize();

        // The sine comes from the triple product and is negated at the end. Example: forward
        // (0,0,-1), up (1,0,0) → sin 1, cos 0 → -90°.
        double sin = f.dot(referenceUp.cross(actualUp, new Vector3d()));
        double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.toDegrees(Math.atan2(sin, cos));
    }

    /**
     * The accessor is cached per class; exceptions from invoke propagate.
     */
    private static Object getLogicalPose(Object subLevel) throws Exception {
        return poseAccessor(subLevel.getClass(), "logicalPose").invoke(subLevel);
    }

    /**
     * Only a missing renderPose accessor falls back; exceptions thrown by an existing accessor
     * propagate.
     */
    private static Object getRenderPoseOrLogical(Object subLevel) throws Exception {
        try {
            return poseAccessor(subLevel.getClass(), "renderPose").invoke(subLevel);
        } catch (NoSuchMethodException ignored) {
            return getLogicalPose(subLevel);
        }
    }

    /**
     * Returns the raw orientation object, not a copy; worldToBody and bodyToWorld rely on its own
     * transform methods.
     */
    private static Object getOrientationObject(Object subLevel) throws Exception {
        Object pose = getLogicalPose(subLevel);
        return poseAccessor(pose.getClass(), "orientation").invoke(pose);
    }

    /**
     * Accepts any Quaterniondc and returns a normalized copy. poseName is used only in the error
     * message.
     */
    private static Quaterniond getPoseOrientation(Object pose, String poseName) throws Exception {
        Object orientation = poseAccessor(pose.getClass(), "orientation").invoke(pose);
        if (orientation instanceof Quaterniond quaternion) {
            return new Quaterniond(quaternion).normalize();
        }
        if (orientation instanceof Quaterniondc quaternionc) {
            return new Quaterniond(quaternionc).normalize();
        }
        throw new IllegalStateException(poseName + "().orientation() is not Quaterniond");
    }

    /**
     * Returns a copy, so callers can change the result without moving the pose.
     */
    private static Vector3d getPosePosition(Object pose) throws Exception {
        Object posObj = poseAccessor(pose.getClass(), "position").invoke(pose);
        if (posObj instanceof Vector3d vector) {
            return new Vector3d(vector);
        }
        if (posObj instanceof Vector3dc vectorc) {
            return new Vector3d(vectorc);
        }
        throw new IllegalStateException("pose.position() is not Vector3d");
    }

    /**
     * Mirrors worldToLocal: the pose's own transformPosition is tried first, then the manual
     * formula.
     */
    private static Vector3d localToWorld(Object subLevel, Vector3d localPoint, boolean renderPose) throws Exception {
        Object pose = renderPose ? getRenderPoseOrLogical(subLevel) : getLogicalPose(subLevel);

        Vector3d transformed = tryTransformPosition(pose, localPoint);
        if (transformed != null) {
            return transformed;
        }

        Quaterniond orientation = getPoseOrientation(pose, renderPose ? "renderPose" : "logicalPose");
        // The order matters: subtract the rotation point, scale, rotate, then translate. The
        // worldToLocal example maps (3,1,1) back to (14,0,0).
        Vector3d world = new Vector3d(localPoint).sub(getPoseRotationPoint(pose)).mul(getPoseScale(pose));
        orientation.transform(world);
        world.add(getPosePosition(pose));
        return world;
    }

    private static Vector3d tryTransformPosition(Object pose, Vector3d localPoint) {
        return tryPosePositionMethod(pose, "transformPosition", localPoint);
    }

    private static Vector3d tryInverseTransformPosition(Object pose, Vector3d worldPoint) {
        return tryPosePositionMethod(pose, "inverseTransformPosition", worldPoint);
    }

    /**
     * Looks up each accessor once per class and name. Later misses rethrow NoSuchMethodException
     * from the cached empty entry without calling getMethod again.
     */
    private static Method poseAccessor(Class<?> type, String name) throws NoSuchMethodException {
        Optional<Method> method = POSE_ACCESSORS.get(type).computeIfAbsent(name, key -> {
            try {
                return Optional.of(type.getMethod(key));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        });
        if (method.isEmpty()) {
            throw new NoSuchMethodException(type.getName() + "." + name + "()");
        }
        return method.get();
    }

    /**
     * Collects public overloads with two parameters that both accept a Vector3d, matching how
     * tryPosePositionMethod calls them with (input copy, destination).
     */
    private static List<Method> findPositionTransforms(Class<?> type, String methodName) {
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 2
                    && params[0].isAssignableFrom(Vector3d.class)
                    && params[1].isAssignableFrom(Vector3d.class)) {
                methods.add(method);
            }
        }
        try {
            methods.add(type.getMethod(methodName, Vector3d.class, Vector3d.class));
        } catch (NoSuchMethodException ignored) {
        }
        // Immutable, so the cached list can be shared across threads.
        return List.copyOf(methods);
    }

    /**
     * Each candidate gets a fresh copy of the point and a new destination. The first vector result
     * is copied and returned. Exceptions or other results move on to the next method, and null
     * means none worked.
     */
    private static Vector3d tryPosePositionMethod(Object pose, String methodName, Vector3d point) {
        for (Method method : POSITION_TRANSFORMS.get(pose.getClass()).get(methodName)) {
            try {
                Object result = method.invoke(pose, new Vector3d(point), new Vector3d());
                if (result instanceof Vector3d vector) return new Vector3d(vector);
                if (result instanceof Vector3dc vectorc) return new Vector3d(vectorc);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * A missing accessor, a failing call or a non-vector value all give the origin, so no
     * rotation-point offset is applied.
     */
    private static Vector3d getPoseRotationPoint(Object pose) {
        try {
            Object point = poseAccessor(pose.getClass(), "rotationPoint").invoke(pose);
            if (point instanceof Vector3d vector) return new Vector3d(vector);
            if (point instanceof Vector3dc vectorc) return new Vector3d(vectorc);
        } catch (Throwable ignored) {
        }
        return new Vector3d();
    }

    /**
     * Defaults to unit scale, so without a scale accessor points are neither stretched nor shrunk.
     */
    private static Vector3d getPoseScale(Object pose) {
        try {
            Object scale = poseAccessor(pose.getClass(), "scale").invoke(pose);
            if (scale instanceof Vector3d vector) return new Vector3d(vector);
            if (scale instanceof Vector3dc vectorc) return new Vector3d(vectorc);
        } catch (Throwable ignored) {
        }
        return new Vector3d(1.0, 1.0, 1.0);
    }

    /**
     * Divides component-wise, treating near-zero scale as 0. Example: value (4,3,5), scale (2,0,1)
     * → (2,0,5).
     */
    private static void divideByScale(Vector3d value, Vector3d scale) {
        value.x = Math.abs(scale.x) > VECTOR_EPSILON ? value.x / scale.x : 0.0;
        value.y = Math.abs(scale.y) > VECTOR_EPSILON ? value.y / scale.y : 0.0;
        value.z = Math.abs(scale.z) > VECTOR_EPSILON ? value.z / scale.z : 0.0;
    }

    /**
     * Optionals become their value or null, and other values pass through, so callers only need a
     * null check.
     */
    private static Object unwrapOptional(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return value;
    }
}

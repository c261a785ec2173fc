package ace.flight.physics;

import ace.flight.compat.pocket.PocketPhysicsCompat;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.structure.FlightBodySnapshot;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FlightPhysicsController {
    private FlightPhysicsController() {}

    /**
     * Mass properties that the getters return for one sub-level while the override is active,
     * matched by object identity rather than equals.
     */
    public record BodyStateOverride(
        Object subLevel,
        double mass,
        Vector3d centerOfMass,
        Matrix3d inertiaTensor
    ) {}

    /**
     * Per-thread, so an override set on one thread never affects mass lookups on another.
     */
    private static final ThreadLocal<BodyStateOverride> BODY_STATE_OVERRIDE =
        new ThreadLocal<>();

    /**
     * Returns the active override only when it was made for this exact sub-level instance, so
     * other bodies queried during the same action still use their real mass data.
     */
    public static BodyStateOverride getBodyStateOverride(Object subLevel) {
        final BodyStateOverride override = BODY_STATE_OVERRIDE.get();
        return override != null && override.subLevel() == subLevel
            ? override
            : null;
    }

    /**
     * Installs the override for the duration of the action and then restores whatever was there
     * before, so nested calls unwind correctly even if the action throws. Passing a null override
     * clears any outer override for the duration of the action.
     */
    public static void withBodyStateOverride(
        final Object subLevel,
        final BodyStateOverride override,
        final Runnable action
    ) {
        final BodyStateOverride previous = BODY_STATE_OVERRIDE.get();

        if (override == null) {
            BODY_STATE_OVERRIDE.remove();
        } else {
            BODY_STATE_OVERRIDE.set(override);
        }

        try {
            action.run();
        } finally {
            if (previous == null) {
                BODY_STATE_OVERRIDE.remove();
            } else {
                BODY_STATE_OVERRIDE.set(previous);
            }
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the rotation vector that turns current onto target: the unit rotation axis scaled by
     * the angle in radians. For example, current (1,0,0) and target (0,1,0) give sin 1 and cos 0,
     * so the result is (0,0,π/2). A zero or near-zero input returns the zero vector.
     */
    static Vector3d axisAlignmentErrorWorld(Vector3d current, Vector3d target) {
        if (current.lengthSquared() < 1e-12 || target.lengthSquared() < 1e-12) return new Vector3d();
        Vector3d c = new Vector3d(current).normalize();
        Vector3d t = new Vector3d(target).normalize();
        // The dot product is clamped because rounding can push it slightly outside [-1,1].
        double cos = clamp(c.dot(t), -1.0, 1.0);
        Vector3d cross = c.cross(t, new Vector3d());
        double sin = cross.length();
        // When the vectors are parallel the cross product gives no axis, so same-direction vectors
        // need no rotation and opposite ones fall through to the fallback below.
        if (sin < 1e-9) {
            if (cos > 0.0) return new Vector3d();
            // For opposite vectors any perpendicular axis works with angle π. World Y is chosen
            // unless current is close to Y: current (0,1,0) uses (1,0,0), giving axis (0,0,-1) and
            // the result (0,0,-π).
            Vector3d fallback = Math.abs(c.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
            return c.cross(fallback, new Vector3d()).normalize().mul(Math.PI);
        }
        // Scaling the unnormalised cross product by angle/sin normalises it and applies the angle
        // in one step.
        return cross.mul(Math.atan2(sin, cos) / sin);
    }

    /**
     * Reads the mass through the sub-level's mass tracker by reflection. It returns 1000 when any
     * lookup fails or the value is not a Number.
     */
    public static double getMass(Object subLevel) {
        final BodyStateOverride override = getBodyStateOverride(subLevel);
        if (override != null) return override.mass();
        try {
            Object md = subLevel.getClass().getMethod("getMassTracker").invoke(subLevel);
            Object v = md.getClass().getMethod("getMass").invoke(md);
            if (!(v instanceof Number n)) return 1000.0;
            return n.doubleValue();
        } catch (Throwable t) {
            return 1000.0;
        }
    }

    /**
     * Tries the mass tracker's centre of mass first and then the self mass tracker's. It returns
     * the origin if neither is a Vector3dc or reflection fails. The result is always a new vector.
     */
    public static Vector3d getMassCenter(Object subLevel) {
        final BodyStateOverride override = getBodyStateOverride(subLevel);
        if (override != null) return new Vector3d(override.centerOfMass());
        try {
            Object md = subLevel.getClass().getMethod("getMassTracker").invoke(subLevel);
            Object com = md.getClass().getMethod("getCenterOfMass").invoke(md);
            if (com instanceof Vector3dc v) return new Vector3d(v);

            Object selfTracker = md.getClass().getMethod("getSelfMassTracker").invoke(md);
            Object selfCom = selfTracker.getClass().getMethod("getCenterOfMass").invoke(selfTracker);
            if (selfCom instanceof Vector3dc v) return new Vector3d(v);
        } catch (Throwable ignored) {}
        return new Vector3d(0.0, 0.0, 0.0);
    }

    public static Vector3d getLogicalPosition(Object subLevel) {
        return AttitudeTargetUtil.getLogicalPosition(subLevel);
    }

    /**
     * Scans the public static one-argument "of" factories on RigidBodyHandle for one that accepts
     * this sub-level's runtime class, and returns the first valid handle produced. It throws if
     * none qualifies.
     */
    public static RigidBodyHandle getHandle(Object subLevel) throws Exception {
        for (Method m : RigidBodyHandle.class.getMethods()) {
            if (!m.getName().equals("of") || !Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 1) continue;
            if (!m.getParameterTypes()[0].isAssignableFrom(subLevel.getClass())) continue;
            Object h = m.invoke(null, subLevel);
            if (h instanceof RigidBodyHandle handle && handle.isValid()) return handle;
        }
        throw new IllegalStateException("No valid RigidBodyHandle for sub-level");
    }

    /**
     * Falls back to the identity matrix when the tensor cannot be read. A copy is always returned,
     * so callers may transform or scale it freely.
     */
    public static Matrix3d getInertiaTensor(Object subLevel) {
        final BodyStateOverride override = getBodyStateOverride(subLevel);
        if (override != null) return new Matrix3d(override.inertiaTensor());
        try {
            Object md = subLevel.getClass().getMethod("getMassTracker").invoke(subLevel);
            Object inertia = md.getClass().getMethod("getInertiaTensor").invoke(md);
            if (inertia instanceof Matrix3d m) return new Matrix3d(m);
            if (inertia instanceof Matrix3dc m) return new Matrix3d(m);
        } catch (Throwable ignored) {}
        return new Matrix3d().identity();
    }

    private static Object getLevel(Object subLevel) {
        try {
            return subLevel.getClass().getMethod("getLevel").invoke(subLevel);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks the dimension gravity up by class name and invokes the first public one-argument
     * getGravity statically with the level. Only a Vector3d result is accepted; otherwise it uses
     * straight-down gravity, so fallbackG 9.8 gives (0,-9.8,0).
     */
    public static Vector3d getGravityWorld(Object subLevel, double fallbackG) {
        try {
            Object level = getLevel(subLevel);
            if (level == null) return new Vector3d(0.0, -fallbackG, 0.0);

            Class<?> cls = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");
            for (Method m : cls.getMethods()) {
                if (!m.getName().equals("getGravity")) continue;
                if (m.getParameterCount() != 1) continue;
                Object gv = m.invoke(null, level);
                if (gv instanceof Vector3d v) return new Vector3d(v);
            }
        } catch (Throwable ignored) {}
        return new Vector3d(0.0, -fallbackG, 0.0);
    }

    /**
     * Only a ServerLevel is queried. A missing level, a non-finite drag or any exception yields
     * fallbackDrag.
     */
    public static double getUniversalDrag(Object subLevel, double fallbackDrag) {
        try {
            Object level = getLevel(subLevel);
            if (!(level instanceof ServerLevel serverLevel)) return fallbackDrag;

            double drag = DimensionPhysicsData.getUniversalDrag(serverLevel);
            if (!Double.isFinite(drag)) return fallbackDrag;
            return drag;
        } catch (Throwable ignored) {
            return fallbackDrag;
        }
    }

    /**
     * Runs one control tick. Linear impulses from altitude hold, horizontal coupling, hover and
     * the hover damper are summed in body frame into impulseBody, and angular ones into
     * angularImpulseBody, then both are applied together once. Any exception aborts the tick
     * silently with nothing applied, except a point-force hover impulse that was already
     * submitted.
     */
    public static void physicsTick(BlockEntity be, Object subLevel, RigidBodyHandle handle, double dt) {
        final FlightControllerState c = FlightControllerStore.get(be);
        if (!c.enabled) return;

        try {
            final Vector3d vWorld = handle.getLinearVelocity(new Vector3d());
            final Vector3d wWorld = handle.getAngularVelocity(new Vector3d());

            // Copies are taken because worldToBody converts in place, and vWorld is still needed
            // in world frame for altitude damping and horizontal coupling.
            final Vector3d vBody = new Vector3d(vWorld);
            final Vector3d wBody = new Vector3d(wWorld);
            AttitudeTargetUtil.worldToBody(subLevel, vBody);
            AttitudeTargetUtil.worldToBody(subLevel, wBody);

            // Body-frame velocity errors against the target. They are computed up front but only
            // consumed by the hover damper.
            final double evx = c.targetVx - vBody.x;
            final double evy = c.targetVy - vBody.y;
            final double evz = c.targetVz - vBody.z;

            final double mass = getMass(subLevel);

            final Vector3d impulseBody = new Vector3d();
            // Altitude hold cancels gravity scaled by hoverScale and adds a PD vertical
            // acceleration. For example, target 100, y 90, altitudeKp 2, altitudeKd 1 and vertical
            // speed 3 give 2·10 − 1·3 = 17.
            if (c.altitudeHold) {
                final Vector3d position = AttitudeTargetUtil.getLogicalPosition(subLevel);
                final Vector3d gravityWorld = getGravityWorld(subLevel, c.g);
                final double altitudeError = c.targetAltitude - position.y;
                double commandAccel = c.altitudeKp * altitudeError - c.altitudeKd * vWorld.y;
                // In minimum mode the controller only pushes up, and only while below the target.
                // At y 110 the error is −10, so the command becomes 0 and the body may drift down
                // toward the target.
                if (c.altitudeMinimumMode) {
                    if (altitudeError <= 0.0) commandAccel = 0.0;
                    else commandAccel = Math.max(0.0, commandAccel);
                }
                c.lastGravityMagnitude = gravityWorld.length();
                c.lastAltitudeError = c.altitudeMinimumMode ? Math.max(0.0, altitudeError) : altitudeError;
                c.lastAltitudeCommandAccel = commandAccel;
                c.lastLiftMagnitude = mass * c.lastGravityMagnitude * c.hoverScale;
                // Impulse is force times dt. With gravity (0,-9.8,0), mass 1000, hoverScale 1 and
                // dt 0.05 this gives (0,490,0); the command of 17 then adds 1000·17·0.05 = 850 to
                // y.
                final Vector3d altitudeImpulseWorld = gravityWorld.mul(-mass * c.hoverScale * dt, new Vector3d());
                altitudeImpulseWorld.y += mass * commandAccel * dt;

                final Vector3d altitudeImpulseBody = new Vector3d(altitudeImpulseWorld);
                AttitudeTargetUtil.worldToBody(subLevel, altitudeImpulseBody);
                impulseBody.add(altitudeImpulseBody);
                // The altitude velocity derivative history is cleared on every tick that altitude
                // hold runs.
                c.altitudeVelocityHasLastEX = false;
                c.altitudeVelocityHasLastEZ = false;
            }
            // Switching coupling off wipes its derivative history, so re-enabling it starts with a
            // zero derivative term instead of a jump.
            if (c.horizontalMotionCoupling) {
                addHorizontalMotionCouplingImpulse(c, subLevel, vWorld, mass, dt, impulseBody);
            } else {
                resetHorizontalMotionCoupling(c);
            }

            // Hover also cancels gravity, but skips its anti-gravity impulse when altitudeHold
            // already applies one.
            if (c.hover) {
                // Gravity magnitude and lift diagnostics are recorded here even when altitude hold
                // already set them, with the same values.
                final Vector3d gravityWorld = getGravityWorld(subLevel, c.g);
                c.lastGravityMagnitude = gravityWorld.length();
                c.lastLiftMagnitude = mass * c.lastGravityMagnitude * c.hoverScale;

                final Vector3d antiGravityImpulseWorld = gravityWorld.mul(-mass * c.hoverScale * dt, new Vector3d());

                if (c.altitudeHold) {
                    // Altitude hold already applied the anti-gravity impulse above.
                } else if (c.usePointForceHover) {
                    final Vector3d point = getMassCenter(subLevel);
                    final Vector3d antiGravityImpulseBody = new Vector3d(antiGravityImpulseWorld);
                    AttitudeTargetUtil.worldToBody(subLevel, antiGravityImpulseBody);
                    applyPointForce(subLevel, handle, point, antiGravityImpulseBody);
                } else {
                    final Vector3d antiGravityImpulseBody = new Vector3d(antiGravityImpulseWorld);
                    AttitudeTargetUtil.worldToBody(subLevel, antiGravityImpulseBody);
                    impulseBody.add(antiGravityImpulseBody);
                }

                // PID on the body-frame velocity error, scaled by mass so the gains act as
                // accelerations. The derivative term stays zero until a previous error exists and
                // whenever dt is effectively zero.
                if (c.hoverDamper) {
                    double dex = 0.0, dey = 0.0, dez = 0.0;

                    if (dt > 1e-9) {
                        if (c.linHasLastEX) dex = (evx - c.linLastEX) / dt;
                        if (c.linHasLastEY) dey = (evy - c.linLastEY) / dt;
                        if (c.linHasLastEZ) dez = (evz - c.linLastEZ) / dt;
                    }

                    c.linLastEX = evx; c.linLastEY = evy; c.linLastEZ = evz;
                    c.linHasLastEX = true; c.linHasLastEY = true; c.linHasLastEZ = true;

                    // The integral is clamped to ±linIMax on each axis to bound windup; for
                    // example, with linIMax 2 an accumulated 3.5 is cut back to 2.
                    c.linIX += evx * dt; c.linIY += evy * dt; c.linIZ += evz * dt;
                    c.linIX = Math.max(-c.linIMax, Math.min(c.linIMax, c.linIX));
                    c.linIY = Math.max(-c.linIMax, Math.min(c.linIMax, c.linIY));
                    c.linIZ = Math.max(-c.linIMax, Math.min(c.linIMax, c.linIZ));

                    final Vector3d dampingImpulseBody = new Vector3d(
                        mass * (c.linKpX * evx + c.linKiX * c.linIX + c.linKdX * dex) * dt,
                        mass * (c.linKpY * evy + c.linKiY * c.linIY + c.linKdY * dey) * dt,
                        mass * (c.linKpZ * evz + c.linKiZ * c.linIZ + c.linKdZ * dez) * dt
                    );

                    impulseBody.add(dampingImpulseBody);
                }
            }

            // The body inertia tensor is multiplied by each commanded angular acceleration to turn
            // it into a torque; multiplying by dt then gives the angular impulse.
            final Matrix3d inertiaBody = getInertiaTensor(subLevel);

            final Vector3d angularImpulseBody = new Vector3d();
            // The plain angular-rate hold runs only while hover is on and level hold is off, since
            // level hold supplies its own attitude torque.
            if (c.hover && !c.levelHold) {
                final double ewx = c.targetWx - wBody.x;
                final double ewy = c.targetWy - wBody.y;
                final double ewz = c.targetWz - wBody.z;

                final Vector3d angularCmdBody = new Vector3d(c.kwx * ewx, c.kwy * ewy, c.kwz * ewz);
                angularImpulseBody.add(inertiaBody.transform(angularCmdBody, new Vector3d()).mul(dt));
            }

            if (c.angularVelocityCoupling) {
                final Vector3d angularVelocityTorque = computeAngularVelocityCouplerTorque(c, wBody, inertiaBody, dt);
                angularImpulseBody.add(angularVelocityTorque.mul(dt, new Vector3d()));
            } else {
                resetAngularVelocityCoupling(c);
            }

            if (c.levelHold && c.hasTargetOrientation) {
                final Vector3d levelTorque = computeLevelHoldTorque(subLevel, handle, c);
                angularImpulseBody.add(levelTorque.mul(dt, new Vector3d()));
            }

            // The third argument is true only when either impulse is non-negligible, with a
            // magnitude threshold of about 1e-9.
            handle.applyLinearAndAngularImpulse(
                impulseBody,
                angularImpulseBody,
                impulseBody.lengthSquared() > 1e-18 || angularImpulseBody.lengthSquared() > 1e-18
            );
        } catch (Throwable ignored) {}
    }

    /**
     * PD attitude torque: levelKp times rotation error minus levelKd times angular velocity, per
     * body axis, mapped through inertia. It returns zero unless level hold is on and a target
     * orientation exists.
     */
    public static Vector3d computeLevelHoldTorque(Object subLevel, RigidBodyHandle handle, FlightControllerState c) throws Exception {
        if (!c.levelHold || !c.hasTargetOrientation) {
            return new Vector3d();
        }

        Vector3d wBody = handle.getAngularVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, wBody);

        final Matrix3d inertiaBody = getInertiaTensor(subLevel);
        final Vector3d rotErrorBody;
        // In yaw-ignoring mode the target is only to bring body up onto world up, so heading is
        // free. The yaw command below is also forced to zero in that mode.
        if (c.attitudeIgnoreYawError) {
            final Vector3d bodyUpWorld = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0));
            final Vector3d rotErrorWorld = axisAlignmentErrorWorld(bodyUpWorld, new Vector3d(0.0, 1.0, 0.0));
            rotErrorBody = new Vector3d(rotErrorWorld);
            AttitudeTargetUtil.worldToBody(subLevel, rotErrorBody);
        } else {
            final Quaterniond qCurrent = AttitudeTargetUtil.getOrientation(subLevel);
            final Quaterniond qTarget = AttitudeTargetUtil.getTargetOrientation(c);
            final Vector3d rotErrorWorld = AttitudeTargetUtil.rotationErrorWorld(qCurrent, qTarget);
            rotErrorBody = new Vector3d(rotErrorWorld);
            AttitudeTargetUtil.worldToBody(subLevel, rotErrorBody);
        }
        final double yawCommand = c.attitudeIgnoreYawError
            ? 0.0
            : (c.levelKp * rotErrorBody.y - c.levelKd * wBody.y);
        final Vector3d levelCmdBody = new Vector3d(
            c.levelKp * rotErrorBody.x - c.levelKd * wBody.x,
            yawCommand,
            c.levelKp * rotErrorBody.z - c.levelKd * wBody.z
        );

        return inertiaBody.transform(levelCmdBody, new Vector3d());
    }

    /**
     * Drives world horizontal velocity toward zero, so the error is just the negated velocity and
     * the world Y component is left untouched. For example, vWorld.x 2, Kp 1, mass 1000 and dt
     * 0.05 give a world X impulse of −100 before conversion to body frame.
     */
    private static void addHorizontalMotionCouplingImpulse(
        FlightControllerState c,
        Object subLevel,
        Vector3d vWorld,
        double mass,
        double dt,
        Vector3d impulseBody
    ) throws Exception {
        final double vex = -vWorld.x;
        final double vez = -vWorld.z;
        double dvx = 0.0;
        double dvz = 0.0;

        // Derivative of the error over the tick. It stays zero on the first sample after a reset
        // or when dt is too small to divide by.
        if (dt > 1e-9) {
            if (c.horizontalMotionHasLastEX) dvx = (vex - c.horizontalMotionLastEX) / dt;
            if (c.horizontalMotionHasLastEZ) dvz = (vez - c.horizontalMotionLastEZ) / dt;
        }

        c.horizontalMotionLastEX = vex;
        c.horizontalMotionLastEZ = vez;
        c.horizontalMotionHasLastEX = true;
        c.horizontalMotionHasLastEZ = true;

        final Vector3d dampingImpulseWorld = new Vector3d(
            mass * (c.horizontalMotionKp * vex + c.horizontalMotionKd * dvx) * dt,
            0.0,
            mass * (c.horizontalMotionKp * vez + c.horizontalMotionKd * dvz) * dt
        );

        final Vector3d dampingImpulseBody = new Vector3d(dampingImpulseWorld);
        AttitudeTargetUtil.worldToBody(subLevel, dampingImpulseBody);
        impulseBody.add(dampingImpulseBody);
    }

    /**
     * Clears the derivative history so the next coupled tick starts without a derivative term.
     */
    public static void resetHorizontalMotionCoupling(FlightControllerState c) {
        c.horizontalMotionHasLastEX = false;
        c.horizontalMotionHasLastEZ = false;
        c.horizontalMotionLastEX = 0.0;
        c.horizontalMotionLastEZ = 0.0;
    }

    /**
     * Reads the current angular velocity and inertia, then delegates to the shared PD law below.
     * The result is a torque, so the caller must scale it by dt to get an impulse.
     */
    public static Vector3d computeAngularVelocityCouplerTorque(
        Object subLevel,
        RigidBodyHandle handle,
        FlightControllerState c,
        double dt
    ) throws Exception {
        Vector3d wBody = handle.getAngularVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, wBody);

        final Matrix3d inertiaBody = getInertiaTensor(subLevel);
        return computeAngularVelocityCouplerTorque(c, wBody, inertiaBody, dt);
    }

    /**
     * PD angular-rate controller per body axis, with the targets clamped by angularVelocityMax. A
     * disabled axis gets zero error and zero derivative, and its history flag is cleared so
     * re-enabling starts fresh.
     */
    private static Vector3d computeAngularVelocityCouplerTorque(
        FlightControllerState c,
        Vector3d wBody,
        Matrix3d inertiaBody,
        double dt
    ) {
        // A non-positive maximum means no clamping; see clampTargetAngularVelocity.
        final double maxTarget = Math.max(0.0, c.angularVelocityMax);
        final double targetX = clampTargetAngularVelocity(c.targetWx, maxTarget);
        final double targetY = clampTargetAngularVelocity(c.targetWy, maxTarget);
        final double targetZ = clampTargetAngularVelocity(c.targetWz, maxTarget);

        final double ex = c.enableWx ? targetX - wBody.x : 0.0;
        final double ey = c.enableWy ? targetY - wBody.y : 0.0;
        final double ez = c.enableWz ? targetZ - wBody.z : 0.0;

        double dex = 0.0;
        double dey = 0.0;
        double dez = 0.0;
        if (dt > 1e-9) {
            if (c.enableWx && c.angularVelocityHasLastEX) dex = (ex - c.angularVelocityLastEX) / dt;
            if (c.enableWy && c.angularVelocityHasLastEY) dey = (ey - c.angularVelocityLastEY) / dt;
            if (c.enableWz && c.angularVelocityHasLastEZ) dez = (ez - c.angularVelocityLastEZ) / dt;
        }

        // The last error is stored only for enabled axes. Disabled axes drop the has-last flag, so
        // a stale value is never differentiated against.
        if (c.enableWx) {
            c.angularVelocityLastEX = ex;
            c.angularVelocityHasLastEX = true;
        } else {
            c.angularVelocityHasLastEX = false;
        }
        if (c.enableWy) {
            c.angularVelocityLastEY = ey;
            c.angularVelocityHasLastEY = true;
        } else {
            c.angularVelocityHasLastEY = false;
        }
        if (c.enableWz) {
            c.angularVelocityLastEZ = ez;
            c.angularVelocityHasLastEZ = true;
        } else {
            c.angularVelocityHasLastEZ = false;
        }

        final Vector3d commandBody = new Vector3d(
            c.angularVelocityKpX * ex + c.angularVelocityKdX * dex,
            c.angularVelocityKpY * ey + c.angularVelocityKdY * dey,
            c.angularVelocityKpZ * ez + c.angularVelocityKdZ * dez
        );

        return inertiaBody.transform(commandBody, new Vector3d());
    }

    /**
     * A non-finite target becomes 0. A non-positive or non-finite limit leaves the value
     * unclamped. Otherwise it is clamped symmetrically, so value 5 with limit 2 gives 2.
     */
    private static double clampTargetAngularVelocity(double value, double maxAbs) {
        if (!Double.isFinite(value)) return 0.0;
        if (maxAbs <= 0.0 || !Double.isFinite(maxAbs)) return value;
        return Math.max(-maxAbs, Math.min(maxAbs, value));
    }

    public static void resetAngularVelocityCoupling(FlightControllerState c) {
        c.angularVelocityHasLastEX = false;
        c.angularVelocityHasLastEY = false;
        c.angularVelocityHasLastEZ = false;
        c.angularVelocityLastEX = 0.0;
        c.angularVelocityLastEY = 0.0;
        c.angularVelocityLastEZ = 0.0;
    }

    /**
     * Uses the handle's raw linear velocity, whereas the Fcc variant below uses the velocity
     * returned by SableVelocitySemantics.controlLinearVelocityWorld; both then share the same PD
     * law in body frame.
     */
    public static Vector3d computeVelocityCouplerForce(Object subLevel, RigidBodyHandle handle, FlightControllerState c, double dt) throws Exception {
        Vector3d vWorld = handle.getLinearVelocity(new Vector3d());
        Vector3d vBody = new Vector3d(vWorld);
        AttitudeTargetUtil.worldToBody(subLevel, vBody);

        double mass = getMass(subLevel);
        return computeVelocityCouplerForce(c, vBody, mass, dt);
    }

    public static Vector3d computeFccVelocityCouplerForce(Object subLevel, RigidBodyHandle handle, FlightControllerState c, double dt) throws Exception {
        Vector3d vWorld = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt);
        Vector3d vBody = new Vector3d(vWorld);
        AttitudeTargetUtil.worldToBody(subLevel, vBody);

        double mass = getMass(subLevel);
        return computeVelocityCouplerForce(c, vBody, mass, dt);
    }

    /**
     * Returns a force, not an impulse: mass times the PD acceleration per enabled axis. Axis
     * gating and derivative history work as in the angular coupler, so the first enabled tick has
     * no derivative term.
     */
    static Vector3d computeVelocityCouplerForce(FlightControllerState c, Vector3d vBody, double mass, double dt) {
        final double ex = c.enableVx ? c.targetVx - vBody.x : 0.0;
        final double ey = c.enableVy ? c.targetVy - vBody.y : 0.0;
        final double ez = c.enableVz ? c.targetVz - vBody.z : 0.0;

        double dex = 0.0;
        double dey = 0.0;
        double dez = 0.0;
        if (dt > 1e-9) {
            if (c.enableVx && c.velocityHasLastEX) dex = (ex - c.velocityLastEX) / dt;
            if (c.enableVy && c.velocityHasLastEY) dey = (ey - c.velocityLastEY) / dt;
            if (c.enableVz && c.velocityHasLastEZ) dez = (ez - c.velocityLastEZ) / dt;
        }

        if (c.enableVx) {
            c.velocityLastEX = ex;
            c.velocityHasLastEX = true;
        } else {
            c.velocityHasLastEX = false;
        }
        if (c.enableVy) {
            c.velocityLastEY = ey;
            c.velocityHasLastEY = true;
        } else {
            c.velocityHasLastEY = false;
        }
        if (c.enableVz) {
            c.velocityLastEZ = ez;
            c.velocityHasLastEZ = true;
        } else {
            c.velocityHasLastEZ = false;
        }

        return new Vector3d(
            mass * (c.velocityKpX * ex + c.velocityKdX * dex),
            mass * (c.velocityKpY * ey + c.velocityKdY * dey),
            mass * (c.velocityKpZ * ez + c.velocityKdZ * dez)
        );
    }

    public static void resetVelocityCoupling(FlightControllerState c) {
        c.velocityHasLastEX = false;
        c.velocityHasLastEY = false;
        c.velocityHasLastEZ = false;
        c.velocityLastEX = 0.0;
        c.velocityLastEY = 0.0;
        c.velocityLastEZ = 0.0;
    }

    /**
     * Both altitude entry points differ only in the velocity source. The dt parameter is not used
     * by the force law, and the returned force holds only the PD correction, with no gravity
     * cancellation.
     */
    public static Vector3d computeAltitudeHoldForce(Object subLevel, RigidBodyHandle handle, FlightControllerState c, double dt) throws Exception {
        Vector3d pos = AttitudeTargetUtil.getLogicalPosition(subLevel);
        Vector3d vWorld = handle.getLinearVelocity(new Vector3d());
        double mass = getMass(subLevel);

        return computeAltitudeHoldForce(subLevel, c, pos.y, vWorld.y, mass);
    }

    public static Vector3d computeFccAltitudeHoldForce(Object subLevel, RigidBodyHandle handle, FlightControllerState c, double dt) throws Exception {
        Vector3d pos = AttitudeTargetUtil.getLogicalPosition(subLevel);
        Vector3d vWorld = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt);
        double mass = getMass(subLevel);

        return computeAltitudeHoldForce(subLevel, c, pos.y, vWorld.y, mass);
    }

    /**
     * The command uses the same minimum-mode gating as physicsTick. The world-vertical force is
     * converted into body frame before it is returned.
     */
    private static Vector3d computeAltitudeHoldForce(Object subLevel, FlightControllerState c, double positionY, double velocityY, double mass) throws Exception {
        double error = c.targetAltitude - positionY;
        double commandAccel = c.altitudeKp * error - c.altitudeKd * velocityY;
        if (c.altitudeMinimumMode) {
            if (error <= 0.0) commandAccel = 0.0;
            else commandAccel = Math.max(0.0, commandAccel);
        }
        c.lastAltitudeError = c.altitudeMinimumMode ? Math.max(0.0, error) : error;
        c.lastAltitudeCommandAccel = commandAccel;

        Vector3d force = new Vector3d(0.0, mass * commandAccel, 0.0);
        AttitudeTargetUtil.worldToBody(subLevel, force);
        return force;
    }

    /**
     * Only clears the altitudeHoldCoupling flag; no error history is touched.
     */
    public static void resetAltitudeHoldCoupling(FlightControllerState c) {
        c.altitudeHoldCoupling = false;
    }

    /**
     * Reads a static field of ForceGroups by name and calls get() on the object it holds,
     * returning that result as the force group used for queuing.
     */
    private static Object getForceGroup(String fieldName) throws Exception {
        Class<?> forceGroups = Class.forName("dev.ryanhcode.sable.api.physics.force.ForceGroups");
        Field f = forceGroups.getDeclaredField(fieldName);
        f.setAccessible(true);
        Object supplier = f.get(null);

        Method get = supplier.getClass().getDeclaredMethod("get");
        get.setAccessible(true);
        return get.invoke(supplier);
    }

    /**
     * Default entry point that submits into the LIFT force group.
     */
    public static void applyPointForce(Object subLevel, RigidBodyHandle handle, Vector3d point, Vector3d force) throws Exception {
        applyPointForce(subLevel, handle, point, force, "LIFT");
    }

    /**
     * Wraps the point-force submission with attempt, success and failure diagnostics. A failure is
     * recorded and then rethrown unchanged.
     */
    public static void applyFccPointForce(Object subLevel, RigidBodyHandle handle, Vector3d point, Vector3d impulse, String forceGroupField) throws Exception {
        SubstepImpulseDiagnostics.recordFccApplicationAttempt(subLevel);
        try {
            applyPointForce(subLevel, handle, point, impulse, forceGroupField);
            SubstepImpulseDiagnostics.recordFccApplicationSuccess(subLevel, impulse);
        } catch (Exception exception) {
            SubstepImpulseDiagnostics.recordFccApplicationFailure(subLevel);
            throw exception;
        }
    }

    /**
     * Converts a solver-frame point and impulse through the body's snapshot before applying them.
     * With no snapshot they are applied as given. A scaled snapshot also applies inside the
     * internalForces scope, which assumes the body is a ServerSubLevel.
     */
    public static void applyFccSolverPointForce(Object body, RigidBodyHandle handle, Vector3d solverPoint, Vector3d solverImpulse, String forceGroup) throws Exception {
        FlightBodySnapshot snapshot = FlightBodySnapshot.between(body, body);
        if (snapshot == null) {
            applyFccPointForce(body, handle, solverPoint, solverImpulse, forceGroup);
            return;
        }
        Vector3d point = snapshot.actuatorPlot(body, solverPoint);
        Vector3d impulse = snapshot.commandForce(body, solverImpulse);
        if (snapshot.scaled()) {
            try (AutoCloseable ignored = PocketPhysicsCompat.internalForces((ServerSubLevel) body)) {
                applyFccPointForce(body, handle, point, impulse, forceGroup);
            }
        } else {
            applyFccPointForce(body, handle, point, impulse, forceGroup);
        }
    }

    /**
     * On a scaled body the linear impulse is divided by the snapshot's force factor and the
     * angular impulse by its torque factor. For example, a factor of 4 turns an impulse of 8 into
     * 2. The caller's vectors are copied, not modified.
     */
    public static void applyFccWrench(Object body, RigidBodyHandle handle, Vector3d linearImpulse, Vector3d angularImpulse) throws Exception {
        FlightBodySnapshot snapshot = FlightBodySnapshot.current(body);
        if (snapshot != null && snapshot.scaled()) {
            try (AutoCloseable ignored = PocketPhysicsCompat.internalForces((ServerSubLevel) body)) {
                handle.applyLinearAndAngularImpulse(new Vector3d(linearImpulse).div(snapshot.forceFactor(body)), new Vector3d(angularImpulse).div(snapshot.torqueFactor(body)), true);
            }
        } else {
            handle.applyLinearAndAngularImpulse(linearImpulse, angularImpulse, true);
        }
    }

    /**
     * Queues the point force into the sub-level's force group, reads that group's force total, and
     * hands it to the handle's applyForcesAndReset. Exceptions propagate; the finally block still
     * reports the submission, with submitted false whenever any step threw.
     */
    public static void applyPointForce(Object subLevel, RigidBodyHandle handle, Vector3d point, Vector3d force, String forceGroupField) throws Exception {
        boolean submitted = false;
        try {
            Object group = subLevel.getClass()
                .getMethod("getOrCreateQueuedForceGroup", Class.forName("dev.ryanhcode.sable.api.physics.force.ForceGroup"))
                .invoke(subLevel, getForceGroup(forceGroupField));

            group.getClass()
                .getMethod("applyAndRecordPointForce", Vector3dc.class, Vector3dc.class)
                .invoke(group, point, force);

            Object total = group.getClass().getMethod("getForceTotal").invoke(group);
            handle.getClass()
                .getMethod("applyForcesAndReset", Class.forName("dev.ryanhcode.sable.api.physics.force.ForceTotal"))
                .invoke(handle, total);
            submitted = true;
        } finally {
            AngularSubstepDiagnostics.pointSubmission(
                subLevel,
                point,
                force,
                submitted
            );
        }
    }
}

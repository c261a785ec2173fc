/*
 * Gives a ComputerCraft computer a Lua table named "createfc" for reading and steering the Sable
 * rigid body it sits on, with every function run on the server main thread. Each call rebuilds its
 * context from the computer's level and position: the block entity there is the key for its
 * FlightControllerState in FlightControllerStore, and AttitudeTargetUtil finds the sub-level
 * containing that position, from which FlightPhysicsController gets the rigid body handle. Most
 * functions only write target, gain or mode fields into that state, for the flight controller to
 * read; some also switch off modes that conflict or reset integral terms. getBodyState reads
 * velocities, orientation and position back as nested maps. Helper failures reach Lua as
 * LuaException messages.
 */
package ace.flight.computercraft;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;

import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.NonNull;

public class CreateFlightAPI implements ILuaAPI {

    /**
     * Asked for level and position on every call rather than cached.
     */
    private final IComputerSystem system;

    public CreateFlightAPI(IComputerSystem system) {
        this.system = system;
    }

    @Override
    public final String @NonNull [] getNames() {
        // The global table name under which Lua scripts see these functions.
        return new String[] { "createfc" };
    }

    // -------------------------
    // Lib accessors
    // -------------------------

    private Object getSublevelObject() throws LuaException {
        // An IllegalStateException from the lookup is reported as the computer not being on a
        // sub-level; any other throwable, errors included, is wrapped with its message.
        try {
            ServerLevel level = system.getLevel();
            BlockPos pos = system.getPosition();

            BlockEntity be = level.getBlockEntity(pos);
            return AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
        } catch (IllegalStateException e) {
            throw new LuaException("This computer is not on a Sub-Level!");
        } catch (Throwable e) {
            throw new LuaException("Failed to access Sable helper: " + e.getMessage());
        }
    }

    /**
     * Resolves the sub-level again on each call, so a handle is never kept between Lua calls.
     */
    private RigidBodyHandle getHandle() throws LuaException {
        Object sub = getSublevelObject();
        try {
            return FlightPhysicsController.getHandle(sub);
        } catch (Throwable e) {
            throw new LuaException("Failed to get rigid body handle: " + e.getMessage());
        }
    }

    private FlightControllerState getControllerState() throws LuaException {
        ServerLevel level = system.getLevel();
        BlockPos pos = system.getPosition();
        BlockEntity be = level.getBlockEntity(pos);
        // With no block entity there is no key for the store, so the call fails before touching
        // any state.
        if (be == null)
            throw new LuaException("No block entity at computer position");
        return FlightControllerStore.get(be);
    }

    @LuaFunction(mainThread = true)
    public final void applyImpulseBody(double x, double y, double z) throws LuaException {
        // The three components go straight to applyLinearImpulse as a new vector; the angular
        // version below does the same.
        getHandle().applyLinearImpulse(new Vector3d(x, y, z));
    }

    @LuaFunction(mainThread = true)
    public final void applyAngularImpulseBody(double x, double y, double z) throws LuaException {
        getHandle().applyAngularImpulse(new Vector3d(x, y, z));
    }

    @LuaFunction(mainThread = true)
    public final void enableController(boolean enabled) throws LuaException {
        FlightControllerState c = getControllerState();
        c.enabled = enabled;
        // Disabling clears the linear integral terms, so re-enabling doesn't start with error
        // built up earlier.
        if (!enabled) {
            c.linIX = 0.0;
            c.linIY = 0.0;
            c.linIZ = 0.0;
        }
    }

    private void setBodyForwardByName(FlightControllerState c, String facing) throws LuaException {
        BodyForwardFacing bodyForward = BodyForwardFacing.fromSerializedName(facing);
        // The parsed facing is turned back into its name and compared ignoring case, so any input
        // that doesn't come back as the same name is rejected, while "NORTH" is accepted for
        // "north".
        if (!bodyForward.serializedName().equalsIgnoreCase(facing)) {
            throw new LuaException("Invalid facing: " + facing + ". Use north/east/south/west.");
        }
        bodyForward.applyTo(c);
    }

    @LuaFunction(mainThread = true)
    public final void setBodyForwardFacing(String facing) throws LuaException {
        FlightControllerState c = getControllerState();
        setBodyForwardByName(c, facing);
    }

    private Quaterniond getOrientation(Object sub) throws LuaException {
        try {
            return AttitudeTargetUtil.getOrientation(sub);
        } catch (IllegalStateException e) {
            throw new LuaException(e.getMessage());
        } catch (Throwable e) {
            throw new LuaException("Failed to get orientation: " + e.getMessage());
        }
    }

    // -------------------------
    // Controller config / modes
    // -------------------------

    @LuaFunction(mainThread = true)
    public final void setHover(boolean enabled) throws LuaException {
        // Hover and altitude hold exclusive: enabling hover drops altitude hold, but unlike
        // setHoverDamper it does not set enabled.
        FlightControllerState c = getControllerState();
        c.hover = enabled;
        if (enabled)
            c.altitudeHold = false;
        // Turning hover off also turns off the damper, which relies on hover, and clears the
        // linear integrals.
        if (!enabled) {
            c.hoverDamper = false;
            c.linIX = 0.0;
            c.linIY = 0.0;
            c.linIZ = 0.0;
        }
    }

    @LuaFunction(mainThread = true)
    public final void setHoverDamper(boolean enabled) throws LuaException {
        FlightControllerState c = getControllerState();
        c.hoverDamper = enabled;
        // The damper turns on hover and the controller and drops altitude hold, so one call is
        // enough to start it.
        if (enabled) {
            c.altitudeHold = false;
            c.hover = true;
            c.enabled = true;
        } else {
            c.linIX = 0.0;
            c.linIY = 0.0;
            c.linIZ = 0.0;
        }
    }

    @LuaFunction(mainThread = true)
    public final void enableHoverDamper() throws LuaException {
        // Resets every velocity target, linear integral and stored last error, with its has-last
        // flag, so the first derivative step after this has no stale error history; it then turns
        // on hover with the damper and turns off altitude and level hold.
        FlightControllerState c = getControllerState();
        c.targetVx = 0.0;
        c.targetVy = 0.0;
        c.targetVz = 0.0;
        c.targetWx = 0.0;
        c.targetWy = 0.0;
        c.targetWz = 0.0;
        c.linIX = 0.0;
        c.linIY = 0.0;
        c.linIZ = 0.0;
        c.linLastEX = 0.0;
        c.linLastEY = 0.0;
        c.linLastEZ = 0.0;
        c.linHasLastEX = false;
        c.linHasLastEY = false;
        c.linHasLastEZ = false;
        c.hover = true;
        c.hoverDamper = true;
        c.altitudeHold = false;
        c.levelHold = false;
        c.enabled = true;
    }

    @LuaFunction(mainThread = true)
    public final void setPointForceHover(boolean enabled) throws LuaException {
        getControllerState().usePointForceHover = enabled;
    }

    @LuaFunction(mainThread = true)
    public final void setHoverParams(double g, double scale) throws LuaException {
        FlightControllerState c = getControllerState();
        c.g = g;
        c.hoverScale = scale;
    }

    @LuaFunction(mainThread = true)
    public final void setAltitudeHold(boolean enabled) throws LuaException {
        FlightControllerState c = getControllerState();
        // Disabling also zeroes the last error and command acceleration, so getBodyState reports 0
        // rather than stale values.
        if (!enabled) {
            c.altitudeHold = false;
            c.altitudeMinimumMode = false;
            c.lastAltitudeError = 0.0;
            c.lastAltitudeCommandAccel = 0.0;
            return;
        }
        // Enabling records the current logical Y as the target, so the craft holds the height it
        // has now and turns hover off.
        Object sub = getSublevelObject();
        Vector3d position = AttitudeTargetUtil.getLogicalPosition(sub);
        c.targetAltitude = position.y;
        c.altitudeHold = true;
        c.altitudeMinimumMode = false;
        c.hover = false;
        c.hoverDamper = false;
        c.enabled = true;
    }

    @LuaFunction(mainThread = true)
    public final void holdCurrentAltitude() throws LuaException {
        setAltitudeHold(true);
    }

    @LuaFunction(mainThread = true)
    public final void setAltitudeTarget(double altitude) throws LuaException {
        // Unlike setAltitudeHold(true), the target is given directly, so no sub-level lookup is
        // needed.
        FlightControllerState c = getControllerState();
        c.targetAltitude = altitude;
        c.altitudeHold = true;
        c.altitudeMinimumMode = false;
        c.hover = false;
        c.hoverDamper = false;
        c.enabled = true;
    }

    @LuaFunction(mainThread = true)
    public final void setAltitudeHoldGains(double kp, double kd) throws LuaException {
        FlightControllerState c = getControllerState();
        c.altitudeKp = kp;
        c.altitudeKd = kd;
    }

    @LuaFunction(mainThread = true)
    public final void setVelocityTarget(double x, double y, double z) throws LuaException {
        FlightControllerState c = getControllerState();
        c.targetVx = x;
        c.targetVy = y;
        c.targetVz = z;
    }

    @LuaFunction(mainThread = true)
    public final void setLinearPID(
            double kpX, double kiX, double kdX,
            double kpY, double kiY, double kdY,
            double kpZ, double kiZ, double kdZ) throws LuaException {
        FlightControllerState c = getControllerState();
        // Gains are stored per axis without any range check; negative or zero values pass through.
        c.linKpX = kpX;
        c.linKiX = kiX;
        c.linKdX = kdX;
        c.linKpY = kpY;
        c.linKiY = kiY;
        c.linKdY = kdY;
        c.linKpZ = kpZ;
        c.linKiZ = kiZ;
        c.linKdZ = kdZ;
    }

    @LuaFunction(mainThread = true)
    public final void setAngularVelocityTarget(double x, double y, double z) throws LuaException {
        FlightControllerState c = getControllerState();
        c.targetWx = x;
        c.targetWy = y;
        c.targetWz = z;
    }

    @LuaFunction(mainThread = true)
    public final void setAngularGains(double x, double y, double z) throws LuaException {
        FlightControllerState c = getControllerState();
        c.kwx = x;
        c.kwy = y;
        c.kwz = z;
    }

    private void setTargetOrientation(
            FlightControllerState c,
            Quaterniond q,
            String mode,
            boolean ignoreYawError) throws LuaException {
        try {
            // Only an IllegalArgumentException from the helper becomes a Lua error with its
            // message; other exceptions propagate unchanged.
            AttitudeTargetUtil.setTargetOrientation(c, q, mode, ignoreYawError);
        } catch (IllegalArgumentException e) {
            throw new LuaException(e.getMessage());
        }
    }

    @LuaFunction(mainThread = true)
    public final void setAttitudeTarget(double pitch, double yaw, double roll) throws LuaException {
        FlightControllerState c = getControllerState();
        // Stores the Euler angles only; it does not set an attitude mode or quaternion target.
        c.targetPitch = pitch;
        c.targetYaw = yaw;
        c.targetRoll = roll;
    }

    private Quaterniond getLevelOrientationKeepingYaw(Object sub, FlightControllerState c) throws LuaException {
        try {
            return AttitudeTargetUtil.levelOrientationKeepingYaw(sub, c);
        } catch (Throwable e) {
            throw new LuaException("Failed bodyToWorld rotation: " + e.getMessage());
        }
    }

    @LuaFunction(mainThread = true)
    public final void holdLevelAttitude() throws LuaException {
        FlightControllerState c = getControllerState();
        Object sub = getSublevelObject();
        Quaterniond q = getLevelOrientationKeepingYaw(sub, c);
        // Uses the same level-keeping-yaw orientation as holdLevelNoYawAttitude, but with mode
        // "level" and yaw error still counted.
        setTargetOrientation(c, q, "level", false);
    }

    @LuaFunction(mainThread = true)
    public final void setAttitudeTargetQuaternion(double x, double y, double z, double w) throws LuaException {
        FlightControllerState c = getControllerState();
        // Components go into the quaternion in x, y, z, w order and are passed on without
        // normalising here.
        Quaterniond q = new Quaterniond(x, y, z, w);
        setTargetOrientation(c, q, "custom", false);
    }

    @LuaFunction(mainThread = true)
    public final void holdCurrentAttitude() throws LuaException {
        FlightControllerState c = getControllerState();
        Object sub = getSublevelObject();

        Quaterniond q = getOrientation(sub);
        setTargetOrientation(c, q, "current", false);
    }

    @LuaFunction(mainThread = true)
    public final void setLevelHoldGains(double kp, double kd) throws LuaException {
        FlightControllerState c = getControllerState();
        c.levelKp = kp;
        c.levelKd = kd;
    }

    @LuaFunction(mainThread = true)
    public final void holdLevelNoYawAttitude() throws LuaException {
        FlightControllerState c = getControllerState();
        Object sub = getSublevelObject();

        Quaterniond q = getLevelOrientationKeepingYaw(sub, c);
        setTargetOrientation(c, q, "levelNoYaw", true);
    }

    @LuaFunction(mainThread = true)
    public final void setLevelHold(boolean enabled) throws LuaException {
        FlightControllerState c = getControllerState();
        if (!enabled) {
            // Disabling clears the orientation target in the helper instead of writing a flag
            // here.
            AttitudeTargetUtil.clearTargetOrientation(c);
            return;
        }

        Object sub = getSublevelObject();

        Quaterniond q = getLevelOrientationKeepingYaw(sub, c);
        setTargetOrientation(c, q, "levelNoYaw", true);
    }

    private Vector3d rotateWorldToBody(Object sub, Vector3d worldVec) throws LuaException {
        try {
            return AttitudeTargetUtil.rotateWorldToBody(sub, worldVec);
        } catch (Throwable e) {
            throw new LuaException("Failed worldToBody rotation: " + e.getMessage());
        }
    }

    private Vector3d rotateBodyToWorld(Object sub, Vector3d bodyVec) throws LuaException {
        try {
            return AttitudeTargetUtil.rotateBodyToWorld(sub, bodyVec);
        } catch (Throwable e) {
            throw new LuaException("Failed bodyToWorld rotation: " + e.getMessage());
        }
    }

    private double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    private double asinDeg(double x) {
        // The input is clamped to [-1, 1] first, so a rotated unit component that rounding pushes
        // to 1.0000001 gives 90 degrees instead of NaN.
        return Math.toDegrees(Math.asin(clamp(x, -1.0, 1.0)));
    }

    private double atan2Deg(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    private Map<String, Double> getPitchYawRoll(Object sub, FlightControllerState c) throws LuaException {
        // The configured body forward vector and body up are rotated into world space; pitch, yaw
        // and roll are read from them below.
        Vector3d forward = rotateBodyToWorld(sub, new Vector3d(c.bodyForwardX, c.bodyForwardY, c.bodyForwardZ));
        Vector3d up = rotateBodyToWorld(sub, new Vector3d(0.0, 1.0, 0.0));

        double pitch = asinDeg(forward.y);
        // Yaw counts from world -Z toward +X: forward (0, 0, -1) gives atan2(0, 1) = 0 degrees,
        // forward (1, 0, 0) gives 90.
        double yaw = atan2Deg(forward.x, -forward.z);
        // Roll comes from the world up vector: (0, 1, 0) gives 0, while tilting up to (-1, 0, 0)
        // gives atan2(1, 0) = 90 degrees.
        double roll = atan2Deg(-up.x, up.y);

        return Map.of("pitch", pitch, "yaw", yaw, "roll", roll);
    }

    private Map<String, Double> vecToMap(Vector3d v) {
        return Map.of("x", v.x, "y", v.y, "z", v.z);
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getBodyState() throws LuaException {
        FlightControllerState c = getControllerState();
        RigidBodyHandle handle = getHandle();
        Object sub = getSublevelObject();

        // Each velocity is written into a new vector, so later rotation does not change the
        // handle's own data.
        Vector3d vWorld = handle.getLinearVelocity(new Vector3d());
        Vector3d wWorld = handle.getAngularVelocity(new Vector3d());

        Vector3d vBody = rotateWorldToBody(sub, vWorld);
        Vector3d wBody = rotateWorldToBody(sub, wWorld);

        // Mass is looked up reflectively; it stays 0 if unavailable
        double mass = 0.0;
        try {
            // A null tracker, a missing method or a non-Number result all leave mass at 0;
            // exceptions are swallowed here.
            Object massTracker = sub.getClass().getMethod("getMassTracker").invoke(sub);
            Object massObj = massTracker.getClass().getMethod("getMass").invoke(massTracker);
            if (massObj instanceof Number n) {
                mass = n.doubleValue();
            }
        } catch (Throwable ignored) {
        }
        Vector3d position = AttitudeTargetUtil.getLogicalPosition(sub);
        Map<String, Double> pyr = getPitchYawRoll(sub, c);

        // A HashMap holds these 21 entries, since Map.of takes at most ten pairs and rejects null
        // values such as a missing facing name or mode.
        Map<String, Object> out = new HashMap<>();

        out.put("vWorld", vecToMap(vWorld));
        out.put("wWorld", vecToMap(wWorld));
        out.put("vBody", vecToMap(vBody));
        out.put("wBody", vecToMap(wBody));
        out.put("position", vecToMap(position));
        out.put("bodyForwardFacing", c.bodyForwardName);
        out.put("bodyForward", vecToMap(new Vector3d(c.bodyForwardX, c.bodyForwardY, c.bodyForwardZ)));

        out.put("pitch", pyr.get("pitch"));
        out.put("yaw", pyr.get("yaw"));
        out.put("roll", pyr.get("roll"));

        out.put("attitudeTargetMode", c.attitudeTargetMode);
        out.put("attitudeIgnoreYawError", c.attitudeIgnoreYawError);
        out.put("altitudeHold", c.altitudeHold);
        out.put("targetAltitude", c.targetAltitude);
        // These last values are whatever the controller last computed; setAltitudeHold(false)
        // zeroes them.
        out.put("altitudeError", c.lastAltitudeError);
        out.put("altitudeCommandAccel", c.lastAltitudeCommandAccel);
        out.put("altitudeKp", c.altitudeKp);
        out.put("altitudeKd", c.altitudeKd);
        out.put("gravityMagnitude", c.lastGravityMagnitude);
        out.put("liftMagnitude", c.lastLiftMagnitude);

        out.put("mass", mass);

        return out;
    }

    // -------------------------
    // Point force test
    // -------------------------

    @LuaFunction(mainThread = true)
    public final void testPointForceUpAtMassCenter(double force) throws LuaException {
        // Failures of every kind, including the LuaException from the sub-level lookup, are
        // wrapped again with this function's name.
        try {
            Object sub = getSublevelObject();
            RigidBodyHandle handle = getHandle();

            // The force is applied at the mass centre, so in principle it moves the body without
            // adding torque.
            Vector3d point = FlightPhysicsController.getMassCenter(sub);
            Vector3d f = new Vector3d(0.0, force, 0.0);

            FlightPhysicsController.applyPointForce(sub, handle, point, f);

        } catch (Throwable e) {
            throw new LuaException("testPointForceUpAtMassCenter failed: " + e.getMessage());
        }
    }

}

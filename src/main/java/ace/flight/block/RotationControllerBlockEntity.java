/*
 * Holds one local axis of a physics sub-level pointed along a world direction captured when
 * control engages, while leaving the body free to spin about that axis; control logic runs only on
 * the server. On each physics step, redstone on three faces, kinetic power and overstress decide
 * whether control is on. When it is on, the rotation that would realign the axis is turned into an
 * angular impulse using proportional-derivative gains and the body's inertia tensor. Required
 * stress grows with sub-level mass and kp. Telemetry fields are sent to clients through
 * rate-limited sendData calls and shown in the goggle tooltip.
 */
package ace.flight.block;

import ace.flight.control.RotationControlMode;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;

public class RotationControllerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider {

    /**
     * Stress demand per unit of mass per unit of kp; with mass 100 and kp 8 the requirement is 100
     * * 8 * 0.5 = 400.
     */
    private static final double STRESS_PER_MASS_KP = 0.5D;
    /**
     * Cap on the required stress, also returned when the mass-times-gain product overflows to
     * infinity.
     */
    private static final double MAX_REQUIRED_STRESS = 65536.0D;
    /**
     * Speeds at or below this magnitude count as no kinetic input, both for stress impact and for
     * hasKineticPower.
     */
    private static final double MIN_WORKING_SPEED = 0.001D;
    /**
     * Mass changes no larger than this do not refresh stress or schedule a client sync.
     */
    private static final double MASS_SYNC_EPSILON = 0.5D;
    /**
     * Minimum number of game ticks between two mass-triggered client syncs.
     */
    private static final long MASS_SYNC_INTERVAL_TICKS = 10L;
    /**
     * Telemetry changes per component no larger than this do not schedule a client sync.
     */
    private static final double CONTROL_SYNC_EPSILON = 0.01D;
    /**
     * Minimum number of game ticks between two telemetry-triggered client syncs.
     */
    private static final long CONTROL_SYNC_INTERVAL_TICKS = 10L;

    /**
     * Local body axis left free to rotate; error and damping about the other two axes are
     * corrected.
     */
    public RotationControlMode mode = RotationControlMode.X;
    /**
     * When true, the first powered input face also switches the mode; when false, the configured
     * mode is kept.
     */
    public boolean allowRedstoneModeSwitching = true;

    /**
     * Combined gate from the previous updateRedstoneControl call; its rising and falling edges
     * reset target capture.
     */
    public boolean lastTotalPowered = false;
    public boolean lastXInputPowered = false;
    public boolean lastYInputPowered = false;
    public boolean lastZInputPowered = false;
    public boolean lastRedstonePowered = false;
    public boolean lastKineticPowered = false;
    public boolean lastOverStressed = false;
    public boolean lastBodyStateAvailable = false;

    /**
     * Proportional gain on axis error; read and setConfig keep it finite and non-negative.
     */
    public double kp = 8.0D;
    /**
     * Damping gain on the angular velocity components that tilt the axis; normalized the same way
     * as kp.
     */
    public double kd = 1.2D;
    /**
     * Sub-level mass from the last refreshMass call; getRequiredStress derives the stress demand
     * from it.
     */
    public double lastKnownMass = 0.0D;
    public double lastKineticSpeed = 0.0D;

    /**
     * Telemetry mirrored to clients: body-frame angular velocity and the last applied body-frame
     * angular impulse.
     */
    public boolean lastControlActive = false;
    public double lastBodyWx = 0.0D;
    public double lastBodyWy = 0.0D;
    public double lastBodyWz = 0.0D;
    public double lastCorrectionX = 0.0D;
    public double lastCorrectionY = 0.0D;
    public double lastCorrectionZ = 0.0D;

    /**
     * World-space direction the allowed local axis is held to; the pending flag forces a new
     * capture on the next engaged physics step.
     */
    public boolean hasTargetAxis = false;
    public boolean targetAxisRefreshPending = true;
    public double targetAxisX = 0.0D;
    public double targetAxisY = 1.0D;
    public double targetAxisZ = 0.0D;

    /**
     * Error from the last constraint step; hasLastError is cleared whenever the target is reset.
     */
    private double lastErrorX = 0.0D;
    private double lastErrorY = 0.0D;
    private double lastErrorZ = 0.0D;
    private boolean hasLastError = false;
    /**
     * Pending flags keep an unsent change until the rate limit allows a sync; Long.MIN_VALUE marks
     * "never synced" so the first sync goes out at once.
     */
    private boolean massClientSyncPending = false;
    private boolean controlClientSyncPending = false;
    private long lastMassClientSyncGameTime = Long.MIN_VALUE;
    private long lastControlClientSyncGameTime = Long.MIN_VALUE;

    public RotationControllerBlockEntity(BlockPos pos, BlockState state) {
        // Uses the block entity type registered through PlatformHooks, cast to this class.
        this((BlockEntityType<? extends RotationControllerBlockEntity>) PlatformHooks.ROTATION_CONTROLLER_BE_TYPE, pos, state);
    }

    protected RotationControllerBlockEntity(
            BlockEntityType<? extends RotationControllerBlockEntity> type,
            BlockPos pos,
            BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Mode, gains and captured target are written in every case so they persist across saves.
        super.write(tag, registries, clientPacket);
        tag.putString("mode", mode.serializedName());
        tag.putBoolean("allowRedstoneModeSwitching", allowRedstoneModeSwitching);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putBoolean("hasTargetAxis", hasTargetAxis);
        tag.putBoolean("targetAxisRefreshPending", targetAxisRefreshPending);
        tag.putDouble("targetAxisX", targetAxisX);
        tag.putDouble("targetAxisY", targetAxisY);
        tag.putDouble("targetAxisZ", targetAxisZ);

        // Telemetry goes only into client packets, keeping it out of saved data.
        if (clientPacket) {
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putBoolean("lastControlActive", lastControlActive);
            tag.putDouble("lastBodyWx", lastBodyWx);
            tag.putDouble("lastBodyWy", lastBodyWy);
            tag.putDouble("lastBodyWz", lastBodyWz);
            tag.putDouble("lastCorrectionX", lastCorrectionX);
            tag.putDouble("lastCorrectionY", lastCorrectionY);
            tag.putDouble("lastCorrectionZ", lastCorrectionZ);
            tag.putBoolean("lastRedstonePowered", lastRedstonePowered);
            tag.putBoolean("lastKineticPowered", lastKineticPowered);
            tag.putBoolean("lastOverStressed", lastOverStressed);
            tag.putBoolean("lastBodyStateAvailable", lastBodyStateAvailable);
            tag.putDouble("lastKineticSpeed", lastKineticSpeed);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Each key is read only if present, so a tag without it keeps the current value.
        if (tag.contains("mode")) {
            mode = RotationControlMode.fromSerializedName(tag.getString("mode"));
        }
        if (tag.contains("allowRedstoneModeSwitching")) {
            allowRedstoneModeSwitching = tag.getBoolean("allowRedstoneModeSwitching");
        }
        if (tag.contains("kp")) {
            // Stored gains pass through normalizeGain again, so NaN or infinity keeps the current
            // gain and a negative value becomes positive.
            kp = normalizeGain(tag.getDouble("kp"), kp);
        }
        if (tag.contains("kd")) {
            kd = normalizeGain(tag.getDouble("kd"), kd);
        }
        if (tag.contains("hasTargetAxis")) {
            hasTargetAxis = tag.getBoolean("hasTargetAxis");
        }
        if (tag.contains("targetAxisRefreshPending")) {
            targetAxisRefreshPending = tag.getBoolean("targetAxisRefreshPending");
        }
        if (tag.contains("targetAxisX")) {
            targetAxisX = tag.getDouble("targetAxisX");
        }
        if (tag.contains("targetAxisY")) {
            targetAxisY = tag.getDouble("targetAxisY");
        }
        if (tag.contains("targetAxisZ")) {
            targetAxisZ = tag.getDouble("targetAxisZ");
        }

        // These telemetry keys are written only for client packets, so saved data leaves the
        // defaults in place.
        if (tag.contains("lastKnownMass")) {
            lastKnownMass = tag.getDouble("lastKnownMass");
        }
        if (tag.contains("lastControlActive")) {
            lastControlActive = tag.getBoolean("lastControlActive");
        }
        if (tag.contains("lastBodyWx")) {
            lastBodyWx = tag.getDouble("lastBodyWx");
        }
        if (tag.contains("lastBodyWy")) {
            lastBodyWy = tag.getDouble("lastBodyWy");
        }
        if (tag.contains("lastBodyWz")) {
            lastBodyWz = tag.getDouble("lastBodyWz");
        }
        if (tag.contains("lastCorrectionX")) {
            lastCorrectionX = tag.getDouble("lastCorrectionX");
        }
        if (tag.contains("lastCorrectionY")) {
            lastCorrectionY = tag.getDouble("lastCorrectionY");
        }
        if (tag.contains("lastCorrectionZ")) {
            lastCorrectionZ = tag.getDouble("lastCorrectionZ");
        }
        if (tag.contains("lastRedstonePowered")) {
            lastRedstonePowered = tag.getBoolean("lastRedstonePowered");
        }
        if (tag.contains("lastKineticPowered")) {
            lastKineticPowered = tag.getBoolean("lastKineticPowered");
        }
        if (tag.contains("lastOverStressed")) {
            lastOverStressed = tag.getBoolean("lastOverStressed");
        }
        if (tag.contains("lastBodyStateAvailable")) {
            lastBodyStateAvailable = tag.getBoolean("lastBodyStateAvailable");
        }
        if (tag.contains("lastKineticSpeed")) {
            lastKineticSpeed = tag.getDouble("lastKineticSpeed");
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.rotation_controller");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Opens the controller menu bound to this block entity.
        return new RotationControllerMenu(containerId, playerInventory, this);
    }

    /**
     * Applies new gains, mode and switching flag; a null mode falls back to X, and invalid gains
     * keep their old values.
     */
    public void setConfig(double kp, double kd, RotationControlMode mode, boolean allowRedstoneModeSwitching) {
        this.kp = normalizeGain(kp, this.kp);
        this.kd = normalizeGain(kd, this.kd);
        RotationControlMode sanitizedMode = mode != null ? mode : RotationControlMode.X;
        boolean modeChanged = this.mode != sanitizedMode;
        this.mode = sanitizedMode;
        this.allowRedstoneModeSwitching = allowRedstoneModeSwitching;
        // A captured target belongs to the previous local axis, so a mode change forces a new
        // capture.
        if (modeChanged) {
            hasLastError = false;
            hasTargetAxis = false;
            targetAxisRefreshPending = true;
        }
        // kp feeds the stress formula, so stress impact is recomputed before the change is saved
        // and sent.
        refreshStressRequirement();
        setChanged();
        sendData();
    }

    private static double normalizeGain(double value, double fallback) {
        // A non-finite value keeps the fallback; a finite value is made non-negative, e.g. -3
        // becomes 3.
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    public double getRequiredStress() {
        // Returns zero when requiresStressInput reports no stress is needed; otherwise the demand
        // comes from lastKnownMass and kp.
        if (!requiresStressInput()) {
            return 0.0D;
        }
        return requiredStressForMassAndKp(lastKnownMass, kp);
    }

    public static double requiredStressForMassAndKp(double mass, double kp) {
        // NaN or infinite inputs yield no demand rather than a capped one.
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) {
            return 0.0D;
        }

        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        // Demand is capped at MAX_REQUIRED_STRESS; e.g. mass 20000 with kp 8 gives 80000, which
        // becomes 65536.
        return Double.isFinite(stress) ? Math.min(stress, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) {
            lastStressApplied = 0.0F;
            return 0.0F;
        }

        double requiredStress = getRequiredStress();
        double speed = Math.abs(getTheoreticalSpeed());
        // At or near zero speed no impact is claimed, which also avoids dividing by zero.
        if (requiredStress <= 0.0D || speed <= MIN_WORKING_SPEED) {
            lastStressApplied = 0.0F;
            return 0.0F;
        }

        float impact = (float) (requiredStress / speed);
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        // Impact depends on speed, so it is recomputed whenever speed changes.
        refreshStressRequirement();
    }

    protected boolean hasKineticPower() {
        // Without a stress requirement the controller always counts as kinetically powered.
        return !requiresStressInput() || Math.abs(getSpeed()) > MIN_WORKING_SPEED;
    }

    protected boolean isControlOverStressed() {
        return requiresStressInput() && isOverStressed();
    }

    /**
     * Called per physics step; passing the sub-level lets the redstone update also refresh mass
     * before the constraint runs.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        updateRedstoneControl(level, worldPosition, getBlockState(), this, subLevel);
        applyRotationConstraint(subLevel, handle, timeStep);
    }

    /**
     * Per game tick, the redstone gate is updated without a sub-level, so mass is not refreshed
     * here; angular velocity is read for telemetry only.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, RotationControllerBlockEntity be) {
        be.refreshControllerStressRule();
        updateRedstoneControl(level, pos, state, be, null);
        be.refreshBodyStateFromWorld(level, pos);
    }

    private static void updateRedstoneControl(
            Level level,
            BlockPos pos,
            BlockState state,
            RotationControllerBlockEntity be,
            Object knownSubLevel) {
        // Power state and mode are decided only on the server.
        if (level == null || level.isClientSide) {
            return;
        }

        // X input is on the front face, Y on top, Z on the face clockwise from the front.
        Direction front = state.getValue(RotationControllerBlock.FACING);
        Direction left = front.getClockWise();
        boolean xInputPowered = isFacePowered(level, pos, front);
        boolean yInputPowered = isFacePowered(level, pos, Direction.UP);
        boolean zInputPowered = isFacePowered(level, pos, left);

        // With redstone switching disabled no mode is requested, so the configured mode is kept
        // while any powered input still engages control.
        RotationControlMode requestedMode = be.allowRedstoneModeSwitching
                ? requestedMode(xInputPowered, yInputPowered, zInputPowered)
                : null;
        boolean redstonePowered = xInputPowered || yInputPowered || zInputPowered;
        boolean kineticPowered = be.hasKineticPower();
        boolean overStressed = be.isControlOverStressed();
        // Control is on only with redstone, kinetic power and no overstress all present.
        boolean totalPowered = redstonePowered && kineticPowered && !overStressed;
        // Edges compare against the previous gate, so they must be taken before lastTotalPowered
        // is overwritten below.
        boolean totalRisingEdge = totalPowered && !be.lastTotalPowered;
        boolean totalFallingEdge = !totalPowered && be.lastTotalPowered;

        be.lastTotalPowered = totalPowered;
        be.lastXInputPowered = xInputPowered;
        be.lastYInputPowered = yInputPowered;
        be.lastZInputPowered = zInputPowered;
        be.setPowerTelemetry(redstonePowered, kineticPowered, overStressed, be.getSpeed());

        // Mode switches only on an actual change, so a steady signal does not reset the target
        // every tick.
        if (requestedMode != null && be.mode != requestedMode) {
            be.selectMode(requestedMode);
        }

        // Engaging resets the target so it is captured from the body's orientation at the moment
        // control starts.
        if (totalRisingEdge) {
            be.hasLastError = false;
            be.hasTargetAxis = false;
            be.targetAxisRefreshPending = true;
        }
        // Disengaging also publishes inactive state with zero correction and the last known
        // angular velocity.
        if (totalFallingEdge) {
            be.hasLastError = false;
            be.hasTargetAxis = false;
            be.targetAxisRefreshPending = true;
            be.setControlTelemetry(false, be.currentBodyAngularVelocity(), new Vector3d());
        }

        if (knownSubLevel != null) {
            be.refreshMass(level, knownSubLevel);
        }
    }

    private static RotationControlMode requestedMode(
            boolean xInputPowered,
            boolean yInputPowered,
            boolean zInputPowered) {
        // The first powered input wins in order X, Y, Z; no powered input returns null and leaves
        // the mode unchanged.
        if (xInputPowered) {
            return RotationControlMode.X;
        }
        if (yInputPowered) {
            return RotationControlMode.Y;
        }
        if (zInputPowered) {
            return RotationControlMode.Z;
        }
        return null;
    }

    private void selectMode(RotationControlMode mode) {
        // Like setConfig, a mode change drops the captured target and forces recapture.
        this.mode = mode;
        hasLastError = false;
        hasTargetAxis = false;
        targetAxisRefreshPending = true;
        setChanged();
        sendData();
    }

    private static boolean isFacePowered(Level level, BlockPos pos, Direction face) {
        BlockPos sourcePos = pos.relative(face);
        // A signal from the neighbour in either direction counts as powered.
        return level.hasSignal(sourcePos, face) || level.hasSignal(sourcePos, face.getOpposite());
    }

    private void applyRotationConstraint(Object subLevel, RigidBodyHandle handle, double dt) {
        Vector3d wBody;
        try {
            wBody = readBodyAngularVelocity(subLevel, handle);
        } catch (Throwable ignored) {
            setBodyStateUnavailable();
            return;
        }
        setMotionTelemetry(wBody);
        // Disengaged or with a near-zero step, only inactive telemetry is published.
        if (!lastTotalPowered || dt <= 1.0e-9D) {
            setControlTelemetry(false, wBody, new Vector3d());
            return;
        }

        try {
            // Captures lazily on the first engaged step after a reset.
            if (targetAxisRefreshPending || !hasTargetAxis) {
                captureTargetAxis(subLevel);
            }

            Vector3d axisErrorBody = targetAxisErrorBody(subLevel);
            // Zeroing the free-axis component ensures no correction torque acts about the axis the
            // body may spin around.
            zeroAllowedComponent(axisErrorBody, mode);

            // Damping uses only the angular velocity components that tilt the axis, so spin about
            // the free axis is not braked.
            Vector3d axisChangingAngularVelocity = new Vector3d(wBody);
            zeroAllowedComponent(axisChangingAngularVelocity, mode);

            lastErrorX = axisErrorBody.x;
            lastErrorY = axisErrorBody.y;
            lastErrorZ = axisErrorBody.z;
            hasLastError = true;

            // Proportional-derivative law per component; error 0.1 and angular velocity 0.2 with
            // kp 8 and kd 1.2 give 0.8 - 0.24 = 0.56.
            Vector3d commandBody = new Vector3d(
                    kp * axisErrorBody.x - kd * axisChangingAngularVelocity.x,
                    kp * axisErrorBody.y - kd * axisChangingAngularVelocity.y,
                    kp * axisErrorBody.z - kd * axisChangingAngularVelocity.z
            );

            // Multiplying by the inertia tensor and dt turns the commanded angular acceleration
            // into an angular impulse; 0.56 with dt 0.05 gives 0.028 before inertia.
            Matrix3d inertiaBody = FlightPhysicsController.getInertiaTensor(subLevel);
            Vector3d angularImpulseBody = inertiaBody.transform(commandBody, new Vector3d()).mul(dt);
            // No linear impulse is applied; the boolean argument is true only when the impulse
            // magnitude exceeds 1e-9.
            handle.applyLinearAndAngularImpulse(new Vector3d(), angularImpulseBody, angularImpulseBody.lengthSquared() > 1.0e-18);
            setControlTelemetry(true, wBody, angularImpulseBody);
        } catch (Throwable ignored) {
            // Any failure while correcting reports control inactive for this step without an
            // impulse.
            setControlTelemetry(false, wBody, new Vector3d());
        }
    }

    /**
     * Stores the body's current allowed axis in world space as the target; a degenerate transform
     * falls back to the raw local axis.
     */
    private void captureTargetAxis(Object subLevel) throws Exception {
        Vector3d targetAxis = localAllowedAxis(mode);
        AttitudeTargetUtil.bodyToWorld(subLevel, targetAxis);
        if (targetAxis.lengthSquared() < 1.0e-12D) {
            targetAxis = localAllowedAxis(mode);
        } else {
            targetAxis.normalize();
        }
        targetAxisX = targetAxis.x;
        targetAxisY = targetAxis.y;
        targetAxisZ = targetAxis.z;
        hasTargetAxis = true;
        targetAxisRefreshPending = false;
        // Marks the block entity changed so the captured target is saved.
        setChanged();
    }

    /**
     * Returns the body-frame rotation vector that would turn the current axis onto the target; a
     * degenerate axis yields zero error.
     */
    private Vector3d targetAxisErrorBody(Object subLevel) throws Exception {
        Vector3d currentAxisWorld = localAllowedAxis(mode);
        AttitudeTargetUtil.bodyToWorld(subLevel, currentAxisWorld);
        if (currentAxisWorld.lengthSquared() < 1.0e-12D) {
            return new Vector3d();
        }
        currentAxisWorld.normalize();

        Vector3d targetAxisWorld = new Vector3d(targetAxisX, targetAxisY, targetAxisZ);
        if (targetAxisWorld.lengthSquared() < 1.0e-12D) {
            return new Vector3d();
        }
        targetAxisWorld.normalize();

        Vector3d errorWorld = rotationErrorToAlign(currentAxisWorld, targetAxisWorld);
        AttitudeTargetUtil.worldToBody(subLevel, errorWorld);
        return errorWorld;
    }

    /**
     * Returns the rotation vector (unit axis times angle) turning current onto target; cross has
     * length sin, so scaling by atan2(sin, cos) / sin gives that angle. Current (1,0,0) to target
     * (0,1,0) yields (0,0,π/2).
     */
    private static Vector3d rotationErrorToAlign(Vector3d current, Vector3d target) {
        // Clamping keeps rounding from pushing the dot product past ±1.
        double cos = clamp(current.dot(target), -1.0D, 1.0D);
        Vector3d cross = current.cross(target, new Vector3d());
        double sin = cross.length();

        // Parallel vectors need no rotation; opposite vectors have no defined axis, so a
        // perpendicular one is built and rotated by π.
        if (sin < 1.0e-9D) {
            if (cos > 0.0D) {
                return new Vector3d();
            }

            // Uses world Y unless current is nearly along Y, so the cross product stays
            // non-degenerate.
            Vector3d fallback = Math.abs(current.y) < 0.9D
                    ? new Vector3d(0.0D, 1.0D, 0.0D)
                    : new Vector3d(1.0D, 0.0D, 0.0D);
            return current.cross(fallback, new Vector3d()).normalize().mul(Math.PI);
        }

        return cross.mul(Math.atan2(sin, cos) / sin);
    }

    private static Vector3d localAllowedAxis(RotationControlMode mode) {
        // A null mode is treated as X, as in the other mode helpers.
        return switch (mode != null ? mode : RotationControlMode.X) {
            case X -> new Vector3d(1.0D, 0.0D, 0.0D);
            case Y -> new Vector3d(0.0D, 1.0D, 0.0D);
            case Z -> new Vector3d(0.0D, 0.0D, 1.0D);
        };
    }

    private static void zeroAllowedComponent(Vector3d vector, RotationControlMode mode) {
        switch (mode != null ? mode : RotationControlMode.X) {
            case X -> vector.x = 0.0D;
            case Y -> vector.y = 0.0D;
            case Z -> vector.z = 0.0D;
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Stores the new mass on every call; only a jump above 0.5 from the previous call refreshes
     * stress and schedules a sync, e.g. 100 to 100.4 is not flagged but 100 to 101 is.
     */
    private void refreshMass(Level level, Object subLevel) {
        double mass = FlightPhysicsController.getMass(subLevel);
        boolean changed = Math.abs(lastKnownMass - mass) > MASS_SYNC_EPSILON;
        lastKnownMass = mass;
        if (changed) {
            refreshStressRequirement();
            massClientSyncPending = true;
        }
        // At most one mass sync every 10 game ticks; a change blocked here stays pending for a
        // later call.
        if (massClientSyncPending
                && (lastMassClientSyncGameTime == Long.MIN_VALUE
                || level.getGameTime() - lastMassClientSyncGameTime >= MASS_SYNC_INTERVAL_TICKS)) {
            sendData();
            lastMassClientSyncGameTime = level.getGameTime();
            massClientSyncPending = false;
        }
    }

    /**
     * Finds the containing sub-level and its handle from the world; any failure marks body state
     * unavailable.
     */
    private void refreshBodyStateFromWorld(Level level, BlockPos pos) {
        if (level == null || level.isClientSide) {
            return;
        }

        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            RigidBodyHandle handle = FlightPhysicsController.getHandle(subLevel);
            setMotionTelemetry(readBodyAngularVelocity(subLevel, handle));
        } catch (Throwable ignored) {
            setBodyStateUnavailable();
        }
    }

    /**
     * The handle reports world-frame angular velocity, converted here to the body frame used for
     * control.
     */
    private static Vector3d readBodyAngularVelocity(Object subLevel, RigidBodyHandle handle) throws Exception {
        Vector3d wBody = handle.getAngularVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, wBody);
        return wBody;
    }

    /**
     * Last reported value, used on the falling edge when no fresh reading is at hand.
     */
    private Vector3d currentBodyAngularVelocity() {
        return new Vector3d(lastBodyWx, lastBodyWy, lastBodyWz);
    }

    /**
     * The first reading after body state was unavailable always schedules a sync.
     */
    private void setMotionTelemetry(Vector3d bodyAngularVelocity) {
        boolean changed = !lastBodyStateAvailable
                || vectorChanged(lastBodyWx, lastBodyWy, lastBodyWz, bodyAngularVelocity);
        lastBodyStateAvailable = true;
        lastBodyWx = bodyAngularVelocity.x;
        lastBodyWy = bodyAngularVelocity.y;
        lastBodyWz = bodyAngularVelocity.z;
        if (changed) {
            controlClientSyncPending = true;
        }
        syncTelemetryIfDue();
    }

    private void setBodyStateUnavailable() {
        // Only the transition from available to unavailable schedules a sync.
        if (!lastBodyStateAvailable) {
            return;
        }

        lastBodyStateAvailable = false;
        controlClientSyncPending = true;
        syncTelemetryIfDue();
    }

    private void setPowerTelemetry(
            boolean redstonePowered,
            boolean kineticPowered,
            boolean overStressed,
            double kineticSpeed) {
        // Speed changes up to 0.01 are ignored so small fluctuations do not cause syncs.
        boolean changed = lastRedstonePowered != redstonePowered
                || lastKineticPowered != kineticPowered
                || lastOverStressed != overStressed
                || Math.abs(lastKineticSpeed - kineticSpeed) > CONTROL_SYNC_EPSILON;
        lastRedstonePowered = redstonePowered;
        lastKineticPowered = kineticPowered;
        lastOverStressed = overStressed;
        lastKineticSpeed = kineticSpeed;
        if (changed) {
            controlClientSyncPending = true;
        }
        syncTelemetryIfDue();
    }

    /**
     * Also marks body state available, since every caller passes a freshly read or last known
     * angular velocity.
     */
    private void setControlTelemetry(boolean active, Vector3d bodyAngularVelocity, Vector3d correctionBody) {
        boolean changed = lastControlActive != active
                || vectorChanged(lastBodyWx, lastBodyWy, lastBodyWz, bodyAngularVelocity)
                || vectorChanged(lastCorrectionX, lastCorrectionY, lastCorrectionZ, correctionBody);
        lastControlActive = active;
        lastBodyWx = bodyAngularVelocity.x;
        lastBodyWy = bodyAngularVelocity.y;
        lastBodyWz = bodyAngularVelocity.z;
        lastCorrectionX = correctionBody.x;
        lastCorrectionY = correctionBody.y;
        lastCorrectionZ = correctionBody.z;
        lastBodyStateAvailable = true;
        if (changed) {
            controlClientSyncPending = true;
        }
        syncTelemetryIfDue();
    }

    /**
     * Sends at most once per 10 game ticks on its own timer, separate from mass syncs; changes
     * made in between stay pending.
     */
    private void syncTelemetryIfDue() {
        if (level == null || level.isClientSide || !controlClientSyncPending) {
            return;
        }

        if (lastControlClientSyncGameTime == Long.MIN_VALUE
                || level.getGameTime() - lastControlClientSyncGameTime >= CONTROL_SYNC_INTERVAL_TICKS) {
            sendData();
            lastControlClientSyncGameTime = level.getGameTime();
            controlClientSyncPending = false;
        }
    }

    /**
     * Per-component test; a change of 0.005 on every axis is not flagged.
     */
    private static boolean vectorChanged(double oldX, double oldY, double oldZ, Vector3d current) {
        return Math.abs(oldX - current.x) > CONTROL_SYNC_EPSILON
                || Math.abs(oldY - current.y) > CONTROL_SYNC_EPSILON
                || Math.abs(oldZ - current.z) > CONTROL_SYNC_EPSILON;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Superclass lines come first, followed by this controller's header and state lines.
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.header").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("screen.create_flight_control.rotation_controller.mode")
                .append(": ")
                .append(Component.translatable(modeTranslationKey(mode)))
                .withStyle(ChatFormatting.AQUA));

        MutableComponent targetAxisLine = Component.translatable("goggle.create_flight_control.rotation_controller.target_axis")
                .append(": ");
        // Before the first capture, or after any reset, a placeholder replaces the target vector.
        if (hasTargetAxis) {
            targetAxisLine.append(formatVector(targetAxisX, targetAxisY, targetAxisZ));
        } else {
            targetAxisLine.append(Component.translatable("goggle.create_flight_control.rotation_controller.no_target_axis"));
        }
        tooltip.add(targetAxisLine.withStyle(hasTargetAxis ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.state")
                .append(": ")
                .append(Component.translatable(
                        lastControlActive
                                ? "goggle.create_flight_control.rotation_controller.active"
                                : "goggle.create_flight_control.rotation_controller.inactive"))
                .withStyle(lastControlActive ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.axis_redstone")
                .append(": ")
                .append(onOff(lastRedstonePowered))
                .withStyle(lastRedstonePowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.kinetic_power")
                .append(": ")
                .append(onOff(lastKineticPowered))
                .append(" ")
                .append(String.format(Locale.ROOT, "(%.1f)", lastKineticSpeed))
                .withStyle(lastKineticPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.overstressed")
                .append(": ")
                .append(onOff(lastOverStressed))
                .withStyle(lastOverStressed ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));

        MutableComponent angularVelocityLine = Component.translatable("goggle.create_flight_control.rotation_controller.angular_velocity")
                .append(": ");
        // Shows the angular velocity only while body state is available.
        if (lastBodyStateAvailable) {
            angularVelocityLine.append(formatVector(lastBodyWx, lastBodyWy, lastBodyWz));
        } else {
            angularVelocityLine.append(Component.translatable("goggle.create_flight_control.rotation_controller.no_body_state"));
        }
        tooltip.add(angularVelocityLine.withStyle(lastBodyStateAvailable ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.rotation_controller.correction")
                .append(": ")
                .append(formatVector(lastCorrectionX, lastCorrectionY, lastCorrectionZ))
                .withStyle(ChatFormatting.AQUA));
        // Returning true tells the caller tooltip lines were added.
        return true;
    }

    public static String modeTranslationKey(RotationControlMode mode) {
        // A null mode falls back to X's serialized name, matching the rest of the class.
        return "screen.create_flight_control.rotation_controller.mode." + (mode != null ? mode.serializedName() : RotationControlMode.X.serializedName());
    }

    private static String formatVector(double x, double y, double z) {
        // Locale.ROOT keeps a dot decimal separator whatever the game's locale.
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z);
    }

    private static Component onOff(boolean value) {
        return Component.translatable(value
                ? "goggle.create_flight_control.rotation_controller.on"
                : "goggle.create_flight_control.rotation_controller.off");
    }
}

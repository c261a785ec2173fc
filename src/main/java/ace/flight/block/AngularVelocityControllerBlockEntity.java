/*
 * Cancels a physics body's rotation on each axis whose redstone face is unpowered, and leaves an
 * axis free to spin while its face is powered. The game ticker (tick) reads redstone and
 * rotational power and refreshes the displayed motion. The physics callback (sable$physicsTick)
 * repeats the redstone check with the sub-level, then applyKinematicVelocityLock removes the
 * locked components of angular velocity in a reference frame captured from the body's orientation
 * when control starts. Control needs at least one locked axis, rotational power above a small
 * speed and no overstress, and the stress it needs grows with body mass and kp. The last* fields
 * carry state between ticks, and telemetry and mass updates are each throttled to one client sync
 * per ten game ticks.
 */
package ace.flight.block;

import ace.flight.compat.SableConstraintCompat;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class AngularVelocityControllerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider {

    /**
     * Stress demanded per unit of mass per unit of kp; the required stress is mass × |kp| × this
     * value, capped by MAX_REQUIRED_STRESS.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    private static final double MAX_REQUIRED_STRESS = 65536.0;
    /**
     * A rotational speed at or below this counts as no power, and calculateStressApplied also uses
     * it to avoid dividing by a near-zero speed.
     */
    private static final double MIN_WORKING_SPEED = 0.001;
    /**
     * A mass change larger than this refreshes the stress requirement and queues a client sync.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    private static final long MASS_SYNC_INTERVAL_TICKS = 10L;
    /**
     * Threshold for a telemetry value (velocity components, kinetic speed) to count as changed, so
     * tiny float noise does not queue syncs.
     */
    private static final double CONTROL_SYNC_EPSILON = 0.01;
    private static final long CONTROL_SYNC_INTERVAL_TICKS = 10L;
    /**
     * Motor settings for the angular constraint: locked axes get the lock stiffness and damping
     * pair, and free axes get only the free damping.
     */
    private static final double ANGULAR_LOCK_STIFFNESS = 10000.0;
    private static final double ANGULAR_LOCK_DAMPING = 850.0;
    private static final double ANGULAR_FREE_DAMPING = 4.5;

    /**
     * Redstone and power state from the previous updateRedstoneControl call, used for edge
     * detection; an X/Y/Z flag is true when that axis's face is powered, meaning the axis is free.
     */
    public boolean lastTotalPowered = false;
    public boolean lastXAllowed = false;
    public boolean lastYAllowed = false;
    public boolean lastZAllowed = false;
    public boolean lastKineticPowered = false;
    public boolean lastOverStressed = false;
    public boolean lastBodyStateAvailable = false;
    /**
     * Gains are kept finite and non-negative by normalizeGain; kp also scales the required stress.
     */
    public double kp = 8.0;
    public double kd = 1.2;
    /**
     * Mass comes from refreshMass, which runs only on physics ticks where a sub-level is known,
     * and drives the stress requirement.
     */
    public double lastKnownMass = 0;
    public double lastKineticSpeed = 0;

    // Client-facing diagnostics.
    public boolean lastControlActive = false;
    public double lastBodyWx = 0;
    public double lastBodyWy = 0;
    public double lastBodyWz = 0;
    public double lastCorrectionX = 0;
    public double lastCorrectionY = 0;
    public double lastCorrectionZ = 0;

    /**
     * Reference frame as a quaternion, identity (0,0,0,1) until the first capture; locked axes are
     * measured in this frame, and the pending flag asks the next active physics tick to recapture
     * it.
     */
    public boolean hasReferenceAxes = false;
    public boolean referenceAxesRefreshPending = true;
    public double referenceQx = 0;
    public double referenceQy = 0;
    public double referenceQz = 0;
    public double referenceQw = 1;

    /**
     * Sync bookkeeping is a pending flag plus the game time of the last send; Long.MIN_VALUE means
     * never sent, so the first pending change goes out at once without subtracting from MIN_VALUE,
     * which would overflow.
     */
    private boolean massClientSyncPending = false;
    private boolean controlClientSyncPending = false;
    private long lastMassClientSyncGameTime = Long.MIN_VALUE;
    private long lastControlClientSyncGameTime = Long.MIN_VALUE;
    /**
     * Current angular constraint, the sub-level it was built for and the allowed-axis mask it was
     * built with; -1 means none and never equals a real mask from 0 to 7.
     */
    private PhysicsConstraintHandle angularConstraint = null;
    private Object angularConstraintSubLevel = null;
    private int angularConstraintAllowedMask = -1;

    public AngularVelocityControllerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ANGULAR_VELOCITY_CONTROLLER_BE_TYPE, pos, state);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putBoolean("hasReferenceAxes", hasReferenceAxes);
        tag.putBoolean("referenceAxesRefreshPending", referenceAxesRefreshPending);
        tag.putDouble("referenceQx", referenceQx);
        tag.putDouble("referenceQy", referenceQy);
        tag.putDouble("referenceQz", referenceQz);
        tag.putDouble("referenceQw", referenceQw);
        if (clientPacket) {
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putBoolean("lastControlActive", lastControlActive);
            tag.putDouble("lastBodyWx", lastBodyWx);
            tag.putDouble("lastBodyWy", lastBodyWy);
            tag.putDouble("lastBodyWz", lastBodyWz);
            tag.putDouble("lastCorrectionX", lastCorrectionX);
            tag.putDouble("lastCorrectionY", lastCorrectionY);
            tag.putDouble("lastCorrectionZ", lastCorrectionZ);
            tag.putBoolean("lastXAllowed", lastXAllowed);
            tag.putBoolean("lastYAllowed", lastYAllowed);
            tag.putBoolean("lastZAllowed", lastZAllowed);
            tag.putBoolean("lastKineticPowered", lastKineticPowered);
            tag.putBoolean("lastOverStressed", lastOverStressed);
            tag.putBoolean("lastBodyStateAvailable", lastBodyStateAvailable);
            tag.putDouble("lastKineticSpeed", lastKineticSpeed);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("kp")) {
            kp = normalizeGain(tag.getDouble("kp"), kp);
        }
        if (tag.contains("kd")) {
            kd = normalizeGain(tag.getDouble("kd"), kd);
        }
        if (tag.contains("hasReferenceAxes")) {
            hasReferenceAxes = tag.getBoolean("hasReferenceAxes");
        }
        if (tag.contains("referenceAxesRefreshPending")) {
            referenceAxesRefreshPending = tag.getBoolean("referenceAxesRefreshPending");
        }
        if (tag.contains("referenceQx")) {
            referenceQx = tag.getDouble("referenceQx");
        }
        if (tag.contains("referenceQy")) {
            referenceQy = tag.getDouble("referenceQy");
        }
        if (tag.contains("referenceQz")) {
            referenceQz = tag.getDouble("referenceQz");
        }
        if (tag.contains("referenceQw")) {
            referenceQw = tag.getDouble("referenceQw");
        }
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
        if (tag.contains("lastXAllowed")) {
            lastXAllowed = tag.getBoolean("lastXAllowed");
        }
        if (tag.contains("lastYAllowed")) {
            lastYAllowed = tag.getBoolean("lastYAllowed");
        }
        if (tag.contains("lastZAllowed")) {
            lastZAllowed = tag.getBoolean("lastZAllowed");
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
        return Component.translatable("block.create_flight_control.angular_velocity_controller");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new AngularVelocityControllerMenu(containerId, playerInventory, this);
    }

    /**
     * Both gains are normalized and the stress requirement is recomputed because it depends on kp;
     * the change is then saved and sent to clients at once, outside the telemetry throttle.
     */
    public void setGains(double kp, double kd) {
        this.kp = normalizeGain(kp, this.kp);
        this.kd = normalizeGain(kd, this.kd);
        refreshStressRequirement();
        setChanged();
        sendData();
    }

    /**
     * A finite value becomes its magnitude (-3.5 gives 3.5); NaN or infinity keeps the fallback,
     * which callers pass as the current gain.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    @Override
    public void onChunkUnloaded() {
        releaseAngularConstraint();
        AngularVelocityControllerService.unregister(this);
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        releaseAngularConstraint();
        AngularVelocityControllerService.unregister(this);
        super.remove();
    }

    /**
     * Zero when this controller needs no stress input; otherwise derived from the last known mass
     * and kp.
     */
    public double getRequiredStress() {
        if (!requiresStressInput()) {
            return 0.0;
        }
        return requiredStressForMassAndKp(lastKnownMass, kp);
    }

    /**
     * Non-finite inputs give 0 and an overflowing product gives the cap; negative inputs count by
     * magnitude. Example: mass 1000 with kp 8 gives 1000 × 8 × 0.5 = 4000, while mass 20000 with
     * kp 8 gives 80000, capped at 65536.
     */
    public static double requiredStressForMassAndKp(double mass, double kp) {
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) {
            return 0.0;
        }
        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(stress) ? Math.min(stress, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) {
            lastStressApplied = 0.0f;
            return 0.0f;
        }

        double requiredStress = getRequiredStress();
        double speed = Math.abs(getTheoreticalSpeed());
        if (requiredStress <= 0.0 || speed <= MIN_WORKING_SPEED) {
            lastStressApplied = 0.0f;
            return 0.0f;
        }

        float impact = (float) (requiredStress / speed);
        this.lastStressApplied = impact;
        return impact;
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        refreshStressRequirement();
    }

    /**
     * Always true when no stress input is required; otherwise the current speed must exceed
     * MIN_WORKING_SPEED.
     */
    protected boolean hasKineticPower() {
        return !requiresStressInput() || Math.abs(getSpeed()) > MIN_WORKING_SPEED;
    }

    protected boolean isControlOverStressed() {
        return requiresStressInput() && isOverStressed();
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        AngularVelocityControllerService.register(this);
        updateRedstoneControl(this.level, this.worldPosition, this.getBlockState(), this, subLevel);
        applyKinematicVelocityLock(subLevel, handle);
    }

    /**
     * Refreshes the stress rule, registers, then updates redstone state without a sub-level, so
     * mass is not refreshed here, and finally reads body motion for display.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AngularVelocityControllerBlockEntity be) {
        be.refreshControllerStressRule();
        AngularVelocityControllerService.register(be);
        updateRedstoneControl(level, pos, state, be, null);
        be.refreshBodyStateFromWorld(level, pos);
    }

    static void updateRedstoneControl(
            Level level,
            BlockPos pos,
            BlockState state,
            AngularVelocityControllerBlockEntity be,
            Object knownSubLevel
    ) {
        // Only the server computes control; clients get the results through client packets.
        if (level == null || level.isClientSide()) {
            return;
        }

        // Axis faces are relative to FACING: X is the front, Y is the top, and Z is the face
        // clockwise from the front. A powered face frees its axis and an unpowered face locks it.
        Direction front = state.getValue(AngularVelocityControllerBlock.FACING);
        Direction left = front.getClockWise();

        boolean xAllowed = isFacePowered(level, pos, front);
        boolean yAllowed = isFacePowered(level, pos, Direction.UP);
        boolean zAllowed = isFacePowered(level, pos, left);
        // With all three faces powered nothing is locked, so control stays off even with
        // rotational power.
        boolean hasControlledAxis = !xAllowed || !yAllowed || !zAllowed;
        boolean kineticPowered = be.hasKineticPower();
        boolean overStressed = be.isControlOverStressed();
        // Example: front and top powered with the left face unpowered locks only Z, so control
        // runs if the shaft spins faster than 0.001 and is not overstressed.
        boolean totalPowered = hasControlledAxis && kineticPowered && !overStressed;
        boolean totalRisingEdge = totalPowered && !be.lastTotalPowered;
        boolean totalFallingEdge = !totalPowered && be.lastTotalPowered;
        boolean axisMaskChanged = be.lastXAllowed != xAllowed
                || be.lastYAllowed != yAllowed
                || be.lastZAllowed != zAllowed;

        be.lastTotalPowered = totalPowered;
        be.lastXAllowed = xAllowed;
        be.lastYAllowed = yAllowed;
        be.lastZAllowed = zAllowed;
        be.setPowerTelemetry(kineticPowered, overStressed, be.getSpeed());

        if (axisMaskChanged) {
            be.controlClientSyncPending = true;
        }

        // Starting control, or changing the locked axes while running, drops the old constraint
        // and reference so the next physics tick recaptures the body's current orientation and
        // cancels velocity in that new frame.
        if (totalRisingEdge || (totalPowered && axisMaskChanged)) {
            be.releaseAngularConstraint();
            be.hasReferenceAxes = false;
            be.referenceAxesRefreshPending = true;
        }

        // Stopping keeps the captured reference for display but marks it stale, and reports
        // control inactive with the last shown velocity and a zero correction.
        if (totalFallingEdge) {
            be.releaseAngularConstraint();
            be.referenceAxesRefreshPending = true;
            be.setControlTelemetry(false, be.currentBodyAngularVelocity(), new Vector3d());
        }

        // Mass can only be read when the sub-level is known, which the physics callback supplies.
        if (knownSubLevel != null) {
            be.refreshMass(level, knownSubLevel);
        }
    }

    /**
     * Checks the neighbour's signal in both the face direction and its opposite, so a signal
     * arriving from either side of that neighbour counts.
     */
    private static boolean isFacePowered(Level level, BlockPos pos, Direction face) {
        BlockPos sourcePos = pos.relative(face);
        return level.hasSignal(sourcePos, face) || level.hasSignal(sourcePos, face.getOpposite());
    }

    void applyKinematicVelocityLock(ServerSubLevel subLevel, RigidBodyHandle handle) {
        applyKinematicVelocityLock(subLevel, handle, null);
    }

    void applyKinematicVelocityLock(
            ServerSubLevel subLevel,
            RigidBodyHandle handle,
            @Nullable SubLevelPhysicsSystem physicsSystem
    ) {
        Vector3d wBody;
        try {
            wBody = readDisplayAngularVelocity(subLevel, handle, physicsSystem);
        } catch (Throwable ignored) {
            setBodyStateUnavailable();
            return;
        }

        setMotionTelemetry(wBody);

        // lastTotalPowered is the gate set by updateRedstoneControl; when it is off, any
        // constraint is removed and telemetry shows the measured velocity with a zero correction.
        if (!lastTotalPowered) {
            releaseAngularConstraint();
            setControlTelemetry(false, wBody, new Vector3d());
            return;
        }

        try {
            // The reference is captured lazily, on the first active tick after a rising edge or an
            // axis change.
            if (referenceAxesRefreshPending || !hasReferenceAxes) {
                captureReferenceAxes(subLevel);
            }

            ensureAngularConstraint(physicsSystem, subLevel);

            // Locked components are negated in the reference frame and mapped back to world space,
            // so adding the result cancels exactly those components. Example: a reference-frame
            // velocity of (0.3, -1.2, 0.5) with only Y free gives a correction of (-0.3, 0, -0.5).
            Vector3d wWorld = readWorldAngularVelocity(handle, physicsSystem, subLevel);
            Vector3d wReference = worldToReferenceAxes(wWorld);
            Vector3d correctionReference = new Vector3d(
                    lastXAllowed ? 0.0 : -wReference.x,
                    lastYAllowed ? 0.0 : -wReference.y,
                    lastZAllowed ? 0.0 : -wReference.z
            );
            Vector3d correctionWorld = referenceAxesToWorld(correctionReference);
            // The pipeline is tried first, and the handle is used when there is no physics system
            // or no matching pipeline method.
            if (!applyPipelineVelocityLock(physicsSystem, subLevel, correctionWorld)) {
                handle.addLinearAndAngularVelocity(new Vector3d(), correctionWorld);
            }
            setControlTelemetry(true, wReference, correctionReference);
        } catch (Throwable ignored) {
            setControlTelemetry(false, wBody, new Vector3d());
        }
    }

    /**
     * A physics system is needed for its pipeline; without one, no constraint is built.
     */
    private void ensureAngularConstraint(@Nullable SubLevelPhysicsSystem physicsSystem, ServerSubLevel subLevel) {
        if (physicsSystem == null) {
            return;
        }

        int allowedMask = allowedAxisMask();
        // With every axis free (mask 0b111) there is nothing to hold, so no constraint is kept.
        if (allowedMask == 0b111) {
            releaseAngularConstraint();
            return;
        }

        // An existing constraint is reused only while it is valid, on the same sub-level and built
        // for the same axis set; its motors are reapplied from the current flags on each call.
        if (angularConstraint != null && angularConstraint.isValid()
                && angularConstraintSubLevel == subLevel
                && angularConstraintAllowedMask == allowedMask) {
            configureAngularConstraintMotors(angularConstraint);
            return;
        }

        releaseAngularConstraint();
        // Builds a free constraint from the world (null first body) to the sub-level at both
        // origins, oriented by the reference frame so that ANGULAR_X/Y/Z line up with the axes the
        // velocity correction uses. Contacts are then turned off.
        PhysicsConstraintHandle constraint = SableConstraintCompat.addFreeConstraint(
                physicsSystem.getPipeline(),
                null,
                subLevel,
                new Vector3d(),
                new Vector3d(),
                referenceAxesQuaternion()
        );
        constraint.setContactsEnabled(false);
        configureAngularConstraintMotors(constraint);
        angularConstraint = constraint;
        angularConstraintSubLevel = subLevel;
        angularConstraintAllowedMask = allowedMask;
    }

    private void configureAngularConstraintMotors(PhysicsConstraintHandle constraint) {
        configureAngularConstraintMotor(constraint, ConstraintJointAxis.ANGULAR_X, !lastXAllowed);
        configureAngularConstraintMotor(constraint, ConstraintJointAxis.ANGULAR_Y, !lastYAllowed);
        configureAngularConstraintMotor(constraint, ConstraintJointAxis.ANGULAR_Z, !lastZAllowed);
    }

    /**
     * Locked axes get the lock stiffness and damping, and free axes get zero stiffness with light
     * damping; both pass 0.0 as the second argument.
     */
    private static void configureAngularConstraintMotor(
            PhysicsConstraintHandle constraint,
            ConstraintJointAxis axis,
            boolean locked
    ) {
        if (locked) {
            constraint.setMotor(axis, 0.0, ANGULAR_LOCK_STIFFNESS, ANGULAR_LOCK_DAMPING, false, 0.0);
        } else {
            constraint.setMotor(axis, 0.0, 0.0, ANGULAR_FREE_DAMPING, false, 0.0);
        }
    }

    /**
     * Bit 0 is X, bit 1 is Y and bit 2 is Z, each set when that axis is free: X and Z free gives
     * 0b101 (5), and no free axis gives 0.
     */
    private int allowedAxisMask() {
        int mask = 0;
        if (lastXAllowed) {
            mask |= 1;
        }
        if (lastYAllowed) {
            mask |= 1 << 1;
        }
        if (lastZAllowed) {
            mask |= 1 << 2;
        }
        return mask;
    }

    /**
     * Runtime errors from removal are swallowed, and the fields are cleared regardless, so
     * afterwards this entity holds no constraint.
     */
    private void releaseAngularConstraint() {
        if (angularConstraint != null) {
            try {
                if (angularConstraint.isValid()) {
                    angularConstraint.remove();
                }
            } catch (RuntimeException ignored) {
            }
        }
        angularConstraint = null;
        angularConstraintSubLevel = null;
        angularConstraintAllowedMask = -1;
    }

    /**
     * Compares against the previous reading and stores the new reading on every call. Example:
     * 100.0 to 100.3 stays under 0.5 and triggers nothing, while 100.0 to 101.0 refreshes stress
     * and queues a sync, sent at once if the last mass sync is ten or more ticks old.
     */
    private void refreshMass(Level level, Object subLevel) {
        double mass = FlightPhysicsController.getMass(subLevel);
        boolean changed = Math.abs(lastKnownMass - mass) > MASS_SYNC_EPSILON;
        lastKnownMass = mass;

        if (changed) {
            refreshStressRequirement();
            massClientSyncPending = true;
        }

        if (massClientSyncPending
                && (lastMassClientSyncGameTime == Long.MIN_VALUE
                || level.getGameTime() - lastMassClientSyncGameTime >= MASS_SYNC_INTERVAL_TICKS)) {
            sendData();
            lastMassClientSyncGameTime = level.getGameTime();
            massClientSyncPending = false;
        }
    }

    /**
     * Resolves the containing sub-level and its handle from the world, and marks the body state
     * unavailable if any step fails. Passing no physics system means the velocity comes from the
     * handle.
     */
    private void refreshBodyStateFromWorld(Level level, BlockPos pos) {
        if (level == null || level.isClientSide()) {
            return;
        }

        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            RigidBodyHandle handle = FlightPhysicsController.getHandle(subLevel);
            setMotionTelemetry(readDisplayAngularVelocity(subLevel, handle, null));
        } catch (Throwable ignored) {
            setBodyStateUnavailable();
        }
    }

    /**
     * Shown in the reference frame once one is captured, otherwise in body axes; the second branch
     * relies on worldToBody rewriting wWorld in place, since that same vector is returned.
     */
    private Vector3d readDisplayAngularVelocity(
            Object subLevel,
            RigidBodyHandle handle,
            @Nullable SubLevelPhysicsSystem physicsSystem
    ) throws Exception {
        Vector3d wWorld = readWorldAngularVelocity(handle, physicsSystem, subLevel);
        if (hasReferenceAxes) {
            return worldToReferenceAxes(wWorld);
        }
        AttitudeTargetUtil.worldToBody(subLevel, wWorld);
        return wWorld;
    }

    /**
     * Prefers the pipeline's velocity and falls back to the handle's.
     */
    private static Vector3d readWorldAngularVelocity(
            RigidBodyHandle handle,
            @Nullable SubLevelPhysicsSystem physicsSystem,
            Object subLevel
    ) {
        Vector3d pipelineAngularVelocity = readPipelineAngularVelocity(physicsSystem, subLevel);
        if (pipelineAngularVelocity != null) {
            return pipelineAngularVelocity;
        }
        return handle.getAngularVelocity(new Vector3d());
    }

    /**
     * Looks up getPipeline and a matching getAngularVelocity by reflection. Any reflective or
     * runtime error, a missing method or a result that is not a Vector3d gives null, and a
     * returned vector is copied.
     */
    private static Vector3d readPipelineAngularVelocity(
            @Nullable SubLevelPhysicsSystem physicsSystem,
            Object subLevel
    ) {
        if (physicsSystem == null) {
            return null;
        }
        try {
            Object pipeline = physicsSystem.getClass().getMethod("getPipeline").invoke(physicsSystem);
            Method method = findCompatibleMethod(
                    pipeline.getClass(),
                    "getAngularVelocity",
                    subLevel,
                    new Vector3d()
            );
            if (method == null) {
                return null;
            }
            Object result = method.invoke(pipeline, subLevel, new Vector3d());
            return result instanceof Vector3d angularVelocity ? new Vector3d(angularVelocity) : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Uses the same reflective lookup for addLinearAndAngularVelocity with zero linear change, and
     * returns true only when the call was made, so the caller falls back to the handle on false.
     */
    private static boolean applyPipelineVelocityLock(
            @Nullable SubLevelPhysicsSystem physicsSystem,
            Object subLevel,
            Vector3d angularCorrection
    ) {
        if (physicsSystem == null) {
            return false;
        }
        try {
            Object pipeline = physicsSystem.getClass().getMethod("getPipeline").invoke(physicsSystem);
            Method method = findCompatibleMethod(
                    pipeline.getClass(),
                    "addLinearAndAngularVelocity",
                    subLevel,
                    new Vector3d(),
                    angularCorrection
            );
            if (method == null) {
                return false;
            }
            method.invoke(pipeline, subLevel, new Vector3d(), angularCorrection);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the first public method, inherited ones included, with the given name and argument
     * count whose parameter types accept each non-null argument; a null argument matches any type,
     * and getMethods gives overloads in no fixed order.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object... args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameterTypes.length; i++) {
                if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                return method;
            }
        }
        return null;
    }

    /**
     * Stores the current orientation as the reference frame and clears the pending flag;
     * setChanged makes the new frame persist.
     */
    private void captureReferenceAxes(Object subLevel) throws Exception {
        Quaterniond orientation = AttitudeTargetUtil.getOrientation(subLevel);
        referenceQx = orientation.x;
        referenceQy = orientation.y;
        referenceQz = orientation.z;
        referenceQw = orientation.w;
        hasReferenceAxes = true;
        referenceAxesRefreshPending = false;
        setChanged();
    }

    /**
     * The inverse rotation maps world vectors into reference axes, and referenceAxesToWorld undoes
     * it; both write into a new vector and leave the input untouched.
     */
    private Vector3d worldToReferenceAxes(Vector3d worldVector) {
        return referenceAxesQuaternion().transformInverse(worldVector, new Vector3d());
    }

    private Vector3d referenceAxesToWorld(Vector3d referenceVector) {
        return referenceAxesQuaternion().transform(referenceVector, new Vector3d());
    }

    /**
     * Normalizing guards against stored components that are not of unit length, such as values
     * read back from a tag.
     */
    private Quaterniond referenceAxesQuaternion() {
        return new Quaterniond(referenceQx, referenceQy, referenceQz, referenceQw).normalize();
    }

    private Vector3d currentBodyAngularVelocity() {
        return new Vector3d(lastBodyWx, lastBodyWy, lastBodyWz);
    }

    /**
     * Counts as a change when the state was unavailable or any component moved by more than 0.01;
     * a sync is then attempted within the throttle.
     */
    private void setMotionTelemetry(Vector3d bodyAngularVelocity) {
        boolean changed = !lastBodyStateAvailable || vectorChanged(lastBodyWx, lastBodyWy, lastBodyWz, bodyAngularVelocity);
        lastBodyStateAvailable = true;
        lastBodyWx = bodyAngularVelocity.x;
        lastBodyWy = bodyAngularVelocity.y;
        lastBodyWz = bodyAngularVelocity.z;
        if (changed) {
            controlClientSyncPending = true;
        }
        syncTelemetryIfDue();
    }

    /**
     * Acts only on the transition away from available, so repeated failures do not queue more
     * syncs.
     */
    private void setBodyStateUnavailable() {
        if (!lastBodyStateAvailable) {
            return;
        }
        lastBodyStateAvailable = false;
        controlClientSyncPending = true;
        syncTelemetryIfDue();
    }

    /**
     * A kinetic speed change of 0.01 or less does not mark a sync, but the new value is still
     * stored.
     */
    private void setPowerTelemetry(boolean kineticPowered, boolean overStressed, double kineticSpeed) {
        boolean changed = lastKineticPowered != kineticPowered
                || lastOverStressed != overStressed
                || Math.abs(lastKineticSpeed - kineticSpeed) > CONTROL_SYNC_EPSILON;
        lastKineticPowered = kineticPowered;
        lastOverStressed = overStressed;
        lastKineticSpeed = kineticSpeed;
        if (changed) {
            controlClientSyncPending = true;
        }
        syncTelemetryIfDue();
    }

    /**
     * Also marks the body state available, since callers pass either a measured velocity or the
     * last shown one.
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
     * Sends only on the server, with a change pending and at least ten ticks since the last
     * telemetry send; a change made inside that window stays pending until a later call after it.
     */
    private void syncTelemetryIfDue() {
        if (level != null
                && !level.isClientSide()
                && controlClientSyncPending
                && (lastControlClientSyncGameTime == Long.MIN_VALUE
                || level.getGameTime() - lastControlClientSyncGameTime >= CONTROL_SYNC_INTERVAL_TICKS)) {
            sendData();
            lastControlClientSyncGameTime = level.getGameTime();
            controlClientSyncPending = false;
        }
    }

    /**
     * The threshold is checked per component: (0, 0, 0) to (0, 0.005, 0) is unchanged, while (0,
     * 0, 0) to (0, 0.02, 0) is changed.
     */
    private static boolean vectorChanged(double oldX, double oldY, double oldZ, Vector3d current) {
        return Math.abs(oldX - current.x) > CONTROL_SYNC_EPSILON
                || Math.abs(oldY - current.y) > CONTROL_SYNC_EPSILON
                || Math.abs(oldZ - current.z) > CONTROL_SYNC_EPSILON;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.header")
                .withStyle(net.minecraft.ChatFormatting.GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.state")
                .append(": ")
                .append(Component.translatable(lastControlActive
                        ? "goggle.create_flight_control.angular_velocity_controller.active"
                        : "goggle.create_flight_control.angular_velocity_controller.inactive"))
                .withStyle(lastControlActive
                        ? net.minecraft.ChatFormatting.GREEN
                        : net.minecraft.ChatFormatting.DARK_GRAY));

        // The free-axis line is green when at least one axis is free.
        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.free_axes")
                .append(": ")
                .append(formatAxes(lastXAllowed, lastYAllowed, lastZAllowed))
                .withStyle(lastXAllowed || lastYAllowed || lastZAllowed
                        ? net.minecraft.ChatFormatting.GREEN
                        : net.minecraft.ChatFormatting.DARK_GRAY));

        // Locale.ROOT keeps a dot as the decimal point in every locale, so speed 16 shows as
        // (16.0).
        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.kinetic_power")
                .append(": ")
                .append(onOff(lastKineticPowered))
                .append(" ")
                .append(String.format(Locale.ROOT, "(%.1f)", lastKineticSpeed))
                .withStyle(lastKineticPowered
                        ? net.minecraft.ChatFormatting.GREEN
                        : net.minecraft.ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.overstressed")
                .append(": ")
                .append(onOff(lastOverStressed))
                .withStyle(lastOverStressed
                        ? net.minecraft.ChatFormatting.RED
                        : net.minecraft.ChatFormatting.DARK_GRAY));

        MutableComponent angularVelocityLine = Component.translatable("goggle.create_flight_control.angular_velocity_controller.angular_velocity")
                .append(": ");
        // Without body state the velocity is replaced by placeholder text, while the correction
        // line always shows the last stored values.
        if (lastBodyStateAvailable) {
            angularVelocityLine.append(formatVector(lastBodyWx, lastBodyWy, lastBodyWz));
        } else {
            angularVelocityLine.append(Component.translatable("goggle.create_flight_control.angular_velocity_controller.no_body_state"));
        }
        tooltip.add(angularVelocityLine.withStyle(lastBodyStateAvailable
                ? net.minecraft.ChatFormatting.AQUA
                : net.minecraft.ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_controller.correction")
                .append(": ")
                .append(formatVector(lastCorrectionX, lastCorrectionY, lastCorrectionZ))
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        return true;
    }

    /**
     * Builds a space-separated list of free axes: X and Z free gives "X Z", and no free axis gives
     * a translated "no free axes" text.
     */
    private static Component formatAxes(boolean x, boolean y, boolean z) {
        StringBuilder builder = new StringBuilder();
        if (x) {
            builder.append("X");
        }
        if (y) {
            if (!builder.isEmpty()) {
                builder.append(" ");
            }
            builder.append("Y");
        }
        if (z) {
            if (!builder.isEmpty()) {
                builder.append(" ");
            }
            builder.append("Z");
        }
        if (builder.isEmpty()) {
            return Component.translatable("goggle.create_flight_control.angular_velocity_controller.no_free_axes");
        }
        return Component.literal(builder.toString());
    }

    private static String formatVector(double x, double y, double z) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z);
    }

    private static Component onOff(boolean value) {
        return Component.translatable(value
                ? "goggle.create_flight_control.angular_velocity_controller.on"
                : "goggle.create_flight_control.angular_velocity_controller.off");
    }
}

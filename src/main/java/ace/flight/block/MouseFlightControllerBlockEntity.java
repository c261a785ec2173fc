/*
 * Turns a steering intent into body torque for the physics structure that carries this block. The
 * intent is a mouse-aimed world direction, six redstone rate signals, or a direction lent by a
 * navigation source. setTargetDirection stores the client's aim as an immutable
 * MouseTargetSnapshot. contributeWrench, sable$physicsTick and contributeNavigationWrench all
 * reach computeTargetTorqueFromSample, which combines that snapshot with the mutable FlightState
 * and returns inertia times a limited pitch/yaw/roll acceleration. Input changes run inside
 * NavigationControlCommitFence scopes and republish FlightGate, a revision-stamped record that the
 * navigation port checks. The navigation path stages a FlightState copy and publishes it only on
 * commit, while the server tick consumes nose-rebase samples and refreshes the render orientation
 * and the gate.
 */
package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.BoundedBankTrajectory;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightDirectionFrame;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.GroundLowSpeedBraking;
import ace.flight.physics.JointSolveSnapshot;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Extends the attitude-hold block entity with mouse and redstone direction steering. The
 * superclass supplies power state, proxy links, the linked computer, body forward facing and the
 * cached orientation used for rendering. Most public mutators take the commit fence's write scope
 * and finish by refreshing FlightGate, so navigation sees each change as a new revision.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    /**
     * Holds the body angular velocity on the pitch/yaw/roll control axes just before and just
     * after one direct impulse, with the acceleration that impulse was meant to produce.
     * completeDirectResponse turns the pair into measured accelerations on the next physics step
     * by dividing the differences by timeStep.
     */
    private record DirectImpulseSample(
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d commandedAlphaPyr,
            double timeStep) {}

    /**
     * Immutable aim sample, so a physics thread reading the volatile mouseTarget field sees
     * direction, timestamp and session together; it is always replaced whole, never edited. An
     * updatedAtNanos of 0 marks a target that was never set. manualInput is false only for the
     * direction captured when navigation completes, so that capture does not count as pilot input
     * in hasManualDirectionInput.
     */
    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
        /**
         * Shorthand that marks the sample as pilot input.
         */
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        /**
         * Fresh while set and no older than 750 ms: a target stamped at t is still fresh at t +
         * 0.75 s and stale at t + 0.8 s. A zero timestamp is never fresh, so empty sessions cannot
         * steer. Unlike NavigationRenderTarget.isFreshAt, the age has no lower bound here.
         */
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= TARGET_TIMEOUT_NANOS;
        }

        /**
         * Returns a new vector on each call, so callers may normalize or mutate it without
         * touching the snapshot.
         */
        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * One step of nose-following published into FlightState under a rising sequence number.
     * consumeMouseTargetRebaseSample applies each sequence at most once and uses the phase to
     * start following the nose, update it, or commit a final direction that waits for client
     * acknowledgement.
     */
    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z) {
        /**
         * Sequence 0 means there is no sample, and the consumer returns early on it. The direction
         * (0,0,-1) matches the default neutral hold direction.
         */
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(0L, Long.MIN_VALUE, MouseTargetRebasePhase.NONE, 0.0, 0.0, -1.0);
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Controller memory carried between physics steps: finite-difference history, braking
     * feedback, heading unwrapping, the automatic bank plan, the neutral hold direction, execution
     * budget history and the identity of the navigation source. The owning field is volatile. The
     * navigation path and transient-state invalidation replace it whole, while the direct and
     * contributor paths and the mode setters mutate the current instance in place.
     */
    private static final class FlightState implements Cloneable {
        /**
         * Last measured pitch/yaw/roll rates. Together with hasPreviousAngularVelocity they give a
         * backward-difference angular acceleration, so clearing that flag makes the next step skip
         * derivative terms instead of turning a path switch into a false jump.
         */
        double previousPitchVelocity;
        double previousYawVelocity;
        double previousRollVelocity;
        boolean hasPreviousAngularVelocity;
        /**
         * Redstone rate-loop output per axis. It is null whenever that axis has no signal, so a
         * new press starts with a zero filtered derivative.
         */
        RedstoneAngularVelocityPd.Output redstonePitchPd;
        RedstoneAngularVelocityPd.Output redstoneYawPd;
        RedstoneAngularVelocityPd.Output redstoneRollPd;
        /**
         * Acceleration commanded on the previous step. Subtracting it from the measured
         * acceleration gives the external-disturbance estimate that is logged.
         */
        double previousPitchCommandAcceleration;
        double previousYawCommandAcceleration;
        double previousRollCommandAcceleration;
        boolean hasPreviousCommandAcceleration;
        /**
         * Yaw braking observed from how the heading rate answered earlier commands. The body and
         * sample time below decide whether that observation still applies to this step.
         */
        DirectionalBrakingFeedback.State yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        Object yawBrakingBody;
        long lastYawBrakingSampleNanos;
        boolean previousYawCommandGuided;
        /**
         * NaN until a step computes it; NaN limits are skipped when braking limits are combined.
         */
        double yawObservedBrakeAlpha = Double.NaN;
        double yawExecutedBrakeAlpha = Double.NaN;
        double yawFollowingDelaySeconds;
        DirectionalBrakingFeedback.State pitchBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        double previousElevationVelocity;
        double previousRelativeElevationVelocity;
        double previousHeadingVelocity;
        double previousElevationCommandAcceleration;
        double previousHeadingCommandAcceleration;
        boolean previousPitchCommandGuided;
        boolean hasPreviousDirectionVelocity;
        Object pitchBrakingBody;
        long lastPitchBrakingSampleNanos;
        /**
         * Per-step pitch values kept on the state so the diagnostics line can report them. Most
         * are reset to NaN at the start of each elevation computation.
         */
        double elevationError;
        double desiredElevationVelocity = Double.NaN;
        double pitchProfileBrakingAcceleration = Double.NaN;
        double pitchObservedBrakeAlpha = Double.NaN;
        double pitchExecutedBrakeAlpha = Double.NaN;
        double pitchFollowingDelaySeconds;
        double pitchResponseVelocity;
        /**
         * Earliest nanoTime at which each execution path may log again.
         */
        long nextContributorDiagnosticNanos;
        long nextDirectDiagnosticNanos;
        DirectImpulseSample previousDirectImpulseSample;
        boolean directControlActive;
        /**
         * Unwrapped horizontal heading error and turn side used by the physics path. The render
         * path keeps its own copy in entity fields, so drawing the target never disturbs control.
         */
        boolean hasHorizontalHeadingPhase;
        double unwrappedHorizontalHeading;
        boolean hasHorizontalTurnSide;
        double horizontalTurnSide;
        boolean hasYawErrorPhase;
        double unwrappedYawError;
        boolean hasYawTurnSide;
        double yawTurnSide;
        /**
         * Mouse session last seen by physics. A different session resets heading unwrapping and
         * blocks braking feedback for that step.
         */
        long physicsMouseTargetSession = Long.MIN_VALUE;
        /**
         * Automatic bank trajectory in radians, rad/s and rad/s². updateAutomaticBankPlan
         * re-anchors it on the measured bank when the plan is missing, stale or interrupted.
         */
        boolean hasAutomaticBankPlan;
        double plannedBankAngle;
        double plannedBankVelocity;
        double plannedBankAcceleration;
        /**
         * Yaw authority in [0, 1], slewed toward the bank-derived value so yaw demand fades in as
         * the bank builds.
         */
        boolean hasSlewedYawBankAuthority;
        double slewedYawBankAuthority = 1.0;
        long lastAutomaticBankPlanNanos;
        /**
         * World direction held when neither the mouse nor navigation steers. With a capture
         * pending or no direction stored, the next neutral step captures the current nose.
         * neutralHoldNoseRateHandoff keeps recapturing the nose after redstone pitch or yaw is
         * released, until the nose rate settles.
         */
        double neutralHoldDirectionX;
        double neutralHoldDirectionY;
        double neutralHoldDirectionZ = -1.0;
        boolean hasNeutralHoldDirection;
        boolean neutralHoldCapturePending;
        boolean neutralHoldNoseRateHandoff;
        int neutralHoldNoseSettledSteps;
        /**
         * Last published rebase sample and its sequence counter. Sequence numbers only grow, so
         * the server can tell which samples it has applied.
         */
        MouseTargetRebaseSample mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        long nextMouseTargetRebaseSampleSequence;
        boolean physicsMouseTargetRebaseActive;
        long physicsMouseTargetRebaseSession = Long.MIN_VALUE;
        long physicsMouseTargetPendingCommitSequence;
        /**
         * Identity of the navigation source whose command was last applied; a generation of 0
         * means no source holds a lease. A change in either value resets dynamics in
         * contributeNavigationWrench.
         */
        UUID sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        long sourceGeneration;
        /**
         * True when the last navigation contribution was inactive or held by ground low-speed
         * braking; the next contribution then resets dynamics.
         */
        boolean suppressed;
        /**
         * Scales every automatic rate limit. It is 1.0 unless a tracking navigation command
         * supplies a throttle.
         */
        double throttle = 1.0;
        /**
         * Execution budget returned by getFixedWingExecutionBudget, plus the history and
         * continuity objects that evolve it. The history is rebuilt whenever the roll limits,
         * throttle or bank limit recorded in the executionConfig fields change.
         */
        FixedWingExecutionBudget.Limits executionBudget = FixedWingExecutionBudget.Limits.UNAVAILABLE;
        FixedWingExecutionBudget.History executionHistory = new FixedWingExecutionBudget.History();
        FixedWingExecutionBudget.Continuity executionContinuity = new FixedWingExecutionBudget.Continuity();
        FixedWingExecutionBudget.Continuity.Key executionKey;
        double executionTime;
        double executionConfigRate = Double.NaN;
        double executionConfigAcceleration;
        double executionConfigThrottle;
        double executionConfigBank;
        /**
         * Orientation to draw while navigation steers. It is cleared at the start of every torque
         * computation and set again only while navigation tracks.
         */
        NavigationRenderTarget navigationRenderTarget;
        /**
         * True while this instance is a private copy inside contributeNavigationWrench.
         * Diagnostics are then parked in pendingDiagnostics and run only if the copy is published.
         */
        boolean staging;
        Runnable pendingDiagnostics;

        /**
         * Copies field by field, then rebuilds executionHistory and executionContinuity because
         * both are mutated in place during a step. Sharing them would let a staged copy that is
         * never published alter the live state. All other reference fields stay shared with the
         * original.
         */
        FlightState copy() {
            try {
                final FlightState copy = (FlightState) super.clone();
                copy.executionHistory = new FixedWingExecutionBudget.History(executionHistory);
                copy.executionContinuity = new FixedWingExecutionBudget.Continuity(executionContinuity);
                return copy;
            } catch (final CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }

        /**
         * Forgets learned dynamics but leaves source identity, suppression, throttle,
         * directControlActive, executionKey and executionContinuity untouched. Setting
         * neutralHoldCapturePending makes the next neutral step capture the current nose instead
         * of steering back to an old hold direction. The history is reset in place; on a copy this
         * is harmless to the original only because copy() gave it its own instance.
         */
        void resetDynamics() {
            executionBudget = FixedWingExecutionBudget.Limits.UNAVAILABLE;
            executionHistory.reset();
            executionTime = 0.0;
            executionConfigRate = Double.NaN;
            navigationRenderTarget = null;
            hasPreviousAngularVelocity = false;
            redstonePitchPd = null;
            redstoneYawPd = null;
            redstoneRollPd = null;
            hasPreviousCommandAcceleration = false;
            yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
            yawBrakingBody = null;
            lastYawBrakingSampleNanos = 0L;
            previousYawCommandGuided = false;
            pitchBrakingFeedback = DirectionalBrakingFeedback.State.empty();
            pitchBrakingBody = null;
            lastPitchBrakingSampleNanos = 0L;
            previousPitchCommandGuided = false;
            hasPreviousDirectionVelocity = false;
            previousDirectImpulseSample = null;
            hasHorizontalHeadingPhase = false;
            hasHorizontalTurnSide = false;
            hasYawErrorPhase = false;
            hasYawTurnSide = false;
            physicsMouseTargetSession = Long.MIN_VALUE;
            hasAutomaticBankPlan = false;
            hasSlewedYawBankAuthority = false;
            lastAutomaticBankPlanNanos = 0L;
            hasNeutralHoldDirection = false;
            neutralHoldCapturePending = true;
            neutralHoldNoseRateHandoff = false;
            neutralHoldNoseSettledSteps = 0;
            physicsMouseTargetRebaseActive = false;
            physicsMouseTargetPendingCommitSequence = 0L;
            mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        }
    }
    /**
     * Navigation render orientation as quaternion components, plus the nanoTime at which it was
     * computed.
     */
    record NavigationRenderTarget(double x, double y, double z, double w, long sampledAtNanos) {
        /**
         * Fresh only for an age in [0, 750 ms]; a sample timestamped after now counts as stale.
         */
        boolean isFreshAt(long nowNanos) {
            final long age = nowNanos - sampledAtNanos;
            return age >= 0L && age <= TARGET_TIMEOUT_NANOS;
        }

        Quaterniond orientation() {
            return new Quaterniond(x, y, z, w);
        }

        /**
         * Builds a rotation whose columns are right, display up and back, so local -Z points along
         * targetWorld and local +Y along the display up. targetWorld must already be unit length.
         * setFromNormalized expects an orthonormal matrix, and the final normalize only trims
         * rounding.
         */
        static Quaterniond renderTargetOrientation(
                final Vector3d targetWorld,
                final Vector3d desiredUp,
                final Vector3d fallback) {
            // Up is chosen first, so the right axis stays perpendicular to the target even when
            // desiredUp is not.
            final Vector3d displayUp = orthogonalizedUp(targetWorld, desiredUp, fallback);
            // right = forward × up; with both unit and perpendicular it is already unit length,
            // and normalize only guards rounding. The cross call writes into a new vector and
            // leaves targetWorld intact.
            final Vector3d right = targetWorld.cross(displayUp, new Vector3d()).normalize();
            final Vector3d back = new Vector3d(targetWorld).negate();
            final Matrix3d targetTransform = new Matrix3d()
                    .setColumn(0, right)
                    .setColumn(1, displayUp)
                    .setColumn(2, back);
            return new Quaterniond().setFromNormalized(targetTransform).normalize();
        }

        /**
         * Removes the forward component from preferredUp (Gram-Schmidt). If less than 1e-4 of
         * length remains, fallback is projected instead, and if that also collapses a world axis
         * is used. Example: forward (0,1,0) with preferredUp (0,1,0) projects to zero; with
         * fallback also vertical, forward.y = 1 ≥ 0.9 picks (1,0,0), which is already
         * perpendicular. Assumes forward is unit length.
         */
        private static Vector3d orthogonalizedUp(
                final Vector3d forward,
                final Vector3d preferredUp,
                final Vector3d fallback) {
            final Vector3d up = new Vector3d(preferredUp)
                    .sub(new Vector3d(forward).mul(preferredUp.dot(forward)));
            if (up.lengthSquared() < 1.0E-8) {
                up.set(fallback).sub(new Vector3d(forward).mul(fallback.dot(forward)));
            }
            if (up.lengthSquared() < 1.0E-8) {
                up.set(Math.abs(forward.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0));
                up.sub(new Vector3d(forward).mul(up.dot(forward)));
            }
            return up.normalize();
        }
    }
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Action ids registered in REDSTONE_ACTIONS. The handlers below compare against the same
     * literal strings, so renaming one means changing both places.
     */
    public static final String ACTION_TOGGLE_MOUSE_CONTROL = "toggle_mouse_control";
    public static final String ACTION_RESET_VIEW = "reset_view";
    public static final String ACTION_TOGGLE_VIEW_LOCK = "toggle_view_lock";
    public static final String ACTION_ROLL_LEFT = "roll_left";
    public static final String ACTION_ROLL_RIGHT = "roll_right";
    public static final String ACTION_PITCH_UP = "pitch_up";
    public static final String ACTION_PITCH_DOWN = "pitch_down";
    public static final String ACTION_YAW_LEFT = "yaw_left";
    public static final String ACTION_YAW_RIGHT = "yaw_right";
    /**
     * Age after which a mouse target or navigation render target counts as stale: 0.75 s.
     */
    private static final long TARGET_TIMEOUT_NANOS = 750_000_000L;
    /**
     * Combined pitch and yaw rate, about 0.0087 rad/s, below which the nose counts as settled
     * after a redstone pitch or yaw release.
     */
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND =
            Math.toRadians(0.5);
    /**
     * Shared empty target with a zero timestamp, so it is never fresh, and session 0.
     */
    private static final MouseTargetSnapshot EMPTY_MOUSE_TARGET = new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, 0L);
    private static final double RENDER_TARGET_SYNC_EPSILON = 1.0E-7;
    private static final double HEADING_PHASE_COMMIT_CONFIDENCE = 0.5;
    /**
     * Beyond 165° of heading error the target is nearly behind, and the sign of the wrapped angle
     * flips with small noise. In that zone the heading logic keeps its previous turn side instead
     * of following the raw sign.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0);
    private static final double TURN_SIDE_SLEW_PER_SECOND = 8.0;
    /**
     * Minimum bank used as the yaw-authority reference once a real bank is asked for, so a planned
     * bank that has barely started does not read as a finished bank.
     */
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0);
    /**
     * Slew rates for yaw bank authority per second: rising from 0.3 to 1.0 takes about 0.58 s, and
     * falling over the same span takes about 0.41 s.
     */
    private static final double BANK_AUTHORITY_RISE_PER_SECOND = 1.2;
    private static final double BANK_AUTHORITY_FALL_PER_SECOND = 1.7;
    /**
     * Gap between bank plan updates, 0.25 s, after which the plan is re-anchored on the measured
     * bank.
     */
    private static final long BANK_PLAN_RESET_GAP_NANOS = 250_000_000L;
    /**
     * At most one diagnostics line per 0.5 s on each execution path.
     */
    private static final long DIAGNOSTIC_INTERVAL_NANOS = 500_000_000L;
    private static final String CONTROL_LAW = "headingElevationRateBankTrajectory";
    private static final String BANK_LAW = "statefulHorizontalHeadingTrajectory";

    // 相机中心与鼠标目标的 Y 轴偏移范围。
    public static final double MIN_SABLE_CAMERA_CENTER_Y_OFFSET = -16.0;
    /**
     * setConfig and readFlightTerminalData clamp to these ranges; the camera offset is also
     * rounded to a tenth first.
     */
    public static final double MAX_SABLE_CAMERA_CENTER_Y_OFFSET = 16.0;
    public static final double MIN_MOUSE_TARGET_Y_OFFSET = -0.4;
    public static final double MAX_MOUSE_TARGET_Y_OFFSET = 0.4;

    /**
     * Tuning values written to saved and client data. setConfig sanitizes them, but
     * readFlightTerminalData copies most of them as stored. Velocity limits are in rad/s and are
     * multiplied by the throttle, acceleration limits are in rad/s², and angles are in degrees.
     */
    public double mouseSensitivity = 0.12;
    public double maxAimAngleDegrees = 82;
    public double pitchKp = 4.5;
    public double pitchKd = 2.2;
    public double yawKp = 2.5;
    public double yawKd = 1.8;
    public double rollKp = 4.5;
    public double rollKd = 2.2;
    public double maxPitchAcceleration = 8.0;
    public double maxYawAcceleration = 4.0;
    public double maxRollAcceleration = 8.0;
    public double maxBankDegrees = 65.0;
    public double aggressiveTurnDegrees = 35.0;
    public double noseCrosshairDistance = 64.0;
    public double maxPitchVelocity = 0.2;
    public double maxYawVelocity = 0.2;
    public double maxRollVelocity = 0.2;
    /**
     * Rate-loop gains and limits for redstone directional signals. They act on an axis only while
     * that axis has a non-zero signal and navigation is not tracking.
     */
    public double redstonePitchKp = 4.5;
    public double redstonePitchKd = 2.2;
    public double redstoneYawKp = 2.5;
    public double redstoneYawKd = 1.8;
    public double redstoneRollKp = 4.5;
    public double redstoneRollKd = 2.2;
    public double redstoneMaxPitchVelocity = 0.2;
    public double redstoneMaxYawVelocity = 0.2;
    public double redstoneMaxRollVelocity = 0.2;
    /**
     * When true, the redstone velocity limits are overwritten by the mouse limits in setConfig and
     * on every read.
     */
    public boolean syncRedstoneMaxAngularVelocity = true;
    /**
     * On read this is taken only from client packets, so a server load always starts with mouse
     * control off.
     */
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    /**
     * Last level of the toggle_view_lock signal. It is kept even while mouse control is off, so
     * starting mouse control later picks the matching lock state.
     */
    private boolean freeViewSignalHigh = false;
    /**
     * Proxy faces currently holding master_switch high. The controller stays enabled while any
     * remain, so several proxies act as a logical OR.
     */
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();
    /**
     * Seat offset from this block, used when seat and controller share a body; null when unbound
     * or when the welded reference is used.
     */
    private volatile BlockPos mouseSeatOffset;
    /**
     * Reference to a seat on a different welded body; it takes priority over the offset.
     */
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    /**
     * Whether the welded seat is reachable. The server recomputes it every tick, and clients take
     * it from the packet.
     */
    private boolean weldedMouseSeatActive;
    /**
     * Incremented on every binding or reachability change, so listeners can notice a rebinding.
     */
    private long mouseSeatBindingRevision;

    /** 返回绑定的座椅的世界坐标；未绑定时返回 null。 */
    @Nullable
    public BlockPos getLinkedMouseSeatPos() {
        // Reads the volatile field once, so a concurrent rebinding cannot null it between the
        // check and the resolve.
        final WeldedSeatLink.Reference welded = weldedMouseSeat;
        if (welded != null) {
            return WeldedSeatLink.resolve(level, worldPosition, welded);
        }
        final BlockPos offset = mouseSeatOffset;
        return offset == null ? null : worldPosition.offset(offset);
    }

    public long getMouseSeatBindingRevision() {
        return mouseSeatBindingRevision;
    }

    /**
     * 绑定或清除座椅：seatPos 为 null 则清除绑定。
     * 座椅位于另一个焊接结构上时记录焊接引用，否则记录相对偏移。
     */
    public boolean setLinkedMouseSeat(@Nullable final BlockPos seatPos) {
        // Runs under the commit fence's write scope, so navigation never sees the offset and the
        // welded reference half updated.
        try (var ignored = NavigationControlCommitFence.writeScope()) {
            // Stored relative to this block, so the binding moves with the structure.
            BlockPos next = seatPos == null ? null : seatPos.subtract(worldPosition).immutable();
            WeldedSeatLink.Reference welded = null;
            if (seatPos != null && level != null) {
                final SubLevel root = WeldedSeatLink.bodyAt(level, worldPosition);
                final SubLevel seat = WeldedSeatLink.bodyAt(level, seatPos);
                // Rejects the binding when only one of the two blocks sits on a physics body.
                if ((root == null) != (seat == null)) {
                    return false;
                }
                // Both blocks are on bodies, but on different ones. Only a welded reference can
                // bind across bodies, and it must be created and confirmed connected on the
                // server.
                if (root != null && !root.getUniqueId().equals(seat.getUniqueId())) {
                    welded = WeldedSeatLink.create(level, worldPosition, seatPos);
                    if (level.isClientSide || welded == null
                            || !WeldedSeatLink.connected(level, worldPosition, welded)) {
                        return false;
                    }
                    // A welded binding stores no offset.
                    next = null;
                }
            }
            // Rebinding to the same seat succeeds without bumping the revision or clearing the
            // aim.
            if (Objects.equals(next, mouseSeatOffset) && Objects.equals(welded, weldedMouseSeat)) {
                return true;
            }
            mouseSeatOffset = next;
            weldedMouseSeat = welded;
            weldedMouseSeatActive = welded != null;
            mouseSeatBindingRevision++;
            // Aim that belonged to the previous seat must not keep steering after rebinding.
            // clearTargetDirection also starts an empty session and bumps the gate.
            clearTargetDirection();
            setChanged();
            sendData();
            return true;
        }
    }

    /**
     * 当前骑乘结构是否为绑定座椅所在的结构。这里比较它们的 SubLevel 身份。
     */
    public boolean isMouseSeatStructure(final Object riddenStructure) {
        // Returns false on any failure. For an offset binding it compares against the body
        // containing this controller, since an offset is only accepted when seat and controller
        // share a body or both are outside one.
        final BlockPos bound = getLinkedMouseSeatPos();
        if (level == null || bound == null) {
            return false;
        }
        try {
            if (weldedMouseSeat != null) {
                // An unreachable welded seat never matches, even if its position still resolves.
                if (!isWeldedMouseSeatAccessible()) {
                    return false;
                }
                return AttitudeTargetUtil.sameSubLevel(
                        riddenStructure, WeldedSeatLink.bodyAt(level, bound));
            }
            return AttitudeTargetUtil.sameSubLevel(
                    riddenStructure, AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
        } catch (final Exception | LinkageError unavailable) {
            // 结构身份无法判定时拒绝。
            return false;
        }
    }

    /**
     * Requires a resolvable position, a loaded chunk and a seat block at that position. Clients
     * cannot verify the weld connection, so they trust the synced flag instead.
     */
    private boolean isWeldedMouseSeatAccessible() {
        final WeldedSeatLink.Reference ref = weldedMouseSeat;
        final BlockPos pos = ref == null ? null : WeldedSeatLink.resolve(level, worldPosition, ref);
        return pos != null
                && level.hasChunkAt(pos)
                && level.getBlockState(pos).getBlock() instanceof SeatBlock
                && (level.isClientSide
                        ? weldedMouseSeatActive
                        : WeldedSeatLink.connected(level, worldPosition, ref));
    }

    /**
     * Called every server tick, but acts only on transitions: it bumps the revision, clears the
     * aim when the seat is lost, and syncs clients.
     */
    private void refreshWeldedMouseSeat() {
        final boolean active = weldedMouseSeat != null && isWeldedMouseSeatAccessible();
        if (active == weldedMouseSeatActive) {
            return;
        }
        weldedMouseSeatActive = active;
        mouseSeatBindingRevision++;
        if (!active) {
            clearTargetDirection();
        }
        sendData();
    }

    /**
     * Replaced whole when the navigation path commits, so readers copy the reference before using
     * it across several statements.
     */
    private volatile FlightState flightState = new FlightState();
    /**
     * Render-side heading unwrapping, used only to pick the bank drawn for the mouse target. It is
     * kept apart from FlightState so drawing cannot change control state.
     */
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    /**
     * Counter behind mouse target sessions. Each increment makes physics reset its heading
     * unwrapping and braking feedback.
     */
    private long mouseTargetSession;
    /**
     * Published aim, replaced whole on each update; readers compare references to detect a
     * replacement.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    /**
     * Highest rebase sample sequence already handled on the server.
     */
    private volatile long appliedMouseTargetRebaseSampleSequence;
    /**
     * Rebase sync state reported to clients through mouseTargetRebaseSync: the current revision,
     * whether the direction is following the nose, and which revision still waits for
     * acknowledgement.
     */
    private long mouseTargetRebaseRevision;
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    private double mouseTargetRebaseDirectionZ = -1.0;

    // 渲染用的目标朝向状态。
    public boolean hasMouseRenderTargetOrientation;
    /**
     * Server-computed target orientation, synced only in client packets. syncRenderTarget keeps it
     * in the same quaternion hemisphere as its previous value.
     */
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0;
    public float renderedMouseTargetQx;
    public float renderedMouseTargetQy;
    public float renderedMouseTargetQz;
    public float renderedMouseTargetQw = 1.0F;
    public boolean hasRenderedMouseTargetOrientation;
    public double lastMouseTargetRenderTime = Double.NaN;

    public float renderedMouseTrayZ;
    public boolean hasRenderedMouseTrayZ;
    public boolean renderedMouseTrayZLocked;
    public double sableCameraCenterYOffset;
    public double mouseTargetYOffset;

    /**
     * Redstone strengths 0-15 per direction. applyMouseSpecificRedstoneSignal clamps them, and
     * computeTargetTorqueFromSample turns the difference within each pair into a rate command.
     */
    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    /**
     * master_switch is declared ON_OFF and is handled by handleMouseMasterSwitch without reaching
     * the superclass. The two toggles and the view reset are pulses that act on rising edges. The
     * six directional actions are LEVEL signals whose strength becomes a rate.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction("master_switch",
                    "action.create_flight_control.mouse_flight_controller.master_switch",
                    RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_TOGGLE_MOUSE_CONTROL,
                    "action.create_flight_control.mouse_flight_controller.toggle_mouse_control",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_RESET_VIEW,
                    "action.create_flight_control.mouse_flight_controller.reset_view",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_TOGGLE_VIEW_LOCK,
                    "action.create_flight_control.mouse_flight_controller.toggle_view_lock",
                    MouseViewLockRedstoneLogic.SIGNAL_TYPE),
            new RedstoneAction(ACTION_ROLL_LEFT,
                    "action.create_flight_control.mouse_flight_controller.roll_left",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ROLL_RIGHT,
                    "action.create_flight_control.mouse_flight_controller.roll_right",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_PITCH_UP,
                    "action.create_flight_control.mouse_flight_controller.pitch_up",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_PITCH_DOWN,
                    "action.create_flight_control.mouse_flight_controller.pitch_down",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_YAW_LEFT,
                    "action.create_flight_control.mouse_flight_controller.yaw_left",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_YAW_RIGHT,
                    "action.create_flight_control.mouse_flight_controller.yaw_right",
                    RedstoneSignalType.LEVEL)
    );

    /**
     * Body-frame torque, plus the limited pitch/yaw/roll acceleration behind it and the measured
     * control-axis velocity.
     */
    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr,
                                 Vector3d angularVelocityPyr) {
    }

    public MouseFlightControllerBlockEntity(
            final BlockPos pos,
            final BlockState blockState) {
        // The platform-registered type is cast unchecked to this entity's type.
        this(
                (BlockEntityType<? extends MouseFlightControllerBlockEntity>)
                        PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE, pos, blockState);
    }

    protected MouseFlightControllerBlockEntity(
            final BlockEntityType<? extends MouseFlightControllerBlockEntity> type,
            final BlockPos pos,
            final BlockState blockState) {
        // Defaults: disabled until the master switch or the configuration enables it, no rendered
        // shaft, and forward facing north.
        super(type, pos, blockState);
        this.defaultEnabled = false;
        this.renderShaft = false;
        this.bodyForwardFacing = BodyForwardFacing.NORTH;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.mouse_flight_controller");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(
            final int containerId,
            final Inventory playerInventory,
            final Player player) {
        return new MouseFlightControllerMenu(containerId, playerInventory, this);
    }

    /**
     * Immutable set of flags that the navigation port reads from another thread, stamped with a
     * revision. A command view built against an older revision is blocked.
     */
    private record FlightGate(long revision, boolean powered, boolean enabled,
                              boolean linked, boolean manual, BodyForwardFacing forward) {
    }

    private volatile FlightGate flightGate = new FlightGate(
            0L, false, false, false, false, BodyForwardFacing.NORTH);

    /**
     * Rebuilds the flags on the server and raises the revision only when a flag differs. Example:
     * revision 7 with manual false; a fresh mouse target makes manual true, so the gate becomes
     * revision 8. Equality also compares the copied revision, so only the flags decide. Clients
     * return at once.
     */
    protected final void refreshFlightGate() {
        if (level == null || level.isClientSide) {
            return;
        }
        NavigationControlCommitFence.withWriteLock(() -> {
            FlightGate old = flightGate;
            boolean manual = hasManualDirectionInput();
            FlightGate next = new FlightGate(
                    old.revision(), hasWorkPower(), defaultEnabled,
                    getLinkedComputerPos() != null, manual, bodyForwardFacing);
            if (!next.equals(old)) {
                next = new FlightGate(
                        old.revision() + 1L, next.powered(), next.enabled(),
                        next.linked(), next.manual(), next.forward());
            }
            flightGate = next;
        });
    }

    /**
     * && binds tighter than ||, so this is true for fresh pilot mouse aim while mouse control is
     * on, or for any non-zero directional redstone strength. A captured navigation completion
     * direction has manualInput false and does not count.
     */
    private boolean hasManualDirectionInput() {
        MouseTargetSnapshot target = mouseTarget;
        return mouseControlEnabled && target.manualInput()
                && target.isFreshAt(System.nanoTime())
                || pitchUpSignal > 0 || pitchDownSignal > 0
                || yawLeftSignal > 0 || yawRightSignal > 0
                || rollLeftSignal > 0 || rollRightSignal > 0;
    }

    @Override
    public boolean navigationCommandPortEnabled() {
        // Always exposes the navigation command port.
        return true;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        // Declares control over the flight direction axis.
        return NavigationControllerCapabilities.of(
                true, NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    }

    @Override
    public long navigationLocalAuthorityRevision() {
        // Navigation commands must carry this revision, so every FlightGate bump invalidates
        // outstanding views.
        return flightGate.revision();
    }

    @Override
    public long navigationControlBasisRevision() {
        // The basis revision is the forward facing's ordinal, so it changes exactly when the body
        // forward facing changes.
        return flightGate.forward().ordinal();
    }

    @Override
    public NavigationControllerInputs navigationInputsSnapshot(
            final long gameTime) {
        // Only the power flag is reported as input.
        return new NavigationControllerInputs.ControllerPower(flightGate.powered());
    }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        FlightGate gate = flightGate;
        // While manual input is present, the controller claims the flight direction axis locally,
        // which blocks leased commands in contributeNavigationWrench.
        return new NavigationLocalAuthoritySnapshot(
                gate.revision(), gate.manual(),
                gate.manual()
                        ? Set.of(
                        NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION)
                        : Set.of());
    }

    @Override
    public void invalidateNavigationTransientState() {
        // Publishes a copy with dynamics reset and the source identity cleared. The next
        // navigation contribution therefore starts from scratch and cannot reuse history from an
        // earlier lease.
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.readScope()) {
            FlightState next = flightState.copy();
            next.resetDynamics();
            next.sourceGeneration = 0L;
            next.sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
            flightState = next;
        }
    }

    @Override
    public NavigationPortResult contributeNavigationWrench(
            final NavigationControllerCommandView view,
            final Object subLevel,
            final RigidBodyHandle handle,
            final double dt,
            final double[] forceOut,
            final double[] torqueOut) {
        // dt must be finite and above 1e-6 s, and torqueOut needs at least three slots for x, y
        // and z.
        if (view == null || handle == null || torqueOut == null
                || torqueOut.length < 3
                || !Double.isFinite(dt)
                || dt <= 1.0E-6D) {
            return NavigationPortResult.failed();
        }
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.readScope()) {
            FlightGate gate = flightGate;
            // Rejects views built for another node incarnation or for an older gate revision.
            if (!view.matches(navigationNodeIncarnation(),
                    gate.revision())) {
                return NavigationPortResult.blocked();
            }
            // A non-zero source generation means a navigation source holds a lease; manual input
            // wins over it.
            boolean leased = view.effectiveSourceGeneration() != 0L;
            if (leased && gate.manual()) {
                return NavigationPortResult.blocked();
            }
            // INHERIT follows the local master switch and power, while REQUEST_ON and REQUEST_OFF
            // override them.
            boolean active = switch (view.participation()) {
                case REQUEST_ON -> true;
                case REQUEST_OFF -> false;
                case INHERIT -> gate.enabled() && gate.powered();
            };
            // An active contribution needs power and a linked computer, whatever participation was
            // requested.
            if (active && (!gate.powered() || !gate.linked())) {
                return NavigationPortResult.blocked();
            }
            // A leased source must be tracking a direction to drive torque.
            if (active && leased && !view.direction().tracking()) {
                return NavigationPortResult.blocked();
            }
            // Work on a private copy; it is only published once the result
            // is accepted.
            FlightState staged = flightState.copy();
            // Parks diagnostics and clears the render target, so nothing from a rejected step
            // leaks out.
            staged.staging = true;
            staged.pendingDiagnostics = null;
            staged.navigationRenderTarget = null;
            // Continuity key for the execution budget, built from the planning context, source
            // boot, node incarnation, authority revision, body and a settings snapshot. Any
            // difference, including a tuning change, breaks continuity. Unleased or context-free
            // views get a null key.
            FixedWingExecutionBudget.Continuity.Key planningKey =
                    leased && view.planningContext() != null
                            ? new FixedWingExecutionBudget.Continuity.Key(
                            List.of(
                                    view.planningContext(),
                                    view.effectiveSourceBootNonce(),
                                    view.nodeIncarnation(),
                                    view.localAuthorityRevision()),
                            subLevel,
                            navigationSettingsSnapshot(0L))
                            : null;
            // A different source, a previously suppressed step or a new key resets dynamics. Any
            // history the continuity store remembers for the new key is then restored.
            if (!staged.sourceBoot.equals(view.effectiveSourceBootNonce())
                    || staged.sourceGeneration != view.effectiveSourceGeneration()
                    || staged.suppressed
                    || !Objects.equals(
                    staged.executionKey, planningKey)) {
                staged.resetDynamics();
                if (planningKey != null) {
                    staged.executionHistory =
                            staged.executionContinuity.resume(
                                    planningKey, System.nanoTime());
                }
            }
            staged.executionKey = planningKey;
            staged.sourceBoot = view.effectiveSourceBootNonce();
            staged.sourceGeneration = view.effectiveSourceGeneration();
            // Ground low-speed motion suppresses torque even while the contribution is active.
            boolean lowGround = view.direction().groundLowSpeed()
                    && GroundLowSpeedBraking.lowSpeedMotion(
                    handle.getLinearVelocity(new Vector3d()));
            // Suppression resets dynamics now and, through the check above, again on the next
            // contribution.
            staged.suppressed = !active || lowGround;
            if (staged.suppressed) {
                staged.resetDynamics();
            }
            if (active && !lowGround) {
                // Samples taken by the direct impulse path are not comparable with this path, so
                // leaving it drops the finite-difference history.
                if (staged.directControlActive) {
                    staged.hasPreviousAngularVelocity = false;
                    staged.hasPreviousCommandAcceleration = false;
                    staged.previousDirectImpulseSample = null;
                }
                staged.directControlActive = false;
                TorqueCommand command = computeTargetTorque(
                        staged, view.direction(), subLevel, handle, dt,
                        view.direction().tracking()
                                ? "navigation" : "contributor");
                Vector3d torque = command.torqueBody();
                // A non-finite torque fails the step before anything is added, and the staged copy
                // is discarded.
                if (!torque.isFinite()) {
                    return NavigationPortResult.failed();
                }
                torqueOut[0] += torque.x;
                torqueOut[1] += torque.y;
                torqueOut[2] += torque.z;
            }
            // Inactive steps are also accepted, so the suppressed state gets published. If the
            // caller never runs the callback, flightState keeps its previous value.
            return NavigationPortResult.accepted(active, () -> {
                staged.staging = false;
                flightState = staged;
                Runnable diagnostics = staged.pendingDiagnostics;
                staged.pendingDiagnostics = null;
                if (diagnostics != null) {
                    diagnostics.run();
                }
            });
        } catch (Exception failed) {
            return NavigationPortResult.failed();
        }
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.MOUSE_FLIGHT;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(
            final long gameTime) {
        return new NavigationControllerSettings.MouseFlight(
                defaultEnabled,
                bodyForwardFacing != null
                        ? bodyForwardFacing : BodyForwardFacing.NORTH,
                new NavigationControllerSettings.Pd(pitchKp, pitchKd),
                new NavigationControllerSettings.Pd(yawKp, yawKd),
                new NavigationControllerSettings.Pd(rollKp, rollKd),
                new NavigationControllerSettings.Pd(redstonePitchKp, redstonePitchKd),
                new NavigationControllerSettings.Pd(redstoneYawKp, redstoneYawKd),
                new NavigationControllerSettings.Pd(redstoneRollKp, redstoneRollKd),
                maxPitchVelocity, maxYawVelocity, maxRollVelocity,
                redstoneMaxPitchVelocity, redstoneMaxYawVelocity,
                redstoneMaxRollVelocity, syncRedstoneMaxAngularVelocity,
                maxPitchAcceleration, maxYawAcceleration, maxRollAcceleration,
                maxBankDegrees, aggressiveTurnDegrees, maxAimAngleDegrees,
                noseCrosshairDistance, sableCameraCenterYOffset, mouseTargetYOffset);
    }

    @Override
    public boolean addToGoggleTooltip(
            final List<Component> tooltip,
            final boolean isPlayerSneaking) {
        this.addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(
                Component.translatable("block.create_flight_control.mouse_flight_controller")
                        .withStyle(ChatFormatting.GRAY));

        // A proxy line appears only when its link index is positive.
        if (this.hasLinkedProxy1 && this.proxy1LinkIndex > 0) {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.attitude_hold.linked_to_proxy",
                                    this.proxy1LinkIndex)
                            .withStyle(RedstoneProxyLinkState.slotFormatting(1)));
        }
        if (this.hasLinkedProxy2 && this.proxy2LinkIndex > 0) {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.attitude_hold.linked_to_proxy",
                                    this.proxy2LinkIndex)
                            .withStyle(RedstoneProxyLinkState.slotFormatting(2)));
        }

        final BlockPos computerPos = this.getLinkedComputerPos();
        // Shows the computer's index for this controller when the computer reports one above zero;
        // otherwise shows a plain linked line.
        if (computerPos != null) {
            int controllerIndex = 0;
            if (level != null
                    && level.getBlockEntity(computerPos)
                    instanceof FlightControlComputerBlockEntity computer) {
                controllerIndex = computer.getControllerIndex(worldPosition);
            }

            final String key = controllerIndex > 0
                    ? "goggle.create_flight_control.attitude_hold.linked_to_computer_indexed"
                    : "goggle.create_flight_control.attitude_hold.linked_to_computer";

            final MutableComponent connection =
                    controllerIndex > 0
                            ? Component.translatable(key, controllerIndex)
                            : Component.translatable(key);
            tooltip.add(connection.withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.attitude_hold.apply_torque_directly")
                            .append(": ")
                            .append(Component.translatable(
                                    this.applyTorqueDirectly
                                            ? "goggle.create_flight_control.attitude_hold.on"
                                            : "goggle.create_flight_control.attitude_hold.off"))
                            .withStyle(this.applyTorqueDirectly
                                    ? ChatFormatting.GREEN
                                    : ChatFormatting.DARK_GRAY));
        }

        tooltip.add(
                Component.translatable("goggle.create_flight_control.attitude_hold.default")
                        .append(": ")
                        .append(Component.translatable(
                                this.defaultEnabled
                                        ? "goggle.create_flight_control.attitude_hold.on"
                                        : "goggle.create_flight_control.attitude_hold.off"))
                        .withStyle(this.defaultEnabled
                                ? ChatFormatting.GREEN
                                : ChatFormatting.DARK_GRAY));

        tooltip.add(
                Component.translatable("goggle.create_flight_control.attitude_hold.state")
                        .append(": ")
                        .append(Component.translatable(
                                this.lastTotalPowered
                                        ? "goggle.create_flight_control.attitude_hold.active"
                                        : "goggle.create_flight_control.attitude_hold.inactive"))
                        .withStyle(this.lastTotalPowered
                                ? ChatFormatting.GREEN
                                : ChatFormatting.DARK_GRAY));

        // This line reports mouseControlEnabled. The free-view line below appears only while mouse
        // control is on, and reads on when mouseViewLockEnabled is off.
        tooltip.add(
                Component.translatable(
                                "goggle.create_flight_control.mouse_flight_controller.view_lock")
                        .append(": ")
                        .append(Component.translatable(
                                this.mouseControlEnabled
                                        ? "goggle.create_flight_control.attitude_hold.on"
                                        : "goggle.create_flight_control.attitude_hold.off"))
                        .withStyle(this.mouseControlEnabled
                                ? ChatFormatting.GREEN
                                : ChatFormatting.DARK_GRAY));

        if (this.mouseControlEnabled) {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.mouse_flight_controller.free_view")
                            .append(": ")
                            .append(Component.translatable(
                                    this.mouseViewLockEnabled
                                            ? "goggle.create_flight_control.attitude_hold.off"
                                            : "goggle.create_flight_control.attitude_hold.on"))
                            .withStyle(this.mouseViewLockEnabled
                                    ? ChatFormatting.DARK_GRAY
                                    : ChatFormatting.GREEN));
        }

        // An unbound seat is shown in yellow; a bound one with its resolved world position.
        final BlockPos seatPos = this.getLinkedMouseSeatPos();
        if (seatPos == null) {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.mouse_flight_controller.seat_unbound")
                            .withStyle(ChatFormatting.YELLOW));
        } else {
            tooltip.add(
                    Component.translatable(
                                    "goggle.create_flight_control.mouse_flight_controller.seat_bound",
                                    seatPos.getX(), seatPos.getY(), seatPos.getZ())
                            .withStyle(ChatFormatting.GRAY));
        }

        tooltip.add(
                Component.translatable("screen.create_flight_control.mouse_flight_controller.forward")
                        .append(": ")
                        .append(Component.translatable(bodyForwardTranslationKey(bodyForwardFacing)))
                        .withStyle(ChatFormatting.AQUA));

        if (this.hasForwardIndicatorLink()) {
            tooltip.add(
                    Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // Returning true tells the caller the tooltip was filled.
        return true;
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        // Returns the shared immutable list.
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(
            final String actionId,
            final int targetIndex) {
        // The six directional actions reuse the angular velocity coupler's directional label;
        // every other id falls back to the superclass name.
        final CouplerDirectionLabels.Motion motion = switch (actionId) {
            case "pitch_up" -> CouplerDirectionLabels.Motion.PITCH_UP;
            case "pitch_down" -> CouplerDirectionLabels.Motion.PITCH_DOWN;
            case "yaw_left" -> CouplerDirectionLabels.Motion.YAW_LEFT;
            case "yaw_right" -> CouplerDirectionLabels.Motion.YAW_RIGHT;
            case "roll_left" -> CouplerDirectionLabels.Motion.ROLL_LEFT;
            case "roll_right" -> CouplerDirectionLabels.Motion.ROLL_RIGHT;
            default -> null;
        };
        if (motion != null) {
            return Component.translatable(
                    "action.create_flight_control.angular_velocity_coupler.directional_velocity",
                    motion.component());
        }
        return super.getRedstoneActionDisplayName(actionId, targetIndex);
    }

    @Override
    public void applyRedstoneSignal(
            final String actionId,
            final boolean isHigh,
            final boolean isRisingEdge,
            final int strength,
            @Nullable final BlockPos proxyWorldPos,
            @Nullable final ProxyFace proxyFace) {
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                applyRedstoneSignal(actionId, isHigh, isRisingEdge,
                        strength, null, proxyWorldPos, proxyFace);
            } finally {
                refreshFlightGate();
                FlightGate gate = flightGate;
                flightGate = new FlightGate(
                        gate.revision() + 1L, gate.powered(), gate.enabled(),
                        gate.linked(), gate.manual(), gate.forward());
            }
        }
    }

    @Override
    public void applyRedstoneSignal(
            final String actionId,
            final boolean isHigh,
            final boolean isRisingEdge,
            final int strength,
            @Nullable final UUID proxyId,
            @Nullable final BlockPos proxyWorldPos,
            @Nullable final ProxyFace proxyFace) {
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                if (handleMouseMasterSwitch(
                        actionId, isHigh, proxyId, proxyWorldPos, proxyFace)) {
                    return;
                }
                super.applyRedstoneSignal(actionId, isHigh, isRisingEdge,
                        strength, proxyId, proxyWorldPos, proxyFace);
                applyMouseSpecificRedstoneSignal(
                        actionId, isHigh, isRisingEdge, strength);
            } finally {
                refreshFlightGate();
                FlightGate gate = flightGate;
                flightGate = new FlightGate(
                        gate.revision() + 1L, gate.powered(), gate.enabled(),
                        gate.linked(), gate.manual(), gate.forward());
            }
        }
    }

    /**
     * Returns true when the action is master_switch. A signal from an identified proxy face is
     * tracked per source, so the controller stays enabled while any source is high. With proxies A
     * and B high, A going low keeps it enabled and B going low then disables it. A signal without
     * a source replaces all tracked sources with its own level.
     */
    private boolean handleMouseMasterSwitch(
            String actionId,
            boolean isHigh,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        if (!"master_switch".equals(actionId)) {
            return false;
        }
        if ((proxyId != null || proxyWorldPos != null)
                && proxyFace != null) {
            RedstoneProxySignalSource source =
                    new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                terminalMasterHighSources.add(source);
            } else {
                terminalMasterHighSources.remove(source);
            }
            // Enabled exactly while at least one source remains high.
            setDefaultEnabled(!terminalMasterHighSources.isEmpty());
        } else {
            // A signal without a source owns the switch alone, so tracked proxy sources are
            // forgotten.
            terminalMasterHighSources.clear();
            setDefaultEnabled(isHigh);
        }
        return true;
    }

    /**
     * Null identifiers clear every source. Otherwise the enabled state changes only when at least
     * one matching source was removed.
     */
    protected final void releaseTerminalMasterSignals(
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos
    ) {
        if (proxyId == null && proxyWorldPos == null) {
            terminalMasterHighSources.clear();
        } else if (!terminalMasterHighSources.removeIf(
                source -> source.belongsTo(proxyId, proxyWorldPos)
        )) {
            return;
        }
        setDefaultEnabled(!terminalMasterHighSources.isEmpty());
    }

    /**
     * Handles the mouse-specific actions after the superclass has seen them. The directional
     * branch runs for every action id and assigns only when the id matches.
     */
    private void applyMouseSpecificRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength
    ) {
        // Toggling acts on the rising edge, and only while enabled and powered. Starting mouse
        // control takes the view lock from the current free-view signal.
        if ("toggle_mouse_control".equals(actionId) && isRisingEdge
                && defaultEnabled && hasWorkPower()) {
            if (mouseControlEnabled) {
                stopMouseControl();
            } else {
                setMouseViewLockEnabled(
                        MouseViewLockRedstoneLogic.enabledForSignal(freeViewSignalHigh)
                );
            }
        }

        // The view reset is requested through the platform hook, and only while mouse control
        // runs.
        if ("reset_view".equals(actionId) && isRisingEdge && mouseControlEnabled) {
            PlatformHooks.requestMouseFlightViewReset(this);
        }

        // The level is stored even with mouse control off; setChanged runs only on a level change.
        if ("toggle_view_lock".equals(actionId)) {
            if (freeViewSignalHigh != isHigh) {
                setChanged();
            }
            freeViewSignalHigh = isHigh;
            if (mouseControlEnabled) {
                setMouseViewLockEnabled(
                        MouseViewLockRedstoneLogic.enabledForSignal(isHigh)
                );
            }
        }

        // Clamped to 0-15, so a strength of 20 stores 15 and -3 stores 0.
        int s = Math.max(0, Math.min(15, strength));
        if ("roll_left".equals(actionId)) {
            rollLeftSignal = s;
            setChanged();
        } else if ("roll_right".equals(actionId)) {
            rollRightSignal = s;
            setChanged();
        } else if ("pitch_up".equals(actionId)) {
            pitchUpSignal = s;
            setChanged();
        } else if ("pitch_down".equals(actionId)) {
            pitchDownSignal = s;
            setChanged();
        } else if ("yaw_left".equals(actionId)) {
            yawLeftSignal = s;
            setChanged();
        } else if ("yaw_right".equals(actionId)) {
            yawRightSignal = s;
            setChanged();
        }
    }

    /**
     * Also starts mouse control, and returns early only when it is already on with the same lock.
     * Starting clears angular velocity history and the neutral hold direction and opens an empty
     * mouse session, so neither an earlier aim nor an old hold direction steers the first steps.
     * With no stored direction, the next neutral step captures the nose. Mutates flightState in
     * place.
     */
    protected final void setMouseViewLockEnabled(boolean enabled) {
        if (mouseViewLockEnabled == enabled && mouseControlEnabled) {
            return;
        }
        boolean startingMouseControl = !mouseControlEnabled;
        mouseControlEnabled = true;
        mouseViewLockEnabled = enabled;
        if (startingMouseControl) {
            flightState.hasPreviousAngularVelocity = false;
            flightState.neutralHoldCapturePending = false;
            flightState.hasNeutralHoldDirection = false;
            beginEmptyMouseTargetSession();
        }
        setChanged();
        sendData();
    }

    /**
     * Does nothing when both flags are already off. Otherwise it clears the render orientation and
     * marks the neutral hold for capture, so the structure holds wherever its nose points when
     * mouse control ends.
     */
    protected final void stopMouseControl() {
        if (!mouseControlEnabled && !mouseViewLockEnabled) {
            return;
        }
        mouseControlEnabled = false;
        mouseViewLockEnabled = false;
        flightState.hasPreviousAngularVelocity = false;
        hasMouseRenderTargetOrientation = false;
        flightState.neutralHoldCapturePending = true;
        flightState.hasNeutralHoldDirection = false;
        beginEmptyMouseTargetSession();
        setChanged();
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
            try {
                notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
            } finally {
                refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                        gate.revision() + 1L,
                        gate.powered(),
                        gate.enabled(),
                        gate.linked(),
                        gate.manual(),
                        gate.forward()
                );
            }
        }
    }

    @Override
    public void notifyProxyLink(
            boolean linked,
            int linkIndex,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos
    ) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
            try {
                boolean departingMaster = !linked
                        && terminalMasterHighSources.stream()
                        .anyMatch(source -> source.belongsTo(proxyId, proxyWorldPos));
                super.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
                if (departingMaster) {
                    releaseTerminalMasterSignals(proxyId, proxyWorldPos);
                }
                if (!linked) {
                    clearUnclaimedRollSignals();
                    clearUnclaimedFreeViewSignal();
                }
            } finally {
                refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                        gate.revision() + 1L,
                        gate.powered(),
                        gate.enabled(),
                        gate.linked(),
                        gate.manual(),
                        gate.forward()
                );
            }
        }
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxySlot(proxyId, proxyPos);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return super.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
            try {
                updateProxyActionClaims(null, proxyPos, claimedActions);
            } finally {
                refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                        gate.revision() + 1L,
                        gate.powered(),
                        gate.enabled(),
                        gate.linked(),
                        gate.manual(),
                        gate.forward()
                );
            }
        }
    }

    @Override
    public void updateProxyActionClaims(
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyPos,
            Set<String> claimedActions
    ) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
            try {
                // A proxy that no longer claims the master switch gives up its
                // terminal master sources before the claims are updated.
                if (!claimedActions.contains("master_switch")
                        && terminalMasterHighSources.stream()
                        .anyMatch(source -> source.belongsTo(proxyId, proxyPos))) {
                    releaseTerminalMasterSignals(proxyId, proxyPos);
                }
                super.updateProxyActionClaims(proxyId, proxyPos, claimedActions);
                // A signal is cleared only when neither this proxy's new claims nor any other
                // proxy's claims include it.
                Set<String> otherClaims = getProxyClaimedActionsExcluding(proxyId, proxyPos);
                clearUnclaimedDirectionalSignals(claimedActions, otherClaims);
                clearUnclaimedFreeViewSignal();
            } finally {
                refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                        gate.revision() + 1L,
                        gate.powered(),
                        gate.enabled(),
                        gate.linked(),
                        gate.manual(),
                        gate.forward()
                );
            }
        }
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyPos
    ) {
        return super.getProxyClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Zeros each directional strength that no proxy claims any more. Example: this proxy drops
     * pitch_up while another still claims it, so pitchUpSignal keeps its value.
     */
    private void clearUnclaimedDirectionalSignals(
            Set<String> claimedActions,
            Set<String> otherClaims
    ) {
        boolean changed = false;
        if (!claimedActions.contains("roll_left")
                && !otherClaims.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("roll_right")
                && !otherClaims.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_up")
                && !otherClaims.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_down")
                && !otherClaims.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_left")
                && !otherClaims.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_right")
                && !otherClaims.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
        }
    }

    /**
     * Drops a held free-view level once no proxy claims toggle_view_lock; mouse control that is
     * running then returns to the locked view.
     */
    private void clearUnclaimedFreeViewSignal() {
        if (!freeViewSignalHigh
                || getProxyClaimedActions().contains("toggle_view_lock")) {
            return;
        }
        freeViewSignalHigh = false;
        if (mouseControlEnabled) {
            setMouseViewLockEnabled(true);
        }
    }

    /**
     * Checks all six directional strengths against the claims of the proxies still linked and
     * zeros the unclaimed ones.
     */
    private void clearUnclaimedRollSignals() {
        Set<String> claims = getProxyClaimedActions();
        boolean changed = false;
        if (!claims.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claims.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claims.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claims.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claims.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claims.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
        }
    }

    /**
     * Disabling also stops mouse control. The finally block bumps the gate revision even when the
     * value did not change.
     */
    public void setDefaultEnabled(boolean enabled) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
        try {
            if (defaultEnabled == enabled) {
                return;
            }
            defaultEnabled = enabled;
            if (!enabled) {
                stopMouseControl();
            }
            setChanged();
            sendData();
        } finally {
            refreshFlightGate();
            FlightGate gate = this.flightGate;
            this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward()
            );
        }
        }
    }

    /**
     * Applies a full configuration from the menu. Each number passes through clampFinite: a
     * non-finite value becomes the default, a negative value becomes its absolute value, and the
     * result is clamped. Examples: pitchKp -3 becomes 3, NaN becomes 4.5, and 250 becomes 100. The
     * velocity limits are capped at 4π rad/s.
     */
    public void setConfig(
            boolean enabled,
            BodyForwardFacing forwardFacing,
            double mouseSensitivity,
            double maxAimAngleDegrees,
            double pitchKp,
            double pitchKd,
            double yawKp,
            double yawKd,
            double rollKp,
            double rollKd,
            double maxPitchAcceleration,
            double maxYawAcceleration,
            double maxRollAcceleration,
            double maxBankDegrees,
            double aggressiveTurnDegrees,
            double noseCrosshairDistance,
            double maxPitchVelocity,
            double maxYawVelocity,
            double maxRollVelocity,
            double redstonePitchKp,
            double redstonePitchKd,
            double redstoneYawKp,
            double redstoneYawKd,
            double redstoneRollKp,
            double redstoneRollKd,
            double redstoneMaxPitchVelocity,
            double redstoneMaxYawVelocity,
            double redstoneMaxRollVelocity,
            double sableCameraCenterYOffset,
            double mouseTargetYOffset,
            boolean syncRedstoneMaxAngularVelocity
    ) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
        try {
            // Runs first, so disabling stops mouse control before the new values land.
            setDefaultEnabled(enabled);
            setBodyForwardFacing(forwardFacing);
            this.mouseSensitivity = clampFinite(mouseSensitivity, 0.01, 1.0, 0.12);
            this.maxAimAngleDegrees = clampFinite(maxAimAngleDegrees, 10.0, 89.0, 82.0);
            this.pitchKp = clampFinite(pitchKp, 0.0, 100.0, 4.5);
            this.pitchKd = clampFinite(pitchKd, 0.0, 100.0, 2.2);
            this.yawKp = clampFinite(yawKp, 0.0, 100.0, 2.5);
            this.yawKd = clampFinite(yawKd, 0.0, 100.0, 1.8);
            this.rollKp = clampFinite(rollKp, 0.0, 100.0, 4.5);
            this.rollKd = clampFinite(rollKd, 0.0, 100.0, 2.2);
            this.maxPitchAcceleration = clampFinite(maxPitchAcceleration, 0.0, 100.0, 8.0);
            this.maxYawAcceleration = clampFinite(maxYawAcceleration, 0.0, 100.0, 4.0);
            this.maxRollAcceleration = clampFinite(maxRollAcceleration, 0.0, 100.0, 8.0);
            this.maxBankDegrees = clampFinite(maxBankDegrees, 0.0, 89.0, 65.0);
            this.aggressiveTurnDegrees = clampFinite(aggressiveTurnDegrees, 1.0, 180.0, 35.0);
            this.noseCrosshairDistance = clampFinite(noseCrosshairDistance, 0.0, 1024.0, 64.0);
            this.maxPitchVelocity = clampFinite(
                    maxPitchVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            this.maxYawVelocity = clampFinite(
                    maxYawVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            this.maxRollVelocity = clampFinite(
                    maxRollVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            this.redstonePitchKp = clampFinite(redstonePitchKp, 0.0, 100.0, 4.5);
            this.redstonePitchKd = clampFinite(redstonePitchKd, 0.0, 100.0, 2.2);
            this.redstoneYawKp = clampFinite(redstoneYawKp, 0.0, 100.0, 2.5);
            this.redstoneYawKd = clampFinite(redstoneYawKd, 0.0, 100.0, 1.8);
            this.redstoneRollKp = clampFinite(redstoneRollKp, 0.0, 100.0, 4.5);
            this.redstoneRollKd = clampFinite(redstoneRollKd, 0.0, 100.0, 2.2);
            this.redstoneMaxPitchVelocity = clampFinite(
                    redstoneMaxPitchVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            this.redstoneMaxYawVelocity = clampFinite(
                    redstoneMaxYawVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            this.redstoneMaxRollVelocity = clampFinite(
                    redstoneMaxRollVelocity,
                    0.0,
                    12.566370614359172,
                    0.2
            );
            // Rounded to a tenth, then clamped with its sign kept: 3.14 becomes 3.1 and 20 becomes
            // 16.
            this.sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(sableCameraCenterYOffset),
                    MIN_SABLE_CAMERA_CENTER_Y_OFFSET,
                    MAX_SABLE_CAMERA_CENTER_Y_OFFSET,
                    0.0
            );
            this.mouseTargetYOffset = clampSignedFinite(
                    mouseTargetYOffset,
                    MIN_MOUSE_TARGET_Y_OFFSET,
                    MAX_MOUSE_TARGET_Y_OFFSET,
                    0.0
            );
            this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
            // Overrides the redstone limits just set with the mouse limits.
            if (this.syncRedstoneMaxAngularVelocity) {
                syncRedstoneVelocityLimits();
            }
            setChanged();
            sendData();
        } finally {
            refreshFlightGate();
            FlightGate gate = this.flightGate;
            this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward()
            );
        }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        writeFlightTerminalData(tag, clientPacket);
    }

    /**
     * Desired up vector after banking around the target, and the unbanked level up it was rotated
     * from.
     */
    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    /**
     * radians is the phase-resolved signed heading error and rawRadians the wrapped observation.
     * turnSide is the sign in use, fractional while slewing. confidence runs 0-1 from horizontal
     * length, and valid is false when the heading could not be observed.
     */
    private record HeadingError(
            double radians,
            double rawRadians,
            double turnSide,
            double confidence,
            boolean valid) {
    }

    /**
     * Configuration is always written. mouseControlEnabled, weldedMouseSeatActive and the render
     * orientation go only into client packets, so saved data never restarts mouse control.
     */
    protected final void writeFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        tag.putDouble("mouseSensitivity", mouseSensitivity);
        tag.putDouble("maxAimAngleDegrees", maxAimAngleDegrees);
        tag.putDouble("pitchKp", pitchKp);
        tag.putDouble("pitchKd", pitchKd);
        tag.putDouble("yawKp", yawKp);
        tag.putDouble("yawKd", yawKd);
        tag.putDouble("rollKp", rollKp);
        tag.putDouble("rollKd", rollKd);
        tag.putDouble("maxPitchAcceleration", maxPitchAcceleration);
        tag.putDouble("maxYawAcceleration", maxYawAcceleration);
        tag.putDouble("maxRollAcceleration", maxRollAcceleration);
        tag.putDouble("maxBankDegrees", maxBankDegrees);
        tag.putDouble("aggressiveTurnDegrees", aggressiveTurnDegrees);
        tag.putDouble("noseCrosshairDistance", noseCrosshairDistance);
        tag.putDouble("maxPitchVelocity", maxPitchVelocity);
        tag.putDouble("maxYawVelocity", maxYawVelocity);
        tag.putDouble("maxRollVelocity", maxRollVelocity);
        tag.putDouble("redstonePitchKp", redstonePitchKp);
        tag.putDouble("redstonePitchKd", redstonePitchKd);
        tag.putDouble("redstoneYawKp", redstoneYawKp);
        tag.putDouble("redstoneYawKd", redstoneYawKd);
        tag.putDouble("redstoneRollKp", redstoneRollKp);
        tag.putDouble("redstoneRollKd", redstoneRollKd);
        tag.putDouble("redstoneMaxPitchVelocity", redstoneMaxPitchVelocity);
        tag.putDouble("redstoneMaxYawVelocity", redstoneMaxYawVelocity);
        tag.putDouble("redstoneMaxRollVelocity", redstoneMaxRollVelocity);
        tag.putDouble("sableCameraCenterYOffset", sableCameraCenterYOffset);
        tag.putDouble("mouseTargetYOffset", mouseTargetYOffset);
        tag.putBoolean("syncRedstoneMaxAngularVelocity", syncRedstoneMaxAngularVelocity);
        tag.putBoolean("mouseViewLockEnabled", mouseViewLockEnabled);
        tag.putBoolean("freeViewSignalHigh", freeViewSignalHigh);
        if (clientPacket) {
            tag.putBoolean("mouseControlEnabled", mouseControlEnabled);
        }
        MouseFlightSeatBinding.write(tag, mouseSeatOffset);
        WeldedSeatLink.write(tag, weldedMouseSeat);
        if (clientPacket) {
            tag.putBoolean("weldedMouseSeatActive", weldedMouseSeatActive);
        }
        if (clientPacket) {
            tag.putBoolean("hasMouseRenderTargetOrientation", hasMouseRenderTargetOrientation);
            tag.putDouble("mouseRenderTargetQx", mouseRenderTargetQx);
            tag.putDouble("mouseRenderTargetQy", mouseRenderTargetQy);
            tag.putDouble("mouseRenderTargetQz", mouseRenderTargetQz);
            tag.putDouble("mouseRenderTargetQw", mouseRenderTargetQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        readFlightTerminalData(tag, clientPacket);
    }

    protected final void readFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        // On a non-client read, a pending masterSwitchSignalHigh flag from the superclass inverts
        // defaultEnabled once and is then cleared.
        if (!clientPacket && masterSwitchSignalHigh) {
            defaultEnabled = !defaultEnabled;
            masterSwitchSignalHigh = false;
        }
        // Each key is read only when present, so data without it keeps the current value.
        if (tag.contains("mouseSensitivity")) {
            mouseSensitivity = tag.getDouble("mouseSensitivity");
        }
        if (tag.contains("maxAimAngleDegrees")) {
            maxAimAngleDegrees = tag.getDouble("maxAimAngleDegrees");
        }
        if (tag.contains("pitchKp")) {
            pitchKp = tag.getDouble("pitchKp");
        }
        if (tag.contains("pitchKd")) {
            pitchKd = tag.getDouble("pitchKd");
        }
        if (tag.contains("yawKp")) {
            yawKp = tag.getDouble("yawKp");
        }
        if (tag.contains("yawKd")) {
            yawKd = tag.getDouble("yawKd");
        }
        if (tag.contains("rollKp")) {
            rollKp = tag.getDouble("rollKp");
        }
        if (tag.contains("rollKd")) {
            rollKd = tag.getDouble("rollKd");
        }
        if (tag.contains("maxPitchAcceleration")) {
            maxPitchAcceleration = tag.getDouble("maxPitchAcceleration");
        }
        if (tag.contains("maxYawAcceleration")) {
            maxYawAcceleration = tag.getDouble("maxYawAcceleration");
        }
        if (tag.contains("maxRollAcceleration")) {
            maxRollAcceleration = tag.getDouble("maxRollAcceleration");
        }
        // The bank and aggressive-turn angles are clamped on read as in setConfig; the other gains
        // are taken as stored.
        if (tag.contains("maxBankDegrees")) {
            maxBankDegrees = clampFinite(tag.getDouble("maxBankDegrees"), 0.0D,
                    89.0D, 65.0D);
        }
        if (tag.contains("aggressiveTurnDegrees")) {
            aggressiveTurnDegrees = clampFinite(tag.getDouble("aggressiveTurnDegrees"),
                    1.0D, 180.0D, 35.0D);
        }
        // Without a distance key, a stored renderNoseCrosshair of false turns the crosshair off by
        // setting the distance to 0.
        if (tag.contains("noseCrosshairDistance")) {
            noseCrosshairDistance = tag.getDouble("noseCrosshairDistance");
        } else if (tag.contains("renderNoseCrosshair") && !tag.getBoolean("renderNoseCrosshair")) {
            noseCrosshairDistance = 0.0D;
        }
        if (tag.contains("maxPitchVelocity")) {
            maxPitchVelocity = tag.getDouble("maxPitchVelocity");
        }
        if (tag.contains("maxYawVelocity")) {
            maxYawVelocity = tag.getDouble("maxYawVelocity");
        }
        // The alternative keys are tried in turn, and the degrees variant is converted to radians.
        if (tag.contains("maxRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxRollVelocity");
        } else if (tag.contains("maxTargetRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxTargetRollVelocity");
        } else if (tag.contains("maxTargetRollVelocityDegrees")) {
            maxRollVelocity = Math.toRadians(tag.getDouble("maxTargetRollVelocityDegrees"));
        }
        if (tag.contains("redstonePitchKp")) {
            redstonePitchKp = tag.getDouble("redstonePitchKp");
        }
        if (tag.contains("redstonePitchKd")) {
            redstonePitchKd = tag.getDouble("redstonePitchKd");
        }
        if (tag.contains("redstoneYawKp")) {
            redstoneYawKp = tag.getDouble("redstoneYawKp");
        }
        if (tag.contains("redstoneYawKd")) {
            redstoneYawKd = tag.getDouble("redstoneYawKd");
        }
        if (tag.contains("redstoneRollKp")) {
            redstoneRollKp = tag.getDouble("redstoneRollKp");
        }
        if (tag.contains("redstoneRollKd")) {
            redstoneRollKd = tag.getDouble("redstoneRollKd");
        }
        if (tag.contains("redstoneMaxPitchVelocity")) {
            redstoneMaxPitchVelocity = tag.getDouble("redstoneMaxPitchVelocity");
        }
        if (tag.contains("redstoneMaxYawVelocity")) {
            redstoneMaxYawVelocity = tag.getDouble("redstoneMaxYawVelocity");
        }
        // Without its own value, the redstone roll limit follows the mouse roll limit.
        if (tag.contains("redstoneMaxRollVelocity")) {
            redstoneMaxRollVelocity = tag.getDouble("redstoneMaxRollVelocity");
        } else {
            redstoneMaxRollVelocity = maxRollVelocity;
        }
        if (tag.contains("sableCameraCenterYOffset")) {
            sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(tag.getDouble("sableCameraCenterYOffset")),
                    MIN_SABLE_CAMERA_CENTER_Y_OFFSET,
                    MAX_SABLE_CAMERA_CENTER_Y_OFFSET,
                    0.0D);
        }
        if (tag.contains("mouseTargetYOffset")) {
            mouseTargetYOffset = clampSignedFinite(tag.getDouble("mouseTargetYOffset"),
                    MIN_MOUSE_TARGET_Y_OFFSET, MAX_MOUSE_TARGET_Y_OFFSET, 0.0D);
        }
        // Without a stored flag, sync is inferred. It is on when no independent redstone limits
        // exist, or when all three equal the mouse limits within 1e-9.
        if (tag.contains("syncRedstoneMaxAngularVelocity")) {
            syncRedstoneMaxAngularVelocity = tag.getBoolean("syncRedstoneMaxAngularVelocity");
        } else {
            boolean hasIndependentRedstoneLimits = tag.contains("redstoneMaxPitchVelocity")
                    || tag.contains("redstoneMaxYawVelocity")
                    || tag.contains("redstoneMaxRollVelocity");
            syncRedstoneMaxAngularVelocity = !hasIndependentRedstoneLimits
                    || sameVelocityLimit(redstoneMaxPitchVelocity, maxPitchVelocity)
                    && sameVelocityLimit(redstoneMaxYawVelocity, maxYawVelocity)
                    && sameVelocityLimit(redstoneMaxRollVelocity, maxRollVelocity);
        }
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityLimits();
        }
        // A welded key in the data takes priority and drops any offset.
        mouseSeatOffset = MouseFlightSeatBinding.read(tag);
        weldedMouseSeat = WeldedSeatLink.read(tag);
        if (tag.contains("weldedMouseSeat")) {
            mouseSeatOffset = null;
        }
        // The active flag comes only from client packets; on the server, refreshWeldedMouseSeat
        // recomputes it on the next tick.
        weldedMouseSeatActive = clientPacket && weldedMouseSeat != null
                && tag.getBoolean("weldedMouseSeatActive");
        mouseViewLockEnabled = MouseViewLockRedstoneLogic.enabledAfterRead(
                tag.getBoolean("mouseViewLockEnabled"), clientPacket);
        // Mouse control is taken only from client packets, falling back to the view lock flag when
        // the key is absent.
        mouseControlEnabled = clientPacket && (tag.contains("mouseControlEnabled")
                ? tag.getBoolean("mouseControlEnabled") : mouseViewLockEnabled);
        freeViewSignalHigh = tag.getBoolean("freeViewSignalHigh");
        // Tracked master sources are dropped on a server read and are rebuilt only from later
        // signals.
        if (!clientPacket) {
            terminalMasterHighSources.clear();
        }
        // The render orientation fields change only when the data contains them.
        if (tag.contains("hasMouseRenderTargetOrientation")) {
            hasMouseRenderTargetOrientation = tag.getBoolean("hasMouseRenderTargetOrientation");
        }
        if (tag.contains("mouseRenderTargetQx")) {
            mouseRenderTargetQx = tag.getDouble("mouseRenderTargetQx");
            mouseRenderTargetQy = tag.getDouble("mouseRenderTargetQy");
            mouseRenderTargetQz = tag.getDouble("mouseRenderTargetQz");
            mouseRenderTargetQw = tag.getDouble("mouseRenderTargetQw");
        }

    }

    private void syncRedstoneVelocityLimits() {
        redstoneMaxPitchVelocity = maxPitchVelocity;
        redstoneMaxYawVelocity = maxYawVelocity;
        redstoneMaxRollVelocity = maxRollVelocity;
    }

    /**
     * Counts limits as equal within 1e-9 rad/s.
     */
    private static boolean sameVelocityLimit(double first, double second) {
        return Math.abs(first - second) <= 1.0E-9D;
    }

    /**
     * Math.round rounds half up, so 2.46 gives 24.6, then 25, then 2.5.
     */
    private static double roundToTenth(double value) {
        return Math.round(value * 10.0D) / 10.0D;
    }

    /**
     * Stores a pilot aim direction. It is ignored unless mouse control is on and a seat is bound,
     * and also for non-finite or near-zero vectors. A new session starts when asked for or when
     * the previous set target has gone stale, which resets heading unwrapping for the next physics
     * step. The gate is refreshed and its revision bumped in finally even when the input was
     * ignored.
     */
    public void setTargetDirection(double x, double y, double z, boolean beginNewSession) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
        if (!mouseControlEnabled || mouseSeatOffset == null && weldedMouseSeat == null) {
            return;
        }

        Vector3d direction = new Vector3d(x, y, z);
        if (!direction.isFinite() || direction.lengthSquared() < 1.0E-8D) {
            return;
        }
        direction.normalize();

        long nowNanos = System.nanoTime();
        MouseTargetSnapshot previousTarget = mouseTarget;
        long session = previousTarget.session();
        // An unset previous target (timestamp 0) keeps its session, since
        // beginEmptyMouseTargetSession already opened a new one.
        if (beginNewSession
                || previousTarget.updatedAtNanos() != 0L && !previousTarget.isFreshAt(nowNanos)) {
            session = ++mouseTargetSession;
            resetRenderHeadingPhase();
        }
        MouseTargetSnapshot target = new MouseTargetSnapshot(direction.x, direction.y, direction.z,
                nowNanos, session);
        mouseTarget = target;
        // Updates the drawn orientation only if no other writer has replaced mouseTarget in the
        // meantime.
        updateMouseRenderTarget(target);
        } finally {
        refreshFlightGate();
        FlightGate gate = flightGate;
        flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    /**
     * Drops the aim and makes the next neutral step capture the current nose.
     * resetMouseTargetRebaseForLease bumps the gate itself, and the finally block bumps it again.
     */
    public void clearTargetDirection() {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
        flightState.hasNeutralHoldDirection = false;
        flightState.neutralHoldCapturePending = true;
        flightState.hasPreviousAngularVelocity = false;
        flightState.hasPreviousCommandAcceleration = false;
        resetMouseTargetRebaseForLease();
        beginEmptyMouseTargetSession();
        // Clients are resynced only when an orientation was being drawn.
        if (hasMouseRenderTargetOrientation) {
            hasMouseRenderTargetOrientation = false;
            setChanged();
            sendData();
        }
        } finally {
        refreshFlightGate();
        FlightGate gate = flightGate;
        flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    /**
     * Holds the vehicle's current nose direction when navigation finishes, so the structure keeps
     * flying straight. Refuses when manual input is present or no vehicle state is available.
     * Publishes a fresh FlightState copy with dynamics reset and the lease cleared, then a target
     * marked non-manual so it does not count as pilot input. The hold direction in FlightState
     * steers whenever no fresh mouse target is in use. Returns true on capture.
     */
    public boolean captureNavigationCompletionDirection(NavigationVehicleStateSnapshot vehicle) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        if (vehicle == null
                || !vehicle.available()
                || hasManualDirectionInput()) {
            return false;
        }
        Quaterniond orientation = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW());
        Vector3d direction = orientation.transform(facingVector(), new Vector3d()).normalize();
        FlightState next = flightState.copy();
        next.resetDynamics();
        next.sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        next.sourceGeneration = 0L;
        next.suppressed = false;
        next.throttle = 1.0D;
        next.neutralHoldDirectionX = direction.x;
        next.neutralHoldDirectionY = direction.y;
        next.neutralHoldDirectionZ = direction.z;
        next.hasNeutralHoldDirection = true;
        next.neutralHoldCapturePending = false;
        // Every rebase sample published so far counts as applied, so none of them can move the new
        // target.
        appliedMouseTargetRebaseSampleSequence = next.nextMouseTargetRebaseSampleSequence;
        flightState = next;
        clearMouseTargetRebaseSyncState();
        MouseTargetSnapshot target = new MouseTargetSnapshot(direction.x, direction.y, direction.z,
                System.nanoTime(), ++mouseTargetSession, false);
        mouseTarget = target;
        resetRenderHeadingPhase();
        displayingNavigationTarget = false;
        // Drawn with world up as the preferred up, and the vehicle's pitch axis as the fallback
        // when the nose is vertical.
        syncMouseRenderTarget(target, NavigationRenderTarget.renderTargetOrientation(
                direction,
                new Vector3d(0.0D, 1.0D, 0.0D),
                orientation.transform(controlAxes().pitch(), new Vector3d())));
        refreshFlightGate();
        return true;
        }
    }

    /**
     * The zero timestamp keeps the empty target from ever being fresh, and the new session stops
     * physics from carrying heading state over.
     */
    private void beginEmptyMouseTargetSession() {
        long session = ++mouseTargetSession;
        mouseTarget = new MouseTargetSnapshot(0.0D, 0.0D, -1.0D, 0L, session);
        resetRenderHeadingPhase();
    }

    /**
     * Computes the orientation drawn for a mouse target: the bank the controller would plan for
     * the current render heading error, turned into a full orientation whose up is the banked
     * level up. It uses the cached orientation rather than the physics body, so it can run on the
     * server tick.
     */
    private void updateMouseRenderTarget(MouseTargetSnapshot targetSnapshot) {
        Vector3d targetWorld = targetSnapshot.direction();
        Quaterniond currentOrientation = currentOrientation();
        Vector3d upWorld = currentOrientation
                .transform(new Vector3d(0.0D, 1.0D, 0.0D))
                .normalize();
        Vector3d forwardWorld = currentOrientation
                .transform(facingVector(), new Vector3d())
                .normalize();
        HeadingError headingError = updateRenderHorizontalHeadingError(
                forwardWorld, targetWorld, currentBankState(forwardWorld, upWorld));
        double targetBankAngle = headingBankAngle(headingError);
        DesiredAttitude desired = desiredAttitude(targetWorld, upWorld, targetBankAngle);
        Quaterniond targetOrientation = NavigationRenderTarget.renderTargetOrientation(targetWorld,
                desired.up(),
                currentOrientation.transform(controlAxes().pitch(), new Vector3d()));
        syncMouseRenderTarget(targetSnapshot, targetOrientation);
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {}

    private record HeadingPhaseUpdate(
            boolean hasPhase,
            double unwrappedRadians,
            boolean hasTurnSide,
            double turnSide,
            HeadingError headingError
    ) {}

    private record WrappedHeading(double radians, double confidence) {}

    private record BankState(double radians, double confidence) {}

    /**
     * Same unwrapping as the physics path, kept on render-only fields. The turn side preference is
     * the existing phase, else a bank above 0.5°, else +1. Elapsed time is 0 on the first call and
     * capped at 0.1 s: 30 ms between calls gives 0.03, and a one-second gap gives 0.1.
     */
    private HeadingError updateRenderHorizontalHeadingError(
            Vector3d forward,
            Vector3d target,
            BankState bank
    ) {
        WrappedHeading observation = observeHorizontalHeading(forward, target);
        double preferredTurnSide;
        if (hasRenderHeadingPhase && Math.abs(renderUnwrappedHorizontalHeading) > 1.0e-9) {
            preferredTurnSide = renderUnwrappedHorizontalHeading;
        } else if (bank.confidence() > 0.0 && Math.abs(bank.radians()) > Math.toRadians(0.5)) {
            preferredTurnSide = bank.radians();
        } else {
            preferredTurnSide = 1.0;
        }

        long nowNanos = System.nanoTime();
        double elapsedSeconds = lastRenderHeadingNanos == 0L
                ? 0.0
                : Math.min(
                        0.1,
                        Math.max(0.0, (nowNanos - lastRenderHeadingNanos) / 1_000_000_000.0)
                );
        lastRenderHeadingNanos = nowNanos;
        HeadingPhaseUpdate update = advanceHorizontalHeadingPhase(
                hasRenderHeadingPhase,
                renderUnwrappedHorizontalHeading,
                hasRenderTurnSide,
                renderTurnSide,
                observation,
                preferredTurnSide,
                elapsedSeconds
        );
        hasRenderHeadingPhase = update.hasPhase();
        renderUnwrappedHorizontalHeading = update.unwrappedRadians();
        hasRenderTurnSide = update.hasTurnSide();
        renderTurnSide = update.turnSide();
        return update.headingError();
    }

    private void resetRenderHeadingPhase() {
        hasRenderHeadingPhase = false;
        renderUnwrappedHorizontalHeading = 0.0;
        hasRenderTurnSide = false;
        renderTurnSide = 0.0;
        lastRenderHeadingNanos = 0L;
    }

    /**
     * Cached orientation from the superclass; identity when it is non-finite or near zero length.
     */
    private Quaterniond currentOrientation() {
        Quaterniond cachedOrientation = new Quaterniond(
                currentOrientationQx,
                currentOrientationQy,
                currentOrientationQz,
                currentOrientationQw
        );
        if (!cachedOrientation.isFinite() || cachedOrientation.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        return cachedOrientation.normalize();
    }

    /**
     * Skips orientations computed for a target that has since been replaced.
     */
    private void syncMouseRenderTarget(MouseTargetSnapshot sourceTarget, Quaterniond cameraOrientation) {
        if (mouseTarget != sourceTarget) {
            return;
        }

        syncRenderTarget(cameraOrientation);
    }

    /**
     * q and -q are the same rotation, so the new value is flipped into the stored hemisphere to
     * keep the components continuous. A packet goes out only for the first orientation, or when
     * |dot| is more than 1e-7 below 1; the stored components are updated either way. Example: a
     * dot of 0.99999995 differs by 5e-8, so no packet is sent.
     */
    private void syncRenderTarget(Quaterniond targetOrientation) {
        double alignment = targetOrientation.x * mouseRenderTargetQx
                + targetOrientation.y * mouseRenderTargetQy
                + targetOrientation.z * mouseRenderTargetQz
                + targetOrientation.w * mouseRenderTargetQw;
        if (hasMouseRenderTargetOrientation && alignment < 0.0) {
            targetOrientation.set(
                    -targetOrientation.x,
                    -targetOrientation.y,
                    -targetOrientation.z,
                    -targetOrientation.w
            );
            alignment = -alignment;
        }

        boolean changed = !hasMouseRenderTargetOrientation
                || 1.0 - Math.min(1.0, Math.abs(alignment)) > 0.0000001;
        hasMouseRenderTargetOrientation = true;
        mouseRenderTargetQx = targetOrientation.x;
        mouseRenderTargetQy = targetOrientation.y;
        mouseRenderTargetQz = targetOrientation.z;
        mouseRenderTargetQw = targetOrientation.w;
        if (changed) {
            this.setChanged();
            this.sendData();
        }
    }

    /**
     * Chooses what the client draws. The navigation orientation wins while an unsuppressed leased
     * source steers a powered, linked controller without manual input and its sample is fresh;
     * otherwise the mouse target is drawn. Leaving the navigation display recomputes the mouse
     * orientation from a fresh target, or clears the drawing.
     */
    private void refreshRenderTarget() {
        FlightState state = flightState;
        NavigationRenderTarget navigationTarget = state.navigationRenderTarget;
        boolean navigationAvailable = !state.suppressed
                && state.sourceGeneration != 0L
                && flightGate.powered()
                && flightGate.linked()
                && !flightGate.manual()
                && navigationTarget != null
                && navigationTarget.isFreshAt(System.nanoTime());
        if (navigationAvailable) {
            displayingNavigationTarget = true;
            syncRenderTarget(navigationTarget.orientation());
            return;
        }

        if (displayingNavigationTarget) {
            displayingNavigationTarget = false;
            resetRenderHeadingPhase();
            MouseTargetSnapshot mouse = mouseTarget;
            if (mouseControlEnabled && mouse.isFreshAt(System.nanoTime())) {
                updateMouseRenderTarget(mouse);
            } else {
                clearRenderTarget();
            }
            return;
        }

        clearExpiredMouseRenderTarget();
    }

    /**
     * Clears the drawing once the mouse target is stale, unless the target was replaced between
     * the reads.
     */
    private void clearExpiredMouseRenderTarget() {
        MouseTargetSnapshot sourceTarget = mouseTarget;
        long nowNanos = System.nanoTime();
        if (!hasMouseRenderTargetOrientation || sourceTarget.isFreshAt(nowNanos)) {
            return;
        }
        if (mouseTarget != sourceTarget) {
            return;
        }

        clearRenderTarget();
    }

    /**
     * Also resets the render heading state, so the next target starts unwrapping from scratch.
     */
    private void clearRenderTarget() {
        if (!hasMouseRenderTargetOrientation) {
            return;
        }

        hasMouseRenderTargetOrientation = false;
        resetRenderHeadingPhase();
        this.setChanged();
        this.sendData();
    }

    public FixedWingExecutionBudget.Limits getFixedWingExecutionBudget() {
        // Reads whatever state was last published or mutated.
        return flightState.executionBudget;
    }

    /**
     * Contributor path: while isContributing, adds torque computed with the live FlightState and
     * no navigation direction. A linked computer first switches direct control off.
     */
    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle,
            double timeStep, double[] outForce, double[] outTorque) {
        if (getLinkedComputerPos() != null) {
            setDirectControlActive(false);
        }
        // timeStep must be finite and above 1e-6 s.
        if (!this.isContributing() || !Double.isFinite(timeStep) || timeStep <= 0.000001) {
            return;
        }

        try {
            TorqueCommand torqueCommand = this.computeTargetTorque(
                    flightState,
                    NavigationControlCommand.Direction.INHERIT,
                    subLevel,
                    handle,
                    timeStep,
                    "contributor"
            );
            Vector3d torque = torqueCommand.torqueBody();
            outTorque[0] += torque.x;
            outTorque[1] += torque.y;
            outTorque[2] += torque.z;
        } catch (Throwable throwable) {
            // Do not let one bad tick break Sable physics iteration.
        }
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        boolean directMode = this.getLinkedComputerPos() == null && this.applyTorqueDirectly && this.isContributing();
        setDirectControlActive(directMode);
        if (!directMode || !Double.isFinite(timeStep) || timeStep <= 0.000001) {
            return;
        }

        try {
            TorqueCommand torqueCommand = this.computeTargetTorque(
                    flightState,
                    NavigationControlCommand.Direction.INHERIT,
                    subLevel,
                    handle,
                    timeStep,
                    "direct"
            );
            Vector3d impulse = new Vector3d(torqueCommand.torqueBody()).mul(timeStep);
            Vector3d beforeWorld = null;
            if (MouseFlightDiagnostics.isEnabled()) {
                try {
                    beforeWorld = handle.getAngularVelocity(new Vector3d());
                } catch (Throwable throwable) {
                    beforeWorld = null;
                }
            }

            // The flag passed is true only when the impulse magnitude exceeds 1e-9.
            handle.applyLinearAndAngularImpulse(new Vector3d(), impulse, impulse.lengthSquared() > 1.0e-18);

            if (beforeWorld != null) {
                try {
                    Vector3d afterWorld = handle.getAngularVelocity(new Vector3d());
                    recordDirectImpulseSample(subLevel, torqueCommand, timeStep, beforeWorld, afterWorld);
                } catch (Throwable throwable) {
                    flightState.previousDirectImpulseSample = null;
                }
            } else {
                // Without a before sample, the response cannot be measured on the next step.
                flightState.previousDirectImpulseSample = null;
            }
        } catch (Throwable throwable) {
            flightState.previousDirectImpulseSample = null;
        }
    }

    /**
     * A change of path drops the finite-difference history and the impulse sample, since values
     * from the other path would show a false acceleration jump. Staying inactive also drops the
     * sample.
     */
    private void setDirectControlActive(boolean active) {
        if (flightState.directControlActive == active) {
            if (!active) {
                flightState.previousDirectImpulseSample = null;
            }
            return;
        }

        flightState.directControlActive = active;
        flightState.hasPreviousAngularVelocity = false;
        flightState.hasPreviousCommandAcceleration = false;
        flightState.previousDirectImpulseSample = null;
        flightState.nextDirectDiagnosticNanos = 0L;
    }

    /**
     * Converts both velocities to the body frame and then to control-axis components for
     * completeDirectResponse; any failure leaves no sample.
     */
    private void recordDirectImpulseSample(
            ServerSubLevel subLevel,
            TorqueCommand command,
            double timeStep,
            Vector3dc beforeWorld,
            Vector3dc afterWorld
    ) {
        if (!MouseFlightDiagnostics.isEnabled()) {
            flightState.previousDirectImpulseSample = null;
            return;
        }

        ControlAxes axes = controlAxes();
        Vector3d beforeBody = new Vector3d(beforeWorld);
        Vector3d afterBody = new Vector3d(afterWorld);
        try {
            AttitudeTargetUtil.worldToBody(subLevel, beforeBody);
            AttitudeTargetUtil.worldToBody(subLevel, afterBody);
        } catch (Exception exception) {
            flightState.previousDirectImpulseSample = null;
            return;
        }

        flightState.previousDirectImpulseSample = new DirectImpulseSample(
                controlAxisComponents(beforeBody, axes),
                controlAxisComponents(afterBody, axes),
                new Vector3d(command.angularAccelerationPyr()),
                timeStep
        );
    }

    /**
     * Reads the body's world angular velocity and hands it to computeTargetTorqueFromSample.
     */
    private TorqueCommand computeTargetTorque(
            FlightState state,
            NavigationControlCommand.Direction navigationDirection,
            Object subLevel,
            RigidBodyHandle handle,
            double timeStep,
            String executionPath
    ) throws Exception {
        Vector3d angularVelocity = handle.getAngularVelocity(new Vector3d());
        return computeTargetTorqueFromSample(
                state,
                navigationDirection,
                subLevel,
                angularVelocity,
                timeStep,
                executionPath
        );
    }

    /**
     * Measured response to one direct impulse, for diagnostics; invalid() marks steps where it
     * cannot be computed.
     */
    private record DirectResponseTelemetry(boolean valid, Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr, Vector3d angularVelocityNextPyr, Vector3d commandedAlphaPyr,
            Vector3d directAlphaPyr, Vector3d directAlphaErrorPyr, Vector3d postDirectAlphaPyr) {
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(false, new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d(),
                    new Vector3d(), new Vector3d(), new Vector3d());
        }
    }

    /**
     * Planned bank angle, rate and acceleration. reanchored tells the yaw-authority slew to jump
     * straight to its target.
     */
    private record AutomaticBankPlan(double angle, double velocity, double acceleration, boolean reanchored) {}

    /**
     * Target heading rate, profile response time and braking acceleration from the stopping
     * envelope.
     */
    private record YawRateProfile(double targetVelocity, double responseTime, double brakingAcceleration) {}

    /**
     * Core control law. It picks a target direction (navigation, fresh mouse aim, or a neutral
     * hold of the captured nose) and turns heading and elevation errors into rates through a
     * stopping envelope limited by observed braking. It plans a bank for turns and maps the
     * resulting direction-frame accelerations onto pitch, yaw and roll. Redstone axes replace the
     * automatic demand with their own rate loop. All automatic axes share one scale, so the demand
     * keeps its direction when limited.
     */
    private TorqueCommand computeTargetTorqueFromSample(
            FlightState state, NavigationControlCommand.Direction navigation, Object subLevel,
            Vector3d angularVelocityWorld, double timeStep, String executionPath) throws Exception {
        Vector3d forward = facingVector();
        // World direction of the body's forward axis, and its world up.
        Vector3d targetForward = AttitudeTargetUtil.rotateBodyToWorld(subLevel, forward).normalize();
        Vector3d currentUp = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0, 1, 0)).normalize();

        boolean navigationTracking = navigation.tracking();
        // Navigation is authoritative while tracking.
        state.navigationRenderTarget = null;
        // The throttle scales every automatic rate limit below.
        state.throttle = navigationTracking ? navigation.throttle() : 1.0;

        // A tracking navigation direction is wrapped as a fresh snapshot with session 0.
        MouseTargetSnapshot targetSnapshot = navigationTracking
                ? new MouseTargetSnapshot(
                        navigation.x(), navigation.y(), navigation.z(), System.nanoTime(), 0L)
                : mouseTarget;
        long nowNanos = System.nanoTime();
        boolean useFreshMouseTarget = navigationTracking
                || (mouseControlEnabled && targetSnapshot.isFreshAt(nowNanos));
        // Redstone overrides are ignored while navigation tracks.
        boolean redstoneUpDown = !navigationTracking && (pitchUpSignal > 0 || pitchDownSignal > 0);
        boolean redstoneYaw = !navigationTracking && (yawLeftSignal > 0 || yawRightSignal > 0);
        boolean redstoneRoll = !navigationTracking && (rollLeftSignal > 0 || rollRightSignal > 0);

        var axes = controlAxes();
        var localAngularVelocity = new Vector3d(angularVelocityWorld);
        AttitudeTargetUtil.worldToBody(subLevel, localAngularVelocity);
        // Measured rate about the pitch, yaw and roll control axes.
        Vector3d velocity = controlAxisComponents(localAngularVelocity, axes);

        // Navigation turn rate and acceleration in control axes, used only for diagnostics.
        Vector3d navigationTurnRate = navigationTracking
                ? controlAxisComponents(
                        AttitudeTargetUtil.rotateWorldToBody(subLevel,
                                navigation.turnMotion().rate()
                                        .add(0.0, navigation.turnRateWorldY(), 0.0)),
                        axes)
                : new Vector3d();
        Vector3d navigationTurnAcceleration = navigationTracking
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(subLevel,
                navigation.turnMotion().acceleration()), axes) : new Vector3d();

        var directResponse = completeDirectResponse(state, executionPath, velocity);

        double pitchVelocity = velocity.x;
        double yawVelocity = velocity.y;
        double rollVelocity = velocity.z;

        // Direction frame around the nose. rates() splits an angular velocity into elevation,
        // heading and bank rates (x, y, z), with a confidence that drops as the nose nears
        // vertical.
        var direction = new MouseFlightDirectionFrame(
                targetForward, AttitudeTargetUtil.rotateBodyToWorld(subLevel, axes.pitch()));
        Vector3d directionVelocity = direction.rates(angularVelocityWorld);
        // Navigation's own turn rate, fed forward so errors are measured relative to a moving
        // target.
        Vector3d navigationWorldRate = navigationTracking
                ? navigation.turnMotion().rate().add(0.0, navigation.turnRateWorldY(), 0.0)
                : new Vector3d();
        Vector3d navigationDirectionRate = direction.rates(navigationWorldRate);

        boolean mouseTargetChanged = false;
        // A fresh mouse target ends any redstone handoff. Otherwise the handoff may call for
        // recapturing the nose as the hold direction.
        if (useFreshMouseTarget) {
            state.neutralHoldNoseRateHandoff = false;
            state.neutralHoldNoseSettledSteps = 0;
        } else if (!navigationTracking) {
            mouseTargetChanged = advanceNeutralHoldRateHandoff(
                    state, redstoneUpDown, redstoneYaw, pitchVelocity, yawVelocity);
        }
        Vector3d targetDirection;
        // During a redstone pitch or yaw press, and until the nose settles, the hold direction
        // follows the nose. Releasing redstone therefore does not swing the structure back to an
        // old direction.
        if (mouseTargetChanged) {
            targetDirection = targetForward;
            state.neutralHoldDirectionX = targetForward.x;
            state.neutralHoldDirectionY = targetForward.y;
            state.neutralHoldDirectionZ = targetForward.z;
            state.hasNeutralHoldDirection = true;
            state.neutralHoldCapturePending = false;
        } else {
            if (useFreshMouseTarget) {
                targetDirection = targetSnapshot.direction();
                state.hasNeutralHoldDirection = false;
                state.neutralHoldCapturePending = false;
            } else {
                // The first neutral step after mouse aim or a reset captures the current nose.
                boolean captureNeutral =
                        state.neutralHoldCapturePending || !state.hasNeutralHoldDirection;
                if (captureNeutral) {
                    state.neutralHoldDirectionX = targetForward.x;
                    state.neutralHoldDirectionY = targetForward.y;
                    state.neutralHoldDirectionZ = targetForward.z;
                    state.hasNeutralHoldDirection = true;
                    state.neutralHoldCapturePending = false;
                }
                targetDirection = new Vector3d(
                        state.neutralHoldDirectionX,
                        state.neutralHoldDirectionY,
                        state.neutralHoldDirectionZ).normalize();
            }
        }

        // The pointing error only feeds diagnostics.
        var pointingErrorWorld = targetForward.cross(targetDirection, new Vector3d());
        // Rate commands come from signal differences: with a limit of 0.2 rad/s, pitch up 15 and
        // down 5 give 0.2 × 10 / 15 ≈ 0.133 rad/s. Yaw left and roll right are positive.
        double redstonePitchVelocityRef = redstoneMaxPitchVelocity * (pitchUpSignal - pitchDownSignal) / 15.0;
        double redstoneYawVelocityRef = redstoneMaxYawVelocity * (yawLeftSignal - yawRightSignal) / 15.0;
        double redstoneRollVelocityRef = redstoneMaxRollVelocity * (rollRightSignal - rollLeftSignal) / 15.0;
        var pointingErrorBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, pointingErrorWorld);
        BankState bank = currentBankState(targetForward, currentUp);
        // Compared before the session is recorded, so the first step of a new session resets
        // heading state and skips braking feedback.
        boolean mouseTargetSessionChanged =
                state.physicsMouseTargetSession != targetSnapshot.session();
        HeadingError headingError;
        // Mouse and navigation targets use stateful unwrapping, so a target behind the nose keeps
        // one turn direction; the neutral hold uses the plain wrapped angle.
        if (useFreshMouseTarget) {
            if (mouseTargetSessionChanged) {
                resetHorizontalHeadingPhase(state);
                state.physicsMouseTargetSession = targetSnapshot.session();
            }
            headingError = updateHorizontalHeadingError(
                    state, targetForward, targetDirection, bank,
                    directionVelocity.y, timeStep);
        } else {
            resetHorizontalHeadingPhase(state);
            state.physicsMouseTargetSession = targetSnapshot.session();
            headingError = statelessHorizontalHeadingError(targetForward, targetDirection);
        }
        // Flap authority scales the acceleration limits per axis. It is sampled along the
        // elevation and heading axes of the direction frame and along the roll axis.
        var flaps = FlapControlAuthority.current(subLevel);
        Vector3d pitchFlapAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel, direction.pitchAxis());
        Vector3d yawFlapAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel, direction.headingAxis());
        double pitchFlapScale = flaps.maneuverScale(pitchFlapAxisBody);
        double yawFlapScale = flaps.maneuverScale(yawFlapAxisBody);
        double rollFlapScale = flaps.maneuverScale(axes.roll());
        // Rate limits scale with the square root of the maneuver authority.
        double pitchFlapRateScale = Math.sqrt(pitchFlapScale);
        double yawFlapRateScale = Math.sqrt(yawFlapScale);
        // Navigation may lower the bank limit; mouse control uses the configured degrees.
        double liveMaxBankAngle = navigationTracking
                ? navigation.limitBankRadians(Math.toRadians(maxBankDegrees))
                : Math.toRadians(maxBankDegrees);
        // Budget built from the roll limits, throttle, flap authority (full authority while
        // redstone rolls) and the current bank.
        var executionBudget = FixedWingExecutionBudget.terminal(maxRollVelocity,
                maxRollAcceleration, state.throttle, redstoneRoll ? 1.0 : rollFlapScale,
                bank.radians());
        // Execution history evolves only while navigation tracks without redstone roll and dt lies
        // within (0, 0.1] s; otherwise it is reset below.
        if (navigationTracking && !redstoneRoll
                && Double.isFinite(timeStep) && timeStep > 0.0 && timeStep <= 0.1) {
            // A change in the recorded roll limits, throttle or bank limit restarts history. The
            // exception is the first step, when no configuration was recorded yet (rate NaN).
            if (state.executionConfigRate != maxRollVelocity
                    || state.executionConfigAcceleration != maxRollAcceleration
                    || state.executionConfigThrottle != state.throttle
                    || state.executionConfigBank != maxBankDegrees) {
                if (Double.isFinite(state.executionConfigRate)) {
                    state.executionHistory.reset();
                }
                state.executionTime = 0.0;
            }
            state.executionConfigRate = maxRollVelocity;
            state.executionConfigAcceleration = maxRollAcceleration;
            state.executionConfigThrottle = state.throttle;
            state.executionConfigBank = maxBankDegrees;
            state.executionTime += timeStep;
            double turnRollDemand = headingBankAngle(headingError) + navigation.turnBankRadians();
            // Probe evidence counts only during a probe or entry probe in free manoeuvring flight
            // (not level, ground roll or landing approach), with a bank plan running and bank
            // confidence above 0.8.
            var evidence = new FixedWingExecutionBudget.Evidence(
                    (navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.PROBE
                            || navigation.maneuverRecovery()
                            == NavigationControlCommand.ManeuverRecovery.ENTRY_PROBE)
                            && !navigation.level()
                            && !navigation.groundRoll()
                            && !navigation.landingApproach()
                            && state.hasAutomaticBankPlan
                            && bank.confidence() > 0.8,
                    flaps.available(),
                    turnRollDemand,
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    directionVelocity.z - navigationDirectionRate.z,
                    Math.acos(clamp(targetForward.dot(targetDirection), -1.0, 1.0)),
                    flaps.accelerationError(), navigation.orbitProbe(),
                    navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.ENTRY_PROBE);
            // DEPARTURE uses the departure update, and LEGACY recovery supplies no evidence. The
            // last argument is true when no redstone acts, the direction frame is fully confident
            // and the angular speed is at most 3°/s.
            executionBudget = navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.DEPARTURE
                    ? state.executionHistory.departure(executionBudget,
                    state.executionTime, liveMaxBankAngle)
                    : state.executionHistory.update(
                            executionBudget, state.executionTime, liveMaxBankAngle,
                            navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.LEGACY
                                    ? FixedWingExecutionBudget.Evidence.NONE
                                    : evidence,
                            !redstoneUpDown
                                    && !redstoneYaw
                                    && !redstoneRoll
                                    && direction.confidence() >= 1.0
                                    && velocity.lengthSquared()
                                    <= Math.pow(Math.toRadians(3.0), 2.0));
            // Publishes the budget's recovery state to JointSolveSnapshot.
            JointSolveSnapshot.put(
                    "terminalBudgetRecovery", executionBudget.recovery());
        } else {
            state.executionHistory.reset();
            state.executionTime = 0.0;
            state.executionConfigRate = Double.NaN;
        }
        state.executionBudget = executionBudget;
        // Bank the budget allows toward the goal, within the live limit.
        double maxBankAngle = executionBudget.goalBank(liveMaxBankAngle);
        // Level flight asks for zero bank. Otherwise the request is the heading-derived bank plus
        // any navigation turn bank, clamped to the budget.
        double requestedTargetBank = navigationTracking && navigation.level()
                ? 0.0 : clamp(headingBankAngle(headingError) + (navigationTracking ? navigation.turnBankRadians() : 0.0),
                -maxBankAngle, maxBankAngle);
        // Continuous trajectory planning is used only for navigation on the contributor path; the
        // direct path uses the sub-stepped planner.
        var bankPlan = updateAutomaticBankPlan(
                state, requestedTargetBank, liveMaxBankAngle, bank,
                directionVelocity.z - navigationDirectionRate.z, redstoneRoll,
                mouseTargetSessionChanged, nowNanos, timeStep, executionBudget,
                navigationTracking && !"direct".equals(executionPath));
        double targetBank = bankPlan.angle();
        var desiredAttitude = desiredAttitude(targetDirection, currentUp, targetBank);
        Vector3d desiredUp = desiredAttitude.up();
        // Stores the orientation to draw for navigation, timestamped for freshness.
        if (navigationTracking) {
            Quaterniond renderTarget = NavigationRenderTarget.renderTargetOrientation(
                    targetDirection, desiredUp,
                    AttitudeTargetUtil.rotateBodyToWorld(subLevel, axes.pitch()));
            state.navigationRenderTarget =
                    new NavigationRenderTarget(
                            renderTarget.x, renderTarget.y, renderTarget.z, renderTarget.w,
                            nowNanos);
        }
        // Current up projected perpendicular to the target. If the target lies along the current
        // up, the unbanked level up stands in.
        var actualUp = new Vector3d(currentUp)
                .sub(new Vector3d(targetDirection).mul(currentUp.dot(targetDirection)));
        if (actualUp.lengthSquared() < 1.0E-8) {
            actualUp.set(desiredAttitude.levelUp());
        } else {
            actualUp.normalize();
        }
        // Signed angle from actual up to desired up, right-handed about the target direction.
        double rollSin = targetDirection.dot(actualUp.cross(desiredUp, new Vector3d()));
        double rollCos = clamp(actualUp.dot(desiredUp), -1.0, 1.0);
        double attitudeRollError = Math.atan2(rollSin, rollCos);
        double bankRollError = wrapRadians(targetBank - bank.radians());
        double rollError = blendWrappedAngles(attitudeRollError, bankRollError, bank.confidence());
        // With any bank confidence the bank-based error is used outright. With none, the blend
        // weight is 0 and the attitude-based error remains.
        if (bank.confidence() > 0.0) {
            rollError = bankRollError;
        }
        // Redstone roll keeps full yaw authority; otherwise yaw waits for the planned bank.
        double targetYawBankAuthority = redstoneRoll ? 1.0
                : desiredYawAuthorityFromBankPlan(
                        requestedTargetBank, targetBank, bank);
        double yawBankAuthority = updateYawBankAuthority(
                state, targetYawBankAuthority, redstoneRoll, bankPlan.reanchored(),
                timeStep);

        double pitchVelocityDerivative = 0.0;
        double yawVelocityDerivative = 0.0;
        double rollVelocityDerivative = 0.0;
        // Acceleration by backward difference, only with a previous sample from this path and a
        // usable dt.
        boolean hasMeasuredAngularAcceleration =
                state.hasPreviousAngularVelocity && timeStep > 1.0E-6;
        if (hasMeasuredAngularAcceleration) {
            pitchVelocityDerivative = (pitchVelocity - state.previousPitchVelocity) / timeStep;
            yawVelocityDerivative = (yawVelocity - state.previousYawVelocity) / timeStep;
            rollVelocityDerivative = (rollVelocity - state.previousRollVelocity) / timeStep;
        }
        // Guided free flight means flaps are available, no redstone acts on any axis, the
        // direction frame is fully confident and this is not the direct path. Only then are
        // braking observations used.
        boolean attitudeDirectionFreeFlight = flaps.available()
                && !redstoneUpDown
                && !redstoneYaw
                && !redstoneRoll
                && direction.confidence() >= 1.0
                && !"direct".equals(executionPath);
        // Yaw braking feedback continues only on the same body and session, with a previous sample
        // at most 250 ms old; otherwise it is emptied.
        boolean yawBrakingGuided = attitudeDirectionFreeFlight
                && state.yawBrakingBody == subLevel
                && !mouseTargetSessionChanged
                && state.lastYawBrakingSampleNanos != 0L
                && nowNanos > state.lastYawBrakingSampleNanos
                && nowNanos - state.lastYawBrakingSampleNanos <= 250_000_000L;
        if (!yawBrakingGuided) {
            state.yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        }
        if (yawBrakingGuided && state.hasPreviousDirectionVelocity) {
            // Configured braking is the smaller of the flap-scaled acceleration limit and kd × max
            // rate. Example: 4 × 1 = 4 against 1.8 × 0.2 = 0.36 gives 0.36 rad/s².
            double configuredYawBraking = Math.min(
                    maxYawAcceleration * yawFlapScale,
                    yawKd * maxYawVelocity * state.throttle * yawFlapRateScale);
            // Only a guided previous command counts as the acceleration the observation is
            // measured against.
            state.yawBrakingFeedback = DirectionalBrakingFeedback.observe(
                    state.yawBrakingFeedback, state.previousHeadingVelocity, directionVelocity.y,
                    state.previousYawCommandGuided ? state.previousHeadingCommandAcceleration : 0.0,
                    configuredYawBraking, timeStep);
        }
        state.yawBrakingBody = attitudeDirectionFreeFlight ? subLevel : null;
        state.lastYawBrakingSampleNanos = attitudeDirectionFreeFlight ? nowNanos : 0L;
        // Same gating for pitch as for yaw.
        boolean pitchBrakingGuided = attitudeDirectionFreeFlight
                && state.pitchBrakingBody == subLevel
                && !mouseTargetSessionChanged
                && state.lastPitchBrakingSampleNanos != 0L
                && nowNanos > state.lastPitchBrakingSampleNanos
                && nowNanos - state.lastPitchBrakingSampleNanos <= 250_000_000L;
        if (!pitchBrakingGuided) {
            state.pitchBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        }
        if (pitchBrakingGuided && state.hasPreviousDirectionVelocity) {
            double configuredPitchBraking = Math.min(
                    maxPitchAcceleration * pitchFlapScale,
                    pitchKd * maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchBrakingFeedback = DirectionalBrakingFeedback.observe(
                    state.pitchBrakingFeedback, state.previousElevationVelocity,
                    directionVelocity.x,
                    state.previousPitchCommandGuided ? state.previousElevationCommandAcceleration : 0.0,
                    configuredPitchBraking, timeStep);
        }
        state.pitchBrakingBody = attitudeDirectionFreeFlight ? subLevel : null;
        state.lastPitchBrakingSampleNanos = attitudeDirectionFreeFlight ? nowNanos : 0L;
        // Saved only after the derivatives above have used the old values.
        state.previousPitchVelocity = pitchVelocity;
        state.previousYawVelocity = yawVelocity;
        state.previousRollVelocity = rollVelocity;
        state.hasPreviousAngularVelocity = true;

        // Redstone rate loops step only while their axis has a signal. The filtered derivative
        // carries over only with a measured acceleration and a previous loop state.
        state.redstonePitchPd = redstoneUpDown
                ? RedstoneAngularVelocityPd.step(
                        redstonePitchVelocityRef, pitchVelocity, pitchVelocityDerivative,
                        state.redstonePitchPd == null ? 0.0 : state.redstonePitchPd.filteredDerivative(),
                        redstonePitchKp, redstonePitchKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstonePitchPd != null)
                : null;
        state.redstoneYawPd = redstoneYaw
                ? RedstoneAngularVelocityPd.step(
                        redstoneYawVelocityRef, yawVelocity, yawVelocityDerivative,
                        state.redstoneYawPd == null ? 0.0 : state.redstoneYawPd.filteredDerivative(),
                        redstoneYawKp, redstoneYawKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstoneYawPd != null)
                : null;
        state.redstoneRollPd = redstoneRoll
                ? RedstoneAngularVelocityPd.step(
                        redstoneRollVelocityRef, rollVelocity, rollVelocityDerivative,
                        state.redstoneRollPd == null ? 0.0 : state.redstoneRollPd.filteredDerivative(),
                        redstoneRollKp, redstoneRollKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstoneRollPd != null)
                : null;

        // The elevation error and pitch telemetry are recomputed every step; NaN marks values not
        // produced this step.
        state.elevationError = direction.elevationError(targetDirection);
        state.desiredElevationVelocity = Double.NaN;
        state.pitchProfileBrakingAcceleration = Double.NaN;
        state.pitchObservedBrakeAlpha = Double.NaN;
        state.pitchExecutedBrakeAlpha = Double.NaN;
        state.pitchFollowingDelaySeconds = attitudeDirectionFreeFlight
                ? flaps.followingDelaySeconds() : 0.0;
        double relativeElevationVelocity = directionVelocity.x - navigationDirectionRate.x;
        double pitchResponseVelocity = directionVelocity.x;
        // Predicts the elevation rate after the flap following delay. Example: a relative rate
        // change of 0.02 rad/s over 0.05 s is 0.4 rad/s², and a 0.1 s delay adds 0.04 rad/s.
        if (pitchBrakingGuided && state.hasPreviousDirectionVelocity
                && timeStep > 1.0E-6 && timeStep <= 0.25) {
            double relativeAcceleration = clamp(
                    (relativeElevationVelocity - state.previousRelativeElevationVelocity) / timeStep,
                    -maxPitchAcceleration, maxPitchAcceleration);
            pitchResponseVelocity += relativeAcceleration * state.pitchFollowingDelaySeconds;
        }
        state.pitchResponseVelocity = pitchResponseVelocity;
        double requestedElevationAcceleration;
        // Uses the profile law when all gains and limits are positive, and the plain PD law below
        // otherwise.
        if (pitchKp > 1.0E-9 && pitchKd > 1.0E-9
                && maxPitchVelocity * state.throttle > 1.0E-9
                && maxPitchAcceleration > 1.0E-9) {
            // The braking direction follows the elevation rate above 0.03 rad/s, and the sign of
            // the error otherwise.
            double elevationSign = Math.abs(directionVelocity.x) > 0.03
                    ? Math.signum(directionVelocity.x) : Math.signum(state.elevationError);
            double configuredPitchBraking = Math.min(
                    maxPitchAcceleration * pitchFlapScale,
                    pitchKd * maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchObservedBrakeAlpha = state.pitchBrakingFeedback.observed(elevationSign);
            state.pitchExecutedBrakeAlpha = attitudeDirectionFreeFlight
                    ? flaps.brakingAcceleration(pitchFlapAxisBody, elevationSign) : Double.NaN;
            // The braking used is the smallest of the configured, observed and flap-executed
            // values; NaN values are skipped.
            double pitchBraking = Double.isFinite(state.pitchObservedBrakeAlpha)
                    ? Math.min(configuredPitchBraking, state.pitchObservedBrakeAlpha)
                    : configuredPitchBraking;
            if (Double.isFinite(state.pitchExecutedBrakeAlpha)) {
                pitchBraking = Math.min(pitchBraking, state.pitchExecutedBrakeAlpha);
            }
            // Stopping envelope: a target rate from which the nose can still stop on the target
            // with the available braking and delay.
            var elevationProfile = YawStoppingEnvelope.plan(
                    state.elevationError, maxPitchVelocity * state.throttle * pitchFlapRateScale,
                    maxPitchAcceleration * pitchFlapScale, pitchKp, pitchKd, 1.0,
                    pitchBraking, state.pitchFollowingDelaySeconds);
            // Navigation's elevation rate is added as feedforward, and the sum is kept within the
            // flap-scaled rate limit.
            state.desiredElevationVelocity = clamp(
                    elevationProfile.targetVelocity() + navigationDirectionRate.x,
                    -maxPitchVelocity * state.throttle * pitchFlapRateScale,
                    maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchProfileBrakingAcceleration = elevationProfile.brakingAcceleration();
            // Tracks the desired rate against the predicted response rate.
            requestedElevationAcceleration =
                    pitchKd * (state.desiredElevationVelocity - pitchResponseVelocity);
        } else {
            requestedElevationAcceleration = pitchKp * state.elevationError
                    - pitchKd * (directionVelocity.x - navigationDirectionRate.x);
        }
        // Clamped to the acceleration limit, then reduced so one step cannot exceed the throttled
        // rate limit, then clamped again.
        double elevationAcceleration = clamp(
                limitAngularVelocity(clamp(requestedElevationAcceleration,
                                -maxPitchAcceleration, maxPitchAcceleration),
                        directionVelocity.x, maxPitchVelocity * state.throttle, timeStep),
                -maxPitchAcceleration,
                maxPitchAcceleration);
        // Negated relative to the heading error and scaled by heading confidence, so an uncertain
        // heading demands less turn.
        double headingPhaseError = -headingError.radians() * headingError.confidence();
        // The yaw error phase is not carried between steps here.
        resetYawErrorPhase(state);
        double desiredYawVelocity = Double.NaN;
        double yawProfileTime = Double.NaN;
        double yawBraking = Double.NaN;
        state.yawObservedBrakeAlpha = Double.NaN;
        state.yawExecutedBrakeAlpha = Double.NaN;
        state.yawFollowingDelaySeconds = attitudeDirectionFreeFlight
                ? flaps.followingDelaySeconds() : 0.0;
        double requestedHeadingAcceleration;
        if (yawKp > 1.0E-9 && yawKd > 1.0E-9
                && maxYawVelocity * state.throttle > 1.0E-9
                && maxYawAcceleration > 1.0E-9) {
            // The braking direction comes from the heading rate above 0.03 rad/s, and from the
            // error sign otherwise.
            double headingSign = Math.abs(directionVelocity.y) > 0.03
                    ? Math.signum(directionVelocity.y) : Math.signum(headingPhaseError);
            double configuredYawBraking = Math.min(
                    maxYawAcceleration * yawFlapScale,
                    yawKd * maxYawVelocity * state.throttle * yawFlapRateScale);
            state.yawObservedBrakeAlpha = state.yawBrakingFeedback.observed(headingSign);
            state.yawExecutedBrakeAlpha = attitudeDirectionFreeFlight
                    ? flaps.brakingAcceleration(yawFlapAxisBody, headingSign) : Double.NaN;
            yawBraking = Double.isFinite(state.yawObservedBrakeAlpha)
                    ? Math.min(configuredYawBraking, state.yawObservedBrakeAlpha)
                    : configuredYawBraking;
            if (Double.isFinite(state.yawExecutedBrakeAlpha)) {
                yawBraking = Math.min(yawBraking, state.yawExecutedBrakeAlpha);
            }
            // In guided flight, the per-direction heading stopping limits are put on the budget
            // after continuity constrains them, and the result is remembered under the current
            // key.
            if (attitudeDirectionFreeFlight) {
                double positiveYawBraking = headingBrakingLimit(
                        configuredYawBraking, state.yawBrakingFeedback.observed(1.0),
                        flaps.brakingAcceleration(yawFlapAxisBody, 1.0));
                double negativeYawBraking = headingBrakingLimit(
                        configuredYawBraking, state.yawBrakingFeedback.observed(-1.0),
                        flaps.brakingAcceleration(yawFlapAxisBody, -1.0));
                var headingContract = new FixedWingExecutionBudget.HeadingStopping(
                        true, positiveYawBraking, negativeYawBraking,
                        state.yawFollowingDelaySeconds, directionVelocity.y);
                headingContract = state.executionContinuity.constrain(
                        state.executionKey, nowNanos, headingContract,
                        state.yawBrakingFeedback.observed(1.0),
                        state.yawBrakingFeedback.observed(-1.0), timeStep);
                state.executionBudget = state.executionBudget.withHeadingStopping(
                        headingContract);
                state.executionContinuity.remember(state.executionKey, nowNanos,
                        state.executionHistory, state.executionBudget);
            }
            // Heading stopping envelope, with yaw authority taken from the bank.
            var yawProfile = planContinuousYawRate(
                    headingPhaseError, maxYawVelocity * state.throttle * yawFlapRateScale,
                    maxYawAcceleration * yawFlapScale, yawKp, yawKd, yawBankAuthority,
                    yawBraking, state.yawFollowingDelaySeconds);
            // Navigation's heading rate is added as feedforward, then the sum is clamped to the
            // scaled rate limit.
            desiredYawVelocity = clamp(
                    yawProfile.targetVelocity() + navigationDirectionRate.y,
                    -maxYawVelocity * state.throttle * yawFlapRateScale,
                    maxYawVelocity * state.throttle * yawFlapRateScale);
            yawProfileTime = yawProfile.responseTime();
            yawBraking = yawProfile.brakingAcceleration();
            requestedHeadingAcceleration =
                    yawKd * (desiredYawVelocity - directionVelocity.y);
        } else {
            // Fallback PD law; the sine of the error keeps the demand bounded near 180°.
            requestedHeadingAcceleration = yawKp * Math.sin(headingPhaseError) * yawBankAuthority
                    - yawKd * (directionVelocity.y - navigationDirectionRate.y);
        }
        double headingAcceleration = clamp(
                limitAngularVelocity(clamp(requestedHeadingAcceleration,
                                -maxYawAcceleration, maxYawAcceleration),
                        directionVelocity.y, maxYawVelocity * state.throttle, timeStep),
                -maxYawAcceleration,
                maxYawAcceleration);
        // Planned bank acceleration as feedforward, plus PD terms on the bank error and on the
        // rate relative to plan and navigation.
        double requestedBankAcceleration = bankPlan.acceleration()
                + rollKp * rollError
                + rollKd * (bankPlan.velocity() + navigationDirectionRate.z - directionVelocity.z);
        double bankAcceleration = clamp(
                limitAngularVelocity(clamp(requestedBankAcceleration,
                                -maxRollAcceleration, maxRollAcceleration),
                        directionVelocity.z, maxRollVelocity * state.throttle, timeStep),
                -maxRollAcceleration,
                maxRollAcceleration);
        // Blends toward the bank-limit-protected acceleration in proportion to bank confidence, so
        // a near-vertical nose relies less on the measured bank.
        if (!redstoneRoll && bank.confidence() > 0.0) {
            double bankProtected = MouseFlightControlMath.limitAutomaticBankAcceleration(
                    bankAcceleration, bank.radians(), directionVelocity.z,
                    liveMaxBankAngle, maxRollAcceleration, maxRollVelocity * state.throttle,
                    timeStep);
            bankAcceleration +=
                    bank.confidence() * (bankProtected - bankAcceleration);
        }
        // Rate relative to the navigation turn, used for the transport and pole-damping terms.
        Vector3d relativeAngularVelocityWorld =
                new Vector3d(angularVelocityWorld).sub(navigationWorldRate);
        // Converts elevation, heading and bank accelerations into a world angular acceleration,
        // and adds the frame transport term to account for the frame's own rotation.
        Vector3d guidedWorldAcceleration =
                direction.worldMotion(new Vector3d(
                        elevationAcceleration, headingAcceleration, bankAcceleration))
                        .add(direction.transport(relativeAngularVelocityWorld, angularVelocityWorld));
        // Near vertical the frame is unreliable, so the demand blends toward pole damping plus the
        // elevation request. At confidence 0.25 the result is 75% pole demand.
        double guidedNormalConfidence = direction.confidence();
        if (guidedNormalConfidence < 1.0) {
            Vector3d poleDemand = direction.poleDamping(
                            relativeAngularVelocityWorld, pitchKd, yawKd, rollKd)
                    .fma(requestedElevationAcceleration
                            + pitchKd * (directionVelocity.x - navigationDirectionRate.x), direction.pitchAxis());
            guidedWorldAcceleration.lerp(poleDemand, 1.0 - guidedNormalConfidence);
        }
        // Navigation turn acceleration is fed forward in world space.
        if (navigationTracking) {
            guidedWorldAcceleration.add(navigation.turnMotion().acceleration());
        }
        var guidedBodyAcceleration =
                AttitudeTargetUtil.rotateWorldToBody(subLevel, guidedWorldAcceleration);
        Vector3d guidedAngularAcceleration =
                controlAxisComponents(guidedBodyAcceleration, axes);
        // Redstone axes take their rate-loop output in place of the guided value.
        double guidedPitchAcceleration =
                redstoneUpDown ? state.redstonePitchPd.acceleration() : guidedAngularAcceleration.x;
        double guidedYawAcceleration =
                redstoneYaw ? state.redstoneYawPd.acceleration() : guidedAngularAcceleration.y;
        double guidedRollAcceleration =
                redstoneRoll ? state.redstoneRollPd.acceleration() : guidedAngularAcceleration.z;
        // Largest common scale that keeps each automatic axis within its acceleration limit.
        // Example: pitch 12 against a limit of 8 gives 0.667, and yaw 2 is scaled with it to
        // 1.333, which keeps the direction.
        double guidedAccelerationScale = 1.0;
        if (!redstoneUpDown && Math.abs(guidedPitchAcceleration) > maxPitchAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxPitchAcceleration / Math.abs(guidedPitchAcceleration));
        }
        if (!redstoneYaw && Math.abs(guidedYawAcceleration) > maxYawAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxYawAcceleration / Math.abs(guidedYawAcceleration));
        }
        if (!redstoneRoll && Math.abs(guidedRollAcceleration) > maxRollAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxRollAcceleration / Math.abs(guidedRollAcceleration));
        }
        // Automatic axes share one scale factor so the commanded acceleration keeps its
        // direction while every axis stays inside its velocity envelope.
        if (!redstoneUpDown) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedPitchAcceleration, pitchVelocity,
                            maxPitchVelocity * state.throttle, timeStep));
        }
        if (!redstoneYaw) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedYawAcceleration, yawVelocity,
                            maxYawVelocity * state.throttle, timeStep));
        }
        if (!redstoneRoll) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedRollAcceleration, rollVelocity,
                            maxRollVelocity * state.throttle, timeStep));
        }
        // Final per-axis limit. Redstone axes use the unthrottled redstone rate limit and skip the
        // shared scale.
        double pitchAcceleration = clamp(
                limitAngularVelocity(
                        guidedPitchAcceleration * (redstoneUpDown ? 1.0 : guidedAccelerationScale),
                        pitchVelocity,
                        redstoneUpDown ? redstoneMaxPitchVelocity : maxPitchVelocity * state.throttle,
                        timeStep),
                -maxPitchAcceleration,
                maxPitchAcceleration);
        double yawAcceleration = clamp(
                limitAngularVelocity(
                        guidedYawAcceleration * (redstoneYaw ? 1.0 : guidedAccelerationScale),
                        yawVelocity,
                        redstoneYaw ? redstoneMaxYawVelocity : maxYawVelocity * state.throttle,
                        timeStep),
                -maxYawAcceleration,
                maxYawAcceleration);
        double rollAcceleration = clamp(
                limitAngularVelocity(
                        guidedRollAcceleration * (redstoneRoll ? 1.0 : guidedAccelerationScale),
                        rollVelocity,
                        redstoneRoll ? redstoneMaxRollVelocity : maxRollVelocity * state.throttle,
                        timeStep),
                -maxRollAcceleration,
                maxRollAcceleration);
        Vector3d measuredAngularAcceleration =
                new Vector3d(pitchVelocityDerivative, yawVelocityDerivative, rollVelocityDerivative);
        // External disturbance estimate: the measured acceleration minus the last commanded one.
        boolean previousCommandTimingValid =
                hasMeasuredAngularAcceleration && state.hasPreviousCommandAcceleration;
        Vector3d externalAccelerationEstimate = new Vector3d();
        if (previousCommandTimingValid) {
            externalAccelerationEstimate.set(
                    pitchVelocityDerivative - state.previousPitchCommandAcceleration,
                    yawVelocityDerivative - state.previousYawCommandAcceleration,
                    rollVelocityDerivative - state.previousRollCommandAcceleration);
        }
        // Accepted acceleration expressed back in the body frame.
        Vector3d torqueLocalAcceleration = new Vector3d(axes.pitch()).mul(pitchAcceleration)
                .add(new Vector3d(axes.yaw()).mul(yawAcceleration))
                .add(new Vector3d(axes.roll()).mul(rollAcceleration));
        // The accepted command as direction-frame accelerations, stored as what braking feedback
        // compares against on the next step.
        Vector3d acceptedDirectionAcceleration =
                direction.rateDerivative(AttitudeTargetUtil.rotateBodyToWorld(
                        subLevel, torqueLocalAcceleration), angularVelocityWorld);
        state.previousElevationVelocity = directionVelocity.x;
        state.previousRelativeElevationVelocity = relativeElevationVelocity;
        state.previousHeadingVelocity = directionVelocity.y;
        state.previousElevationCommandAcceleration = acceptedDirectionAcceleration.x;
        state.previousHeadingCommandAcceleration = acceptedDirectionAcceleration.y;
        state.hasPreviousDirectionVelocity = true;
        // Flap scales are published to JointSolveSnapshot alongside the torque.
        JointSolveSnapshot.put("mouseFlapManeuverScale",
                flaps.maneuverScale());
        JointSolveSnapshot.put("mouseFlapManeuverScaleEHB",
                new Vector3d(pitchFlapScale, yawFlapScale, rollFlapScale));
        Matrix3d inertiaTensor = FlightPhysicsController.getInertiaTensor(subLevel);
        // Torque as the inertia tensor times the angular acceleration.
        Vector3d torque = inertiaTensor.transform(torqueLocalAcceleration, new Vector3d());
        // Logged before the previous-command fields change, so diagnostics see this step's values.
        logControlDiagnostics(state, subLevel, executionPath,
                nowNanos, useFreshMouseTarget, targetSnapshot,
                targetDirection, targetForward, pointingErrorBody, headingPhaseError,
                headingError.radians(), headingError.valid(),
                attitudeRollError, bankRollError,
                rollError, requestedTargetBank, targetBank, bankPlan.velocity(),
                bankPlan.acceleration(), bank.radians(), bank.confidence(),
                localAngularVelocity, velocity, measuredAngularAcceleration,
                externalAccelerationEstimate, previousCommandTimingValid, directResponse,
                new Vector3d(redstonePitchVelocityRef, redstoneYawVelocityRef, redstoneRollVelocityRef),
                guidedPitchAcceleration, desiredYawVelocity, yawProfileTime,
                yawBraking, guidedYawAcceleration, guidedRollAcceleration,
                pitchAcceleration, yawAcceleration, rollAcceleration,
                targetYawBankAuthority, yawBankAuthority, navigationTurnRate, navigationTurnAcceleration,
                torque, timeStep);
        // Recorded for the next step's external acceleration estimate.
        state.previousPitchCommandAcceleration = pitchAcceleration;
        state.previousYawCommandAcceleration = yawAcceleration;
        state.previousRollCommandAcceleration = rollAcceleration;
        state.hasPreviousCommandAcceleration = true;
        state.previousYawCommandGuided = attitudeDirectionFreeFlight;
        state.previousPitchCommandGuided = attitudeDirectionFreeFlight;

        return new TorqueCommand(
                torque, new Vector3d(pitchAcceleration, yawAcceleration, rollAcceleration), velocity);
    }

    /**
     * Measures how the last direct impulse acted. Example: a yaw rate of 0.10 before and 0.12
     * after with dt 0.05 gives 0.4 rad/s²; a command of 0.5 leaves an error of -0.1; a next-step
     * rate of 0.125 gives a post-impulse 0.1 rad/s². Returns invalid off the direct path or
     * without a sample.
     */
    private DirectResponseTelemetry completeDirectResponse(final FlightState state, final String executionPath,
                                                           final Vector3d angularVelocityNextPyr) {
        final DirectImpulseSample sample = state.previousDirectImpulseSample;
        if (!"direct".equals(executionPath) || sample == null || sample.timeStep() <= 1.0e-6) {
            return DirectResponseTelemetry.invalid();
        }
        final double inverseTimeStep = 1.0 / sample.timeStep();
        final Vector3d directAlpha = new Vector3d(sample.angularVelocityAfterPyr())
                .sub(sample.angularVelocityBeforePyr())
                .mul(inverseTimeStep);
        final Vector3d postDirectAlpha = new Vector3d(angularVelocityNextPyr)
                .sub(sample.angularVelocityAfterPyr())
                .mul(inverseTimeStep);
        return new DirectResponseTelemetry(true,
                new Vector3d(sample.angularVelocityBeforePyr()),
                new Vector3d(sample.angularVelocityAfterPyr()),
                new Vector3d(angularVelocityNextPyr),
                new Vector3d(sample.commandedAlphaPyr()),
                directAlpha,
                new Vector3d(directAlpha).sub(sample.commandedAlphaPyr()),
                postDirectAlpha);
    }

    /**
     * Builds the log call as a closure. While staging it is parked on the state, and it runs only
     * if the staged copy is published.
     */
    private void logControlDiagnostics(
            final FlightState state, final Object subLevel, final String executionPath, final long nowNanos,
            final boolean hasFreshMouseTarget, final MouseTargetSnapshot targetSnapshot,
            final Vector3d targetWorld, final Vector3d forwardWorld, final Vector3d pointingErrorBody,
            final double signedYawError, final double headingError, final boolean headingValid,
            final double attitudeRollError, final double bankRollError, final double rollError,
            final double rawBankAngle, final double bankAngle, final double plannedBankVelocity,
            final double plannedBankAcceleration,
            final double actualBankAngle, final double bankConfidence, final Vector3d angularVelocityBody,
            final Vector3d angularVelocityPyr, final Vector3d measuredAngularAcceleration,
            final Vector3d externalAngularAccelerationEstimate, final boolean externalAccelerationEstimateValid,
            final DirectResponseTelemetry directResponse,
            final Vector3d redstoneTargetOmegaPyr, final double requestedPitchAcceleration,
            final double desiredYawVelocity, final double yawProfileResponseTime,
            final double yawProfileBrakingAcceleration, final double requestedYawAcceleration,
            final double requestedRollAcceleration, final double pitchAcceleration, final double yawAcceleration,
            final double rollAcceleration, final double desiredYawBankAuthority, final double yawBankAuthority,
            final Vector3d navigationTurnRate, final Vector3d navigationTurnAcceleration,
            final Vector3d torqueBody, final double timeStep) {
        if (!MouseFlightDiagnostics.isEnabled()) {
            return;
        }

        final Runnable emit = () -> this.emitControlDiagnostics(
                state, subLevel, executionPath, nowNanos, hasFreshMouseTarget, targetSnapshot,
                targetWorld, forwardWorld, pointingErrorBody, signedYawError, headingError, headingValid,
                attitudeRollError, bankRollError, rollError, rawBankAngle, bankAngle, plannedBankVelocity,
                plannedBankAcceleration, actualBankAngle, bankConfidence, angularVelocityBody, angularVelocityPyr,
                measuredAngularAcceleration, externalAngularAccelerationEstimate,
                externalAccelerationEstimateValid, directResponse, redstoneTargetOmegaPyr,
                requestedPitchAcceleration, desiredYawVelocity, yawProfileResponseTime, yawProfileBrakingAcceleration,
                requestedYawAcceleration, requestedRollAcceleration, pitchAcceleration, yawAcceleration,
                rollAcceleration, desiredYawBankAuthority, yawBankAuthority, navigationTurnRate,
                navigationTurnAcceleration, torqueBody, timeStep);
        // While the state is staging, keep the emission pending instead of logging right away.
        if (state.staging) {
            state.pendingDiagnostics = emit;
        } else {
            emit.run();
        }
    }

    /**
     * Throttled to one line per 0.5 s per path; the schedule is reset when diagnostics are
     * disabled.
     */
    private void emitControlDiagnostics(
            final FlightState state, final Object subLevel, final String executionPath, final long nowNanos,
            final boolean hasFreshMouseTarget, final MouseTargetSnapshot targetSnapshot,
            final Vector3d targetWorld, final Vector3d forwardWorld, final Vector3d pointingErrorBody,
            final double signedYawError, final double headingError, final boolean headingValid,
            final double attitudeRollError, final double bankRollError, final double rollError,
            final double rawBankAngle, final double bankAngle, final double plannedBankVelocity,
            final double plannedBankAcceleration,
            final double actualBankAngle, final double bankConfidence, final Vector3d angularVelocityBody,
            final Vector3d angularVelocityPyr, final Vector3d measuredAngularAcceleration,
            final Vector3d externalAngularAccelerationEstimate, final boolean externalAccelerationEstimateValid,
            final DirectResponseTelemetry directResponse,
            final Vector3d redstoneTargetOmegaPyr, final double requestedPitchAcceleration,
            final double desiredYawVelocity, final double yawProfileResponseTime,
            final double yawProfileBrakingAcceleration, final double requestedYawAcceleration,
            final double requestedRollAcceleration, final double pitchAcceleration, final double yawAcceleration,
            final double rollAcceleration, final double desiredYawBankAuthority, final double yawBankAuthority,
            final Vector3d navigationTurnRate, final Vector3d navigationTurnAcceleration,
            final Vector3d torqueBody, final double timeStep) {
        if (!MouseFlightDiagnostics.isEnabled()) {
            state.nextContributorDiagnosticNanos = 0L;
            state.nextDirectDiagnosticNanos = 0L;
            return;
        }
        final boolean directPath = "direct".equals(executionPath);
        final long nextLogNanos = directPath
                ? state.nextDirectDiagnosticNanos
                : state.nextContributorDiagnosticNanos;
        if (nowNanos < nextLogNanos) {
            return;
        }
        // Throttle to one log line per half second for each execution path.
        if (directPath) {
            state.nextDirectDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;
        } else {
            state.nextContributorDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;
        }

        // -1 marks a target that was never set.
        final double targetAgeMs = targetSnapshot.updatedAtNanos() == 0L
                ? -1.0
                : Math.max(0.0, (nowNanos - targetSnapshot.updatedAtNanos()) / 1.0e6);
        // Angle between the nose and the target, in degrees.
        final double totalErrorDegrees = Math.toDegrees(Math.acos(clamp(forwardWorld.dot(targetWorld), -1.0, 1.0)));
        LOGGER.info(
                "[MouseFlightDebug] structureUuid={} "
                        + "server-control controlLaw={} bankLaw={} "
                        + "controlComputationStage={} controller={} path={} contributing={} directFlag={} linkedComputer={} "
                        + "viewLock={} targetSource={} targetAgeMs={} dt={} "
                        + "targetWorld={} forwardWorld={} totalErrorDeg={} pointingErrorBody={} "
                        + "yawErrorDeg={} headingErrorDeg={} headingValid={} "
                        + "attitudeRollErrorDeg={} bankRollErrorDeg={} rollErrorDeg={} "
                        + "rawTargetBankDeg={} plannedTargetBankDeg={} plannedBankRate={} plannedBankAlpha={} "
                        + "actualBankDeg={} bankConfidence={} "
                        + "wBody={} wPyr={} measuredAlphaPYR={} externalAlphaEstimatePYR={} externalAlphaEstimateValid={} "
                        + "directResponseValid={} directWBeforePYR={} directWAfterPYR={} "
                        + "directWNextSubstepPYR={} directCommandAlphaPYR={} directResponseAlphaPYR={} "
                        + "directResponseErrorPYR={} postDirectAlphaPYR={} "
                        + "redstoneRateLaw=directP redstoneRateKpPYR={} "
                        + "redstoneTargetOmegaPYR={} desiredYawRate={} yawProfileTau={} "
                        + "yawProfileBrakeAlpha={} yawObservedBrakeAlpha={} yawExecutedBrakeAlpha={} "
                        + "yawFollowingDelaySeconds={} elevationErrorDeg={} elevationRate={} desiredElevationRate={} "
                        + "pitchResponseRate={} pitchProfileBrakeAlpha={} pitchObservedBrakeAlpha={} "
                        + "pitchExecutedBrakeAlpha={} pitchFollowingDelaySeconds={} "
                        + "requestedAlphaPYR={} limitedAlphaPYR={} "
                        + "desiredYawBankAuthority={} yawBankAuthority={} navigationTurnRatePYR={} "
                        + "navigationTurnAlphaPYR={} torqueBody={} commandedAngularImpulseBody={} "
                        + "gains=kp({},{},{})/kd({},{},{}) "
                        + "limits=omega({},{},{})/alpha({},{},{}) "
                        + "bank=max({})/aggressive({}) "
                        + "signals=pitch({},{})/yaw({},{})/roll({},{})",
                PhysicsStructureIdentity.display(subLevel), "headingElevationRateBankTrajectory",
                "statefulHorizontalHeadingTrajectory", directPath ? "actorDirectImpulse" : "actorContribution",
                this.worldPosition, executionPath, this.isContributing(), this.applyTorqueDirectly,
                this.getLinkedComputerPos(), this.mouseViewLockEnabled,
                hasFreshMouseTarget ? "mouse" : "neutral", String.format(Locale.ROOT, "%.1f", targetAgeMs),
                String.format(Locale.ROOT, "%.5f", timeStep), formatDiagnosticVector(targetWorld),
                formatDiagnosticVector(forwardWorld), String.format(Locale.ROOT, "%.3f", totalErrorDegrees),
                formatDiagnosticVector(pointingErrorBody),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(signedYawError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(headingError)), headingValid,
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(attitudeRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rawBankAngle)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankAngle)),
                String.format(Locale.ROOT, "%.4f", plannedBankVelocity),
                String.format(Locale.ROOT, "%.4f", plannedBankAcceleration),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(actualBankAngle)),
                String.format(Locale.ROOT, "%.3f", bankConfidence),
                formatDiagnosticVector(angularVelocityBody), formatDiagnosticVector(angularVelocityPyr),
                formatDiagnosticVector(measuredAngularAcceleration),
                formatDiagnosticVector(externalAngularAccelerationEstimate), externalAccelerationEstimateValid,
                directResponse.valid(), formatDiagnosticVector(directResponse.angularVelocityBeforePyr()),
                formatDiagnosticVector(directResponse.angularVelocityAfterPyr()),
                formatDiagnosticVector(directResponse.angularVelocityNextPyr()),
                formatDiagnosticVector(directResponse.commandedAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaErrorPyr()),
                formatDiagnosticVector(directResponse.postDirectAlphaPyr()),
                formatDiagnosticVector(new Vector3d(this.redstonePitchKp, this.redstoneYawKp, this.redstoneRollKp)),
                formatDiagnosticVector(redstoneTargetOmegaPyr),
                String.format(Locale.ROOT, "%.4f", desiredYawVelocity),
                String.format(Locale.ROOT, "%.4f", yawProfileResponseTime),
                String.format(Locale.ROOT, "%.4f", yawProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.yawObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawFollowingDelaySeconds),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(state.elevationError)),
                String.format(Locale.ROOT, "%.4f", state.previousElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.desiredElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchResponseVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.pitchObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchFollowingDelaySeconds),
                formatDiagnosticVector(new Vector3d(requestedPitchAcceleration, requestedYawAcceleration,
                        requestedRollAcceleration)),
                formatDiagnosticVector(new Vector3d(pitchAcceleration, yawAcceleration, rollAcceleration)),
                String.format(Locale.ROOT, "%.3f", desiredYawBankAuthority),
                String.format(Locale.ROOT, "%.3f", yawBankAuthority),
                formatDiagnosticVector(navigationTurnRate), formatDiagnosticVector(navigationTurnAcceleration),
                formatDiagnosticVector(torqueBody), formatDiagnosticVector(new Vector3d(torqueBody).mul(timeStep)),
                String.format(Locale.ROOT, "%.3f", this.pitchKp),
                String.format(Locale.ROOT, "%.3f", this.yawKp),
                String.format(Locale.ROOT, "%.3f", this.rollKp),
                String.format(Locale.ROOT, "%.3f", this.pitchKd),
                String.format(Locale.ROOT, "%.3f", this.yawKd),
                String.format(Locale.ROOT, "%.3f", this.rollKd),
                String.format(Locale.ROOT, "%.3f", this.maxPitchVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxYawVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxRollVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxPitchAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxYawAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxRollAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxBankDegrees),
                String.format(Locale.ROOT, "%.3f", this.aggressiveTurnDegrees), this.pitchUpSignal,
                this.pitchDownSignal, this.yawLeftSignal, this.yawRightSignal,
                this.rollLeftSignal, this.rollRightSignal);
    }

    /**
     * Dot products with each axis; the axes are unit length, so these are the components along
     * pitch, yaw and roll.
     */
    private static Vector3d controlAxisComponents(final Vector3d angularVelocityBody, final ControlAxes axes) {
        return new Vector3d(angularVelocityBody.dot(axes.pitch()), angularVelocityBody.dot(axes.yaw()),
                angularVelocityBody.dot(axes.roll()));
    }

    private static String formatDiagnosticVector(final Vector3d vector) {
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", vector.x, vector.y, vector.z);
    }

    /**
     * Forward is the roll axis.
     */
    private Vector3d facingVector() {
        return this.controlAxes().roll();
    }

    /**
     * Roll points along the configured forward facing, yaw is the body +Y axis, and pitch is roll
     * × yaw. For NORTH, (0,0,-1) × (0,1,0) = (1,0,0); for EAST, (1,0,0) × (0,1,0) = (0,0,1).
     * Facings other than EAST, SOUTH and WEST use north.
     */
    private ControlAxes controlAxes() {
        final Vector3d roll;
        switch (this.bodyForwardFacing) {
            case EAST -> roll = new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> roll = new Vector3d(0.0, 0.0, 1.0);
            case WEST -> roll = new Vector3d(-1.0, 0.0, 0.0);
            default -> roll = new Vector3d(0.0, 0.0, -1.0);
        }
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    /**
     * Fraction of a request that the velocity limiter lets through; for example, 4 limited to 2
     * gives 0.5. A near-zero request, or a limiter that flips the sign to brake, returns 1, so
     * braking on one axis does not shrink the others.
     */
    private static double coordinatedRateScale(final double requested, final double velocity,
                                               final double limit, final double dt) {
        if (Math.abs(requested) <= 1.0e-9) {
            return 1.0;
        }
        final double bounded = limitAngularVelocity(requested, velocity, limit, dt);
        return bounded * requested >= 0.0 ? Math.min(1.0, Math.abs(bounded / requested)) : 1.0;
    }

    /**
     * Bank to hold for a heading error. Redstone yaw without redstone roll maps yaw strength to an
     * aim angle: ratio 0.5 with 82° gives 41°, which over 35° saturates smoothStep at 1 and yields
     * 65°, signed against the yaw rate. Otherwise |raw error| 17.5° over 35° is 0.5, smoothStep
     * gives 0.5, so 32.5° times confidence, signed by the turn side.
     */
    private double headingBankAngle(final HeadingError headingError) {
        final boolean yawVelocityOverride = this.yawLeftSignal > 0 || this.yawRightSignal > 0;
        final boolean rollVelocityOverride = this.rollLeftSignal > 0 || this.rollRightSignal > 0;
        final double targetYawVelocity = this.redstoneMaxYawVelocity * (this.yawLeftSignal - this.yawRightSignal) / 15.0;
        if (yawVelocityOverride && !rollVelocityOverride) {
            final double yawRatio = this.redstoneMaxYawVelocity > 1.0e-9
                    ? Math.abs(targetYawVelocity) / this.redstoneMaxYawVelocity : 0.0;
            final double equivalentAimAngle = Math.toRadians(this.maxAimAngleDegrees) * clamp(yawRatio, 0.0, 1.0);
            final double bankInfluence = smoothStep(
                    clamp(equivalentAimAngle / Math.toRadians(this.aggressiveTurnDegrees), 0.0, 1.0));
            return -Math.copySign(Math.toRadians(this.maxBankDegrees) * bankInfluence,
                    Math.abs(targetYawVelocity) > 1.0e-9 ? targetYawVelocity : 1.0);
        }
        // No bank when the heading could not be observed.
        if (!headingError.valid() || headingError.confidence() <= 0.0) {
            return 0.0;
        }
        final double bankInfluence = smoothStep(clamp(Math.min(Math.PI, Math.abs(headingError.rawRadians()))
                / Math.toRadians(this.aggressiveTurnDegrees), 0.0, 1.0));
        final double bankMagnitude = Math.toRadians(this.maxBankDegrees) * bankInfluence * headingError.confidence();
        return bankMagnitude * headingError.turnSide();
    }

    private record StabilizedYawError(double pointingError, double signedError) {
    }

    /**
     * Moves the planned bank toward rawBankAngle within the budget's rate and acceleration. The
     * plan is re-anchored on the measured bank when absent, after a session change or a gap over
     * 250 ms, under redstone roll, or with an unusable dt. Redstone roll, an unusable dt or zero
     * limits hold the plan. Continuous navigation uses BoundedBankTrajectory; otherwise sub-steps
     * of at most 25 ms drive toward a discrete stopping velocity.
     */
    private AutomaticBankPlan updateAutomaticBankPlan(
            FlightState state,
            double rawBankAngle,
            double bankLimit,
            BankState currentBank,
            double currentRollVelocity,
            boolean rollVelocityOverride,
            boolean targetSessionChanged,
            long nowNanos,
            double timeStep,
            FixedWingExecutionBudget.Limits budget,
            boolean continuousNavigation
    ) {
        double targetAngle = clamp(rawBankAngle, -bankLimit, bankLimit);
        // A lowered bank limit pulls an existing plan inside the limit at once.
        state.plannedBankAngle = clamp(state.plannedBankAngle, -bankLimit, bankLimit);
        double planVelocityLimit = budget.rollRate();
        double planAccelerationLimit = budget.rollAcceleration();
        boolean planGap = state.lastAutomaticBankPlanNanos != 0L
                && (nowNanos <= state.lastAutomaticBankPlanNanos || nowNanos - state.lastAutomaticBankPlanNanos > BANK_PLAN_RESET_GAP_NANOS);
        boolean reanchored = !state.hasAutomaticBankPlan || targetSessionChanged || planGap
                || rollVelocityOverride || !Double.isFinite(timeStep) || timeStep <= 1.0e-6 || timeStep > 0.1;
        if (reanchored) {
            double measuredBank = currentBank.confidence() > 0.0 ? currentBank.radians() : 0.0;
            state.plannedBankAngle = clamp(measuredBank, -bankLimit, bankLimit);
            state.plannedBankVelocity = clamp(currentRollVelocity, -planVelocityLimit, planVelocityLimit);
            // A plan sitting at the limit does not keep the measured outward rate.
            if ((state.plannedBankAngle >= bankLimit - 1.0e-9 && state.plannedBankVelocity > 0.0)
                    || (state.plannedBankAngle <= -bankLimit + 1.0e-9 && state.plannedBankVelocity < 0.0)) {
                state.plannedBankVelocity = 0.0;
            }
            state.plannedBankAcceleration = 0.0;
            state.hasAutomaticBankPlan = true;
        }
        // Stamped on every call, so the gap check measures time since the last call even while the
        // plan is held.
        state.lastAutomaticBankPlanNanos = nowNanos;
        if (rollVelocityOverride || !Double.isFinite(timeStep) || timeStep <= 1.0e-6
                || timeStep > 0.1 || planVelocityLimit <= 1.0e-9
                || planAccelerationLimit <= 1.0e-9) {
            if (rollVelocityOverride) {
                state.plannedBankAcceleration = 0.0;
            }
            return new AutomaticBankPlan(
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    state.plannedBankAcceleration,
                    reanchored
            );
        }

        if (continuousNavigation) {
            BoundedBankTrajectory.State plan = BoundedBankTrajectory.step(
                    new BoundedBankTrajectory.State(
                            state.plannedBankAngle,
                            state.plannedBankVelocity,
                            state.plannedBankAcceleration
                    ),
                    targetAngle,
                    0.0,
                    planVelocityLimit,
                    planAccelerationLimit,
                    bankLimit,
                    timeStep
            );
            state.plannedBankAngle = plan.angle();
            state.plannedBankVelocity = plan.rate();
            state.plannedBankAcceleration = plan.acceleration();
            return new AutomaticBankPlan(
                    plan.angle(),
                    plan.rate(),
                    plan.acceleration(),
                    reanchored
            );
        }

        // A 0.06 s step runs as sub-steps of 0.025, 0.025 and 0.01 s.
        double lastAcceleration = 0.0;
        double remaining = timeStep;
        while (remaining > 1.0e-9) {
            double step = Math.min(0.025, remaining);
            double error = targetAngle - state.plannedBankAngle;
            // The settle band is one step of acceleration travel, a·dt², with a floor of 1e-5 rad;
            // a = 2 and dt 0.025 give 0.00125 rad.
            double settleAngle = Math.max(
                    1.0e-5,
                    planAccelerationLimit * step * step
            );
            // At zero error, the sign opposes the current rate.
            double errorSign = nonZeroSign(error, -state.plannedBankVelocity);
            // Fastest rate toward the target from which the plan can still stop in time.
            double targetVelocity = errorSign * discreteStoppingVelocity(
                    Math.abs(error),
                    state.plannedBankVelocity * errorSign,
                    planVelocityLimit,
                    planAccelerationLimit,
                    step
            );
            // Inside the band, and with a rate that one step of acceleration can cancel, the plan
            // snaps to the target and records the stopping acceleration.
            if (Math.abs(error) <= settleAngle
                    && Math.abs(state.plannedBankVelocity) <= planAccelerationLimit * step) {
                double oldVelocity = state.plannedBankVelocity;
                state.plannedBankAngle = targetAngle;
                state.plannedBankVelocity = 0.0;
                lastAcceleration = clamp(
                        -oldVelocity / step,
                        -planAccelerationLimit,
                        planAccelerationLimit
                );
            } else {
                // Trapezoidal integration of the bank angle with the acceleration-limited rate.
                double oldVelocity = state.plannedBankVelocity;
                double maxDelta = planAccelerationLimit * step;
                double nextVelocity = moveToward(oldVelocity, targetVelocity, maxDelta);
                state.plannedBankAngle += 0.5 * (oldVelocity + nextVelocity) * step;
                state.plannedBankVelocity = nextVelocity;
                lastAcceleration = (nextVelocity - oldVelocity) / step;
                // Reaching a bank limit stops outward motion and records the stopping
                // acceleration.
                if (state.plannedBankAngle >= bankLimit) {
                    state.plannedBankAngle = bankLimit;
                    if (state.plannedBankVelocity > 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / step,
                                -planAccelerationLimit,
                                planAccelerationLimit
                        );
                    }
                } else if (state.plannedBankAngle <= -bankLimit) {
                    state.plannedBankAngle = -bankLimit;
                    if (state.plannedBankVelocity < 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / step,
                                -planAccelerationLimit,
                                planAccelerationLimit
                        );
                    }
                }
            }
            remaining -= step;
        }
        state.plannedBankAcceleration = lastAcceleration;
        return new AutomaticBankPlan(
                state.plannedBankAngle,
                state.plannedBankVelocity,
                state.plannedBankAcceleration,
                reanchored
        );
    }

    /**
     * Largest next rate from which decelerating at maxAcceleration per step still stops within the
     * remaining angle. Example: a = 2, dt = 0.025, closing rate 0 and remaining 0.1 give a
     * discriminant of 0.0025 + 1.6 = 1.6025 and a root of 1.2659. The result is (1.2659 - 0.05) /
     * 2 ≈ 0.608 rad/s, before clamping to maxVelocity.
     */
    private static double discreteStoppingVelocity(
            double remainingAngle,
            double closingVelocity,
            double maxVelocity,
            double maxAcceleration,
            double timeStep
    ) {
        double accelerationStep = maxAcceleration * timeStep;
        double discriminant = accelerationStep * accelerationStep
                - 4.0 * accelerationStep * closingVelocity
                + 8.0 * maxAcceleration * remainingAngle;
        double safeNextVelocity = 0.5 * (
                Math.sqrt(Math.max(0.0, discriminant))
                        - accelerationStep
        );
        return clamp(safeNextVelocity, 0.0, maxVelocity);
    }

    /**
     * Yaw authority from how far the actual bank has reached its reference, blended toward 1 as
     * bank confidence falls. When a bank of at least 15° is asked for but the plan is still small
     * or on the other side, 15° with the requested sign becomes the reference; for example, raw
     * 30° with a plan of 5° uses 15°.
     */
    private double desiredYawAuthorityFromBankPlan(
            double rawBankAngle,
            double plannedBankAngle,
            BankState currentBank
    ) {
        if (currentBank.confidence() <= 0.0) {
            return 1.0;
        }
        double authorityReference = plannedBankAngle;
        boolean substantialRawBank = Math.abs(rawBankAngle) >= BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS;
        if (substantialRawBank && (
                Math.abs(plannedBankAngle) < BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS
                        || rawBankAngle * plannedBankAngle <= 0.0
        )) {
            authorityReference = Math.copySign(
                    BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS,
                    rawBankAngle
            );
        }
        double authority = yawAuthorityFromBank(
                authorityReference,
                wrapRadians(authorityReference - currentBank.radians())
        );
        // Example: an authority of 0.4 with confidence 0.5 gives 0.7.
        return 1.0 + currentBank.confidence() * (authority - 1.0);
    }

    /**
     * Slews authority toward its target, rising at 1.2 and falling at 1.7 per second with dt
     * capped at 0.1 s; from 0.3 toward 1.0 with dt 0.05 it moves to 0.36. Redstone roll pins it at
     * 1, and a re-anchored bank plan makes it jump straight to the target.
     */
    private double updateYawBankAuthority(
            FlightState state,
            double desiredAuthority,
            boolean rollVelocityOverride,
            boolean bankPlanReanchored,
            double timeStep
    ) {
        if (rollVelocityOverride) {
            state.slewedYawBankAuthority = 1.0;
            state.hasSlewedYawBankAuthority = true;
            return 1.0;
        }
        double desired = clamp(desiredAuthority, 0.0, 1.0);
        if (!state.hasSlewedYawBankAuthority || bankPlanReanchored) {
            state.slewedYawBankAuthority = desired;
            state.hasSlewedYawBankAuthority = true;
            return desired;
        }
        double slewRate = desired >= state.slewedYawBankAuthority ? BANK_AUTHORITY_RISE_PER_SECOND : BANK_AUTHORITY_FALL_PER_SECOND;
        state.slewedYawBankAuthority = moveToward(
                state.slewedYawBankAuthority,
                desired,
                slewRate * Math.min(0.1, Math.max(0.0, timeStep))
        );
        return state.slewedYawBankAuthority;
    }

    /**
     * Physics-side heading error. The turn side preference is the existing phase, then a bank
     * above 0.5°, then the opposite of the yaw rate, then +1.
     */
    private HeadingError updateHorizontalHeadingError(
            FlightState state,
            Vector3d forwardWorld,
            Vector3d targetWorld,
            BankState currentBank,
            double currentYawVelocity,
            double timeStep
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        double turnSidePreference;
        if (state.hasHorizontalHeadingPhase && Math.abs(state.unwrappedHorizontalHeading) > 1.0e-9) {
            turnSidePreference = state.unwrappedHorizontalHeading;
        } else if (currentBank.confidence() > 0.0
                && Math.abs(currentBank.radians()) > Math.toRadians(0.5)) {
            turnSidePreference = currentBank.radians();
        } else if (Math.abs(currentYawVelocity) > 1.0e-4) {
            turnSidePreference = -currentYawVelocity;
        } else {
            turnSidePreference = 1.0;
        }
        HeadingPhaseUpdate update = advanceHorizontalHeadingPhase(
                state.hasHorizontalHeadingPhase,
                state.unwrappedHorizontalHeading,
                state.hasHorizontalTurnSide,
                state.horizontalTurnSide,
                observation,
                turnSidePreference,
                Math.min(0.1, Math.max(0.0, timeStep))
        );
        state.hasHorizontalHeadingPhase = update.hasPhase();
        state.unwrappedHorizontalHeading = update.unwrappedRadians();
        state.hasHorizontalTurnSide = update.hasTurnSide();
        state.horizontalTurnSide = update.turnSide();
        return update.headingError();
    }

    /**
     * Keeps the turn direction stable near 180°. Zero confidence keeps the state and returns an
     * invalid error. Unwrapping starts from the previous phase. The turn side follows the raw
     * sign, except in the rear zone where the phase side rules. It slews at 8 per second when it
     * flips there or after passing π. The error's magnitude is always the raw angle.
     */
    private static HeadingPhaseUpdate advanceHorizontalHeadingPhase(
            boolean hasPhase,
            double previousUnwrappedRadians,
            boolean hasTurnSide,
            double previousTurnSide,
            WrappedHeading observation,
            double turnSidePreference,
            double elapsedSeconds
    ) {
        if (observation.confidence() <= 0.0) {
            return new HeadingPhaseUpdate(
                    hasPhase,
                    previousUnwrappedRadians,
                    hasTurnSide,
                    previousTurnSide,
                    new HeadingError(0.0, 0.0, 0.0, 0.0, false)
            );
        }
        double rawHeading = observation.radians();
        double continuousCandidatePhase = hasPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                previousUnwrappedRadians,
                rawHeading,
                turnSidePreference
        )
                : MouseFlightControlMath.resolveInitialHeading(
                rawHeading,
                turnSidePreference
        );
        double candidatePhase = continuousCandidatePhase;
        boolean rearHeadingAmbiguous = isRearAngleAmbiguous(Math.abs(rawHeading));
        boolean nextHasPhase = hasPhase;
        double nextUnwrappedRadians = previousUnwrappedRadians;
        // The phase is committed at confidence 0.5 or above, or inside the rear zone; otherwise
        // the previous phase stays.
        if (observation.confidence() >= 0.5 || rearHeadingAmbiguous) {
            // Outside the rear zone the raw angle is committed. Inside it, a candidate of one full
            // turn or more also falls back to raw.
            if (!rearHeadingAmbiguous
                    || Math.abs(candidatePhase) >= 2.0 * Math.PI) {
                candidatePhase = rawHeading;
            }
            nextHasPhase = true;
            nextUnwrappedRadians = candidatePhase;
        }
        double phaseSide = nonZeroSign(continuousCandidatePhase, turnSidePreference);
        double rawSide = nonZeroSign(rawHeading, phaseSide);
        double desiredTurnSide = rearHeadingAmbiguous ? phaseSide : rawSide;
        // Also keeps slewing while a previous turn side is still fractional.
        boolean shouldSlewTurnSide = (hasTurnSide
                && previousTurnSide * desiredTurnSide < 0.0
                && (rearHeadingAmbiguous
                || Math.abs(continuousCandidatePhase) > Math.PI))
                || (hasTurnSide && Math.abs(previousTurnSide) < 0.999999);
        double nextTurnSide;
        if (!hasTurnSide) {
            nextTurnSide = desiredTurnSide;
        } else if (shouldSlewTurnSide) {
            // Example: side +1, desired -1 and 0.05 s elapsed allow a change of 0.4, giving 0.6.
            double maxChange = 8.0 * Math.max(0.0, elapsedSeconds);
            nextTurnSide = moveToward(
                    clamp(previousTurnSide, -1.0, 1.0),
                    desiredTurnSide,
                    maxChange
            );
        } else {
            nextTurnSide = desiredTurnSide;
        }
        // Mid-slew the heading error shrinks, so a change of turn side fades through zero instead
        // of jumping.
        double phaseHeading = Math.abs(rawHeading) * nextTurnSide;
        return new HeadingPhaseUpdate(
                nextHasPhase,
                nextUnwrappedRadians,
                true,
                nextTurnSide,
                new HeadingError(
                        phaseHeading,
                        rawHeading,
                        nextTurnSide,
                        observation.confidence(),
                        true
                )
        );
    }

    /**
     * Also resets the yaw error phase.
     */
    private void resetHorizontalHeadingPhase(FlightState state) {
        state.hasHorizontalHeadingPhase = false;
        state.unwrappedHorizontalHeading = 0.0;
        state.hasHorizontalTurnSide = false;
        state.horizontalTurnSide = 0.0;
        resetYawErrorPhase(state);
    }

    private StabilizedYawError updateYawErrorPhase(
            FlightState state,
            double rawPointingError,
            double rawSignedError,
            double turnSidePreference,
            double timeStep
    ) {
        if (!Double.isFinite(rawPointingError) || !Double.isFinite(rawSignedError)) {
            resetYawErrorPhase(state);
            return new StabilizedYawError(0.0, 0.0);
        }
        double continuousCandidate = state.hasYawErrorPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                state.unwrappedYawError,
                rawSignedError,
                turnSidePreference
        )
                : MouseFlightControlMath.resolveInitialHeading(
                rawSignedError,
                turnSidePreference
        );
        boolean branchAmbiguous = isRearAngleAmbiguous(Math.abs(rawSignedError));
        state.unwrappedYawError = branchAmbiguous
                && Math.abs(continuousCandidate) < 2.0 * Math.PI
                ? continuousCandidate : rawSignedError;
        state.hasYawErrorPhase = true;
        double phaseSide = nonZeroSign(continuousCandidate, turnSidePreference);
        double rawSide = nonZeroSign(rawSignedError, phaseSide);
        double desiredSide = branchAmbiguous ? phaseSide : rawSide;
        boolean shouldSlew = state.hasYawTurnSide && (
                state.yawTurnSide * desiredSide < 0.0
                        && (branchAmbiguous || Math.abs(continuousCandidate) > Math.PI)
                        || Math.abs(state.yawTurnSide) < 0.999999
        );
        if (!state.hasYawTurnSide) {
            state.yawTurnSide = desiredSide;
            state.hasYawTurnSide = true;
        } else if (shouldSlew) {
            state.yawTurnSide = moveToward(
                    clamp(state.yawTurnSide, -1.0, 1.0),
                    desiredSide,
                    8.0 * Math.min(0.1, Math.max(0.0, timeStep))
            );
        } else {
            state.yawTurnSide = desiredSide;
        }
        return new StabilizedYawError(
                Math.abs(rawPointingError) * state.yawTurnSide,
                Math.abs(rawSignedError) * state.yawTurnSide
        );
    }

    private void resetYawErrorPhase(FlightState state) {
        state.hasYawErrorPhase = false;
        state.unwrappedYawError = 0.0;
        state.hasYawTurnSide = false;
        state.yawTurnSide = 0.0;
    }

    /**
     * Wrapped heading error with no memory; the turn side comes from its sign, and is +1 at zero.
     */
    private static HeadingError statelessHorizontalHeadingError(
            Vector3d forwardWorld,
            Vector3d targetWorld
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        return new HeadingError(
                observation.radians(),
                observation.radians(),
                nonZeroSign(observation.radians(), 1.0),
                observation.confidence(),
                observation.confidence() > 0.0
        );
    }

    private static boolean isRearAngleAmbiguous(double absoluteHeadingRadians) {
        return absoluteHeadingRadians > REAR_HEADING_AMBIGUITY_RADIANS;
    }

    /**
     * Signed angle from the nose to the target in the horizontal plane. Example: forward (0,0,-1)
     * and target (1,0,0) give sine 1 and cosine 0, so +π/2. Confidence falls as either vector
     * nears vertical, and a zero result with zero confidence marks a heading that cannot be used.
     */
    private static WrappedHeading observeHorizontalHeading(
            Vector3d forwardWorld,
            Vector3d targetWorld
    ) {
        double forwardLength = Math.hypot(forwardWorld.x, forwardWorld.z);
        double targetLength = Math.hypot(targetWorld.x, targetWorld.z);
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.min(forwardLength, targetLength)
        );
        if (confidence <= 0.0 || forwardLength <= 1.0e-12
                || targetLength <= 1.0e-12) {
            return new WrappedHeading(0.0, 0.0);
        }
        double forwardX = forwardWorld.x / forwardLength;
        double forwardZ = forwardWorld.z / forwardLength;
        double targetX = targetWorld.x / targetLength;
        double targetZ = targetWorld.z / targetLength;
        double sine = targetZ * forwardX - targetX * forwardZ;
        double cosine = clamp(
                forwardX * targetX + forwardZ * targetZ,
                -1.0,
                1.0
        );
        return new WrappedHeading(Math.atan2(sine, cosine), confidence);
    }

    /**
     * Bank as the angle from the level up to the actual up, right-handed about the nose.
     * Confidence is zero near vertical or for degenerate up vectors.
     */
    private static BankState currentBankState(Vector3d forwardWorld, Vector3d upWorld) {
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(forwardWorld.x, forwardWorld.z)
        );

        // Level up is world up minus its component along a unit forward.
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(forwardWorld).mul(forwardWorld.y));
        Vector3d actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(forwardWorld).mul(upWorld.dot(forwardWorld)));
        if (confidence <= 0.0 || levelUp.lengthSquared() < 1.0e-12
                || actualUp.lengthSquared() < 1.0e-12) {
            return new BankState(0.0, 0.0);
        }
        levelUp.normalize();
        actualUp.normalize();

        double sine = forwardWorld.dot(levelUp.cross(actualUp, new Vector3d()));
        double cosine = clamp(levelUp.dot(actualUp), -1.0, 1.0);
        return new BankState(Math.atan2(sine, cosine), confidence);
    }

    /**
     * Level up is world up minus its component along the target, assuming a unit target; a
     * vertical target falls back to the current up. The desired up is level up rotated by the bank
     * about the target.
     */
    private static DesiredAttitude desiredAttitude(Vector3d targetWorld, Vector3d upWorld, double bankAngle) {
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(targetWorld).mul(targetWorld.y));
        if (levelUp.lengthSquared() < 1.0e-8) {
            levelUp.set(upWorld);
        } else {
            levelUp.normalize();
        }
        return new DesiredAttitude(rotateAroundAxis(levelUp, targetWorld, bankAngle), levelUp);
    }

    /**
     * Rodrigues rotation of vector about a unit axis by angle, then renormalized.
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector3d(vector)
                .mul(cos)
                .add(axis.cross(vector, new Vector3d()).mul(sin))
                .add(new Vector3d(axis).mul(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    /**
     * Cubic ease with zero slope at 0 and 1: 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Wraps into (-π, π]: 3π/2 becomes -π/2.
     */
    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Interpolates the short way round: from 170° to -170° with weight 0.5 it passes through 180°,
     * not 0°.
     */
    private static double blendWrappedAngles(double from, double to, double weight) {
        double blend = clamp(weight, 0.0, 1.0);
        return wrapRadians(from + blend * wrapRadians(to - from));
    }

    private static YawRateProfile planContinuousYawRate(
            double signedError,
            double maxVelocity,
            double maxAcceleration,
            double positionGain,
            double velocityDamping,
            double bankAuthority
    ) {
        return planContinuousYawRate(
                signedError,
                maxVelocity,
                maxAcceleration,
                positionGain,
                velocityDamping,
                bankAuthority,
                Double.POSITIVE_INFINITY,
                0.0
        );
    }

    /**
     * Smallest of the configured, observed and executed limits. Negative observations count as 0,
     * and NaN values are ignored.
     */
    private static double headingBrakingLimit(
            double configured,
            double observed,
            double executed
    ) {
        double limit = configured;
        if (Double.isFinite(observed)) {
            limit = Math.min(limit, Math.max(0.0, observed));
        }
        if (Double.isFinite(executed)) {
            limit = Math.min(limit, Math.max(0.0, executed));
        }
        return limit;
    }

    /**
     * Wraps YawStoppingEnvelope.plan into a YawRateProfile.
     */
    private static YawRateProfile planContinuousYawRate(
            double signedError,
            double maxVelocity,
            double maxAcceleration,
            double positionGain,
            double velocityDamping,
            double bankAuthority,
            double brakingLimit,
            double followingDelaySeconds
    ) {
        YawStoppingEnvelope.Profile profile = YawStoppingEnvelope.plan(
                signedError,
                maxVelocity,
                maxAcceleration,
                positionGain,
                velocityDamping,
                bankAuthority,
                brakingLimit,
                followingDelaySeconds
        );
        return new YawRateProfile(
                profile.targetVelocity(),
                profile.responseTime(),
                profile.brakingAcceleration()
        );
    }

    /**
     * Yaw authority between 0.3 and 1, by how complete the bank is. Example: target 30° with error
     * 10° gives completion 0.667, blend smoothStep(0.795) ≈ 0.891 and readiness 0.924. The
     * requirement is 1 for targets of 10° or more, so the authority is 0.924. Small target banks
     * need little readiness.
     */
    private static double yawAuthorityFromBank(double targetBank, double bankError) {
        double targetMagnitude = Math.abs(targetBank);
        if (targetMagnitude < 1.0e-9) {
            return 1.0;
        }
        double completion = clamp(
                1.0 - Math.abs(bankError) / targetMagnitude,
                0.0,
                1.0
        );
        double blend = smoothStep(clamp((completion - 0.15) / 0.65, 0.0, 1.0));
        double bankReadiness = 0.30 + 0.70 * blend;
        double bankRequirement = smoothStep(
                clamp(targetMagnitude / Math.toRadians(10.0), 0.0, 1.0)
        );
        return 1.0 + (bankReadiness - 1.0) * bankRequirement;
    }

    /**
     * NaN passes through, because Math.min and Math.max return NaN.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns true when the hold direction should be recaptured from the nose this step. That is
     * the case during any redstone pitch or yaw, and afterwards until the combined nose rate stays
     * under 0.5°/s for two consecutive steps.
     */
    private boolean advanceNeutralHoldRateHandoff(
            FlightState state,
            boolean pitchVelocityOverride,
            boolean yawVelocityOverride,
            double currentPitchVelocity,
            double currentYawVelocity
    ) {
        if (pitchVelocityOverride || yawVelocityOverride) {
            state.neutralHoldNoseRateHandoff = true;
            state.neutralHoldNoseSettledSteps = 0;
            return true;
        }
        if (!state.neutralHoldNoseRateHandoff) {
            return false;
        }
        // Keep the handoff active until the residual nose rate stays below the settle threshold
        // for two steps; a non-finite rate ends it at once.
        if (!Double.isFinite(currentPitchVelocity)
                || !Double.isFinite(currentYawVelocity)) {
            state.neutralHoldNoseRateHandoff = false;
            state.neutralHoldNoseSettledSteps = 0;
            return true;
        }
        // A single step above the threshold restarts the settle count.
        if (Math.hypot(currentPitchVelocity, currentYawVelocity)
                <= REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND) {
            if (++state.neutralHoldNoseSettledSteps >= 2) {
                state.neutralHoldNoseRateHandoff = false;
                state.neutralHoldNoseSettledSteps = 0;
            }
        } else {
            state.neutralHoldNoseSettledSteps = 0;
        }
        return true;
    }

    private void publishMouseTargetRebase(
            FlightState state,
            boolean hasFreshMouseTarget,
            boolean followNose,
            long mouseSession,
            Vector3dc forwardWorld
    ) {
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession != mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0;
        }
        boolean canSynchronizeMouse =
                hasFreshMouseTarget && mouseControlEnabled;
        if (!canSynchronizeMouse) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0;
            return;
        }
        if (followNose) {
            MouseTargetRebasePhase phase = state.physicsMouseTargetRebaseActive
                    && state.physicsMouseTargetRebaseSession == mouseSession
                    ? MouseTargetRebasePhase.UPDATE
                    : MouseTargetRebasePhase.FOLLOW;
            state.physicsMouseTargetRebaseActive = true;
            state.physicsMouseTargetRebaseSession = mouseSession;
            state.physicsMouseTargetPendingCommitSequence = 0;
            publishMouseTargetRebaseSample(
                    state,
                    mouseSession,
                    phase,
                    forwardWorld
            );
            return;
        }
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession == mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            // Remember the sequence of the commit sample.
            state.physicsMouseTargetPendingCommitSequence =
                    publishMouseTargetRebaseSample(
                            state,
                            mouseSession,
                            MouseTargetRebasePhase.COMMIT,
                            forwardWorld
                    );
        }
    }

    private long publishMouseTargetRebaseSample(
            FlightState state,
            long mouseSession,
            MouseTargetRebasePhase phase,
            Vector3dc direction
    ) {
        // The sample is published as one immutable record so its sequence and direction are read together.
        long sequence = ++state.nextMouseTargetRebaseSampleSequence;
        state.mouseTargetRebaseSample = new MouseTargetRebaseSample(
                sequence,
                mouseSession,
                phase,
                direction.x(),
                direction.y(),
                direction.z()
        );
        return sequence;
    }

    /**
     * Applies the newest rebase sample on the server tick. A non-contributing controller abandons
     * following and marks everything applied. A sample from another session, with mouse control
     * off or with a stale target, is only marked applied, though a COMMIT still sets the hold
     * direction. Otherwise the target moves to the sample direction, keeping its timestamp and
     * session, and the sync state advances.
     */
    private void consumeMouseTargetRebaseSample(long serverGameTime) {
        if (!isContributing()) {
            abortMouseTargetRebaseToCurrentNose();
            appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
            return;
        }
        MouseTargetRebaseSample sample = flightState.mouseTargetRebaseSample;
        if (sample.sequence() == 0L
                || sample.sequence() <= appliedMouseTargetRebaseSampleSequence) {
            return;
        }
        MouseTargetSnapshot targetSnapshot = mouseTarget;
        if (!mouseControlEnabled
                || targetSnapshot.session() != sample.mouseSession()
                || !targetSnapshot.isFreshAt(System.nanoTime())) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
                flightState.neutralHoldDirectionX = sample.x();
                flightState.neutralHoldDirectionY = sample.y();
                flightState.neutralHoldDirectionZ = sample.z();
                flightState.hasNeutralHoldDirection = true;
                flightState.neutralHoldCapturePending = false;
            }
            if (mouseTargetRebaseFollowNose) {
                abortMouseTargetRebaseToCurrentNose();
            }
            return;
        }
        Vector3d direction = sample.direction();
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            return;
        }
        direction.normalize();
        MouseTargetSnapshot rebasedTarget = new MouseTargetSnapshot(
                direction.x,
                direction.y,
                direction.z,
                targetSnapshot.updatedAtNanos(),
                targetSnapshot.session()
        );
        // The target is replaced only if no other writer changed it since it was read.
        if (mouseTarget == targetSnapshot) {
            mouseTarget = rebasedTarget;
            updateMouseRenderTarget(rebasedTarget);
        }
        // A new session starts clean sync state before recording its direction.
        boolean sessionChanged = mouseTargetRebaseSyncSession != sample.mouseSession();
        if (sessionChanged) {
            clearMouseTargetRebaseSyncState();
            mouseTargetRebaseSyncSession = sample.mouseSession();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        // FOLLOW, or an UPDATE that arrives without an active follow in this session, starts
        // following under a new revision and resets the render heading.
        if (sample.phase() == MouseTargetRebasePhase.FOLLOW
                || (sample.phase() == MouseTargetRebasePhase.UPDATE
                && (sessionChanged || !mouseTargetRebaseFollowNose))) {
            mouseTargetRebaseFollowNose = true;
            mouseTargetRebaseAwaitingAckRevision = 0L;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            resetRenderHeadingPhase();
        } else if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
            mouseTargetRebaseFollowNose = false;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        }
        appliedMouseTargetRebaseSampleSequence = sample.sequence();
        lastMouseTargetRebaseSampleServerTick = serverGameTime;
    }

    /**
     * Runs every server tick, after samples are consumed.
     */
    private void ensureMouseTargetRebaseLiveness(long serverGameTime) {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        // Drop back to the current nose when the terminal stops contributing, mouse control is off,
        // or no sample has arrived for more than five ticks.
        boolean staleProducer = lastMouseTargetRebaseSampleServerTick != 0L
                && serverGameTime - lastMouseTargetRebaseSampleServerTick > 5L;
        if (!isContributing() || !mouseControlEnabled || staleProducer) {
            abortMouseTargetRebaseToCurrentNose();
        }
    }

    /**
     * Ends following by committing the current nose. It becomes the target only while mouse
     * control is on, a target is set and the session matches; a new revision then waits for
     * acknowledgement. Otherwise the sync state is cleared. All published samples count as applied
     * afterwards.
     */
    private void abortMouseTargetRebaseToCurrentNose() {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        long syncSession = mouseTargetRebaseSyncSession;
        Vector3d direction = currentOrientation().transform(facingVector(), new Vector3d());
        // If the nose cannot be read, the last rebase direction is used, then (0,0,-1).
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(
                    mouseTargetRebaseDirectionX,
                    mouseTargetRebaseDirectionY,
                    mouseTargetRebaseDirectionZ
            );
        }
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(0.0, 0.0, -1.0);
        }
        direction.normalize();
        MouseTargetSnapshot targetSnapshot = mouseTarget;
        // A commit needs the target to belong to the session being followed.
        boolean canCommitTarget = mouseControlEnabled
                && targetSnapshot.updatedAtNanos() != 0L
                && targetSnapshot.session() == syncSession;
        if (canCommitTarget) {
            MouseTargetSnapshot committedTarget = new MouseTargetSnapshot(
                    direction.x,
                    direction.y,
                    direction.z,
                    targetSnapshot.updatedAtNanos(),
                    targetSnapshot.session()
            );
            mouseTarget = committedTarget;
            updateMouseRenderTarget(committedTarget);
            mouseTargetRebaseSyncSession = committedTarget.session();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        mouseTargetRebaseFollowNose = false;
        if (canCommitTarget) {
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        } else {
            clearMouseTargetRebaseSyncState();
        }
        lastMouseTargetRebaseSampleServerTick = 0L;
        appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
    }

    /**
     * Skips zero and negative values after overflow, because 0 means nothing awaits
     * acknowledgement.
     */
    private long nextMouseTargetRebaseRevision() {
        mouseTargetRebaseRevision++;
        if (mouseTargetRebaseRevision <= 0L) {
            mouseTargetRebaseRevision = 1L;
        }
        return mouseTargetRebaseRevision;
    }

    private void clearMouseTargetRebaseSyncState() {
        mouseTargetRebaseSyncSession = Long.MIN_VALUE;
        mouseTargetRebaseFollowNose = false;
        mouseTargetRebaseAwaitingAckRevision = 0L;
        lastMouseTargetRebaseSampleServerTick = 0L;
    }

    private boolean mouseTargetRebaseBelongsToCurrentSession() {
        return mouseTargetRebaseSyncSession == mouseTarget.session();
    }

    /**
     * For another session, only the revision and direction are reported, with no gating.
     */
    public MouseTargetRebaseSync mouseTargetRebaseSync() {
        if (!mouseTargetRebaseBelongsToCurrentSession()) {
            return new MouseTargetRebaseSync(
                    mouseTargetRebaseRevision, false, 0L,
                    mouseTargetRebaseDirectionX, mouseTargetRebaseDirectionY,
                    mouseTargetRebaseDirectionZ);
        }
        return new MouseTargetRebaseSync(
                mouseTargetRebaseRevision,
                mouseTargetRebaseFollowNose,
                mouseTargetRebaseAwaitingAckRevision,
                mouseTargetRebaseDirectionX,
                mouseTargetRebaseDirectionY,
                mouseTargetRebaseDirectionZ);
    }

    /**
     * Refreshes the gate at the end without forcing a revision bump.
     */
    public void refreshMouseTargetDuringRebase() {
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
                if (!mouseTargetRebaseBelongsToCurrentSession()) {
                    return;
                }
                MouseTargetSnapshot targetSnapshot = mouseTarget;
                // A target that was never set is not refreshed.
                if (targetSnapshot.updatedAtNanos() == 0L) {
                    return;
                }
                // Keep the target fresh for the whole rebase so the staleness check does not discard it.
                mouseTarget = new MouseTargetSnapshot(
                        targetSnapshot.x(),
                        targetSnapshot.y(),
                        targetSnapshot.z(),
                        System.nanoTime(),
                        targetSnapshot.session()
                );
            } finally {
                refreshFlightGate();
            }
        }
    }

    public boolean acknowledgeMouseTargetRebase(long appliedRevision) {
        // Only the revision awaiting acknowledgement clears it; the gate is refreshed either way.
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
                // A stale revision or another session returns false and leaves the pending
                // acknowledgement in place.
                if (!mouseTargetRebaseBelongsToCurrentSession()
                        || mouseTargetRebaseAwaitingAckRevision == 0L
                        || appliedRevision != mouseTargetRebaseAwaitingAckRevision) {
                    return false;
                }
                mouseTargetRebaseAwaitingAckRevision = 0L;
                return true;
            } finally {
                refreshFlightGate();
            }
        }
    }

    public MouseTargetRebaseSync beginMouseTargetLease(double directionX, double directionY, double directionZ) {
        // Start a new mouse session at the given direction and await the client's acknowledgement of it.
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
                Vector3d direction = new Vector3d(directionX, directionY, directionZ);
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) direction.set(0.0,0.0,-1.0);
                direction.normalize(); setTargetDirection(direction.x,direction.y,direction.z,true);
                // setTargetDirection may ignore the direction when mouse control is off or no seat
                // is bound; the session recorded is then whichever one is current.
                MouseTargetSnapshot accepted=mouseTarget; mouseTargetRebaseSyncSession=accepted.session();
                mouseTargetRebaseDirectionX=direction.x; mouseTargetRebaseDirectionY=direction.y;
                mouseTargetRebaseDirectionZ=direction.z; mouseTargetRebaseFollowNose=false;
                mouseTargetRebaseRevision=nextMouseTargetRebaseRevision(); mouseTargetRebaseAwaitingAckRevision=mouseTargetRebaseRevision;
                lastMouseTargetRebaseSampleServerTick=0L; appliedMouseTargetRebaseSampleSequence=flightState.mouseTargetRebaseSample.sequence();
                return mouseTargetRebaseSync();
            } finally { refreshFlightGate(); }
        }
    }

    public void resetMouseTargetRebaseForLease() {
        // The gate revision is bumped even when its flags are unchanged.
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
                clearMouseTargetRebaseSyncState();
                // Samples published before the reset count as applied.
                appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
            } finally { refreshFlightGate(); FlightGate gate = flightGate; flightGate = new FlightGate(gate.revision()+1, gate.powered(), gate.enabled(), gate.linked(), gate.manual(), gate.forward()); }
        }
    }

    /**
     * Sign of value, or of fallback when value is within 1e-12 of zero: (0, -2) gives -1, and a
     * fallback of -0.0 also gives -1.
     */
    private static double nonZeroSign(double value, double fallback) {
        return Math.abs(value) > 1.0e-12 ? Math.signum(value) : Math.copySign(1.0, fallback);
    }

    /**
     * Steps toward target by at most maxChange: 0.2 toward 1.0 with 0.3 gives 0.5. A non-finite or
     * non-positive step leaves current unchanged.
     */
    private static double moveToward(double current, double target, double maxChange) {
        if (!Double.isFinite(maxChange) || maxChange <= 0.0) {
            return current;
        }
        double delta = target - current;
        if (Math.abs(delta) <= maxChange) {
            return target;
        }
        return current + Math.copySign(maxChange, delta);
    }

    /**
     * Takes the absolute value before clamping, so a negative input has its sign flipped.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(Math.abs(value), min, max) : fallback;
    }

    /**
     * Keeps the sign; only a non-finite value falls back.
     */
    private static double clampSignedFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(value, min, max) : fallback;
    }

    private static double limitAngularVelocity(double requestedAcceleration, double currentVelocity,
            double maxVelocity, double timeStep) {
        return MouseFlightControlMath.limitAngularVelocity(requestedAcceleration, currentVelocity,
                maxVelocity, timeStep);
    }

    /**
     * NONE marks the empty sample; FOLLOW starts following the nose, UPDATE continues it, and
     * COMMIT ends it with a final direction.
     */
    private enum MouseTargetRebasePhase {
        NONE,
        FOLLOW,
        UPDATE,
        COMMIT
    }

    /**
     * Rebase state for the client: the revision, the following flag, the revision awaiting
     * acknowledgement (0 for none) and the direction.
     */
    public record MouseTargetRebaseSync(
            long revision,
            boolean followNose,
            long awaitingAckRevision,
            double directionX,
            double directionY,
            double directionZ
    ) {
        // The client direction is gated while following the nose or while a commit awaits acknowledgement.
        public boolean gatesClientDirection() {
            return followNose || awaitingAckRevision != 0L;
        }
    }

    /**
     * Client ticks go to the platform hook; server ticks run the attitude-hold tick and then the
     * terminal tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MouseFlightControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(blockEntity);
        } else {
            AttitudeHoldBlockEntity.tick(level, pos, state, blockEntity);
            blockEntity.tickFlightTerminal();
        }
    }

    /**
     * Order matters. Seat reachability and power come first, since stopping mouse control changes
     * what rebase consumption accepts. Then come samples, liveness, the render target from the
     * updated aim, and finally the gate, all under the write lock.
     */
    protected final void tickFlightTerminal() {
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(this);
        } else {
            NavigationControlCommitFence.withWriteLock(() -> {
                refreshWeldedMouseSeat();
                if (!defaultEnabled || !hasWorkPower()) {
                    stopMouseControl();
                }
                consumeMouseTargetRebaseSample(level.getGameTime());
                ensureMouseTargetRebaseLiveness(level.getGameTime());
                refreshRenderTarget();
                refreshFlightGate();
            });
        }
    }

    /**
     * Resolves either this entity or the flight terminal of a creative flight computer; returns
     * null otherwise.
     */
    @Nullable
    public static MouseFlightControllerBlockEntity resolve(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof MouseFlightControllerBlockEntity terminal) {
            return terminal;
        }
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity computer) {
            return computer.getFlightTerminal();
        }
        return null;
    }
}

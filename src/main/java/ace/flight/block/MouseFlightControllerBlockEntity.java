package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    private record DirectImpulseSample(
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d commandedAlphaPyr,
            double timeStep) {}

    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        /**
         * A zero timestamp marks the empty snapshot, which is never fresh; otherwise a target
         * older than 750 ms is stale.
         */
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= TARGET_TIMEOUT_NANOS;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z) {
        /**
         * Long.MIN_VALUE as the session never matches a real mouse session, and the -Z direction
         * matches the empty mouse target.
         */
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(0L, Long.MIN_VALUE, MouseTargetRebasePhase.NONE, 0.0, 0.0, -1.0);
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private static final class FlightState implements Cloneable {
        double previousPitchVelocity;
        double previousYawVelocity;
        double previousRollVelocity;
        boolean hasPreviousAngularVelocity;
        RedstoneAngularVelocityPd.Output redstonePitchPd;
        RedstoneAngularVelocityPd.Output redstoneYawPd;
        RedstoneAngularVelocityPd.Output redstoneRollPd;
        double previousPitchCommandAcceleration;
        double previousYawCommandAcceleration;
        double previousRollCommandAcceleration;
        boolean hasPreviousCommandAcceleration;
        DirectionalBrakingFeedback.State yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        Object yawBrakingBody;
        long lastYawBrakingSampleNanos;
        boolean previousYawCommandGuided;
        /**
         * NaN marks "no brake estimate yet", distinct from a measured zero.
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
        double elevationError;
        double desiredElevationVelocity = Double.NaN;
        double pitchProfileBrakingAcceleration = Double.NaN;
        double pitchObservedBrakeAlpha = Double.NaN;
        double pitchExecutedBrakeAlpha = Double.NaN;
        double pitchFollowingDelaySeconds;
        double pitchResponseVelocity;
        long nextContributorDiagnosticNanos;
        long nextDirectDiagnosticNanos;
        DirectImpulseSample previousDirectImpulseSample;
        boolean directControlActive;
        boolean hasHorizontalHeadingPhase;
        double unwrappedHorizontalHeading;
        boolean hasHorizontalTurnSide;
        double horizontalTurnSide;
        boolean hasYawErrorPhase;
        double unwrappedYawError;
        boolean hasYawTurnSide;
        double yawTurnSide;
        /**
         * Long.MIN_VALUE means no mouse session has been seen by the physics step yet.
         */
        long physicsMouseTargetSession = Long.MIN_VALUE;
        boolean hasAutomaticBankPlan;
        double plannedBankAngle;
        double plannedBankVelocity;
        double plannedBankAcceleration;
        boolean hasSlewedYawBankAuthority;
        double slewedYawBankAuthority = 1.0;
        long lastAutomaticBankPlanNanos;
        double neutralHoldDirectionX;
        double neutralHoldDirectionY;
        double neutralHoldDirectionZ = -1.0;
        boolean hasNeutralHoldDirection;
        boolean neutralHoldCapturePending;
        boolean neutralHoldNoseRateHandoff;
        int neutralHoldNoseSettledSteps;
        MouseTargetRebaseSample mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        long nextMouseTargetRebaseSampleSequence;
        boolean physicsMouseTargetRebaseActive;
        long physicsMouseTargetRebaseSession = Long.MIN_VALUE;
        long physicsMouseTargetPendingCommitSequence;
        UUID sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        long sourceGeneration;
        boolean suppressed;
        double throttle = 1.0;
        FixedWingExecutionBudget.Limits executionBudget = FixedWingExecutionBudget.Limits.UNAVAILABLE;
        FixedWingExecutionBudget.History executionHistory = new FixedWingExecutionBudget.History();
        FixedWingExecutionBudget.Continuity executionContinuity = new FixedWingExecutionBudget.Continuity();
        FixedWingExecutionBudget.Continuity.Key executionKey;
        double executionTime;
        double executionConfigRate = Double.NaN;
        double executionConfigAcceleration;
        double executionConfigThrottle;
        double executionConfigBank;
        NavigationRenderTarget navigationRenderTarget;
        boolean staging;
        Runnable pendingDiagnostics;

        /**
         * Clone is shallow; the budget history and continuity are mutable, so they are copied to
         * keep a staged copy from writing into the live state. Records, enums and UUIDs are shared
         * as-is.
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
         * Clears everything that depends on previous samples, so the next step starts with no
         * derivative history, braking feedback or bank plan; tuning, throttle, source identity and
         * neutral-hold direction survive.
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
            // After a reset the neutral hold direction is captured again on the next step rather
            // than reusing the old one.
            neutralHoldCapturePending = true;
            neutralHoldNoseRateHandoff = false;
            neutralHoldNoseSettledSteps = 0;
            physicsMouseTargetRebaseActive = false;
            physicsMouseTargetPendingCommitSequence = 0L;
            mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        }
    }
    record NavigationRenderTarget(double x, double y, double z, double w, long sampledAtNanos) {
        /**
         * Negative age is rejected as well, so a sample stamped later than the reader's clock is
         * not treated as fresh.
         */
        boolean isFreshAt(long nowNanos) {
            final long age = nowNanos - sampledAtNanos;
            return age >= 0L && age <= TARGET_TIMEOUT_NANOS;
        }

        Quaterniond orientation() {
            return new Quaterniond(x, y, z, w);
        }

        /**
         * Builds a basis whose -Z column points along the target and whose Y is the display up,
         * matching a forward of -Z.
         */
        static Quaterniond renderTargetOrientation(
                final Vector3d targetWorld,
                final Vector3d desiredUp,
                final Vector3d fallback) {
            final Vector3d displayUp = orthogonalizedUp(targetWorld, desiredUp, fallback);
            // Both inputs are unit and perpendicular here, so the cross product is already unit
            // length; normalize only absorbs rounding.
            final Vector3d right = targetWorld.cross(displayUp, new Vector3d()).normalize();
            final Vector3d back = new Vector3d(targetWorld).negate();
            final Matrix3d targetTransform = new Matrix3d()
                    .setColumn(0, right)
                    .setColumn(1, displayUp)
                    .setColumn(2, back);
            return new Quaterniond().setFromNormalized(targetTransform).normalize();
        }

        /**
         * Gram-Schmidt: removes the forward component from the preferred up, then from the
         * fallback, then from a world axis, using each only if the previous one was nearly
         * parallel to forward.
         */
        private static Vector3d orthogonalizedUp(
                final Vector3d forward,
                final Vector3d preferredUp,
                final Vector3d fallback) {
            final Vector3d up = new Vector3d(preferredUp)
                    .sub(new Vector3d(forward).mul(preferredUp.dot(forward)));
            // A squared length under 1e-8 means the candidate is within about 1e-4 of parallel to
            // forward and would give an unstable basis.
            if (up.lengthSquared() < 1.0E-8) {
                up.set(fallback).sub(new Vector3d(forward).mul(fallback.dot(forward)));
            }
            if (up.lengthSquared() < 1.0E-8) {
                // World Y is used unless forward is within roughly 26 degrees of vertical (|y| >=
                // 0.9), where X is picked so the projection stays well away from zero.
                up.set(Math.abs(forward.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0));
                up.sub(new Vector3d(forward).mul(up.dot(forward)));
            }
            return up.normalize();
        }
    }
    private static final Logger LOGGER = LogUtils.getLogger();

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
     * 750 ms: a mouse or render target older than this is ignored.
     */
    private static final long TARGET_TIMEOUT_NANOS = 750_000_000L;
    /**
     * Nose rate below 0.5 degrees per second counts as settled for the redstone handoff.
     */
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND =
            Math.toRadians(0.5);
    /**
     * The empty target points straight along -Z with a zero timestamp, so it is never fresh.
     */
    private static final MouseTargetSnapshot EMPTY_MOUSE_TARGET = new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, 0L);
    private static final double RENDER_TARGET_SYNC_EPSILON = 1.0E-7;
    private static final double HEADING_PHASE_COMMIT_CONFIDENCE = 0.5;
    /**
     * Heading errors beyond 165 degrees are near dead astern, where the turn side is ambiguous.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0);
    private static final double TURN_SIDE_SLEW_PER_SECOND = 8.0;
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0);
    private static final double BANK_AUTHORITY_RISE_PER_SECOND = 1.2;
    private static final double BANK_AUTHORITY_FALL_PER_SECOND = 1.7;
    /**
     * A gap over 250 ms between bank plan updates is treated as a break.
     */
    private static final long BANK_PLAN_RESET_GAP_NANOS = 250_000_000L;
    private static final long DIAGNOSTIC_INTERVAL_NANOS = 500_000_000L;
    private static final String CONTROL_LAW = "headingElevationRateBankTrajectory";
    private static final String BANK_LAW = "statefulHorizontalHeadingTrajectory";

    // 相机中心与鼠标目标的 Y 轴偏移范围。
    public static final double MIN_SABLE_CAMERA_CENTER_Y_OFFSET = -16.0;
    public static final double MAX_SABLE_CAMERA_CENTER_Y_OFFSET = 16.0;
    public static final double MIN_MOUSE_TARGET_Y_OFFSET = -0.4;
    public static final double MAX_MOUSE_TARGET_Y_OFFSET = 0.4;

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
     * When set, the redstone velocity limits follow the mouse limits instead of their own values.
     */
    public boolean syncRedstoneMaxAngularVelocity = true;
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    private boolean freeViewSignalHigh = false;
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();
    private volatile BlockPos mouseSeatOffset;
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    private boolean weldedMouseSeatActive;
    private long mouseSeatBindingRevision;

    /** 返回绑定的座椅的世界坐标；未绑定时返回 null。 */
    @Nullable
    public BlockPos getLinkedMouseSeatPos() {
        // Read the volatile field once so a concurrent rebind cannot swap the reference between
        // the null check and the resolve.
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
        // Seat binding happens inside the navigation commit fence's write scope, so readers of the
        // command view never see a half-updated binding.
        try (var ignored = NavigationControlCommitFence.writeScope()) {
            BlockPos next = seatPos == null ? null : seatPos.subtract(worldPosition).immutable();
            WeldedSeatLink.Reference welded = null;
            if (seatPos != null && level != null) {
                final SubLevel root = WeldedSeatLink.bodyAt(level, worldPosition);
                final SubLevel seat = WeldedSeatLink.bodyAt(level, seatPos);
                // Refuse a link where exactly one of controller and seat sits on a physics body; a
                // relative offset would drift as the body moves, and a welded reference needs both
                // ends on bodies.
                if ((root == null) != (seat == null)) {
                    return false;
                }
                // Same body means the plain offset stays valid; only a seat on a different body
                // needs a welded reference, which is resolved again on every lookup.
                if (root != null && !root.getUniqueId().equals(seat.getUniqueId())) {
                    welded = WeldedSeatLink.create(level, worldPosition, seatPos);
                    // Welded links are created only on the server and only while the weld
                    // currently joins both bodies; clients learn of them through the synced data.
                    if (level.isClientSide || welded == null
                            || !WeldedSeatLink.connected(level, worldPosition, welded)) {
                        return false;
                    }
                    // A welded link replaces the offset, so at most one of mouseSeatOffset and
                    // weldedMouseSeat is non-null after a successful bind.
                    next = null;
                }
            }
            // Rebinding to the same seat is a no-op that still reports success, so the revision,
            // target and sync are not churned.
            if (Objects.equals(next, mouseSeatOffset) && Objects.equals(welded, weldedMouseSeat)) {
                return true;
            }
            mouseSeatOffset = next;
            weldedMouseSeat = welded;
            weldedMouseSeatActive = welded != null;
            // The revision moves on every change of binding, which lets callers that cached the
            // old seat detect the change.
            mouseSeatBindingRevision++;
            // A target aimed from the old seat makes no sense for the new one, so it is dropped
            // before the change is saved and synced.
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
        final BlockPos bound = getLinkedMouseSeatPos();
        if (level == null || bound == null) {
            return false;
        }
        try {
            // A welded seat is compared against the body under the seat; a plain seat shares a
            // body with the controller, so the controller's body is used.
            if (weldedMouseSeat != null) {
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
     * Runs the accessibility check and only acts when the result flips, so a stable link causes no
     * revision bump or packet.
     */
    private void refreshWeldedMouseSeat() {
        final boolean active = weldedMouseSeat != null && isWeldedMouseSeatAccessible();
        if (active == weldedMouseSeatActive) {
            return;
        }
        weldedMouseSeatActive = active;
        mouseSeatBindingRevision++;
        // Losing the welded seat clears the aim target; regaining it keeps whatever target is
        // current.
        if (!active) {
            clearTargetDirection();
        }
        sendData();
    }

    /**
     * Volatile so other threads always see a complete state object; the state is swapped whole
     * rather than edited in place across threads.
     */
    private volatile FlightState flightState = new FlightState();
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    private long mouseTargetSession;
    /**
     * Swapped as a whole immutable record, so readers get a consistent x, y, z, time and session
     * together.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    private volatile long appliedMouseTargetRebaseSampleSequence;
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

    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    /**
     * The order of this list is the order the actions are listed; only the master switch carries
     * the extra true flag.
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

}

package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.platform.PlatformHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    // The neutral-hold handoff ends after two consecutive steps with the nose rate at or below this value.
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND =
            Math.toRadians(0.5);
    public boolean mouseControlEnabled = false;

    private volatile FlightState flightState = new FlightState();

    // Latest mouse target, published as one immutable snapshot. Its timestamp comes from
    // System.nanoTime() and the session distinguishes a new aim base from ordinary movement updates.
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

    private record FlightGate(long revision, boolean powered, boolean enabled, boolean linked,
                              boolean manual, BodyForwardFacing forward) {
    }

    private volatile FlightGate flightGate =
            new FlightGate(0, false, false, false, false,
                    BodyForwardFacing.NORTH);

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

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
        // A rebase that belongs to an older mouse session is dropped first, so a new session never
        // continues its phase or its pending commit.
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
     * Server-side half of the handshake. It applies at most the latest published sample once, by
     * sequence, and every path that handles or rejects a sample records its sequence so the sample
     * is never applied twice.
     */
    private void consumeMouseTargetRebaseSample(long serverGameTime) {
        if (!isContributing()) {
            abortMouseTargetRebaseToCurrentNose();
            // When the terminal is not contributing, every sample pending so far counts as seen;
            // otherwise a stale FOLLOW could restart the rebase once contribution resumes.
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
            // A COMMIT still fixes the neutral-hold direction even when the mouse target is gone,
            // so the hold keeps the nose where the rebase left it.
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
        // A direction shorter than 1e-4 cannot be normalised reliably and is skipped, but its
        // sequence is still recorded.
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
        // The target is replaced only if no other writer swapped it since it was read; otherwise
        // the newer target wins and only the sync fields below take the sample.
        if (mouseTarget == targetSnapshot) {
            mouseTarget = rebasedTarget;
            updateMouseRenderTarget(rebasedTarget);
        }
        boolean sessionChanged = mouseTargetRebaseSyncSession != sample.mouseSession();
        if (sessionChanged) {
            clearMouseTargetRebaseSyncState();
            mouseTargetRebaseSyncSession = sample.mouseSession();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        // UPDATE starts following only when the session changed or following had stopped; in an
        // ongoing follow it only moves the direction, with no new revision.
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
            // The COMMIT revision must be acknowledged by the client before the client direction
            // is released, as gatesClientDirection() shows.
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        }
        appliedMouseTargetRebaseSampleSequence = sample.sequence();
        lastMouseTargetRebaseSampleServerTick = serverGameTime;
    }

    /**
     * Watchdog for follow-nose: a producer that stopped sending samples must not hold the client
     * direction gated forever.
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
     * Ends follow-nose at the nose's current facing. The fallback order is the live orientation,
     * then the last rebase direction, then -Z, so the result is always a finite unit vector.
     */
    private void abortMouseTargetRebaseToCurrentNose() {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        long syncSession = mouseTargetRebaseSyncSession;
        Vector3d direction = currentOrientation().transform(facingVector(), new Vector3d());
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
        // A commit is only sent when the target is set and belongs to the session being synced;
        // otherwise the sync state is cleared so no client waits for an acknowledgement that
        // cannot come.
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
        // Sync state is reset and all pending samples are marked seen, so an old FOLLOW does not
        // restart the rebase at once.
        lastMouseTargetRebaseSampleServerTick = 0L;
        appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
    }

    /**
     * Revisions are always positive. On overflow the counter wraps back to 1, because 0 means "no
     * revision awaiting acknowledgement".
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

    /**
     * Sync data from an older session must not gate or acknowledge the current one.
     */
    private boolean mouseTargetRebaseBelongsToCurrentSession() {
        return mouseTargetRebaseSyncSession == mouseTarget.session();
    }

    public MouseTargetRebaseSync mouseTargetRebaseSync() {
        if (!mouseTargetRebaseBelongsToCurrentSession()) {
            // For a foreign session the revision and direction are still reported, but with
            // nothing gated.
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

    public void refreshMouseTargetDuringRebase() {
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
                // Work runs under the commit fence write scope, and the finally block refreshes
                // the flight gate even on an early return.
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

    /**
     * Returns true only when this call cleared the pending acknowledgement; a stale, repeated or
     * zero revision returns false.
     */
    public boolean acknowledgeMouseTargetRebase(long appliedRevision) {
        // Only the revision awaiting acknowledgement clears it; the gate is refreshed either way.
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            try {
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
                // A non-finite or near-zero direction falls back to -Z, the same default used
                // elsewhere in this class.
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) direction.set(0.0,0.0,-1.0);
                direction.normalize(); setTargetDirection(direction.x,direction.y,direction.z,true);
                // The session must be read back from the accepted target, since setTargetDirection
                // with true starts the new session.
                MouseTargetSnapshot accepted=mouseTarget; mouseTargetRebaseSyncSession=accepted.session();
                mouseTargetRebaseDirectionX=direction.x; mouseTargetRebaseDirectionY=direction.y;
                mouseTargetRebaseDirectionZ=direction.z; mouseTargetRebaseFollowNose=false;
                mouseTargetRebaseRevision=nextMouseTargetRebaseRevision(); mouseTargetRebaseAwaitingAckRevision=mouseTargetRebaseRevision;
                // Samples published before the lease began are marked seen, so they cannot touch
                // the new session.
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
                appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
            } finally { refreshFlightGate(); FlightGate gate = flightGate; flightGate = new FlightGate(gate.revision()+1, gate.powered(), gate.enabled(), gate.linked(), gate.manual(), gate.forward()); }
        }
    }

    /**
     * Sign of value, but for |value| <= 1e-12 the sign of fallback; the result is never 0. For
     * example nonZeroSign(0.0, -3) is -1.
     */
    private static double nonZeroSign(double value, double fallback) {
        return Math.abs(value) > 1.0e-12 ? Math.signum(value) : Math.copySign(1.0, fallback);
    }

    /**
     * Steps current toward target by at most maxChange and never overshoots. For example (0, 1,
     * 0.3) gives 0.3 and (0.9, 1, 0.3) gives 1. A non-positive or non-finite step leaves current
     * as it is.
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
     * Clamps the magnitude, so the sign is dropped: -5 with range [0, 2] gives 2. A non-finite
     * value gives the fallback.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(Math.abs(value), min, max) : fallback;
    }

    private static double clampSignedFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(value, min, max) : fallback;
    }

    private static double limitAngularVelocity(double requestedAcceleration, double currentVelocity,
            double maxVelocity, double timeStep) {
        return MouseFlightControlMath.limitAngularVelocity(requestedAcceleration, currentVelocity,
                maxVelocity, timeStep);
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr,
                                 Vector3d angularVelocityPyr) {
    }

    private record DirectImpulseSample(Vector3d angularVelocityBeforePyr,
                                       Vector3d angularVelocityAfterPyr,
                                       Vector3d commandedAlphaPyr,
                                       double timeStep) {
    }

    private record DirectResponseTelemetry(
            boolean valid,
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d angularVelocityNextPyr,
            Vector3d commandedAlphaPyr,
            Vector3d directAlphaPyr,
            Vector3d directAlphaErrorPyr,
            Vector3d postDirectAlphaPyr
    ) {
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(
                    false,
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d()
            );
        }
    }

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    private record HeadingError(double radians, double rawRadians, double turnSide,
                                double confidence, boolean valid) {
    }

    private record HeadingPhaseUpdate(boolean hasPhase, double unwrappedRadians,
                                      boolean hasTurnSide, double turnSide,
                                      HeadingError headingError) {
    }

    private record WrappedHeading(double radians, double confidence) {
    }

    private record StabilizedYawError(double pointingError, double signedError) {
    }

    private record BankState(double radians, double confidence) {
    }

    private record MouseTargetSnapshot(double x,
                                       double y,
                                       double z,
                                       long updatedAtNanos,
                                       long session,
                                       boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        /**
         * A target is fresh for 750 ms after its last update. A timestamp of 0 means it was never
         * set, so that target is never fresh.
         */
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L
                    && nowNanos - updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private enum MouseTargetRebasePhase {
        NONE,
        FOLLOW,
        UPDATE,
        COMMIT
    }

    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z
    ) {
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(
                    0L,
                    Long.MIN_VALUE,
                    MouseTargetRebasePhase.NONE,
                    0.0,
                    0.0,
                    -1.0
            );
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Snapshot sent to the client: the revision it must acknowledge and the direction to adopt.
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

    private record AutomaticBankPlan(double angle, double velocity, double acceleration, boolean reanchored) {
    }

    private record YawRateProfile(double targetVelocity, double responseTime,
                                  double brakingAcceleration) {
    }

    /**
     * Only the server runs attitude hold and the terminal logic; the client gets only the platform
     * hook.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MouseFlightControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(blockEntity);
        } else {
            AttitudeHoldBlockEntity.tick(level, pos, state, blockEntity);
            blockEntity.tickFlightTerminal();
        }
    }

    protected final void tickFlightTerminal() {
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(this);
        } else {
            // All terminal state changes run under the commit fence write lock, in this order:
            // stop control when it is disabled or unpowered, apply the sample, check liveness,
            // then publish the render target and the gate built from the final state.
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

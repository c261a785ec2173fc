package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.MouseFlightDiagnostics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity
        implements ForwardIndicatorLinkTarget {

    public boolean mouseControlEnabled = false;

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {}

    private record TorqueCommand(
            Vector3d torqueBody,
            Vector3d angularAccelerationPyr,
            Vector3d angularVelocityPyr
    ) {}

    private record DirectImpulseSample(
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d commandedAlphaPyr,
            double timeStep
    ) {}

    private record HeadingError(
            double radians,
            double rawRadians,
            double turnSide,
            double confidence,
            boolean valid
    ) {}

    private record HeadingPhaseUpdate(
            boolean hasPhase,
            double unwrappedRadians,
            boolean hasTurnSide,
            double turnSide,
            HeadingError headingError
    ) {}

    private record WrappedHeading(double radians, double confidence) {}
    private record BankState(double radians, double confidence) {}

    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            // Snapshots built without the flag count as manual input.
            this(x, y, z, updatedAtNanos, session, true);
        }

        // A snapshot stays fresh for 750 ms after its last update.
        private boolean isFreshAt(long nowNanos) {
            // A zero timestamp marks a target never set, which is never fresh.
            return updatedAtNanos != 0L
                    && nowNanos - updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private volatile FlightState flightState = new FlightState();

    // Smoothed visual direction of the render target.
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;

    // Render-only target. Synced to the client BE.
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    /**
     * Quaternion fields default to identity (w = 1) and are read only while
     * hasMouseRenderTargetOrientation is true.
     */
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0;

    private volatile FlightGate flightGate =
            new FlightGate(0L, false, false, false, false, BodyForwardFacing.NORTH);

    private HeadingError updateRenderHorizontalHeadingError(
            Vector3d forward,
            Vector3d target,
            BankState bank
    ) {
        WrappedHeading observation = observeHorizontalHeading(forward, target);
        double preferredTurnSide;
        // Turn side preference order: the current unwrapped phase if nonzero, then a bank of more
        // than 0.5 degrees with positive confidence, else a default of +1.
        if (hasRenderHeadingPhase && Math.abs(renderUnwrappedHorizontalHeading) > 1.0e-9) {
            preferredTurnSide = renderUnwrappedHorizontalHeading;
        } else if (bank.confidence() > 0.0 && Math.abs(bank.radians()) > Math.toRadians(0.5)) {
            preferredTurnSide = bank.radians();
        } else {
            preferredTurnSide = 1.0;
        }

        long nowNanos = System.nanoTime();
        // The first sample after a reset uses zero elapsed time; later gaps are clamped to 0..0.1
        // s, so a stall or a clock step cannot advance the phase by more than 100 ms.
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

    private Quaterniond currentOrientation() {
        Quaterniond cachedOrientation = new Quaterniond(
                currentOrientationQx,
                currentOrientationQy,
                currentOrientationQz,
                currentOrientationQw
        );
        // A non-finite or near-zero cached quaternion cannot be normalized, so identity is
        // returned instead.
        if (!cachedOrientation.isFinite() || cachedOrientation.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        return cachedOrientation.normalize();
    }

    private void syncMouseRenderTarget(MouseTargetSnapshot sourceTarget, Quaterniond cameraOrientation) {
        // A newer mouse target may have been stored while the camera orientation was being
        // computed; syncing only when the field still holds the same snapshot keeps a stale
        // orientation from overwriting it.
        if (mouseTarget != sourceTarget) {
            return;
        }

        syncRenderTarget(cameraOrientation);
    }

    private void syncRenderTarget(Quaterniond targetOrientation) {
        double alignment = targetOrientation.x * mouseRenderTargetQx
                + targetOrientation.y * mouseRenderTargetQy
                + targetOrientation.z * mouseRenderTargetQz
                + targetOrientation.w * mouseRenderTargetQw;
        // q and -q encode the same rotation, so the target is flipped into the hemisphere of the
        // last synced value; this keeps the synced components from jumping sign between ticks and
        // makes the alignment test below measure real change.
        if (hasMouseRenderTargetOrientation && alignment < 0.0) {
            targetOrientation.set(
                    -targetOrientation.x,
                    -targetOrientation.y,
                    -targetOrientation.z,
                    -targetOrientation.w
            );
            alignment = -alignment;
        }

        // Only a change in rotation larger than about 1e-7 in |dot| marks the block dirty and
        // resyncs it; smaller drift still updates the stored fields but sends nothing, which keeps
        // network traffic down while the target is steady.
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

    private void refreshRenderTarget() {
        FlightState state = flightState;
        NavigationRenderTarget navigationTarget = state.navigationRenderTarget;
        // Navigation display requires an unsuppressed state with a nonzero source generation, a
        // powered, linked, non-manual gate and a navigation target fresh at this instant; any
        // failure falls through to the mouse path.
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

        // Leaving navigation display drops the heading phase built for the navigation target, then
        // falls back to a fresh mouse target or clears the display.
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

    private void clearExpiredMouseRenderTarget() {
        MouseTargetSnapshot sourceTarget = mouseTarget;
        long nowNanos = System.nanoTime();
        if (!hasMouseRenderTargetOrientation || sourceTarget.isFreshAt(nowNanos)) {
            return;
        }
        // Re-reads the volatile field so a snapshot replaced after the freshness check is not
        // cleared by mistake.
        if (mouseTarget != sourceTarget) {
            return;
        }

        clearRenderTarget();
    }

    private void clearRenderTarget() {
        if (!hasMouseRenderTargetOrientation) {
            return;
        }

        // Clearing is a no-op when nothing is shown, so the client is notified only on the actual
        // transition.
        hasMouseRenderTargetOrientation = false;
        resetRenderHeadingPhase();
        this.setChanged();
        this.sendData();
    }

    public FixedWingExecutionBudget.Limits getFixedWingExecutionBudget() {
        return flightState.executionBudget;
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle,
            double timeStep, double[] outForce, double[] outTorque) {
        // A linked computer always takes the wrench path, so direct-control state is switched off
        // before contributing.
        if (getLinkedComputerPos() != null) {
            setDirectControlActive(false);
        }
        // Time steps that are non-finite or at most 1e-6 s are skipped so that per-step rates
        // derived from them stay bounded.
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
        // Direct mode applies torque as an impulse here and only when no computer is linked;
        // contributeWrench covers the other case, and the flag keeps the two paths from both
        // acting on one tick.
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
            // Torque times time step gives the angular impulse for this step, e.g. torque (0, 40,
            // 0) over 0.05 s gives (0, 2, 0).
            Vector3d impulse = new Vector3d(torqueCommand.torqueBody()).mul(timeStep);
            Vector3d beforeWorld = null;
            // Angular velocity is read before the impulse only while diagnostics are on, so the
            // before and after pair can be recorded for comparison with the commanded
            // acceleration.
            if (MouseFlightDiagnostics.isEnabled()) {
                try {
                    beforeWorld = handle.getAngularVelocity(new Vector3d());
                } catch (Throwable throwable) {
                    beforeWorld = null;
                }
            }

            // The third argument is true only when the impulse is nonzero above 1e-18 in squared
            // length.
            handle.applyLinearAndAngularImpulse(new Vector3d(), impulse, impulse.lengthSquared() > 1.0e-18);

            if (beforeWorld != null) {
                try {
                    Vector3d afterWorld = handle.getAngularVelocity(new Vector3d());
                    recordDirectImpulseSample(subLevel, torqueCommand, timeStep, beforeWorld, afterWorld);
                } catch (Throwable throwable) {
                    // Any failure drops the previous sample so a stale or half-built pair is never
                    // compared with a later tick.
                    flightState.previousDirectImpulseSample = null;
                }
            } else {
                flightState.previousDirectImpulseSample = null;
            }
        } catch (Throwable throwable) {
            flightState.previousDirectImpulseSample = null;
        }
    }

    private void setDirectControlActive(boolean active) {
        // When the mode is unchanged, an inactive controller still clears its last impulse sample,
        // because no impulse was applied this tick.
        if (flightState.directControlActive == active) {
            if (!active) {
                flightState.previousDirectImpulseSample = null;
            }
            return;
        }

        // Switching mode invalidates history from the other path: previous velocity, previous
        // command acceleration, the impulse sample and the diagnostic timer all restart.
        flightState.directControlActive = active;
        flightState.hasPreviousAngularVelocity = false;
        flightState.hasPreviousCommandAcceleration = false;
        flightState.previousDirectImpulseSample = null;
        flightState.nextDirectDiagnosticNanos = 0L;
    }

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
            // Velocities are converted to body axes and then onto pitch, yaw and roll so they
            // match the commanded acceleration's frame; if conversion fails, no sample is kept.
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

    private TorqueCommand computeTargetTorque(
            FlightState state,
            NavigationControlCommand.Direction navigationDirection,
            Object subLevel,
            RigidBodyHandle handle,
            double timeStep,
            String executionPath
    ) throws Exception {
        // Only the current angular velocity is sampled from the handle; the rest of the
        // computation works from that sample.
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

}

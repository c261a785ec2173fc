package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.redstone.RedstoneProxySignalSource;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    public double mouseSensitivity = 0.12D;
    public double maxAimAngleDegrees = 82.0D;
    public double pitchKp = 4.5D;
    public double pitchKd = 2.2D;
    public double yawKp = 2.5D;
    public double yawKd = 1.8D;
    public double rollKp = 4.5D;
    public double rollKd = 2.2D;
    public double maxPitchAcceleration = 8.0D;
    public double maxYawAcceleration = 4.0D;
    public double maxRollAcceleration = 8.0D;
    public double maxBankDegrees = 65.0D;
    public double aggressiveTurnDegrees = 35.0D;
    public double noseCrosshairDistance = 64.0D;
    public double maxPitchVelocity = 0.2D;
    public double maxYawVelocity = 0.2D;
    public double maxRollVelocity = 0.2D;
    public double redstonePitchKp = 4.5D;
    public double redstonePitchKd = 2.2D;
    public double redstoneYawKp = 2.5D;
    public double redstoneYawKd = 1.8D;
    public double redstoneRollKp = 4.5D;
    public double redstoneRollKd = 2.2D;
    public double redstoneMaxPitchVelocity = 0.2D;
    public double redstoneMaxYawVelocity = 0.2D;
    public double redstoneMaxRollVelocity = 0.2D;
    public boolean syncRedstoneMaxAngularVelocity = true;
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    private boolean freeViewSignalHigh = false;
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();
    private volatile BlockPos mouseSeatOffset;
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    private boolean weldedMouseSeatActive;
    public double sableCameraCenterYOffset;
    public double mouseTargetYOffset;

    private volatile FlightState flightState = new FlightState();
    private boolean displayingNavigationTarget;
    private long mouseTargetSession;

    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    private volatile long appliedMouseTargetRebaseSampleSequence;
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0D;

    private record FlightGate(
            long revision,
            boolean powered,
            boolean enabled,
            boolean linked,
            boolean manual,
            BodyForwardFacing forward) {
    }

    private volatile FlightGate flightGate = new FlightGate(
            0L,
            false,
            false,
            false,
            false,
            BodyForwardFacing.NORTH);

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    private record HeadingError(
            double radians,
            double rawRadians,
            double turnSide,
            double confidence,
            boolean valid) {
    }

    private record MouseTargetSnapshot(
            double x,
            double y,
            double z,
            long updatedAtNanos,
            long session,
            boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        // A target counts as fresh for 750 ms after its last update.
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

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
        // Runtime and render-only state goes to client packets only, so a saved world never
        // restores an active mouse or welded seat session.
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
        // A server-side read clears a pending master-switch pulse by flipping defaultEnabled once,
        // so a reload never leaves the switch latched high.
        if (!clientPacket && masterSwitchSignalHigh) {
            defaultEnabled = !defaultEnabled;
            masterSwitchSignalHigh = false;
        }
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
        // Bank is held below 90 degrees; a non-finite stored value falls back to the 65 degree
        // default.
        if (tag.contains("maxBankDegrees")) {
            maxBankDegrees = clampFinite(tag.getDouble("maxBankDegrees"), 0.0D,
                    89.0D, 65.0D);
        }
        if (tag.contains("aggressiveTurnDegrees")) {
            aggressiveTurnDegrees = clampFinite(tag.getDouble("aggressiveTurnDegrees"),
                    1.0D, 180.0D, 35.0D);
        }
        // A stored distance always wins; only without it does a false renderNoseCrosshair flag
        // turn the crosshair off by setting the distance to 0.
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
        // Older keys are tried in order; the degree form is converted to radians, so 90 becomes
        // about 1.5708.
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
        // If no redstone roll limit is stored, it inherits the manual roll limit resolved above,
        // including one converted from a degree key.
        if (tag.contains("redstoneMaxRollVelocity")) {
            redstoneMaxRollVelocity = tag.getDouble("redstoneMaxRollVelocity");
        } else {
            redstoneMaxRollVelocity = maxRollVelocity;
        }
        // Rounded to one decimal before clamping, so 3.14 becomes 3.1; values outside -16..16 are
        // clamped and non-finite values fall back to 0.
        if (tag.contains("sableCameraCenterYOffset")) {
            sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(tag.getDouble("sableCameraCenterYOffset")),
                    -16.0D,
                    16.0D,
                    0.0D);
        }
        if (tag.contains("mouseTargetYOffset")) {
            mouseTargetYOffset = clampSignedFinite(tag.getDouble("mouseTargetYOffset"),
                    -0.4D, 0.4D, 0.0D);
        }
        if (tag.contains("syncRedstoneMaxAngularVelocity")) {
            syncRedstoneMaxAngularVelocity = tag.getBoolean("syncRedstoneMaxAngularVelocity");
        } else {
            boolean hasIndependentRedstoneLimits = tag.contains("redstoneMaxPitchVelocity")
                    || tag.contains("redstoneMaxYawVelocity")
                    || tag.contains("redstoneMaxRollVelocity");
            // Without a stored sync flag, limits stay synced unless redstone limits were saved and
            // at least one differs from its manual counterpart by more than 1e-9.
            syncRedstoneMaxAngularVelocity = !hasIndependentRedstoneLimits
                    || sameVelocityLimit(redstoneMaxPitchVelocity, maxPitchVelocity)
                    && sameVelocityLimit(redstoneMaxYawVelocity, maxYawVelocity)
                    && sameVelocityLimit(redstoneMaxRollVelocity, maxRollVelocity);
        }
        // When synced, the redstone velocity limits are overwritten by the manual ones after all
        // reads, so any redstone values just read are discarded.
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityLimits();
        }
        mouseSeatOffset = MouseFlightSeatBinding.read(tag);
        weldedMouseSeat = WeldedSeatLink.read(tag);
        // A welded seat link takes precedence, so any seat offset read from the same tag is
        // dropped.
        if (tag.contains("weldedMouseSeat")) {
            mouseSeatOffset = null;
        }
        // Only client packets carry the active flag; the server always reads false, and it is true
        // only when a welded seat link exists.
        weldedMouseSeatActive = clientPacket && weldedMouseSeat != null
                && tag.getBoolean("weldedMouseSeatActive");
        mouseViewLockEnabled = MouseViewLockRedstoneLogic.enabledAfterRead(
                tag.getBoolean("mouseViewLockEnabled"), clientPacket);
        // Mouse control is never enabled from a server read; a client packet without the flag
        // falls back to the view-lock setting.
        mouseControlEnabled = clientPacket && (tag.contains("mouseControlEnabled")
                ? tag.getBoolean("mouseControlEnabled") : mouseViewLockEnabled);
        freeViewSignalHigh = tag.getBoolean("freeViewSignalHigh");
        // Master-high sources are live state, so a server read starts them empty rather than
        // carrying them across a load.
        if (!clientPacket) {
            terminalMasterHighSources.clear();
        }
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
     * Tolerance of 1e-9 absorbs rounding from saved doubles when comparing limits.
     */
    private static boolean sameVelocityLimit(double first, double second) {
        return Math.abs(first - second) <= 1.0E-9D;
    }

    private static double roundToTenth(double value) {
        return Math.round(value * 10.0D) / 10.0D;
    }

    /**
     * Ignored unless mouse control is on and a seat is bound; zero-length or non-finite directions
     * are dropped without touching the session.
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
        // A new session starts on request or when the last real update is older than the 750 ms
        // freshness window, which also resets the render heading phase.
        if (beginNewSession
                || previousTarget.updatedAtNanos() != 0L && !previousTarget.isFreshAt(nowNanos)) {
            session = ++mouseTargetSession;
            resetRenderHeadingPhase();
        }
        MouseTargetSnapshot target = new MouseTargetSnapshot(direction.x, direction.y, direction.z,
                nowNanos, session);
        mouseTarget = target;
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
     * Clears the neutral hold and damping history so the next tick recaptures a hold direction
     * instead of using a stale one.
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
        // Only a visible render target needs a client update; otherwise no packet is sent.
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
     * Returns false and changes nothing when the vehicle is missing, unavailable, or the pilot is
     * giving manual input.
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
        // The hold direction is the vehicle's current nose, so finishing navigation keeps flying
        // straight at full throttle.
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
        // The applied rebase sequence is aligned with the new state before publishing it, so no
        // pending rebase sample is applied to the captured direction.
        appliedMouseTargetRebaseSampleSequence = next.nextMouseTargetRebaseSampleSequence;
        flightState = next;
        clearMouseTargetRebaseSyncState();
        // Marked as non-manual input and given a new session, so it does not count as pilot input.
        MouseTargetSnapshot target = new MouseTargetSnapshot(direction.x, direction.y, direction.z,
                System.nanoTime(), ++mouseTargetSession, false);
        mouseTarget = target;
        resetRenderHeadingPhase();
        displayingNavigationTarget = false;
        syncMouseRenderTarget(target, NavigationRenderTarget.renderTargetOrientation(
                direction,
                new Vector3d(0.0D, 1.0D, 0.0D),
                orientation.transform(controlAxes().pitch(), new Vector3d())));
        refreshFlightGate();
        return true;
        }
    }

    /**
     * A zero timestamp marks the target as never fresh; the direction is only a placeholder facing
     * -Z.
     */
    private void beginEmptyMouseTargetSession() {
        long session = ++mouseTargetSession;
        mouseTarget = new MouseTargetSnapshot(0.0D, 0.0D, -1.0D, 0L, session);
        resetRenderHeadingPhase();
    }

    /**
     * Builds the render orientation from the same heading error and bank logic used for flight, so
     * the shown target matches the commanded attitude.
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

}

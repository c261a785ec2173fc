package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneProxySignalSource;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {

    public double mouseSensitivity = 0.12;
    public double maxAimAngleDegrees = 82.0;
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
    public boolean syncRedstoneMaxAngularVelocity = true;
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    private boolean freeViewSignalHigh = false;
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();
    public double sableCameraCenterYOffset;
    public double mouseTargetYOffset;

    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    private volatile FlightState flightState = new FlightState();

    public boolean hasMouseRenderTargetOrientation;

    private record FlightGate(
            long revision,
            boolean powered,
            boolean enabled,
            boolean linked,
            boolean manual,
            BodyForwardFacing forward
    ) {}
    private volatile FlightGate flightGate = new FlightGate(0L, false, false, false, false, BodyForwardFacing.NORTH);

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
        // A source is tracked per proxy and face only when it has a face plus an id or a world
        // position; a repeated high from the same source is absorbed by the set.
        if ((proxyId != null || proxyWorldPos != null)
                && proxyFace != null) {
            RedstoneProxySignalSource source =
                    new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                terminalMasterHighSources.add(source);
            } else {
                terminalMasterHighSources.remove(source);
            }
            // Enabled while at least one proxy-side master source is high, so one proxy going low
            // cannot switch off a master that another proxy still holds high.
            setDefaultEnabled(!terminalMasterHighSources.isEmpty());
        } else {
            // A master signal with no proxy identity or no face replaces all per-proxy state:
            // tracked sources are dropped and the level applies directly.
            terminalMasterHighSources.clear();
            setDefaultEnabled(isHigh);
        }
        return true;
    }

    protected final void releaseTerminalMasterSignals(
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos
    ) {
        // With neither an id nor a position, every tracked master source is released at once.
        if (proxyId == null && proxyWorldPos == null) {
            terminalMasterHighSources.clear();
        } else if (!terminalMasterHighSources.removeIf(
                source -> source.belongsTo(proxyId, proxyWorldPos)
        )) {
            // Nothing belonged to this proxy, so the enabled state is left as it is and no update
            // is sent.
            return;
        }
        setDefaultEnabled(!terminalMasterHighSources.isEmpty());
    }

    private void applyMouseSpecificRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength
    ) {
        // Starting mouse control needs a rising edge, the master enabled and work power, so a held
        // signal does not toggle it again on every update.
        if ("toggle_mouse_control".equals(actionId) && isRisingEdge
                && defaultEnabled && hasWorkPower()) {
            if (mouseControlEnabled) {
                stopMouseControl();
            } else {
                // A new session takes its view lock from the last free-view level, so a free-view
                // signal that arrived earlier still applies.
                setMouseViewLockEnabled(
                        MouseViewLockRedstoneLogic.enabledForSignal(freeViewSignalHigh)
                );
            }
        }

        if ("reset_view".equals(actionId) && isRisingEdge && mouseControlEnabled) {
            PlatformHooks.requestMouseFlightViewReset(this);
        }

        if ("toggle_view_lock".equals(actionId)) {
            // The level is stored even while mouse control is off, so it takes effect the next
            // time control starts.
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

        // Clamped to the redstone range 0..15: a strength of 20 is stored as 15 and -3 as 0.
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

    protected final void setMouseViewLockEnabled(boolean enabled) {
        // Returns early only when control is already running with the same lock; when control is
        // off, this call also starts it.
        if (mouseViewLockEnabled == enabled && mouseControlEnabled) {
            return;
        }
        boolean startingMouseControl = !mouseControlEnabled;
        mouseControlEnabled = true;
        mouseViewLockEnabled = enabled;
        // Velocity and neutral-hold state are reset only on a fresh start, not when the lock is
        // switched mid-session.
        if (startingMouseControl) {
            flightState.hasPreviousAngularVelocity = false;
            flightState.neutralHoldCapturePending = false;
            flightState.hasNeutralHoldDirection = false;
            beginEmptyMouseTargetSession();
        }
        setChanged();
        sendData();
    }

    protected final void stopMouseControl() {
        if (!mouseControlEnabled && !mouseViewLockEnabled) {
            return;
        }
        mouseControlEnabled = false;
        mouseViewLockEnabled = false;
        flightState.hasPreviousAngularVelocity = false;
        hasMouseRenderTargetOrientation = false;
        // After mouse control stops, a neutral hold direction is recaptured instead of reusing one
        // from before the session.
        flightState.neutralHoldCapturePending = true;
        flightState.hasNeutralHoldDirection = false;
        beginEmptyMouseTargetSession();
        setChanged();
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        // The fence scope wraps the whole change. The finally block rebuilds the gate and bumps
        // its revision even if the change throws, so readers of the volatile gate see a new
        // revision for every attempted change.
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
            try {
                notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
            } finally {
                refreshFlightGate();
                FlightGate gate = this.flightGate;
                // The gate record is replaced, never mutated, so a reader holding the old
                // reference keeps a consistent snapshot.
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
                // Checked before the superclass unlinks the proxy, since the sources must be
                // matched to the proxy while its link is still known.
                boolean departingMaster = !linked
                        && terminalMasterHighSources.stream()
                        .anyMatch(source -> source.belongsTo(proxyId, proxyWorldPos));
                super.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
                if (departingMaster) {
                    releaseTerminalMasterSignals(proxyId, proxyWorldPos);
                }
                // After an unlink, signals left behind by the departed proxy are cleared unless
                // some still-linked proxy claims them.
                if (!linked) {
                    // Despite its name, this clears all six directional signals, not only roll.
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
                // A signal stays while either this proxy's new claims or any other proxy's claims
                // include it.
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

    private void clearUnclaimedFreeViewSignal() {
        // A free-view signal that nobody claims any more is dropped, and an active session falls
        // back to the locked view.
        if (!freeViewSignalHigh
                || getProxyClaimedActions().contains("toggle_view_lock")) {
            return;
        }
        freeViewSignalHigh = false;
        if (mouseControlEnabled) {
            setMouseViewLockEnabled(true);
        }
    }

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
     * Turning the master off also ends mouse control; turning it on never starts it.
     */
    public void setDefaultEnabled(boolean enabled) {
        try (NavigationControlCommitFence.Scope commitScope = NavigationControlCommitFence.writeScope()) {
        try {
            // The early return still passes through the finally block, so the gate is refreshed
            // and its revision bumped even when nothing changed.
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
            // Runs first, so disabling through the config stops mouse control before the tuning
            // values are written.
            setDefaultEnabled(enabled);
            setBodyForwardFacing(forwardFacing);
            // Each value is clamped to its range, and a non-finite input falls back to the given
            // default; for example, a sensitivity of 5.0 is stored as 1.0.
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
            // Angular velocity limits are capped at 12.566370614359172, which is 4π.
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
            // Rounded to a tenth before clamping, so 3.14 is stored as 3.1 and 20 as 16.
            this.sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(sableCameraCenterYOffset),
                    -16.0,
                    16.0,
                    0.0
            );
            this.mouseTargetYOffset = clampSignedFinite(
                    mouseTargetYOffset,
                    -0.4,
                    0.4,
                    0.0
            );
            this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
            // When sync is on, the redstone velocity limits are overwritten after they were set
            // above, so the given redstone values do not survive.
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
        // Flight terminal data is written after the superclass data, on both save and client sync.
        writeFlightTerminalData(tag, clientPacket);
    }

}

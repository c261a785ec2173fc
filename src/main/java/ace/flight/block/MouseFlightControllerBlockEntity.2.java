package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.GroundLowSpeedBraking;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity
        implements ForwardIndicatorLinkTarget {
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
    public double sableCameraCenterYOffset = 0.0D;
    public double mouseTargetYOffset = 0.0D;
    public int pitchUpSignal = 0;
    public int pitchDownSignal = 0;
    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;
    /**
     * Both fields are replaced as whole objects instead of being mutated, so readers on other
     * threads see a complete snapshot.
     */
    private volatile FlightState flightState = new FlightState();
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;

    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr,
                                 Vector3d angularVelocityPyr) {
    }

    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos,
                                       long session, boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        // A target stays fresh for 750 ms after its last update.
        private boolean isFreshAt(long nowNanos) {
            // An updatedAtNanos of 0 marks a target that was never set, which is never fresh. For
            // example, 750000000 ns after the update the target is still fresh; one nanosecond
            // later it is not.
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= 750000000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    public MouseFlightControllerBlockEntity(
            final BlockPos pos,
            final BlockState blockState) {
        this(
                (BlockEntityType<? extends MouseFlightControllerBlockEntity>)
                        PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE, pos, blockState);
    }

    protected MouseFlightControllerBlockEntity(
            final BlockEntityType<? extends MouseFlightControllerBlockEntity> type,
            final BlockPos pos,
            final BlockState blockState) {
        super(type, pos, blockState);
        // A mouse flight controller starts disabled by default, draws no shaft, and treats north
        // as body forward.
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

    private record FlightGate(long revision, boolean powered, boolean enabled,
                              boolean linked, boolean manual, BodyForwardFacing forward) {
    }

    /**
     * Starts at revision 0, unpowered, disabled and unlinked, until the first server-side refresh.
     */
    private volatile FlightGate flightGate = new FlightGate(
            0L, false, false, false, false, BodyForwardFacing.NORTH);

    protected final void refreshFlightGate() {
        // The gate is tracked only on the logical server. On the client, or before a level is
        // attached, the gate keeps its previous value.
        if (level == null || level.isClientSide) {
            return;
        }
        // Reads the old gate and publishes the new one under the commit fence's write lock, so a
        // reader in a read scope sees either the whole old gate or the whole new one.
        NavigationControlCommitFence.withWriteLock(() -> {
            FlightGate old = flightGate;
            boolean manual = hasManualDirectionInput();
            FlightGate next = new FlightGate(
                    old.revision(), hasWorkPower(), defaultEnabled,
                    getLinkedComputerPos() != null, manual, bodyForwardFacing);
            // The candidate carries the old revision, so record equality here is true exactly when
            // power, enable, link, manual and forward are unchanged. The revision advances only on
            // a real change, and repeated refreshes with the same inputs leave it alone.
            if (!next.equals(old)) {
                next = new FlightGate(
                        old.revision() + 1L, next.powered(), next.enabled(),
                        next.linked(), next.manual(), next.forward());
            }
            flightGate = next;
        });
    }

    private boolean hasManualDirectionInput() {
        MouseTargetSnapshot target = mouseTarget;
        // && binds tighter than ||. Mouse input counts only when mouse control is on, the target
        // came from manual input, and it is still fresh. Any single redstone direction signal
        // above zero counts on its own, whatever the mouse state.
        return mouseControlEnabled && target.manualInput()
                && target.isFreshAt(System.nanoTime())
                || pitchUpSignal > 0 || pitchDownSignal > 0
                || yawLeftSignal > 0 || yawRightSignal > 0
                || rollLeftSignal > 0 || rollRightSignal > 0;
    }

    @Override
    public boolean navigationCommandPortEnabled() {
        return true;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(
                true, NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    }

    @Override
    public long navigationLocalAuthorityRevision() {
        return flightGate.revision();
    }

    @Override
    public long navigationControlBasisRevision() {
        // The control basis depends only on the forward facing, so its ordinal serves as the basis
        // revision. Changing the facing changes the basis revision.
        return flightGate.forward().ordinal();
    }

    @Override
    public NavigationControllerInputs navigationInputsSnapshot(
            final long gameTime) {
        return new NavigationControllerInputs.ControllerPower(flightGate.powered());
    }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        FlightGate gate = flightGate;
        return new NavigationLocalAuthoritySnapshot(
                gate.revision(), gate.manual(),
                gate.manual()
                        ? Set.of(
                        NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION)
                        : Set.of());
    }

    @Override
    public void invalidateNavigationTransientState() {
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.readScope()) {
            // Replaces the state with a reset copy instead of mutating the shared instance, so a
            // contribution already holding the old state is unaffected. Clearing generation and
            // boot forces the next contribution to reset again.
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
        // A dt that is non-finite or at most 1e-6 is rejected outright. Derivative and rate terms
        // would otherwise divide by a near-zero step.
        if (view == null || handle == null || torqueOut == null
                || torqueOut.length < 3
                || !Double.isFinite(dt)
                || dt <= 1.0E-6D) {
            return NavigationPortResult.failed();
        }
        try (NavigationControlCommitFence.Scope scope =
                     NavigationControlCommitFence.readScope()) {
            FlightGate gate = flightGate;
            if (!view.matches(navigationNodeIncarnation(),
                    gate.revision())) {
                return NavigationPortResult.blocked();
            }
            // A nonzero effective source generation marks a leased navigation source, as opposed
            // to an ad hoc contributor.
            boolean leased = view.effectiveSourceGeneration() != 0L;
            // Fresh manual input takes the flight-direction axis away from a leased source. The
            // lease is blocked rather than blended with the pilot's input.
            if (leased && gate.manual()) {
                return NavigationPortResult.blocked();
            }
            // REQUEST_ON and REQUEST_OFF override the local setting. INHERIT follows the
            // default-enabled flag, gated by power.
            boolean active = switch (view.participation()) {
                case REQUEST_ON -> true;
                case REQUEST_OFF -> false;
                case INHERIT -> gate.enabled() && gate.powered();
            };
            // INHERIT already requires power. This check mainly catches REQUEST_ON on an unpowered
            // or unlinked controller, which is blocked instead of silently doing nothing.
            if (active && (!gate.powered() || !gate.linked())) {
                return NavigationPortResult.blocked();
            }
            // A leased source must be supplying a tracking direction to drive the controller. A
            // non-tracking direction is refused for leases only.
            if (active && leased && !view.direction().tracking()) {
                return NavigationPortResult.blocked();
            }
            // Work on a private copy; it is only published once the result
            // is accepted.
            FlightState staged = flightState.copy();
            staged.staging = true;
            staged.pendingDiagnostics = null;
            staged.navigationRenderTarget = null;
            // The continuity key is built only for a leased source that has a planning context;
            // otherwise it is null. Because it includes the authority revision and a settings
            // snapshot, changing either one starts a new key.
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
            // Dynamics restart when the source boot or generation differs from the last accepted
            // run, when the previous run was suppressed, or when the continuity key changed. When
            // the key is non-null, execution history is resumed from the continuity store under
            // the new key rather than starting empty.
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
            // These are recorded only after the comparison above, so the next call compares
            // against this call's source.
            staged.executionKey = planningKey;
            staged.sourceBoot = view.effectiveSourceBootNonce();
            staged.sourceGeneration = view.effectiveSourceGeneration();
            // Ground low-speed braking suppresses output only when the direction requests it and
            // the body is actually moving slowly.
            boolean lowGround = view.direction().groundLowSpeed()
                    && GroundLowSpeedBraking.lowSpeedMotion(
                    handle.getLinearVelocity(new Vector3d()));
            // While suppressed, dynamics are cleared every tick. The first active tick after
            // suppression also resets, through the suppressed check above.
            staged.suppressed = !active || lowGround;
            if (staged.suppressed) {
                staged.resetDynamics();
            }
            if (active && !lowGround) {
                // Coming back from direct control, the previous angular-velocity, acceleration and
                // impulse samples belong to a different controller. They are dropped so derivative
                // terms do not spike on the first navigation tick.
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
                // A non-finite torque fails the whole contribution before anything is added, so
                // torqueOut is never partly written.
                if (!torque.isFinite()) {
                    return NavigationPortResult.failed();
                }
                // Torque is added to what other contributors already put in torqueOut, not
                // assigned. forceOut is never written.
                torqueOut[0] += torque.x;
                torqueOut[1] += torque.y;
                torqueOut[2] += torque.z;
            }
            // Publishing and diagnostics are deferred to the caller's commit. Diagnostics run only
            // after the staged state is live, and at most once, because the field is cleared
            // before running them.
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
        if (computerPos != null) {
            int controllerIndex = 0;
            if (level != null
                    && level.getBlockEntity(computerPos)
                    instanceof FlightControlComputerBlockEntity computer) {
                controllerIndex = computer.getControllerIndex(worldPosition);
            }

            // A controller index of 0 means the computer did not report an index, or the block
            // entity there is not a flight computer. The unindexed message is used in that case.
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

        // Free view is shown as the inverse of view lock, and only while mouse control is on.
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

        return true;
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(
            final String actionId,
            final int targetIndex) {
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
                // The seven-argument overload opens its own write scope and bumps the revision in
                // its own finally. A call through this overload therefore raises the revision at
                // least twice.
                applyRedstoneSignal(actionId, isHigh, isRisingEdge,
                        strength, null, proxyWorldPos, proxyFace);
            } finally {
                refreshFlightGate();
                // This bump is unconditional, on top of any bump refreshFlightGate made. Every
                // redstone signal therefore moves the authority revision, even when the gate
                // contents did not change. That makes commands built against the earlier revision
                // fail view.matches.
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
                    // Returning here still runs the finally block, so a handled master-switch
                    // signal also refreshes and bumps the gate.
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

}

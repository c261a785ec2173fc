/*
 * Registers every custom network payload of the flight-control mod and holds the server-side
 * handlers for the configuration edits its screens send. Each client-to-server handler queues its
 * work through the payload context, then checks the sender before changing anything. The checks
 * are finite numbers, a range validator, being within 8 blocks of the block centre, or an open
 * menu whose container id, position and server block entity still match. Menu-based editors send a
 * revision number with each edit and get back a snapshot payload that carries a status, so the
 * screen can resync after a stale or refused edit. Server-to-client payloads are passed on to
 * replaceable handler fields that start as no-ops and are swapped in through the public setters.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCThruster;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityControllerBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.CreativeFlightTerminal;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.FccSolverIterations;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.RotationControllerBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.RotationControlMode;
import ace.flight.item.CalculatorItem;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.neoforge.network.SmartVectorThrusterServerPayloadHandlers;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.DeleteCalculatorRecordPayload;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.RequestNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetAltitudeHoldGainsPayload;
import ace.flight.network.SetAngularVelocityControllerGainsPayload;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.network.SetAttitudeDisplayConfigPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlapConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetDistanceCouplerConfigPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.network.SetFccAfnInfiniteRangePayload;
import ace.flight.network.SetFccAfnPosePayload;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccAllocationPriorityPayload;
import ace.flight.network.SetFccApproachDistancePayload;
import ace.flight.network.SetFccAxialDemandPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetFccGlideAnglePayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.network.SetFccMotionDebugPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetFlightComputerModePayload;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;
import ace.flight.network.SetHudProjectorConfigPayload;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.network.SetMouseFlightControllerConfigPayload;
import ace.flight.network.SetMouseFlightDebugPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SetNavigationProfileBuilderConfigPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SetRotationControllerConfigPayload;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;
import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.ToolGunSelectionActionPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.MotionDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyChannelInput;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.redstone.RedstoneProxyEditorSessionGuard;
import ace.flight.redstone.WirelessRedstoneFrequency;
import ace.flight.remote.ProxyControllerBindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The class only holds static members and its constructor is private, so it is never instantiated.
 * The mod-bus subscription makes NeoForge call registerPayloads during payload registration.
 */
@EventBusSubscriber(modid = "create_flight_control", bus = EventBusSubscriber.Bus.MOD)
public final class FlightNetworkingNeoForge {

    /**
     * These are the sinks for the eight client-bound payloads that are not handled inline. Each
     * starts as a lambda that ignores its input, so a payload that arrives before a real handler
     * is installed, or on a side that never installs one, is dropped instead of failing. The
     * volatile modifier makes a handler set from one thread visible to the thread that later reads
     * the field to dispatch a packet.
     */
    private static volatile SonicBoomCloudHandler sonicBoomCloudHandler = (payload, context) -> {};
    private static volatile MouseFlightViewResetHandler mouseFlightViewResetHandler = (payload, context) -> {};
    private static volatile MouseFlightTargetSyncHandler mouseFlightTargetSyncHandler = (payload, context) -> {};
    private static volatile MouseFlightDebugHandler mouseFlightDebugHandler = (payload, context) -> {};
    private static volatile RedstoneProxySnapshotHandler redstoneProxySnapshotHandler = (payload, context) -> {};
    private static volatile NavigationProfileBuilderSnapshotHandler navigationProfileBuilderSnapshotHandler = (payload, context) -> {};
    private static volatile NavigationProfileBuilderAfnChannelHandler navigationProfileBuilderAfnChannelHandler = (payload, context) -> {};
    private static volatile NavigationTerminalSnapshotHandler navigationTerminalSnapshotHandler = (payload, context) -> {};

    private FlightNetworkingNeoForge() {
    }

    /**
     * Refuses null with IllegalArgumentException, so the field can never hold null and the
     * dispatch method needs no null check. Each of the following setters applies the same rule to
     * its own field.
     */
    public static void setSonicBoomCloudHandler(SonicBoomCloudHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        sonicBoomCloudHandler = handler;
    }

    public static void setMouseFlightViewResetHandler(MouseFlightViewResetHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightViewResetHandler = handler;
    }

    public static void setMouseFlightTargetSyncHandler(MouseFlightTargetSyncHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightTargetSyncHandler = handler;
    }

    public static void setMouseFlightDebugHandler(MouseFlightDebugHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightDebugHandler = handler;
    }

    public static void setRedstoneProxySnapshotHandler(RedstoneProxySnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        redstoneProxySnapshotHandler = handler;
    }

    public static void setNavigationProfileBuilderSnapshotHandler(NavigationProfileBuilderSnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationProfileBuilderSnapshotHandler = handler;
    }

    public static void setNavigationProfileBuilderAfnChannelHandler(NavigationProfileBuilderAfnChannelHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationProfileBuilderAfnChannelHandler = handler;
    }

    public static void setNavigationTerminalSnapshotHandler(NavigationTerminalSnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationTerminalSnapshotHandler = handler;
    }

    /**
     * Tells the controller's current owner to reset their mouse-flight view. On a client-side
     * level, or when getLevel() gives null, the instanceof ServerLevel test fails and the method
     * returns at once. At most one player gets the packet: the one MouseFlightControlAuthority
     * reports as owner. With no owner, nothing is sent. The payload carries only the block
     * position, so the receiver identifies the controller by that position alone.
     */
    public static void sendMouseFlightViewReset(MouseFlightControllerBlockEntity controller) {
        if (!(controller.getLevel() instanceof ServerLevel)) {
            return;
        }

        ServerPlayer owner = MouseFlightControlAuthority.owner(controller);
        if (owner == null) {
            return;
        }

        ResetMouseFlightViewPayload payload = new ResetMouseFlightViewPayload(controller.getBlockPos());
        PacketDistributor.sendToPlayer(owner, payload);
    }

    /**
     * Sends one player the server's current rebase state: the revision, the follow-nose flag and
     * the direction. If any direction component is NaN or infinite, the send is skipped entirely,
     * so the client never receives a non-finite target. Each component is narrowed from double to
     * float for the payload, which keeps about seven significant digits; for example, 0.123456789
     * arrives as roughly 0.12345679.
     */
    private static void sendMouseFlightTargetSync(ServerPlayer player,
                                                  MouseFlightControllerBlockEntity controller,
                                                  MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync) {
        if (!Double.isFinite(sync.directionX()) || !Double.isFinite(sync.directionY())
                || !Double.isFinite(sync.directionZ())) {
            return;
        }
        SyncMouseFlightTargetPayload payload = new SyncMouseFlightTargetPayload(
                controller.getBlockPos(),
                sync.revision(),
                sync.followNose(),
                (float) sync.directionX(),
                (float) sync.directionY(),
                (float) sync.directionZ()
        );
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Builds one registrar and chains every payload type with its stream codec and handler. For
     * playToServer entries, the server decodes packets that clients send. For playToClient
     * entries, the client decodes packets that the server sends. A payload type that is not listed
     * here can be neither sent nor received. Most server handlers are method references to the
     * methods below. A few short ones are inline lambdas, which still queue their work through
     * context.enqueueWork.
     */
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the version that all the payloads below are registered
        // under. Both ends register these channels with the same string.
        event.registrar("create_flight_control_proxy_controller_inputs_v18")
                .playToServer(SetAttitudeDisplayConfigPayload.TYPE, SetAttitudeDisplayConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetAttitudeDisplayConfig)
                .playToServer(SetAttitudeHoldConfigPayload.TYPE, SetAttitudeHoldConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetConfig)
                .playToServer(SetMouseFlightControllerConfigPayload.TYPE, SetMouseFlightControllerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetMouseFlightControllerConfig)
                .playToServer(SetMouseFlightTargetPayload.TYPE, SetMouseFlightTargetPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetMouseFlightTarget)
                .playToServer(SetAltitudeHoldGainsPayload.TYPE, SetAltitudeHoldGainsPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetAltitudeGains)
                .playToServer(SetHudProjectorConfigPayload.TYPE, SetHudProjectorConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetHudProjectorConfig)
                .playToServer(SetVelocityCouplerConfigPayload.TYPE, SetVelocityCouplerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetVelocityCouplerConfig)
                .playToServer(SetDistanceCouplerConfigPayload.TYPE, SetDistanceCouplerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetDistanceCouplerConfig)
                .playToServer(SetAngularVelocityCouplerConfigPayload.TYPE, SetAngularVelocityCouplerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetAngularVelocityCouplerConfig)
                .playToServer(SetRotationControllerConfigPayload.TYPE, SetRotationControllerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetRotationControllerConfig)
                .playToServer(SetAngularVelocityControllerGainsPayload.TYPE, SetAngularVelocityControllerGainsPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetAngularVelocityControllerGains)
                .playToServer(SetCreativeFlightControlComputerConfigPayload.TYPE, SetCreativeFlightControlComputerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetCreativeFlightControlComputerConfig)
                .playToServer(SetCreativeFlapConfigPayload.TYPE, SetCreativeFlapConfigPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // Flap config is accepted only when all of these hold: the player's open menu
                    // is the creative flight computer menu at this position, it is not in
                    // flap-binding selection, it is still valid, and its server block entity is
                    // the same object the level now holds at that position. The identity
                    // comparison rejects a menu still pointing at a block entity that has since
                    // been replaced. The null test stops a menu with no server block entity from
                    // matching a position that also holds none.
                    Player player = context.player();
                    if (player.containerMenu instanceof CreativeFlightControlComputerMenu menu
                            && !menu.isFlapBindingSelection()
                            && menu.getBlockPos().equals(payload.pos())
                            && menu.stillValid(player)
                            && menu.getServerBlockEntity() != null
                            && menu.getServerBlockEntity() == player.level().getBlockEntity(payload.pos())) {
                        // No numeric check happens here; payload.config() goes to the decorative
                        // flaps exactly as received.
                        menu.getServerBlockEntity().getDecorativeFlaps().config(payload.config());
                    }
                }))
                .playToServer(SetFlightComputerModePayload.TYPE, SetFlightComputerModePayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetFlightComputerMode)
                .playToServer(RequestOpenFccAfnConfigPayload.TYPE, RequestOpenFccAfnConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRequestOpenFccAfnConfig)
                .playToServer(RequestOpenFccMainMenuPayload.TYPE, RequestOpenFccMainMenuPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRequestOpenFccMainMenu)
                .playToServer(SetFccSolverIterationsPayload.TYPE, SetFccSolverIterationsPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccSolverIterations)
                .playToServer(SetFccAllocationPriorityPayload.TYPE, SetFccAllocationPriorityPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAllocationPriority)
                .playToServer(SetFccFlightHeightPayload.TYPE, SetFccFlightHeightPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccFlightHeight)
                .playToServer(SetFccCruiseHeightPayload.TYPE, SetFccCruiseHeightPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccCruiseHeight)
                .playToServer(RequestFccFixedWingPagePayload.TYPE, RequestFccFixedWingPagePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestFccFixedWingPage)
                .playToServer(SetFccAxialDemandPayload.TYPE, SetFccAxialDemandPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAxialDemand)
                .playToServer(SetFccApproachDistancePayload.TYPE, SetFccApproachDistancePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccApproachDistance)
                .playToServer(SetFccGlideAnglePayload.TYPE, SetFccGlideAnglePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccGlideAngle)
                .playToServer(SetFccLandingPitchPayload.TYPE, SetFccLandingPitchPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccLandingPitch)
                .playToServer(SetFccClimbAnglePayload.TYPE, SetFccClimbAnglePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccClimbAngle)
                .playToServer(SetFccAirframeModePayload.TYPE, SetFccAirframeModePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAirframeMode)
                .playToServer(SetFccAfnEnabledPayload.TYPE, SetFccAfnEnabledPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnEnabled)
                .playToServer(SetFccAfnPosePayload.TYPE, SetFccAfnPosePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnPose)
                .playToServer(SetFccAfnInfiniteRangePayload.TYPE, SetFccAfnInfiniteRangePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnInfiniteRange)
                .playToServer(SetGyroscopicPropellerConfigPayload.TYPE, SetGyroscopicPropellerConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetGyroscopicPropellerConfig)
                .playToServer(SetSmartVectorThrusterFlamePayload.TYPE, SetSmartVectorThrusterFlamePayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlame)
                .playToServer(SetSmartVectorThrusterHalfAnglePayload.TYPE, SetSmartVectorThrusterHalfAnglePayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterHalfAngle)
                .playToServer(SetSmartVectorThrusterFlameModePayload.TYPE, SetSmartVectorThrusterFlameModePayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameMode)
                .playToServer(SetSmartVectorThrusterFlameColorPayload.TYPE, SetSmartVectorThrusterFlameColorPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameColor)
                .playToServer(SetSmartVectorThrusterFlameLengthPayload.TYPE, SetSmartVectorThrusterFlameLengthPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameLength)
                .playToServer(SetSmartVectorThrusterSoundVolumePayload.TYPE, SetSmartVectorThrusterSoundVolumePayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSoundVolume)
                .playToServer(SetSmartVectorThrusterNozzleRotationSpeedPayload.TYPE, SetSmartVectorThrusterNozzleRotationSpeedPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterNozzleRotationSpeed)
                .playToServer(SetSmartVectorThrusterSmallIdleAnglesPayload.TYPE, SetSmartVectorThrusterSmallIdleAnglesPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSmallIdleAngles)
                .playToServer(SetSmartVectorThrusterThrustLimitPayload.TYPE, SetSmartVectorThrusterThrustLimitPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterThrustLimit)
                .playToServer(SetIntegratedSailSettingsPayload.TYPE, SetIntegratedSailSettingsPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // Sail settings are matched only by container id. The open menu must be an
                    // IntegratedSailMenu whose containerId equals the payload's, so a packet meant
                    // for a screen that has since been closed or replaced is ignored. The menu
                    // receives the player along with the values.
                    Player player = context.player();
                    if (player.containerMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
                        menu.applySettings(player, payload.defaultEnabled(), payload.mode());
                    }
                }))
                .playToServer(SetIntegratedSailDefaultEnabledPayload.TYPE, SetIntegratedSailDefaultEnabledPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // Uses the same container-id gate as the full sail settings payload, but
                    // forwards only the default-enabled flag.
                    Player player = context.player();
                    if (player.containerMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
                        menu.applyDefaultEnabled(player, payload.defaultEnabled());
                    }
                }))
                .playToServer(SetSmartVectorThrusterDefaultEnabledPayload.TYPE, SetSmartVectorThrusterDefaultEnabledPayload.STREAM_CODEC, SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterDefaultEnabled)
                .playToServer(RequestNavigationProfileBuilderSnapshotPayload.TYPE, RequestNavigationProfileBuilderSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRequestNavigationProfileBuilderSnapshot)
                .playToServer(SetNavigationProfileBuilderConfigPayload.TYPE, SetNavigationProfileBuilderConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetNavigationProfileBuilderConfig)
                .playToServer(CaptureNavigationProfileBuilderAfnChannelPayload.TYPE, CaptureNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleCaptureNavigationProfileBuilderAfnChannel)
                .playToServer(RequestNavigationTerminalSnapshotPayload.TYPE, RequestNavigationTerminalSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRequestNavigationTerminalSnapshot)
                .playToServer(SetNavigationTerminalConfigPayload.TYPE, SetNavigationTerminalConfigPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetNavigationTerminalConfig)
                .playToServer(RequestRedstoneProxyEditorSnapshotPayload.TYPE, RequestRedstoneProxyEditorSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRequestRedstoneProxyEditorSnapshot)
                .playToServer(SetRedstoneProxyMappingsPayload.TYPE, SetRedstoneProxyMappingsPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSetRedstoneProxyMappings)
                .playToServer(RemoveRedstoneProxyLinkPayload.TYPE, RemoveRedstoneProxyLinkPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRemoveRedstoneProxyLink)
                .playToServer(DeleteCalculatorRecordPayload.TYPE, DeleteCalculatorRecordPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // Dead players and spectators cannot delete calculator records. The stack is
                    // taken from the hand named in the payload rather than found by searching, so
                    // only what is held in that hand can be affected.
                    Player player = context.player();
                    if (!player.isAlive() || player.isSpectator()) {
                        return;
                    }
                    ItemStack stack = player.getItemInHand(payload.hand());
                    if (CalculatorItem.delete(stack, payload.calculatorId(), payload.recordId())) {
                        // The inventory is marked changed and the inventory menu rebroadcast only
                        // when CalculatorItem.delete returns true. A call that returns false sends
                        // nothing back.
                        player.getInventory().setChanged();
                        player.inventoryMenu.broadcastChanges();
                    }
                }))
                .playToServer(ToolGunSelectionActionPayload.TYPE, ToolGunSelectionActionPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleToolGunSelectionAction)

                .playToClient(SonicBoomCloudPayload.TYPE, SonicBoomCloudPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleSonicBoomCloud)
                .playToClient(ResetMouseFlightViewPayload.TYPE, ResetMouseFlightViewPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleMouseFlightViewReset)
                .playToClient(SyncMouseFlightTargetPayload.TYPE, SyncMouseFlightTargetPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleMouseFlightTargetSync)
                .playToClient(SetFccMotionDebugPayload.TYPE, SetFccMotionDebugPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> MotionDiagnostics.setClientEnabled(payload.enabled())))
                .playToClient(SetMouseFlightDebugPayload.TYPE, SetMouseFlightDebugPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleMouseFlightDebug)
                .playToClient(SyncNavigationProfileBuilderSnapshotPayload.TYPE, SyncNavigationProfileBuilderSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleNavigationProfileBuilderSnapshot)
                .playToClient(SyncNavigationProfileBuilderAfnChannelPayload.TYPE, SyncNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleNavigationProfileBuilderAfnChannel)
                .playToClient(SyncNavigationTerminalSnapshotPayload.TYPE, SyncNavigationTerminalSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleNavigationTerminalSnapshot)
                .playToClient(SyncRedstoneProxyEditorSnapshotPayload.TYPE, SyncRedstoneProxyEditorSnapshotPayload.STREAM_CODEC, FlightNetworkingNeoForge::handleRedstoneProxySnapshot);
    }

    /**
     * Client-bound dispatch only forwards to whatever handler was last installed through the
     * matching setter; none of these methods calls enqueueWork itself. Any scheduling onto the
     * game thread is therefore up to the installed handler. The volatile field is read on each
     * packet, so a handler swapped in later takes effect from the next packet.
     */
    private static void handleSonicBoomCloud(SonicBoomCloudPayload payload, IPayloadContext context) {
        sonicBoomCloudHandler.handle(payload, context);
    }

    private static void handleMouseFlightViewReset(ResetMouseFlightViewPayload payload, IPayloadContext context) {
        mouseFlightViewResetHandler.handle(payload, context);
    }

    private static void handleMouseFlightTargetSync(SyncMouseFlightTargetPayload payload, IPayloadContext context) {
        mouseFlightTargetSyncHandler.handle(payload, context);
    }

    private static void handleMouseFlightDebug(SetMouseFlightDebugPayload payload, IPayloadContext context) {
        mouseFlightDebugHandler.handle(payload, context);
    }

    private static void handleRedstoneProxySnapshot(SyncRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context) {
        redstoneProxySnapshotHandler.handle(payload, context);
    }

    private static void handleNavigationProfileBuilderSnapshot(
            SyncNavigationProfileBuilderSnapshotPayload payload,
            IPayloadContext context
    ) {
        navigationProfileBuilderSnapshotHandler.handle(payload, context);
    }

    private static void handleNavigationProfileBuilderAfnChannel(
            SyncNavigationProfileBuilderAfnChannelPayload payload,
            IPayloadContext context
    ) {
        navigationProfileBuilderAfnChannelHandler.handle(payload, context);
    }

    private static void handleNavigationTerminalSnapshot(
            SyncNavigationTerminalSnapshotPayload payload,
            IPayloadContext context
    ) {
        navigationTerminalSnapshotHandler.handle(payload, context);
    }

    /**
     * Handles attitude hold settings. Non-finite kp or kd drops the whole packet before any
     * lookup. Mode and facing arrive as control indices and are turned into enums with
     * fromControlIndex before the block entity receives them.
     */
    private static void handleSetConfig(SetAttitudeHoldConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!Double.isFinite(payload.kp()) || !Double.isFinite(payload.kd())) return;
            // The squared distance from the player to the block centre must not exceed 64, which
            // means 8 blocks. A player offset (6, 5, 0) from the centre gives 36 + 25 = 61 and
            // passes; an offset of (6, 6, 0) gives 72 and the packet is ignored. Every
            // position-based handler below uses this same 8-block test.
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            // A position that holds some other block entity, or none, fails the instanceof test,
            // and the packet is dropped without a reply.
            if (blockEntity instanceof AttitudeHoldBlockEntity be) {
                be.setConfig(payload.kp(), payload.kd(), AttitudeHoldMode.fromControlIndex(payload.modeIndex()), BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()), payload.defaultEnabled());
            }
        });
    }

    /**
     * Handles mouse flight controller settings with only the 8-block range test. The many gains,
     * limits and offsets are not checked for being finite here and are passed as received. resolve
     * turns the block entity at the position into a MouseFlightControllerBlockEntity, or null,
     * which ends the handler.
     */
    private static void handleSetMouseFlightControllerConfig(SetMouseFlightControllerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(payload.pos()));
            if (blockEntity != null) {
                // When the resolved controller is a CreativeFlightTerminal, being in range is not
                // enough. The player must also have a MouseFlightControllerMenu open on this exact
                // position, and it must still be valid; otherwise the packet is dropped.
                if (blockEntity instanceof CreativeFlightTerminal) {
                    if (!(player.containerMenu instanceof MouseFlightControllerMenu menu)
                            || !menu.getBlockPos().equals(payload.pos())
                            || !menu.stillValid(player)) {
                        return;
                    }
                }
                blockEntity.setConfig(payload.defaultEnabled(), BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()), payload.mouseSensitivity(), payload.maxAimAngleDegrees(),
                        payload.pitchKp(), payload.pitchKd(), payload.yawKp(), payload.yawKd(), payload.rollKp(), payload.rollKd(),
                        payload.maxPitchAcceleration(), payload.maxYawAcceleration(), payload.maxRollAcceleration(),
                        payload.maxBankDegrees(), payload.aggressiveTurnDegrees(), payload.noseCrosshairDistance(),
                        payload.maxPitchVelocity(), payload.maxYawVelocity(), payload.maxRollVelocity(),
                        payload.redstonePitchKp(), payload.redstonePitchKd(), payload.redstoneYawKp(), payload.redstoneYawKd(),
                        payload.redstoneRollKp(), payload.redstoneRollKd(), payload.redstoneMaxPitchVelocity(),
                        payload.redstoneMaxYawVelocity(), payload.redstoneMaxRollVelocity(), payload.sableCameraCenterYOffset(),
                        payload.mouseTargetYOffset(), payload.syncRedstoneMaxAngularVelocity());
            }
        });
    }

    /**
     * Handles the stream of aim directions from a mouse-flight client. Non-finite components are
     * rejected first, then the sender must be a ServerPlayer and a controller must resolve at the
     * position. Unlike the config handlers, this one has no distance test; who may steer is
     * decided by the lease logic in MouseFlightControlAuthority.
     */
    private static void handleSetMouseFlightTarget(SetMouseFlightTargetPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!isFinite(payload.directionX()) || !isFinite(payload.directionY()) || !isFinite(payload.directionZ())) return;
            if (!(context.player() instanceof ServerPlayer player)) return;
            var blockEntity = MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(payload.pos()));
            if (blockEntity == null) return;

            // A near-zero direction is treated as a release rather than an aim. Length squared
            // below 1e-8 means length below 1e-4; for example, (0.00005, 0, 0) gives 2.5e-9. The
            // controller's target is cleared only when releaseTarget returns true for this player.
            // Either way, the packet sets no direction.
            double lengthSquared = payload.directionX() * payload.directionX()
                    + payload.directionY() * payload.directionY()
                    + payload.directionZ() * payload.directionZ();
            if (lengthSquared < 1.0e-8D) {
                if (MouseFlightControlAuthority.releaseTarget(player, blockEntity)) {
                    blockEntity.clearTargetDirection();
                }
                return;
            }

            // acceptTarget decides whether this player may steer. REJECTED drops the packet.
            // CLAIMED means the lease began with this packet: the controller records the direction
            // as a new baseline, and the player is sent the resulting sync state instead of having
            // the direction applied as an ordinary update.
            MouseFlightControlAuthority.TargetLeaseResult leaseResult = MouseFlightControlAuthority.acceptTarget(player, blockEntity);
            if (leaseResult == MouseFlightControlAuthority.TargetLeaseResult.REJECTED) return;
            if (leaseResult == MouseFlightControlAuthority.TargetLeaseResult.CLAIMED) {
                MouseFlightControllerBlockEntity.MouseTargetRebaseSync baseline =
                        blockEntity.beginMouseTargetLease(payload.directionX(), payload.directionY(), payload.directionZ());
                sendMouseFlightTargetSync(player, blockEntity, baseline);
                return;
            }
            // While the rebase state gates the client direction, incoming aims are not applied.
            // refreshMouseTargetDuringRebase runs on every such packet. A client whose
            // appliedRevision differs from the server revision is sent the sync again and nothing
            // else happens. When the revision matches and followNose is false, that revision is
            // acknowledged; when followNose is true, the packet changes nothing further.
            MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync = blockEntity.mouseTargetRebaseSync();
            if (sync.gatesClientDirection()) {
                blockEntity.refreshMouseTargetDuringRebase();
                if (payload.appliedRevision() != sync.revision()) {
                    sendMouseFlightTargetSync(player, blockEntity, sync);
                    return;
                }
                if (!sync.followNose()) {
                    blockEntity.acknowledgeMouseTargetRebase(payload.appliedRevision());
                }
                return;
            }
            // This is the path for a held lease with no gating rebase: the client direction
            // becomes the controller's target.
            blockEntity.setTargetDirection(payload.directionX(), payload.directionY(), payload.directionZ(),
                    leaseResult == MouseFlightControlAuthority.TargetLeaseResult.CLAIMED);
        });
    }

    /**
     * Handles altitude hold settings. Besides finite gains and a finite preset altitude, the
     * capture delay and the preset step must be finite and not negative. A value of 0 passes for
     * both, while -0.5 for either one drops the packet.
     */
    private static void handleSetAltitudeGains(SetAltitudeHoldGainsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.kp()) || !isFinite(payload.kd()) || !isFinite(payload.presetAltitude())
                    || !isFinite(payload.holdCurrentCaptureDelaySeconds()) || payload.holdCurrentCaptureDelaySeconds() < 0.0
                    || !isFinite(payload.presetAltitudeStep()) || payload.presetAltitudeStep() < 0.0) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AltitudeHoldBlockEntity be) {
                be.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.mode(),
                        payload.hasSetAltitude(), payload.presetAltitude(), payload.holdCurrentCaptureDelaySeconds(),
                        payload.presetAltitudeStep());
            }
        });
    }

    /**
     * Handles HUD projector placement and scale. The three doubles must be finite, with no range
     * limit here. The facing arrives as an index and is mapped through
     * BodyForwardFacing.fromControlIndex.
     */
    private static void handleSetHudProjectorConfig(SetHudProjectorConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.projectionHeight()) || !isFinite(payload.projectionDepth()) || !isFinite(payload.hudScale())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof HudProjectorBlockEntity be) {
                be.setConfig(payload.projectionHeight(), payload.projectionDepth(), payload.hudScale(), BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()));
            }
        });
    }

    /**
     * Handles attitude display geometry plus two visibility toggles. Only the three doubles are
     * checked; the booleans pass straight through.
     */
    private static void handleSetAttitudeDisplayConfig(SetAttitudeDisplayConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.displayHeight()) || !isFinite(payload.displayScale()) || !isFinite(payload.groundPlaneHeight())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AttitudeDisplayBlockEntity be) {
                be.setConfig(payload.displayHeight(), payload.displayScale(), payload.groundPlaneHeight(),
                        payload.showGroundPlane(), payload.showAxes());
            }
        });
    }

    /**
     * Handles velocity coupler gains and speed limits per axis, with separate limits for the
     * positive and negative directions. A single non-finite value among the twelve doubles
     * discards the whole update, so the coupler never receives part of a config.
     */
    private static void handleSetVelocityCouplerConfig(SetVelocityCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.kpX()) || !isFinite(payload.kpY()) || !isFinite(payload.kpZ())
                    || !isFinite(payload.kdX()) || !isFinite(payload.kdY()) || !isFinite(payload.kdZ())
                    || !isFinite(payload.maxVxPos()) || !isFinite(payload.maxVxNeg())
                    || !isFinite(payload.maxVyPos()) || !isFinite(payload.maxVyNeg())
                    || !isFinite(payload.maxVzPos()) || !isFinite(payload.maxVzNeg())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof VelocityCouplerBlockEntity be) {
                be.setConfig(payload.defaultEnabled(), payload.kpX(), payload.kpY(), payload.kpZ(),
                        payload.kdX(), payload.kdY(), payload.kdZ(),
                        payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(), payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg());
            }
        });
    }

    private static void handleSetDistanceCouplerConfig(SetDistanceCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.kp()) || !isFinite(payload.kd()) || !isFinite(payload.lowerDistance()) || !isFinite(payload.upperDistance())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof DistanceCouplerBlockEntity be) {
                be.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.lowerDistance(), payload.upperDistance(),
                        payload.invertedRange(), DistanceCouplerBlockEntity.DistanceMode.byId(payload.distanceMode()));
            }
        });
    }


    /**
     * Has the same shape as the velocity coupler handler, with angular rate limits in place of
     * speed limits. All twelve doubles must be finite.
     */
    private static void handleSetAngularVelocityCouplerConfig(SetAngularVelocityCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!isFinite(payload.kpX()) || !isFinite(payload.kpY()) || !isFinite(payload.kpZ())
                    || !isFinite(payload.kdX()) || !isFinite(payload.kdY()) || !isFinite(payload.kdZ())
                    || !isFinite(payload.maxWxPos()) || !isFinite(payload.maxWxNeg())
                    || !isFinite(payload.maxWyPos()) || !isFinite(payload.maxWyNeg())
                    || !isFinite(payload.maxWzPos()) || !isFinite(payload.maxWzNeg())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AngularVelocityCouplerBlockEntity be) {
                be.setConfig(payload.defaultEnabled(), payload.kpX(), payload.kpY(), payload.kpZ(),
                        payload.kdX(), payload.kdY(), payload.kdZ(),
                        payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(), payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg());
            }
        });
    }

    /**
     * Rotation controller gains, mode and redstone switching; the block entity keeps the previous
     * gain for a non-finite one. The creative controller is a RotationControllerBlockEntity too.
     */
    private static void handleSetRotationControllerConfig(SetRotationControllerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof RotationControllerBlockEntity be) {
                // The mode index maps through RotationControlMode.fromControlIndex; the redstone
                // switching flag passes through unchanged.
                be.setConfig(payload.kp(), payload.kd(), RotationControlMode.fromControlIndex(payload.modeIndex()), payload.allowRedstoneModeSwitching());
            }
        });
    }

    /**
     * Angular velocity controller gains; the block entity keeps the previous gain for a non-finite one.
     */
    private static void handleSetAngularVelocityControllerGains(SetAngularVelocityControllerGainsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AngularVelocityControllerBlockEntity be) {
                be.setGains(payload.kp(), payload.kd());
            }
        });
    }

    /**
     * Creative flight computer settings pass two gates. First, the open
     * CreativeFlightControlComputerMenu must be on this position, still valid, and hold the same
     * block entity object the level has there. Second, the 8-block distance test applies. In
     * between, thirty-one doubles must all be finite before any setter runs.
     */
    private static void handleSetCreativeFlightControlComputerConfig(SetCreativeFlightControlComputerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player.containerMenu instanceof CreativeFlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)
                    || menu.getServerBlockEntity() != player.level().getBlockEntity(payload.pos())) return;
            if (!finite(payload.attitudeKp(), payload.attitudeKd(),
                    payload.altitudeKp(), payload.altitudeKd(), payload.presetAltitude(),
                    payload.velocityKpX(), payload.velocityKpY(), payload.velocityKpZ(),
                    payload.velocityKdX(), payload.velocityKdY(), payload.velocityKdZ(),
                    payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(), payload.maxVyNeg(),
                    payload.maxVzPos(), payload.maxVzNeg(),
                    payload.angularKpX(), payload.angularKpY(), payload.angularKpZ(),
                    payload.angularKdX(), payload.angularKdY(), payload.angularKdZ(),
                    payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(), payload.maxWyNeg(),
                    payload.maxWzPos(), payload.maxWzNeg(), payload.sonicBoomSpeedThreshold(),
                    payload.sonicBoomVolumeMultiplier())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof CreativeFlightControlComputerBlockEntity be) {
                // The write scope is opened before the first setter and closed by
                // try-with-resources after the last, even if one of them throws. The fixed-wing
                // config, the computer default flag and the main config are therefore all written
                // inside a single NavigationControlCommitFence scope.
                try (var ignored = NavigationControlCommitFence.writeScope()) {
                    be.setFixedWingConfig(payload.fixedWing());
                    be.setComputerDefaultEnabled(payload.computerDefaultEnabled());
                    be.setConfig(
                            payload.attitudeDefaultEnabled(), payload.attitudeMode(), payload.bodyForwardFacing(), payload.attitudeKp(), payload.attitudeKd(),
                            payload.altitudeDefaultEnabled(), payload.altitudeMode(), payload.altitudeHasSetAltitude(), payload.altitudeKp(), payload.altitudeKd(), payload.presetAltitude(),
                            payload.velocityDefaultEnabled(), payload.velocityKpX(), payload.velocityKpY(), payload.velocityKpZ(),
                            payload.velocityKdX(), payload.velocityKdY(), payload.velocityKdZ(),
                            payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(), payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg(),
                            payload.angularDefaultEnabled(), payload.angularKpX(), payload.angularKpY(), payload.angularKpZ(),
                            payload.angularKdX(), payload.angularKdY(), payload.angularKdZ(),
                            payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(), payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg(),
                            payload.considerGravity(),
                            payload.sonicBoomEnabled(), payload.sonicBoomSpeedThreshold(), payload.sonicBoomVolumeMultiplier());
                }
            }
        });
    }

    /**
     * Sets the solver iteration count after FccSolverIterations.valid accepts it. The player must
     * have a FlightControlComputerMenu open on this position, and it must still be valid. The
     * block entity is then looked up again from the level, marked changed so the level saves it,
     * and sendData is called. Most FCC handlers below follow the same order: validate, check the
     * menu, set, setChanged, sendData.
     */
    private static void handleSetFccSolverIterations(
            SetFccSolverIterationsPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FccSolverIterations.valid(payload.iterations())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setSolverIterations(payload.iterations());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The priority id is not checked before AllocationPriority.fromId, which receives it as sent.
     */
    private static void handleSetFccAllocationPriority(
            SetFccAllocationPriorityPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setAllocationPriority(AllocationPriority.fromId(payload.priority()));
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * FixedWingFlightHeights.valid checks the meters value first. The takeoff flag is passed to
     * the setter together with it.
     */
    private static void handleSetFccFlightHeight(
            SetFccFlightHeightPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingFlightHeights.valid(payload.meters())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingFlightHeight(payload.takeoff(), payload.meters());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The cruise height is written, saved and resynced only when it differs from the current
     * value, so sending the same height again produces no update and no refresh. After a change,
     * the menu that passed the gate refreshes its cruise view through refreshFixedWingCruise.
     */
    private static void handleSetFccCruiseHeight(
            SetFccCruiseHeightPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingCruise.validHeight(payload.height())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                if (cc.getFixedWingCruiseHeight() != payload.height()) {
                    cc.setFixedWingCruiseHeight(payload.height());
                    cc.setChanged();
                    cc.sendData();
                    menu.refreshFixedWingCruise();
                }
            }
        });
    }

    /**
     * Records on the open menu whether its fixed-wing page is showing. The menu must match the
     * container id as well as the position. Nothing on the block entity changes.
     */
    private static void handleRequestFccFixedWingPage(
            RequestFccFixedWingPagePayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.containerMenu instanceof FlightControlComputerMenu menu
                    && menu.containerId == payload.containerId()
                    && menu.getBlockPos().equals(payload.pos())
                    && menu.stillValid(player)) {
                menu.setFixedWingPageActive(payload.active());
            }
        });
    }

    /**
     * The centi value is checked by FixedWingAxialDemand.valid and stored together with the
     * braking flag. Unlike most FCC handlers, this one also requires the menu's containerId to
     * equal the payload's.
     */
    private static void handleSetFccAxialDemand(
            SetFccAxialDemandPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingAxialDemand.valid(payload.centi())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || menu.containerId != payload.containerId()
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingAxialDemand(payload.braking(), payload.centi());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The validated meters are stored through setFixedWingStabilizationDistance.
     */
    private static void handleSetFccApproachDistance(
            SetFccApproachDistancePayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingApproachDistance.valid(payload.meters())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingStabilizationDistance(payload.meters());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * Landing pitch is accepted by either computer type. The handler first tries a
     * FlightControlComputerMenu at this position; if that menu or its block entity does not match,
     * it falls through to a CreativeFlightControlComputerMenu at the same position. Both paths
     * check the same degrees value beforehand.
     */
    private static void handleSetFccLandingPitch(
            SetFccLandingPitchPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingLandingPitch.valid(payload.degrees())) return;
            if (player.containerMenu instanceof FlightControlComputerMenu menu
                    && menu.getBlockPos().equals(payload.pos())
                    && menu.stillValid(player)) {
                var blockEntity = player.level().getBlockEntity(payload.pos());
                if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                    cc.setFixedWingLandingPitchDegrees(payload.degrees());
                    cc.setChanged();
                    cc.sendData();
                    // Returning here ends the handler once the standard computer has taken the
                    // value.
                    return;
                }
            }
            if (player.containerMenu instanceof CreativeFlightControlComputerMenu menu
                    && menu.getBlockPos().equals(payload.pos())
                    && menu.stillValid(player)) {
                var blockEntity = player.level().getBlockEntity(payload.pos());
                if (blockEntity instanceof CreativeFlightControlComputerBlockEntity cc) {
                    cc.setFixedWingLandingPitchDegrees(payload.degrees());
                }
            }
        });
    }

    /**
     * The glide angle is checked by FixedWingGlideAngle.valid, then stored, saved and synced in
     * the usual FCC order.
     */
    private static void handleSetFccGlideAngle(
            SetFccGlideAnglePayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingGlideAngle.valid(payload.degrees())) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingGlideDegrees(payload.degrees());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The climb angle is range-checked inline as 0 to 60 degrees inclusive: 60 is applied, while
     * 61 or -1 is dropped.
     */
    private static void handleSetFccClimbAngle(SetFccClimbAnglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (payload.degrees() < 0 || payload.degrees() > 60) return;
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingClimbDegrees(payload.degrees());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * Changes the airframe mode, converting the id with FccAirframeMode.fromId. After the block
     * entity is synced, the menu that passed the gate refreshes its fixed-wing page.
     */
    private static void handleSetFccAirframeMode(
            SetFccAirframeModePayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setAirframeMode(FccAirframeMode.fromId(payload.mode()));
                cc.setChanged();
                cc.sendData();
                menu.refreshFixedWingPage();
            }
        });
    }

    /**
     * Sets mode, debug, test and sonic boom settings on the standard computer. The gate is the
     * 8-block range test rather than an open menu. Only the two sonic boom numbers are checked for
     * being finite.
     */
    private static void handleSetFlightComputerMode(SetFlightComputerModePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!finite(payload.sonicBoomSpeedThreshold(), payload.sonicBoomVolumeMultiplier())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setMode(payload.mode());
                // debugTargetIndex is clamped into DEBUG_UNIT_TARGETS. With, say, 4 entries, -3
                // becomes 0, 2 stays 2 and 9 becomes 3.
                cc.debugTargetIndex = Math.max(0, Math.min(FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length - 1, payload.debugTargetIndex()));
                cc.debugApplyForces = payload.applyForces();
                cc.workDryRun = payload.workDryRun();
                cc.considerGravity = payload.considerGravity();
                cc.setWorking(payload.working());
                cc.setSonicBoomSettings(payload.sonicBoomEnabled(), payload.sonicBoomSpeedThreshold(), payload.sonicBoomVolumeMultiplier());
                // A run-all-tests request is honoured only if the computer is working after the
                // setWorking call above, so that call must come first. When honoured, allTestsRan
                // is cleared and runAllTestsRequested is set on the block entity.
                if (payload.runAllTests() && cc.working) {
                    cc.allTestsRan = false;
                    cc.runAllTestsRequested = true;
                }
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * Sets reverse permission on a thruster. It applies only when the block entity is an
     * IFCCThruster that supports the reverse option and reports isFCCLinked; every other case is
     * ignored.
     */
    private static void handleSetGyroscopicPropellerConfig(SetGyroscopicPropellerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64.0) return;
            var blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof IFCCThruster thruster && thruster.supportsFCCReverseConfig() && thruster.isFCCLinked()) {
                thruster.setFCCReverseAllowed(payload.allowReverse());
            }
        });
    }

    /**
     * Opens the AFN configuration screen for a computer. Nothing happens unless the sender is a
     * ServerPlayer and PlatformHooks.isAfnInstalled() is true. The host comes from a creative
     * computer menu with the payload's container id, if that menu is valid and its block entity is
     * still what the level holds at its position. Otherwise it comes from a standard computer menu
     * that passes activeFlightControlComputerMenu.
     */
    private static void handleRequestOpenFccAfnConfig(
            RequestOpenFccAfnConfigPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !PlatformHooks.isAfnInstalled()) return;
            FccAfnHost blockEntity;
            if (player.containerMenu instanceof CreativeFlightControlComputerMenu creative
                    && creative.containerId == payload.containerId()
                    && creative.stillValid(player)
                    && creative.getServerBlockEntity() != null
                    && player.level().getBlockEntity(creative.getBlockPos()) == creative.getServerBlockEntity()) {
                blockEntity = creative.getServerBlockEntity();
            } else {
                FlightControlComputerMenu menu = activeFlightControlComputerMenu(player, payload.containerId());
                if (menu == null) {
                    return;
                }
                blockEntity = menu.getServerBlockEntity();
            }
            // openMenu replaces the player's current container with the AFN menu, built around the
            // chosen host. The title is a translatable component, resolved to text on the client.
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new FlightControlComputerAfnMenu(containerId, inventory, blockEntity),
                    Component.translatable("gui.create_flight_control.flight_control_computer.afn.title")
            ));
        });
    }

    /**
     * Goes back from the AFN screen to the computer's own screen. It passes the host block entity
     * itself to openMenu, which means that host serves as the menu provider.
     */
    private static void handleRequestOpenFccMainMenu(
            RequestOpenFccMainMenuPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            FlightControlComputerAfnMenu menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            FccAfnHost blockEntity = menu.getServerBlockEntity();
            player.openMenu(blockEntity);
        });
    }

    /**
     * Sets the AFN broadcast enabled flag. The host receives the client's expected config revision
     * alongside the value. broadcastChanges then runs on the menu regardless of what the host did
     * with the edit.
     */
    private static void handleSetFccAfnEnabled(SetFccAfnEnabledPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            FlightControlComputerAfnMenu menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            menu.getServerBlockEntity().applyAfnBroadcastEnabled(
                    payload.expectedConfigRevision(),
                    payload.enabled()
            );
            menu.broadcastChanges();
        });
    }

    /**
     * Handles the AFN broadcast pose with the same revision and broadcast steps as the enabled
     * flag.
     */
    private static void handleSetFccAfnPose(SetFccAfnPosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            FlightControlComputerAfnMenu menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            menu.getServerBlockEntity().applyAfnBroadcastPose(
                    payload.expectedConfigRevision(),
                    payload.pose()
            );
            menu.broadcastChanges();
        });
    }

    /**
     * Handles AFN infinite range with the same steps, except that the player is also passed to the
     * host.
     */
    private static void handleSetFccAfnInfiniteRange(
            SetFccAfnInfiniteRangePayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            FlightControlComputerAfnMenu menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            menu.getServerBlockEntity().applyAfnBroadcastInfiniteRange(
                    payload.expectedConfigRevision(),
                    payload.infiniteRange(),
                    player
            );
            menu.broadcastChanges();
        });
    }

    /**
     * Returns the player's open FCC menu only when it is the one the client means and it is still
     * usable. A different menu type or container id just returns null and leaves the screen alone.
     * A menu that is no longer valid, or whose block entity is null, removed, in another level, or
     * no longer the object at its position, is also refused, and the container is closed as well.
     */
    private static FlightControlComputerMenu activeFlightControlComputerMenu(
            ServerPlayer player,
            int containerId
    ) {
        if (!(player.containerMenu instanceof FlightControlComputerMenu menu)
                || menu.containerId != containerId) {
            return null;
        }
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return null;
        }
        FlightControlComputerBlockEntity computer = menu.getServerBlockEntity();
        if (computer == null || computer.isRemoved()
                || computer.getLevel() != player.level()
                || player.level().getBlockEntity(computer.getBlockPos()) != computer) {
            player.closeContainer();
            return null;
        }
        return menu;
    }

    /**
     * Applies the same checks to the AFN menu, so AFN handlers act only on a host that is present
     * and current in the player's level.
     */
    private static FlightControlComputerAfnMenu activeFlightControlComputerAfnMenu(
            ServerPlayer player,
            int containerId
    ) {
        if (!(player.containerMenu instanceof FlightControlComputerAfnMenu menu)
                || menu.containerId != containerId) {
            return null;
        }
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return null;
        }
        FccAfnHost computer = menu.getServerBlockEntity();
        if (computer == null || computer.isRemoved()
                || computer.getLevel() != player.level()
                || player.level().getBlockEntity(computer.getBlockPos()) != computer) {
            player.closeContainer();
            return null;
        }
        return menu;
    }

    /**
     * Answers a terminal screen's snapshot request with status READY and the reason text ready,
     * built from the terminal's current editor snapshot. If the menu check fails or the block
     * entity is null, nothing is sent.
     */
    private static void handleRequestNavigationTerminalSnapshot(
            RequestNavigationTerminalSnapshotPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            NavigationTerminalMenu menu = activeNavigationTerminalMenu(player, payload.containerId());
            if (menu == null || menu.getServerBlockEntity() == null) {
                return;
            }
            sendNavigationTerminalSnapshot(
                    player,
                    menu,
                    SyncNavigationTerminalSnapshotPayload.Status.READY,
                    "ready",
                    menu.getServerBlockEntity().getEditorSnapshot()
            );
        });
    }

    /**
     * Applies one of three terminal edits, chosen by payload.operation; each edit carries the
     * client's expected config revision. Whatever the outcome, the player gets a snapshot back.
     * The terminal's result status maps one-to-one onto the payload status, with the result's
     * reason and snapshot, so a stale or refused edit still resyncs the screen.
     */
    private static void handleSetNavigationTerminalConfig(
            SetNavigationTerminalConfigPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            NavigationTerminalMenu menu = activeNavigationTerminalMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            NavigationTerminalBlockEntity terminal = menu.getServerBlockEntity();
            if (terminal == null) {
                return;
            }
            // The switch expression has no default branch. A new operation constant therefore
            // stops compilation until it gets a case here.
            NavigationTerminalBlockEntity.ConfigResult result = switch (payload.operation()) {
                case DEFAULT_ENABLED -> terminal.setDefaultEnabled(
                        payload.expectedConfigRevision(),
                        payload.enabled()
                );
                case AFN_INFINITE_RANGE -> terminal.setAfnInfiniteRange(
                        payload.expectedConfigRevision(),
                        payload.channelId(),
                        payload.enabled(),
                        player
                );
                case AFN_AUTO_INFINITE_RANGE -> terminal.setAfnAutoInfiniteRange(
                        payload.expectedConfigRevision(),
                        payload.enabled(),
                        player
                );
            };
            // The status switch is exhaustive in the same way: a new ConfigResult status must be
            // mapped here, or compilation fails.
            SyncNavigationTerminalSnapshotPayload.Status status = switch (result.status()) {
                case APPLIED -> SyncNavigationTerminalSnapshotPayload.Status.APPLIED;
                case STALE -> SyncNavigationTerminalSnapshotPayload.Status.STALE;
                case REJECTED -> SyncNavigationTerminalSnapshotPayload.Status.REJECTED;
                case NOT_READY -> SyncNavigationTerminalSnapshotPayload.Status.NOT_READY;
            };
            sendNavigationTerminalSnapshot(player, menu, status, result.reason(), result.snapshot());
        });
    }

    /**
     * Applies the same gate as activeFlightControlComputerMenu, but for the navigation terminal
     * menu.
     */
    private static NavigationTerminalMenu activeNavigationTerminalMenu(ServerPlayer player, int containerId) {
        if (!(player.containerMenu instanceof NavigationTerminalMenu menu)
                || menu.containerId != containerId) {
            return null;
        }
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return null;
        }
        NavigationTerminalBlockEntity terminal = menu.getServerBlockEntity();
        if (terminal == null
                || terminal.isRemoved()
                || terminal.getLevel() != player.level()
                || player.level().getBlockEntity(terminal.getBlockPos()) != terminal) {
            player.closeContainer();
            return null;
        }
        return menu;
    }

    /**
     * Converts the block entity's snapshot into the wire payload. Each AFN channel is copied field
     * by field into the payload's own AfnChannel record, and the remaining snapshot fields follow
     * in the payload constructor's order. The payload carries the menu's containerId next to the
     * status and reason given by the caller.
     */
    private static void sendNavigationTerminalSnapshot(
            ServerPlayer player,
            NavigationTerminalMenu menu,
            SyncNavigationTerminalSnapshotPayload.Status status,
            String reason,
            NavigationTerminalBlockEntity.EditorSnapshot snapshot
    ) {
        // Stream.toList yields an unmodifiable list; an empty channel list produces a payload with
        // no channels.
        List<SyncNavigationTerminalSnapshotPayload.AfnChannel> channels = snapshot.afnChannels().stream()
                .map(channel -> new SyncNavigationTerminalSnapshotPayload.AfnChannel(
                        channel.id(),
                        channel.name(),
                        channel.valueKind(),
                        channel.referenced(),
                        channel.infiniteRange(),
                        channel.authenticationReady()
                ))
                .toList();
        PacketDistributor.sendToPlayer(player, new SyncNavigationTerminalSnapshotPayload(
                menu.containerId,
                status,
                reason,
                snapshot.configRevision(),
                snapshot.defaultEnabled(),
                snapshot.effectiveEnabled(),
                snapshot.autoAfnInfiniteRange(),
                snapshot.profileStatus(),
                snapshot.taskPhase(),
                snapshot.blockReason(),
                snapshot.taskDetail(),
                snapshot.afnInstalled(),
                snapshot.afnOperational(),
                snapshot.remoteStatus(),
                snapshot.remoteDetail(),
                channels,
                snapshot.attitudeStatus()
        ));
    }

    /**
     * Sends the builder's current editor snapshot. The status is INVALID when the configuration
     * state is INVALID, and READY for every other state.
     */
    private static void handleRequestNavigationProfileBuilderSnapshot(
            RequestNavigationProfileBuilderSnapshotPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            NavigationProfileBuilderMenu menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity.EditorSnapshot snapshot = builder.getEditorSnapshot();
            SyncNavigationProfileBuilderSnapshotPayload.Status status =
                    snapshot.state() == NavigationProfileBuilderBlockEntity.ConfigurationState.INVALID
                            ? SyncNavigationProfileBuilderSnapshotPayload.Status.INVALID
                            : SyncNavigationProfileBuilderSnapshotPayload.Status.READY;
            sendNavigationProfileBuilderSnapshot(player, menu, status, snapshot);
        });
    }

    /**
     * Applies a whole editor draft against the expected config revision and always replies with
     * the resulting snapshot and mapped status. On APPLIED, the container is closed after the
     * snapshot is sent, so the snapshot packet goes out before the close. STALE, INVALID and
     * NOT_READY leave the screen open.
     */
    private static void handleSetNavigationProfileBuilderConfig(
            SetNavigationProfileBuilderConfigPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            NavigationProfileBuilderMenu menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity.ApplyResult result = builder.applyEditorDraft(
                    payload.expectedConfigRevision(),
                    payload.draft()
            );
            SyncNavigationProfileBuilderSnapshotPayload.Status status = switch (result.status()) {
                case APPLIED -> SyncNavigationProfileBuilderSnapshotPayload.Status.APPLIED;
                case STALE -> SyncNavigationProfileBuilderSnapshotPayload.Status.STALE;
                case INVALID -> SyncNavigationProfileBuilderSnapshotPayload.Status.INVALID;
                case NOT_READY -> SyncNavigationProfileBuilderSnapshotPayload.Status.NOT_READY;
            };
            sendNavigationProfileBuilderSnapshot(player, menu, status, result.snapshot());
            if (status == SyncNavigationProfileBuilderSnapshotPayload.Status.APPLIED) {
                player.closeContainer();
            }
        });
    }

    /**
     * Saves, replaces or deletes one AFN channel on the builder, checked against both the config
     * revision and the probe revision the client saw. The reply carries the config revision read
     * after the save, the replace index echoed back, and the result's captured flag, channel and
     * reason.
     */
    private static void handleCaptureNavigationProfileBuilderAfnChannel(
            CaptureNavigationProfileBuilderAfnChannelPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            NavigationProfileBuilderMenu menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            NavigationProfileBuilderBlockEntity.CaptureAfnChannelResult result = builder.saveAfnChannel(
                    payload.expectedConfigRevision(),
                    payload.expectedProbeRevision(),
                    payload.replaceIndex(),
                    payload.channelName(),
                    payload.delete()
            );
            PacketDistributor.sendToPlayer(player, new SyncNavigationProfileBuilderAfnChannelPayload(
                    menu.containerId,
                    builder.getEditorSnapshot().configRevision(),
                    payload.replaceIndex(),
                    result.captured(),
                    result.channel(),
                    result.reason()
            ));
            // Only for the reason stale_config does a full STALE snapshot follow the channel
            // reply. Comparing from the literal keeps a null reason from throwing.
            if ("stale_config".equals(result.reason())) {
                sendNavigationProfileBuilderSnapshot(
                        player,
                        menu,
                        SyncNavigationProfileBuilderSnapshotPayload.Status.STALE,
                        builder.getEditorSnapshot()
                );
            }
        });
    }

    /**
     * Applies the same gate as the other menu helpers, without the separate level comparison. The
     * builder must still be the object at its position in the player's level.
     */
    private static NavigationProfileBuilderMenu activeNavigationProfileBuilderMenu(
            ServerPlayer player,
            int containerId
    ) {
        if (!(player.containerMenu instanceof NavigationProfileBuilderMenu menu)
                || menu.containerId != containerId) {
            return null;
        }
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return null;
        }
        NavigationProfileBuilderBlockEntity builder = menu.getServerBlockEntity();
        if (builder == null
                || builder.isRemoved()
                || player.level().getBlockEntity(builder.getBlockPos()) != builder) {
            player.closeContainer();
            return null;
        }
        return menu;
    }

    /**
     * Packs the container id, status, config revision, draft and fcMapSource from the snapshot
     * into one payload for the player.
     */
    private static void sendNavigationProfileBuilderSnapshot(
            ServerPlayer player,
            NavigationProfileBuilderMenu menu,
            SyncNavigationProfileBuilderSnapshotPayload.Status status,
            NavigationProfileBuilderBlockEntity.EditorSnapshot snapshot
    ) {
        PacketDistributor.sendToPlayer(player, new SyncNavigationProfileBuilderSnapshotPayload(
                menu.containerId,
                status,
                snapshot.configRevision(),
                snapshot.draft(),
                snapshot.fcMapSource()
        ));
    }

    /**
     * activeRedstoneProxyMenu has already ensured the proxy is not null. While the proxy's
     * deferred blueprint link restore is pending, the reply is NOT_READY, which also leaves linked
     * entries out; otherwise it is READY.
     */
    private static void handleRequestRedstoneProxyEditorSnapshot(
            RequestRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            FlightControlRedstoneProxyMenu menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) return;
            FlightControlRedstoneProxyBlockEntity proxy = menu.getServerBlockEntity();
            sendRedstoneProxySnapshot(player, menu, proxy.isBlueprintLinkedTargetRestoreDeferred()
                    ? SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY
                    : SyncRedstoneProxyEditorSnapshotPayload.Status.READY);
        });
    }

    /**
     * Removes one linked block from the proxy. The checks run in a fixed order, and each failure
     * replies with its own status. NOT_READY: a deferred restore is pending. LINK_LIMIT_EXCEEDED:
     * isSnapshotLinkCountSupported rejects the link count. STALE: the proxy id or revision differ
     * from the client's. INVALID: the offset is not linked or unlinkBlock returns false. Success
     * replies UPDATED.
     */
    private static void handleRemoveRedstoneProxyLink(
            RemoveRedstoneProxyLinkPayload payload, IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            FlightControlRedstoneProxyMenu menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) return;

            FlightControlRedstoneProxyBlockEntity proxy = menu.getServerBlockEntity();
            if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
                return;
            }
            if (!hasEditorCompatibleLinkCount(proxy)) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED);
                return;
            }
            if (!matchesRedstoneProxyEditorSession(proxy, payload.proxyId(), payload.expectedRevision())) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                return;
            }
            // The offset must be in the proxy's own list before unlinkBlock gets the absolute
            // position, which is the proxy position plus the offset. For example, a proxy at (10,
            // 64, 10) with offset (1, 0, -2) unlinks (11, 64, 8).
            if (!proxy.getLinkedOffsets().contains(payload.targetOffset())
                    || !proxy.unlinkBlock(proxy.getBlockPos().offset(payload.targetOffset()))) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
                return;
            }

            sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED);
        });
    }

    /**
     * Replaces the proxy's face assignments, channel inputs and controller bindings in one
     * setInputConfiguration call. It runs the same NOT_READY, LINK_LIMIT_EXCEEDED and STALE checks
     * as link removal, then validates the new data, then checks the menu's frequency draft. Only
     * after all of that does it apply, reply APPLIED and close the container.
     */
    private static void handleSetRedstoneProxyMappings(
            SetRedstoneProxyMappingsPayload payload, IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            FlightControlRedstoneProxyMenu menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) return;

            FlightControlRedstoneProxyBlockEntity proxy = menu.getServerBlockEntity();
            if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
                return;
            }
            if (!hasEditorCompatibleLinkCount(proxy)) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED);
                return;
            }
            if (!matchesRedstoneProxyEditorSession(proxy, payload.proxyId(), payload.expectedRevision())) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                return;
            }
            FaceAssignment[] assignments = payload.assignments();
            // There must be one face assignment per ProxyFace. Every assigned face or channel must
            // point at a linked offset whose first controllable offers the named action. The
            // channel count must equal menu.channelCount(), and canReplace must accept the
            // controller bindings. Any failure replies INVALID and leaves the proxy unchanged.
            if (!areValidRedstoneProxyMappings(proxy, assignments)
                    || !areValidRedstoneProxyChannels(proxy, payload.channelAssignments())
                    || payload.channelAssignments().size() != menu.channelCount()
                    || !proxy.controllerBindings().canReplace(payload.controllerBindings())) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
                return;
            }
            // The wireless frequencies do not come from the payload; they come from the menu's
            // server-side draft. That draft must belong to the same proxy id and revision, or the
            // reply is STALE.
            if (!menu.frequencyDraftMatches(payload.proxyId(), payload.expectedRevision())) {
                sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                return;
            }
            List<WirelessRedstoneFrequency> frequencies = menu.frequencyDraft();
            List<ProxyChannelInput> channels = new ArrayList<>();
            // Channel i pairs assignment i from the payload with frequency i from the menu's
            // draft.
            for (int i = 0; i < payload.channelAssignments().size(); i++) {
                channels.add(new ProxyChannelInput(payload.channelAssignments().get(i), frequencies.get(i)));
            }
            proxy.setInputConfiguration(assignments, channels, payload.controllerBindings());
            sendRedstoneProxySnapshot(player, menu, SyncRedstoneProxyEditorSnapshotPayload.Status.APPLIED);
            // The snapshot is sent before the container closes, so the APPLIED packet precedes the
            // close.
            player.closeContainer();
        });
    }

    /**
     * Applies the same gate as the other menu helpers, for the redstone proxy menu. Callers can
     * rely on a non-null proxy when the result is not null.
     */
    private static FlightControlRedstoneProxyMenu activeRedstoneProxyMenu(
            ServerPlayer player,
            int containerId
    ) {
        if (!(player.containerMenu instanceof FlightControlRedstoneProxyMenu menu)
                || menu.containerId != containerId) {
            return null;
        }
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return null;
        }
        FlightControlRedstoneProxyBlockEntity proxy = menu.getServerBlockEntity();
        if (proxy == null || proxy.isRemoved()
                || player.level().getBlockEntity(proxy.getBlockPos()) != proxy) {
            player.closeContainer();
            return null;
        }
        return menu;
    }

    /**
     * Returns true only when the guard reports MATCH for the proxy's current id and revision
     * against the ones the client sent. Callers treat any other guard result as stale.
     */
    private static boolean matchesRedstoneProxyEditorSession(
            FlightControlRedstoneProxyBlockEntity proxy,
            UUID proxyId,
            long expectedRevision
    ) {
        return RedstoneProxyEditorSessionGuard.validate(
                proxy.getProxyId(),
                proxy.getConfigurationRevision(),
                proxyId,
                expectedRevision
        ) == RedstoneProxyEditorSessionGuard.Result.MATCH;
    }

    /**
     * Delegates to RedstoneProxyConstraints with the current number of linked offsets.
     */
    private static boolean hasEditorCompatibleLinkCount(FlightControlRedstoneProxyBlockEntity proxy) {
        return RedstoneProxyConstraints.isSnapshotLinkCountSupported(proxy.getLinkedOffsets().size());
    }

    /**
     * A null array, or one whose length differs from the number of ProxyFace constants, fails.
     * Otherwise the faces go through the same per-entry check as channels. Entries are indexed by
     * face ordinal, the same way sendRedstoneProxySnapshot fills them.
     */
    private static boolean areValidRedstoneProxyMappings(
            FlightControlRedstoneProxyBlockEntity proxy,
            FaceAssignment[] assignments
    ) {
        if (assignments == null || assignments.length != ProxyFace.values().length) return false;
        return areValidRedstoneProxyChannels(proxy, Arrays.asList(assignments));
    }

    /**
     * Null entries and entries without an assignment are skipped, so a list of only empty entries
     * passes. For every other entry, the target offset must be linked, and the first controllable
     * in that linked entry must offer an action whose id equals the entry's actionId. One missing
     * controllable or unknown action fails the whole list.
     */
    private static boolean areValidRedstoneProxyChannels(
            FlightControlRedstoneProxyBlockEntity proxy,
            List<FaceAssignment> assignments
    ) {
        for (FaceAssignment assignment : assignments) {
            if (assignment == null || !assignment.hasAssignment()) continue;
            if (!proxy.getLinkedOffsets().contains(assignment.targetOffset())) return false;
            RedstoneControllable target = proxy.firstControllableInLinkedEntry(assignment.targetOffset());
            RedstoneAction action = target == null ? null : findRedstoneAction(target, assignment.actionId());
            if (action == null) return false;
        }
        return true;
    }

    /**
     * Builds and sends the editor snapshot for the given status. Linked entries, channel
     * assignments and controller bindings are included unless the status is NOT_READY. If the link
     * count is unsupported, the status becomes LINK_LIMIT_EXCEEDED and those lists are sent empty
     * too. Face assignments, available controller types and connected types are sent in every
     * case.
     */
    private static void sendRedstoneProxySnapshot(
            ServerPlayer player,
            FlightControlRedstoneProxyMenu menu,
            SyncRedstoneProxyEditorSnapshotPayload.Status status
    ) {
        FlightControlRedstoneProxyBlockEntity proxy = menu.getServerBlockEntity();
        // With no server block entity there is nothing to describe, so no packet is sent.
        if (proxy == null) return;

        List<BlockPos> offsets = proxy.getLinkedOffsets();
        SyncRedstoneProxyEditorSnapshotPayload.Status effectiveStatus = status;
        boolean includeLinkedEntries = status != SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY;
        if (includeLinkedEntries && !hasEditorCompatibleLinkCount(proxy)) {
            effectiveStatus = SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED;
            includeLinkedEntries = false;
        }
        // A linked entry whose index has no description id gets an empty description. For example,
        // three offsets with two ids leave the third entry without one.
        List<String> descriptionIds = proxy.getLinkedDescIds();
        List<SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry> linkedEntries = includeLinkedEntries
                ? new ArrayList<>(offsets.size()) : List.of();
        if (includeLinkedEntries) {
            for (int index = 0; index < offsets.size(); index++) {
                linkedEntries.add(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(
                        offsets.get(index),
                        index < descriptionIds.size() ? descriptionIds.get(index) : "",
                        proxy.isSwivelMountEntry(index)
                ));
            }
        }
        // Assignments are placed by face ordinal, so the array lines up with ProxyFace.values().
        FaceAssignment[] assignments = new FaceAssignment[ProxyFace.values().length];
        for (ProxyFace face : ProxyFace.values()) {
            assignments[face.ordinal()] = proxy.getFaceAssignment(face);
        }
        // The menu prepares its frequency snapshot just before the send. The first argument says
        // whether linked entries are included; the second is true only when the effective status
        // is UPDATED.
        menu.prepareFrequencySnapshot(includeLinkedEntries, effectiveStatus
                == SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED);
        PacketDistributor.sendToPlayer(player, new SyncRedstoneProxyEditorSnapshotPayload(
                menu.containerId,
                effectiveStatus,
                proxy.getBlockPos(),
                proxy.getProxyId(),
                proxy.getConfigurationRevision(),
                linkedEntries,
                assignments,
                includeLinkedEntries ? proxy.getChannelInputs().stream().map(ProxyChannelInput::assignment).toList()
                                     : List.of(),
                includeLinkedEntries ? proxy.controllerBindings().bindings() : List.of(),
                ProxyControllerBindings.availableTypes(),
                proxy.controllerBindings().connectedTypes()
        ));
    }

    /**
     * Scans the target's actions in order and returns the first whose id equals actionId. It
     * returns null when none match, which the channel check treats as invalid.
     */
    private static RedstoneAction findRedstoneAction(
            RedstoneControllable target, String actionId
    ) {
        for (RedstoneAction action : target.getRedstoneActions()) {
            if (action.id().equals(actionId)) return action;
        }
        return null;
    }

    /**
     * Handles selection-group actions for a held tool gun; if neither hand holds one, the packet
     * is ignored. Action codes 0 to 4 mean begin, finish, toggle loaded, delete and begin editing,
     * and any other code does nothing. The payload index is used only by codes 2 to 4.
     */
    private static void handleToolGunSelectionAction(ToolGunSelectionActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack stack = findHeldToolGun(player);
            if (stack.isEmpty()) return;

            switch (payload.action()) {
                case 0 -> FlightControlToolGunItem.beginSelectionGroup(stack);
                case 1 -> FlightControlToolGunItem.finishSelectionGroup(stack, player.level());
                case 2 -> FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, payload.index(), player.level());
                case 3 -> FlightControlToolGunItem.deleteSelectionGroup(stack, payload.index());
                case 4 -> FlightControlToolGunItem.beginEditingSelectionGroup(stack, payload.index(), player.level());
                default -> {
                }
            }
        });
    }

    /**
     * InteractionHand.values() lists the main hand before the off hand, so a tool gun in the main
     * hand wins when both hands hold one.
     */
    private static ItemStack findHeldToolGun(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns false for NaN and for both infinities.
     */
    private static boolean isFinite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Returns true when every argument is finite; an empty argument list also gives true. One NaN
     * anywhere, as in finite(1.0, NaN, 3.0), gives false.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!isFinite(value)) return false;
        }
        return true;
    }

    /**
     * Each handler type takes one client-bound payload plus its context, so a lambda or method
     * reference can be passed to the matching setter above.
     */
    @FunctionalInterface
    public interface SonicBoomCloudHandler {
        void handle(SonicBoomCloudPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface MouseFlightViewResetHandler {
        void handle(ResetMouseFlightViewPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface MouseFlightTargetSyncHandler {
        void handle(SyncMouseFlightTargetPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface MouseFlightDebugHandler {
        void handle(SetMouseFlightDebugPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface RedstoneProxySnapshotHandler {
        void handle(SyncRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface NavigationProfileBuilderSnapshotHandler {
        void handle(SyncNavigationProfileBuilderSnapshotPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface NavigationProfileBuilderAfnChannelHandler {
        void handle(SyncNavigationProfileBuilderAfnChannelPayload payload, IPayloadContext context);
    }

    @FunctionalInterface
    public interface NavigationTerminalSnapshotHandler {
        void handle(SyncNavigationTerminalSnapshotPayload payload, IPayloadContext context);
    }
}

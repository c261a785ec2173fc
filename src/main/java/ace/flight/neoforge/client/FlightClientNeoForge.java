/*
 * Wires up the mod's NeoForge client side in two halves. The annotated static methods run on the
 * mod event bus during loading: they register the tool-gun menu key, a screen factory per menu
 * type, block entity renderers, Flywheel visuals, particle providers and tint handlers for the
 * trail creator. init is not annotated and must be called separately; it adds game-bus listeners,
 * fills PlatformHooks suppliers and tickers, and installs handlers for server-to-client payloads.
 * Every payload handler defers its work to the main thread, and the editor snapshot handlers give
 * data only to the matching open screen. The key mapping is registered once and then polled every
 * client tick by onClientTick.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.item.CalculatorItem;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.neoforge.client.sonic.AerodynamicTrailCreatorRenderer;
import ace.flight.neoforge.client.sonic.AerodynamicTrailCreatorScreen;
import ace.flight.neoforge.client.sonic.SonicBoomClientEffects;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetMouseFlightDebugPayload;
import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.physics.MotionDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.ponder.CreateFlightControlPonderPlugin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * NeoForge 側のクライアント初期化（メニュー／GUI ＋ BER 登録）．
 */
@EventBusSubscriber(modid = "create_flight_control", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlightClientNeoForge {

    /**
     * Partial models named by ResourceLocations under block/ in the create_flight_control
     * namespace; as package-visible static constants, every class in this package reads the same
     * instance.
     */
    static final PartialModel NAVIGATION_TERMINAL_POINTER = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/navigation_terminal_pointer"));
    /**
     * Half-shaft model that all four Flywheel visualizers in registerRenderers pass to
     * DirectionalHalfShaftVisual.controlled.
     */
    static final PartialModel SHAFT_BOTTOM_HALF = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/shaft_bottom_half"));
    static final PartialModel SMART_VECTOR_THRUSTER_EXHAUST = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/smart_vector_thruster_exhaust"));
    static final PartialModel SMART_VECTOR_THRUSTER_2X2_EXHAUST = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/smart_vector_thruster_2x2_exhaust"));
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_PAN = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/smart_vector_thruster_small_pan"));
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_EXHAUST = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/smart_vector_thruster_small_exhaust"));
    static final PartialModel ATTITUDE_HOLD_TRAY_Z = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/attitude_hold_block_tray_z"));
    static final PartialModel ATTITUDE_HOLD_TRAY_X = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/attitude_hold_block_tray_x"));
    static final PartialModel ATTITUDE_HOLD_WHEEL = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/attitude_hold_block_wheel"));
    static final PartialModel MOUSE_FLIGHT_TRAY_Z = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/mouse_flight_controller_idle_tray_z"));
    static final PartialModel MOUSE_FLIGHT_TRAY_X = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/mouse_flight_controller_idle_tray_x"));
    static final PartialModel MOUSE_FLIGHT_PLANE = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/mouse_flight_controller_idle_plane"));
    static final PartialModel ALTITUDE_HOLD_TRAY_Y = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/altitude_hold_block_idle_tray_y"));
    static final PartialModel ALTITUDE_HOLD_TRAY_Z = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/altitude_hold_block_idle_tray_z"));
    static final PartialModel ALTITUDE_HOLD_CRYSTAL = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/altitude_hold_block_idle_crystal"));
    static final PartialModel ALTITUDE_HOLD_CRYSTAL_2 = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "block/altitude_hold_block_idle_crystal_2"));

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private FlightClientNeoForge() {}

    /**
     * Set by the first init call so later calls return at once; without it the game-bus listeners
     * would be added again and every event would reach them more than once.
     */
    private static boolean initialized = false;

    /**
     * Adds listeners to NeoForge.EVENT_BUS, the game bus, rather than the mod bus used by the
     * annotated methods, and hands client callbacks to shared code through setters, so nothing
     * here runs until this method is called.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;

        // ログアウト時にクライアント側のモーション診断を無効化．
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                MotionDiagnostics.setClientEnabled(false));

        // Ponder シーンのプラグイン登録．
        PonderIndex.addPlugin(new CreateFlightControlPonderPlugin());

        // Passes Screen::hasShiftDown as a supplier, so code that reads it through PlatformHooks
        // gets the Shift state at the moment of each call rather than at registration time.
        PlatformHooks.setShiftTooltipExpandedSupplier(Screen::hasShiftDown);
        // The tickers are stored in PlatformHooks rather than added as event listeners, so they
        // run only when code holding those hooks invokes them.
        PlatformHooks.setSmartVectorThrusterClientTicker(SmartVectorThrusterSoundManager::tick);
        PlatformHooks.setMouseFlightControllerClientTicker(MouseFlightControllerClient::tickBlockEntity);
        // Each setter stores the handler FlightNetworkingNeoForge calls for one payload type; the
        // handlers below only forward, so the real effect of each payload lives in the class they
        // call.
        FlightNetworkingNeoForge.setSonicBoomCloudHandler(FlightClientNeoForge::handleSonicBoomCloud);
        FlightNetworkingNeoForge.setMouseFlightViewResetHandler(FlightClientNeoForge::handleMouseFlightViewReset);
        FlightNetworkingNeoForge.setMouseFlightTargetSyncHandler(FlightClientNeoForge::handleMouseFlightTargetSync);
        FlightNetworkingNeoForge.setMouseFlightDebugHandler(FlightClientNeoForge::handleMouseFlightDebug);
        FlightNetworkingNeoForge.setRedstoneProxySnapshotHandler(FlightClientNeoForge::handleRedstoneProxySnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderSnapshotHandler(FlightClientNeoForge::handleNavigationProfileBuilderSnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderAfnChannelHandler(FlightClientNeoForge::handleNavigationProfileBuilderAfnChannel);
        FlightNetworkingNeoForge.setNavigationTerminalSnapshotHandler(FlightClientNeoForge::handleNavigationTerminalSnapshot);

        // addListener infers the event type from each method's parameter, which lets one class
        // register several methods for different events, as FlightControlToolGunLaserRenderer does
        // for interaction, tick and render.
        NeoForge.EVENT_BUS.addListener(AttitudeDisplaySubLevelWorldRenderer::render);
        NeoForge.EVENT_BUS.addListener(HudProjectorAfterWorldRenderer::render);
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunLaserRenderer::onInteraction);
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunLaserRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunLaserRenderer::render);
        NeoForge.EVENT_BUS.addListener(ToolGunLinkVisualization::onInteraction);
        NeoForge.EVENT_BUS.addListener(ToolGunLinkVisualization::onClientTick);
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunHudOverlay::render);
        NeoForge.EVENT_BUS.addListener(MouseFlightControllerClient::render);
        NeoForge.EVENT_BUS.addListener(MouseFlightControllerClient::tick);
        NeoForge.EVENT_BUS.addListener(MouseFlightControllerClient::cameraAngles);
        // Drives the thruster sound manager and the tool-gun menu key once per client tick.
        NeoForge.EVENT_BUS.addListener(FlightClientNeoForge::onClientTick);
    }

    /**
     * enqueueWork runs the lambda on the main client thread, where particles and world state may
     * be touched; the handler itself may be invoked off that thread.
     */
    private static void handleSonicBoomCloud(SonicBoomCloudPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SonicBoomClientEffects.addCloud(payload));
    }

    private static void handleMouseFlightViewReset(ResetMouseFlightViewPayload payload,
                                                   IPayloadContext context) {
        // Only the controller position from the payload is forwarded; what the reset does is up to
        // MouseFlightControllerClient.
        context.enqueueWork(() -> MouseFlightControllerClient.resetView(payload.controllerPos()));
    }

    private static void handleMouseFlightDebug(SetMouseFlightDebugPayload payload,
                                               IPayloadContext context) {
        context.enqueueWork(() -> MouseFlightControllerClient.setRuntimeDebugEnabled(payload.enabled()));
    }

    private static void handleMouseFlightTargetSync(SyncMouseFlightTargetPayload payload,
                                                   IPayloadContext context) {
        // The whole payload is passed on, so MouseFlightControllerClient reads whichever of its
        // fields it needs.
        context.enqueueWork(() -> MouseFlightControllerClient.applyMouseFlightTargetSync(payload));
    }

    /**
     * Snapshot handlers share one pattern: on the main thread read the current screen and apply
     * the payload only if it is the matching editor. If the player closed it or opened another
     * screen before the payload arrived, the data is dropped with no effect.
     */
    private static void handleRedstoneProxySnapshot(SyncRedstoneProxyEditorSnapshotPayload payload,
                                                    IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen currentScreen = minecraft.screen;
            if (currentScreen instanceof FlightControlRedstoneProxyScreen screen) {
                screen.applyServerSnapshot(payload);
            }
        });
    }

    /**
     * Same pattern as handleRedstoneProxySnapshot, aimed at NavigationProfileBuilderScreen.
     */
    private static void handleNavigationProfileBuilderSnapshot(SyncNavigationProfileBuilderSnapshotPayload payload,
                                                               IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen currentScreen = minecraft.screen;
            if (currentScreen instanceof NavigationProfileBuilderScreen screen) {
                screen.applyServerSnapshot(payload);
            }
        });
    }

    /**
     * Targets the same screen as the profile builder snapshot handler but calls
     * applyAfnChannelCapture, so the two payload types update that screen by separate methods.
     */
    private static void handleNavigationProfileBuilderAfnChannel(SyncNavigationProfileBuilderAfnChannelPayload payload,
                                                                 IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen currentScreen = minecraft.screen;
            if (currentScreen instanceof NavigationProfileBuilderScreen screen) {
                screen.applyAfnChannelCapture(payload);
            }
        });
    }

    /**
     * Same pattern again, for NavigationTerminalScreen.
     */
    private static void handleNavigationTerminalSnapshot(SyncNavigationTerminalSnapshotPayload payload,
                                                         IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen currentScreen = minecraft.screen;
            if (currentScreen instanceof NavigationTerminalScreen screen) {
                screen.applyServerSnapshot(payload);
            }
        });
    }

    // ─── KeyMapping ─────────────────────────────────────────────────────────────

    private static final KeyMapping TOOL_GUN_MENU_KEY = new KeyMapping(
            "key.create_flight_control.tool_gun_menu",
            InputConstants.Type.KEYSYM,
            258,
            "key.categories.create_flight_control"
    );

    /**
     * Registering on the mod bus puts the key into the controls options, where players can rebind
     * it.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOOL_GUN_MENU_KEY);
    }

    /**
     * Runs in the Post phase of every client tick. consumeClick returns true once per queued
     * press, so the while loop drains all presses made since the previous tick.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        // The thruster sound tick runs before the key check and does not depend on a player or
        // screen.
        SmartVectorThrusterSoundManager.clientTick();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        while (TOOL_GUN_MENU_KEY.consumeClick()) {
            // Presses are drained even with no player or an open screen, so they cannot pile up
            // and fire later. Once a screen opens, mc.screen is no longer null, so further presses
            // in the same tick are consumed without effect.
            if (mc.player != null && mc.screen == null) {
                InteractionHand calculatorHand = heldCalculatorHand(mc);
                // Worked cases: calculator in main hand and tool gun in off hand gives the
                // calculator; tool gun in main hand and calculator in off hand gives the tool-gun
                // screen because calculatorHand is OFF_HAND; a calculator alone in either hand
                // gives the calculator.
                InteractionHand toolGunHand = heldToolGunHand(mc);
                // 両方持っている場合はメインハンド側の電卓を優先する．
                if (calculatorHand != null && (toolGunHand == null || calculatorHand == InteractionHand.MAIN_HAND)) {
                    mc.setScreen(new CalculatorScreen(calculatorHand));
                    // continue skips the tool-gun branch so a single press opens at most one
                    // screen.
                    continue;
                }
                // Reached with a tool gun only when no calculator is held or the calculator sits
                // in the off hand; with neither item held the press does nothing.
                if (toolGunHand != null) {
                    mc.setScreen(new FlightControlToolGunSelectionScreen(toolGunHand));
                }
            }
        }
    }

    /**
     * Scans hands in enum order, MAIN_HAND then OFF_HAND, and returns the first holding a
     * CalculatorItem, so calculators in both hands resolve to the main hand; null means no player
     * or no calculator.
     */
    private static InteractionHand heldCalculatorHand(net.minecraft.client.Minecraft mc) {
        if (mc.player == null) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            if (mc.player.getItemInHand(hand).getItem() instanceof CalculatorItem) {
                return hand;
            }
        }
        return null;
    }

    /**
     * Same scan as heldCalculatorHand, matching FlightControlToolGunItem; the first hand that
     * matches wins.
     */
    private static InteractionHand heldToolGunHand(net.minecraft.client.Minecraft mc) {
        if (mc.player == null) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                return hand;
            }
        }
        return null;
    }

    // ─── 画面登録 ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Binds a screen constructor to each menu type from FlightBlocksNeoForge; when the server
        // opens one of these menus, the client builds the screen through this factory. A menu type
        // left out here would have no screen on the client.
        event.register(
                FlightBlocksNeoForge.ATTITUDE_DISPLAY_MENU.get(),
                (menu, inventory, title)
                        -> new AttitudeDisplayScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.ATTITUDE_HOLD_MENU.get(),
                (menu, inventory, title)
                        -> new AttitudeHoldScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER_MENU.get(),
                (menu, inventory, title)
                        -> new NavigationProfileBuilderScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.NAVIGATION_TERMINAL_MENU.get(),
                (menu, inventory, title)
                        -> new NavigationTerminalScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_MENU.get(),
                (menu, inventory, title)
                        -> new MouseFlightControllerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.ALTITUDE_HOLD_MENU.get(),
                (menu, inventory, title)
                        -> new AltitudeHoldScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.HUD_PROJECTOR_MENU.get(),
                (menu, inventory, title)
                        -> new HudProjectorScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.VELOCITY_COUPLER_MENU.get(),
                (menu, inventory, title)
                        -> new VelocityCouplerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.DISTANCE_COUPLER_MENU.get(),
                (menu, inventory, title)
                        -> new DistanceCouplerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_MENU.get(),
                (menu, inventory, title)
                        -> new AngularVelocityCouplerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.ROTATION_CONTROLLER_MENU.get(),
                (menu, inventory, title)
                        -> new RotationControllerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.ANGULAR_VELOCITY_CONTROLLER_MENU.get(),
                (menu, inventory, title)
                        -> new AngularVelocityControllerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.CONTROL_COMPUTER_MENU.get(),
                (menu, inventory, title)
                        -> new FlightControlComputerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.CONTROL_COMPUTER_AFN_MENU.get(),
                (menu, inventory, title)
                        -> new FlightControlComputerAfnScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER_MENU.get(),
                (menu, inventory, title)
                        -> new CreativeFlightControlComputerScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.INTEGRATED_SAIL_MENU.get(),
                (menu, inventory, title)
                        -> new IntegratedSailScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_MENU.get(),
                (menu, inventory, title)
                        -> new SmartVectorThrusterScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY_MENU.get(),
                (menu, inventory, title)
                        -> new FlightControlRedstoneProxyScreen(menu, inventory, title)
        );
        event.register(
                FlightBlocksNeoForge.GYROSCOPIC_PROPELLER_MENU.get(),
                (menu, inventory, title)
                        -> new GyroscopicPropellerScreen(menu, inventory, title)
        );
        // The trail creator screen comes from the sonic subpackage but is bound in the same way as
        // the others.
        event.register(
                FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR_MENU.get(),
                (menu, inventory, title)
                        -> new AerodynamicTrailCreatorScreen(menu, inventory, title)
        );
    }

    // ─── BER（Block Entity Renderer）登録 ─────────────────────────────────────

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer constructors are passed by reference, and the game builds a renderer for each
        // registered type, so one renderer class can serve several block entity types.
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.HUD_PROJECTOR_BE.get(),
                HudProjectorBlockEntityRenderer::new
        );

        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.ATTITUDE_DISPLAY_BE.get(),
                AttitudeDisplayBlockEntityRenderer::new
        );

        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER_BE.get(),
                NavigationProfileBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.NAVIGATION_TERMINAL_BE.get(),
                NavigationTerminalBlockEntityRenderer::new
        );

        // Large thrusters (plain, creative and ion) share SmartVectorEngineRenderer, while each
        // small variant uses SmartVectorThrusterBlockEntityRenderer.
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_BE.get(),
                SmartVectorEngineRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_SMALL_BE.get(),
                SmartVectorThrusterBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.CREATIVE_SMART_VECTOR_THRUSTER_BE.get(),
                SmartVectorEngineRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE.get(),
                SmartVectorThrusterBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.SMART_VECTOR_ION_THRUSTER_BE.get(),
                SmartVectorEngineRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.SMART_VECTOR_ION_THRUSTER_SMALL_BE.get(),
                SmartVectorThrusterBlockEntityRenderer::new
        );

        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.ATTITUDE_HOLD_BE.get(),
                AttitudeHoldBlockEntityRenderer::new
        );

        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_BE.get(),
                MouseFlightControllerBlockEntityRenderer::new
        );

        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.ALTITUDE_HOLD_BE.get(),
                AltitudeHoldBlockEntityRenderer::new
        );
        // The three coupler types share DirectionalHalfShaftRenderer and also get Flywheel visuals
        // at the end of this method.
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.VELOCITY_COUPLER_BE.get(),
                DirectionalHalfShaftRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.DISTANCE_COUPLER_BE.get(),
                DirectionalHalfShaftRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_BE.get(),
                DirectionalHalfShaftRenderer::new
        );
        event.registerBlockEntityRenderer(
                FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR_BE.get(),
                AerodynamicTrailCreatorRenderer::new
        );

        // neverSkipVanillaRender keeps MouseFlightControllerBlockEntityRenderer drawing alongside
        // the shaft visual. The couplers keep the builder default, under which Flywheel skips
        // their vanilla renderer while visualization is active, so DirectionalHalfShaftRenderer
        // draws them only when it is not.
        SimpleBlockEntityVisualizer.builder(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_BE.get())
                .factory(DirectionalHalfShaftVisual.controlled(SHAFT_BOTTOM_HALF))
                .neverSkipVanillaRender()
                .apply();
        SimpleBlockEntityVisualizer.builder(FlightBlocksNeoForge.VELOCITY_COUPLER_BE.get())
                .factory(DirectionalHalfShaftVisual.controlled(SHAFT_BOTTOM_HALF))
                .apply();
        SimpleBlockEntityVisualizer.builder(FlightBlocksNeoForge.DISTANCE_COUPLER_BE.get())
                .factory(DirectionalHalfShaftVisual.controlled(SHAFT_BOTTOM_HALF))
                .apply();
        SimpleBlockEntityVisualizer.builder(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_BE.get())
                .factory(DirectionalHalfShaftVisual.controlled(SHAFT_BOTTOM_HALF))
                .apply();
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet gives each provider the sprite set for its particle type, which is why
        // the provider constructors are passed by reference here.
        event.registerSpriteSet(
                FlightBlocksNeoForge.SONIC_CLOUD_PARTICLE.get(),
                SonicBoomClientEffects.NativeSonicCloudParticle.Provider::new
        );
        event.registerSpriteSet(
                FlightBlocksNeoForge.AERODYNAMIC_TRAIL_PARTICLE.get(),
                SonicBoomClientEffects.NativeAerodynamicTrailParticle.Provider::new
        );
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Only tint index 0 reflects block entity data. level and pos may be null when a color is
        // asked for outside a world; in that case, or when the block entity is missing or of
        // another type, the fixed fallback value below is returned.
        event.register((state, level, pos, tintIndex) -> {
            if (tintIndex == 0 && level != null && pos != null) {
                net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof AerodynamicTrailCreatorBlockEntity trailCreator) {
                    // The color is read from the block entity on each query, so two trail creators
                    // next to each other can show different colors.
                    return trailCreator.moduleColor();
                }
            }
            return 0x8A8A8A;
        }, FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR.get());
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // The item form has no block entity to read a module color from. Layer 0 therefore always
        // gets the same grey the block uses as its fallback, fully opaque, and every other layer
        // gets opaque white 0xFFFFFFFF, which leaves the texture untinted.
        event.register((stack, tintIndex) -> tintIndex == 0 ? 0xFF8A8A8A : 0xFFFFFFFF,
                FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR_ITEM.get());
    }
}

/*
 * Client screen for a flight control computer that shows five pages (work, debug, fixed-wing,
 * axial demand and sonic boom) built from one set of widgets. All widgets are created in init, and
 * refreshWidgetVisibility shows or enables each one according to the current page, the airframe
 * mode, whether server data has arrived and whether the computer is working. Local fields copy the
 * menu's server values once, guarded by syncedFromServer. After that, each edit updates a local
 * field and sends a payload: the mode, debug, working, gravity and sonic boom fields travel
 * together in one payload, while each fixed-wing setting has its own. containerTick clears pending
 * wing-preview waits when the menu's generation changes and refreshes widget states. Rendering
 * reads live values from the menu and from the client-side block entity every frame.
 */
package ace.flight.neoforge.client;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.block.FccSolverIterations;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccApproachDistancePayload;
import ace.flight.network.SetFccAxialDemandPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetFccGlideAnglePayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetFlightComputerModePayload;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Widget bounds add leftPos/topPos to panel offsets, while renderLabels draws in panel-relative
 * coordinates, so a label at y 141 lines up with a box placed at topPos + 136 in the same row.
 */
public class FlightControlComputerScreen extends AdaptiveContainerScreen<FlightControlComputerMenu> {
    /**
     * Panel size in GUI pixels, copied into imageWidth/imageHeight by the constructor. Most x
     * positions derive from it: W - 28 places a 20-wide arrow 8 pixels from the right edge, and
     * 255 - 40 centres the 80-wide close button on W / 2.
     */
    private static final int W = 510;
    private static final int H = 354;
    /**
     * Vertical band of the turn line, written by renderFixedWingLabels and read by render for the
     * hover tooltip. The value -1 means the line was not drawn this frame, which turns the hover
     * test off.
     */
    private int wingTurnLabelTop = -1;
    private int wingTurnLabelBottom = -1;

    // Work-mode scroll region
    private static final int SCROLL_TOP  = 62;
    /**
     * SCROLL_H is SCROLL_BOTTOM minus SCROLL_TOP (220 - 62 = 158). The scissor uses the two
     * bounds, while the scroll limit and the scroll bar use the height, so all three must change
     * together.
     */
    private static final int SCROLL_BOTTOM = 220;
    private static final int SCROLL_H    = 158;

    /**
     * Rows of the fixed work-page controls below the scrolling list. renderBg draws a separator 4
     * pixels above the gravity and thrust rows, and the iterations label sits 5 pixels below
     * ITERATIONS_BUTTON_Y so it centres on the preset buttons.
     */
    private static final int GRAVITY_BUTTON_Y = 258;
    private static final int THRUST_BUTTON_Y = 282;
    private static final int ITERATIONS_BUTTON_Y = 305;

    /**
     * Sonic boom page rows. The speed label is drawn 5 pixels below SONIC_CONTROL_Y so it lines up
     * with the toggle and the speed box in that row.
     */
    private static final int SONIC_TITLE_Y = 54;
    private static final int SONIC_CONTROL_Y = 78;
    private static final int SONIC_VOLUME_Y = 106;

    // UI Components
    private Button workingToggleBtn;
    private Button workModeBtn;
    private Button debugModeBtn;
    private Button fixedWingPageBtn;
    private Button sonicBoomPageBtn;

    /**
     * WORK and DEBUG pair with server modes 0 and 1. The other pages are views that leave
     * localMode untouched.
     */
    private enum Page { WORK, DEBUG, FIXED_WING, AXIAL_DEMAND, SONIC_BOOM }
    /**
     * Null until the first init picks WORK or DEBUG from localMode. Later init calls keep whatever
     * page is showing.
     */
    private Page page;

    private Button prevTargetBtn;
    private Button nextTargetBtn;
    private Button runAllBtn;
    private Button closeBtn;
    private Button afnConfigBtn;
    private Button prevMountBtn;
    private Button nextMountBtn;

    private Checkbox applyForcesCheckbox;
    private Button previewThrustBtn;
    private Button applyThrustBtn;
    private Button considerGravityBtn;
    /**
     * One button per entry of FccSolverIterations.PRESETS, in list order. Entries are null until
     * init fills them, which refreshIterationPresets checks for.
     */
    private final Button[] iterationPresetButtons = new Button[FccSolverIterations.PRESETS.size()];
    /**
     * Overwritten from the menu whenever server data is present. The preset equal to this value is
     * shown disabled.
     */
    private int localSolverIterations = 30;

    private Button airframeModeBtn;
    private EditBox climbAngleBox;
    private EditBox glideAngleBox;
    private EditBox stabilizationBox;
    private Button axialDemandBtn;
    private EditBox axialAccelerationBox;
    private EditBox axialBrakingBox;
    /**
     * Axial demands are kept in hundredths of the number shown in the boxes, so 200 displays as
     * "2.00".
     */
    private int localAxialAcceleration = 200;
    private int localAxialBraking = 200;
    private int localStabilizationDistance = 0;
    private int localGlideDegrees = FixedWingGlideAngle.DEFAULT.degrees();
    private EditBox landingPitchBox;
    private int localLandingPitchDegrees = FixedWingLandingPitch.DEFAULT.degrees();
    private EditBox takeoffHeightBox, approachHeightBox;
    private EditBox cruiseHeightBox;
    private int localCruiseHeight = 128;
    /**
     * Bit set of wing results still awaited. Bit 1 covers the speed and turn snapshot; bit 2
     * covers the cruise snapshot. While a bit is set, the matching old values are replaced by a
     * calculating message.
     */
    private int wingPreviewAwaiting;
    /**
     * Menu wing-page generation captured when a wait was armed. containerTick clears all awaited
     * bits as soon as the menu reports a different generation.
     */
    private int wingPreviewGenerationBefore;
    private int localTakeoffHeight = FixedWingFlightHeights.DEFAULT.takeoff();
    private int localApproachHeight = FixedWingFlightHeights.DEFAULT.approach();
    private int localClimbDegrees = 25;
    private FccAirframeMode localFccAirframeMode = FccAirframeMode.GENERAL;
    private Component climbAngleLabel() { return Component.translatable("gui.create_flight_control.fcc.wing.climb"); }
    /**
     * The text depends on localFccAirframeMode, so callers re-apply it with setMessage after the
     * mode changes.
     */
    private Component airframeModeLabel() { return Component.translatable(localFccAirframeMode == FccAirframeMode.FIXED_WING
            ? "gui.create_flight_control.fcc.airframe.fixed_wing"
            : "gui.create_flight_control.fcc.airframe.general"); }

    private Button sonicBoomToggleBtn;
    private EditBox sonicBoomSpeedBox;
    private SonicBoomVolumeSlider sonicBoomVolumeSlider;

    // Local state
    private int localMode = 0;
    private int localDebugTarget = 0;
    private boolean localApplyForces = false;
    private boolean localWorking = false;
    private boolean localWorkDryRun = true;
    private boolean localConsiderGravity = true;
    private boolean localSonicBoomEnabled = true;
    private double localSonicBoomSpeedThreshold = 340.0;
    /**
     * Volume multiplier as whole hundredths, where 100 means 1.00. sendPayload divides by 100
     * before sending.
     */
    private int localSonicBoomVolumeCenti = (int)Math.round(100.0);
    /**
     * Stays false until the menu first reports server data. Every edit responder and most active
     * flags check it, so nothing typed earlier is sent, and the one-time copy from the menu runs
     * once only.
     */
    private boolean syncedFromServer = false;
    /**
     * Raised around programmatic updates of the sonic boom widgets. Their change callbacks do not
     * compare against the stored value, so without this flag a server value would be sent straight
     * back.
     */
    private boolean loadingSonicBoomValues = false;
    /**
     * Index into the client block entity's linkedMountEntries for the debug mount line. It is
     * clamped while drawing and wrapped by the arrows, because the list length can change.
     */
    private int localSelectedMountIndex = 0;
    // Scroll offset for work-mode list (in pixels from top of list)
    private int workScrollOffset  = 0;
    /**
     * Recomputed by renderWorkLabels after it measures the content, so mouseScrolled clamps
     * against the height measured on the previous frame.
     */
    private int workMaxScrollOffset = 0; // recalculated each frame

    /**
     * Only sets panel size and title position. Widgets need leftPos/topPos, which exist only once
     * init runs.
     */
    public FlightControlComputerScreen(FlightControlComputerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 8;
        this.titleLabelY = 8;
    }

    // =========================================================================
    // INIT
    // =========================================================================
    @Override
    protected void init() {
        // super.init computes leftPos/topPos from imageWidth/imageHeight, so it must run before
        // any of the bounds below are built.
        super.init();

        // init can run again on the same screen, for example after a resize. This one-time guard
        // stops later runs from overwriting values the player already changed.
        if (menu.hasServerData() && !syncedFromServer) {
            syncedFromServer = true;
            localMode         = menu.getMode();
            localDebugTarget  = menu.getDebugTarget();
            localApplyForces  = menu.getDebugApplyForces();
            localWorkDryRun   = menu.getWorkDryRun();
            localWorking      = menu.isWorkingDefaultEnabled();
            localConsiderGravity = menu.isConsideringGravity();
            localClimbDegrees = menu.getWingClimbDegrees();
            localAxialAcceleration = menu.getAxialRequestedCenti(false);
            localAxialBraking = menu.getAxialRequestedCenti(true);
            localGlideDegrees = menu.getWingGlideDegrees();
            localLandingPitchDegrees = menu.getWingLandingPitchDegrees();
            localStabilizationDistance = menu.getWingStabilizationDistance();
            localTakeoffHeight = menu.getWingTakeoffHeight(); localApproachHeight = menu.getWingApproachHeight();
            localCruiseHeight = menu.getCruiseHeight();
            localFccAirframeMode = FccAirframeMode.fromId(menu.getAirframeModeId());
            localSonicBoomEnabled = menu.isSonicBoomEnabled();
            localSonicBoomSpeedThreshold = menu.getSonicBoomSpeedThreshold();
            localSonicBoomVolumeCenti = volumeToCenti(menu.getSonicBoomVolumeMultiplier());
        }
        if (page == null) page = localMode == 1 ? Page.DEBUG : Page.WORK;

        // Working toggle top-right
        workingToggleBtn = this.addRenderableWidget(
                Button.builder(workingButtonLabel(), b -> toggleWorking())
                        .bounds(this.leftPos + W - 106, this.topPos + 3, 98, 18).build());
        workingToggleBtn.setTooltip(Tooltip.create(Component.translatable("screen.create_flight_control.flight_control_computer.working.help")));

        // Mode buttons
        workModeBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.mode.work"),
                b -> this.switchMode(0)).bounds(this.leftPos + 8, this.topPos + 26, 104, 18).build());
        // The page buttons sit in one row 110 pixels apart (x 8, 118, 228, 338). Work and debug go
        // through switchMode, which can refuse the change; fixed-wing and sonic boom call
        // switchPage directly.
        debugModeBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.mode.debug"),
                b -> this.switchMode(1)).bounds(this.leftPos + 118, this.topPos + 26, 104, 18).build());
        fixedWingPageBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.create_flight_control.fcc.page.fixed_wing"), b -> switchPage(Page.FIXED_WING))
                .bounds(this.leftPos + 228, this.topPos + 26, 104, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.page.fixed_wing.tooltip")))
                .build());
        sonicBoomPageBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.create_flight_control.fcc.page.sonic_boom"), b -> switchPage(Page.SONIC_BOOM))
                .bounds(this.leftPos + 338, this.topPos + 26, 104, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.page.sonic_boom"))).build());

        // Target navigation buttons
        prevTargetBtn = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> this.changeTarget(-1))
                .bounds(this.leftPos + 8, this.topPos + 50, 20, 18).build());
        // The "<" and ">" target arrows step through debug targets with wrap-around via
        // changeTarget.
        nextTargetBtn = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> this.changeTarget(1))
                .bounds(this.leftPos + W - 28, this.topPos + 50, 20, 18).build());

        // Apply-forces checkbox
        applyForcesCheckbox = this.addRenderableWidget(buildApplyForcesCheckbox());

        // Buttons
        runAllBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.debug.run_all"), b -> this.requestAllTests())
                .bounds(this.leftPos + 8, this.topPos + 177, 494, 18).build());

        // Mount arrows share row 198 with the debug mount line drawn at y 202 between them.
        prevMountBtn = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> this.changeSelectedMount(-1))
                .bounds(this.leftPos + 8, this.topPos + 198, 20, 18).build());
        nextMountBtn = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> this.changeSelectedMount(1))
                .bounds(this.leftPos + W - 28, this.topPos + 198, 20, 18).build());

        considerGravityBtn = this.addRenderableWidget(Button.builder(gravityButtonLabel(), b -> toggleConsiderGravity())
                .bounds(this.leftPos + 8, this.topPos + GRAVITY_BUTTON_Y, 494, 18).build());

        // Flips the airframe mode locally, then refreshes visibility so the fixed-wing fields
        // appear or vanish at once. It arms both preview bits so the old snapshot is hidden, and
        // finally sends the enum ordinal.
        airframeModeBtn = this.addRenderableWidget(Button.builder(airframeModeLabel(), b -> {
            localFccAirframeMode = localFccAirframeMode == FccAirframeMode.GENERAL
                    ? FccAirframeMode.FIXED_WING : FccAirframeMode.GENERAL;
            b.setMessage(airframeModeLabel());
            refreshWidgetVisibility();
            awaitWingPreview(3);
            PacketDistributor.sendToServer(new SetFccAirframeModePayload(menu.getBlockPos(), localFccAirframeMode.ordinal()));
        }).bounds(leftPos+8,topPos+62,494,18)
        .tooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.airframe.tooltip")
                .append("\n").append(Component.translatable("gui.create_flight_control.fcc.wing.definitions")))).build());
        // This subclass restores the last accepted value when focus leaves an empty box. The
        // responder ignores empty text, so clearing the field never sends anything.
        climbAngleBox = new EditBox(font, leftPos + W - 56, topPos + 112, 48, 18, climbAngleLabel()) {
            @Override public void setFocused(boolean f) {
                super.setFocused(f);
                if (!f && getValue().isEmpty()) setValue(Integer.toString(localClimbDegrees));
            }
        };
        climbAngleBox.setMaxLength(16);
        // The filter rejects any keystroke that would give a non-digit, more than two digits or a
        // value above 60. Empty text passes so the field can be cleared while typing.
        climbAngleBox.setFilter(FlightControlComputerScreen::isClimbAngleCandidate);
        // setValue runs before the responder is attached, so the initial value never reaches
        // onClimbAngleEdited.
        climbAngleBox.setValue(Integer.toString(localClimbDegrees)); climbAngleBox.setResponder(this::onClimbAngleEdited);
        climbAngleBox.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing.climb.tooltip")));
        addRenderableWidget(climbAngleBox);

        // Takeoff sits in the right column and approach in the left one, on rows 136 and 160. The
        // x arithmetic is in buildFlightHeightBox.
        takeoffHeightBox = buildFlightHeightBox(true, 136);
        approachHeightBox = buildFlightHeightBox(false, 160);
        cruiseHeightBox = buildCruiseHeightBox();
        // A lone "-" is restored like empty text, because the filter accepts it as the first
        // keystroke of a negative angle.
        landingPitchBox = new EditBox(font, leftPos + 255 - 60, topPos + 136, 48, 18, landingPitchLabel()) {
            @Override public void setFocused(boolean focused) {
                super.setFocused(focused);
                if (!focused && (getValue().isEmpty() || getValue().equals("-"))) setValue(Integer.toString(localLandingPitchDegrees));
            }
        };
        landingPitchBox.setMaxLength(3);
        // Accepts empty text, a lone "-", or an optional minus with one or two digits that
        // FixedWingLandingPitch.valid approves. The maximum length of 3 fits "-" plus two digits,
        // as in "-12".
        landingPitchBox.setFilter(v -> v.isEmpty() || v.equals("-")
                || (v.matches("-?[0-9]{1,2}") && FixedWingLandingPitch.valid(Integer.parseInt(v))));
        landingPitchBox.setValue(Integer.toString(localLandingPitchDegrees));
        landingPitchBox.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing.landing_pitch.tooltip")));
        // Sends only after sync, for a complete number that differs from the stored one. Updating
        // the local copy first means a later setValue with the same number sends nothing.
        landingPitchBox.setResponder(value -> {
            if (syncedFromServer && landingPitchBox.active && !value.isEmpty() && !value.equals("-")) {
                int degrees = Integer.parseInt(value);
                if (degrees != localLandingPitchDegrees) {
                    localLandingPitchDegrees = degrees;
                    PacketDistributor.sendToServer(new SetFccLandingPitchPayload(menu.getBlockPos(), degrees));
                }
            }
        });
        addRenderableWidget(landingPitchBox);
        glideAngleBox = new EditBox(font, leftPos + 255 - 60, topPos + 184, 48, 18, glideAngleLabel()) {
            @Override public void setFocused(boolean f) { super.setFocused(f);
                if (!f && getValue().isEmpty()) setValue(Integer.toString(localGlideDegrees)); }
        };
        // Two unsigned digits at most. The filter also asks FixedWingGlideAngle.valid, so
        // out-of-range keystrokes are dropped before the responder sees them.
        glideAngleBox.setMaxLength(2);
        glideAngleBox.setFilter(v -> v.isEmpty() || (v.matches("[0-9]{1,2}")
                && FixedWingGlideAngle.valid(Integer.parseInt(v))));
        glideAngleBox.setValue(Integer.toString(localGlideDegrees));
        glideAngleBox.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing.glide.tooltip")));
        glideAngleBox.setResponder(value -> {
            if (syncedFromServer && glideAngleBox.visible && glideAngleBox.active && !value.isEmpty()) {
                int degrees = Integer.parseInt(value);
                if (degrees != localGlideDegrees) {
                    localGlideDegrees = degrees;
                    PacketDistributor.sendToServer(new SetFccGlideAnglePayload(menu.getBlockPos(), degrees));
                }
            }
        });
        addRenderableWidget(glideAngleBox);
        stabilizationBox = new EditBox(font, leftPos + W - 56, topPos + 184, 48, 18, stabilizationLabel()) {
            @Override public void setFocused(boolean f) { super.setFocused(f);
                if (!f && getValue().isEmpty()) setValue(Integer.toString(localStabilizationDistance)); }
        };
        stabilizationBox.setMaxLength(4);
        // Up to four digits, checked by FixedWingApproachDistance.valid. The responder sends the
        // distance in metres and stores it first, so it is not sent twice.
        stabilizationBox.setFilter(v -> v.isEmpty() || (v.matches("[0-9]{1,4}")
                && FixedWingApproachDistance.valid(Integer.parseInt(v))));
        stabilizationBox.setValue(Integer.toString(localStabilizationDistance));
        stabilizationBox.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing.stabilization.tooltip")));
        stabilizationBox.setResponder(value -> {
            if (syncedFromServer && stabilizationBox.visible && stabilizationBox.active && !value.isEmpty()) {
                int meters = Integer.parseInt(value);
                if (meters != localStabilizationDistance) {
                    localStabilizationDistance = meters;
                    PacketDistributor.sendToServer(new SetFccApproachDistancePayload(menu.getBlockPos(), meters));
                }
            }
        });
        addRenderableWidget(stabilizationBox);

        // Entry to the axial demand page. refreshWidgetVisibility shows it only on the fixed-wing
        // page in fixed-wing mode.
        axialDemandBtn = addRenderableWidget(Button.builder(Component.translatable("gui.create_flight_control.fcc.axial.open"),
                b -> switchPage(Page.AXIAL_DEMAND)).bounds(leftPos + W - 156, topPos + 88, 148, 18).build());
        // Acceleration and braking boxes come from one builder and differ only in the braking flag
        // and their row (90 and 114).
        axialAccelerationBox = buildAxialDemandBox(false, 90);
        axialBrakingBox = buildAxialDemandBox(true, 114);

        // Thrust action button pair
        int halfW = 245;
        // Two half-width buttons: 8 + 245 + 4 + 245 = 502, which is W - 8, so the pair fills the
        // row with a 4-pixel gap. refreshThrustButtonStyles disables whichever choice is already
        // in force.
        previewThrustBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.work.preview_thrust"),
                b -> setWorkDryRun(true))
                .bounds(this.leftPos + 8, this.topPos + THRUST_BUTTON_Y, halfW, 18).build());
        applyThrustBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.work.apply_thrust"),
                b -> setWorkDryRun(false))
                .bounds(this.leftPos + 8 + halfW + 4, this.topPos + THRUST_BUTTON_Y, halfW, 18).build());

        // Sonic boom page controls
        sonicBoomToggleBtn = this.addRenderableWidget(Button.builder(sonicBoomToggleLabel(), b -> toggleSonicBoom())
                .bounds(this.leftPos + 8, this.topPos + SONIC_CONTROL_Y, 154, 18).build());

        // Right-aligned 120-wide box at W - 128. Its caption is drawn by renderSonicBoomLabels at
        // x 174, left of the box. The filter allows only digits with at most one dot.
        sonicBoomSpeedBox = new EditBox(font, leftPos + W - 128, topPos + SONIC_CONTROL_Y, 120, 18, Component.translatable("screen.create_flight_control.sonic_boom.speed"));
        sonicBoomSpeedBox.setMaxLength(16);
        sonicBoomSpeedBox.setFilter(FlightControlComputerScreen::isPlainNumberCandidate);
        // formatNumber drops decimals for whole values, so the default 340.0 shows as "340".
        sonicBoomSpeedBox.setValue(formatNumber(localSonicBoomSpeedThreshold));
        sonicBoomSpeedBox.setResponder(this::onSonicBoomSpeedEdited);
        this.addRenderableWidget(sonicBoomSpeedBox);

        // Full-width slider with an 8-pixel margin on each side. It starts from the local
        // hundredths value, which the menu overwrites once data arrives.
        sonicBoomVolumeSlider = this.addRenderableWidget(new SonicBoomVolumeSlider(
                this.leftPos + 8,
                this.topPos + SONIC_VOLUME_Y,
                W - 16,
                18,
                localSonicBoomVolumeCenti));
        // Sends a request payload carrying this menu's containerId. refreshAfnButtonState keeps
        // the button hidden unless the menu reports the AFN as installed.
        afnConfigBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.afn.open"),
                b -> PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(this.menu.containerId)))
                .bounds(this.leftPos + 448, this.topPos + 26, 54, 18)
                .tooltip(Tooltip.create(Component.translatable("screen.create_flight_control.flight_control_computer.afn.open.tooltip")))
                .build());
        // Presets start at x 230 and step 92 pixels with width 87, leaving 5-pixel gaps: the first
        // spans 230..317, the second 322..409. A click only sends the value; localSolverIterations
        // changes once the menu reports it.
        for (int i = 0; i < iterationPresetButtons.length; i++) {
            final int value = FccSolverIterations.PRESETS.get(i);
            iterationPresetButtons[i] = this.addRenderableWidget(Button.builder(Component.literal(Integer.toString(value)),
                    b -> PacketDistributor.sendToServer(new SetFccSolverIterationsPayload(this.menu.getBlockPos(), value)))
                    .bounds(this.leftPos + 230 + i * 92, this.topPos + ITERATIONS_BUTTON_Y, 87, 18)
                    .tooltip(Tooltip.create(Component.translatable("screen.create_flight_control.flight_control_computer.iterations.tooltip", value)))
                    .build());
        }

        // Centred on W / 2 inside the bottom strip, 22 pixels from the panel's lower edge, below
        // the separator drawn at H - 28.
        closeBtn = this.addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.flight_control_computer.exit"), b -> this.onClose())
                .bounds(this.leftPos + 255 - 40, this.topPos + H - 22, 80, 18).build());

        // Returns at once if the guarded block above already synced. The refresh calls then hide
        // every widget that does not belong to the current page, since all of them were added
        // visible.
        syncFromMenuIfReady();
        refreshWidgetVisibility();
        refreshModeButtonStyles();
    }

    /**
     * The selected state is fixed when the checkbox is built from localApplyForces. Code that
     * changes the flag elsewhere therefore replaces the whole widget, and a toggle here sends the
     * full payload at once.
     */
    private Checkbox buildApplyForcesCheckbox() {
        return Checkbox.builder(
                Component.translatable("screen.create_flight_control.flight_control_computer.debug.apply_forces").withStyle(ChatFormatting.GOLD),
                this.font)
                .pos(this.leftPos + 8, this.topPos + 155)
                .selected(localApplyForces)
                .onValueChange((cb, val) -> { localApplyForces = val; sendPayload(false); })
                .build();
    }

    /**
     * Runs each client tick. It first lets a changed wing generation end any preview wait, then
     * refreshes states, then tries the one-time sync for data that arrives after the screen
     * opened.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        if (wingPreviewAwaiting != 0 && menu.getWingPageGeneration() != wingPreviewGenerationBefore)
            wingPreviewAwaiting = 0;
        refreshWidgetVisibility();
        refreshModeButtonStyles();
        syncFromMenuIfReady();
        refreshIterationPresets();
        refreshAfnButtonState();
    }

    // =========================================================================
    // BACKGROUND
    // =========================================================================
    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        // Draws the translucent panel, the dark 24-pixel title bar and the outline. Coordinates
        // here are absolute and add leftPos/topPos, unlike renderLabels.
        g.fill(this.leftPos,            this.topPos,            this.leftPos + W,  this.topPos + H, 0xE8F0F0F0);
        g.fill(this.leftPos,            this.topPos,            this.leftPos + W,  this.topPos + 24, 0xFF303030);
        g.renderOutline(this.leftPos,   this.topPos,            W,                 H,  0xFF202020);
        // Separator under header
        g.fill(this.leftPos + 4, this.topPos + 44, this.leftPos + W - 4, this.topPos + 45, 0xFFA0A0A0);
        // Separator above button region
        if (page == Page.WORK) {
            // These separators exist only on the work page, where the gravity and thrust rows are
            // shown.
            g.fill(this.leftPos + 4, this.topPos + GRAVITY_BUTTON_Y - 4, this.leftPos + W - 4, this.topPos + GRAVITY_BUTTON_Y - 3, 0xFFC0C0C0);
            g.fill(this.leftPos + 4, this.topPos + THRUST_BUTTON_Y - 4, this.leftPos + W - 4, this.topPos + THRUST_BUTTON_Y - 3, 0xFFC0C0C0);
        }
        g.fill(this.leftPos + 4, this.topPos + H - 28, this.leftPos + W - 4, this.topPos + H - 27, 0xFFA0A0A0);
    }

    // =========================================================================
    // LABELS
    // =========================================================================
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // The width limit W - 122 ends the title before the working toggle, which starts at W -
        // 106.
        drawBoundedLabel(g, this.title, this.titleLabelX, this.titleLabelY, W - 122, 0xFFFFFF);

        switch (page) {
            case WORK -> renderWorkLabels(g);
            case DEBUG -> renderDebugLabels(g);
            case FIXED_WING -> renderFixedWingLabels(g);
            case AXIAL_DEMAND -> renderAxialDemandLabels(g);
            case SONIC_BOOM -> renderSonicBoomLabels(g);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // super.render draws background, widgets and labels first. The grey overlay drawn next
        // therefore covers work and debug content whenever the menu says the computer is not
        // working.
        super.render(g, mx, my, partial);
        if (!menu.isWorking() && (page == Page.WORK || page == Page.DEBUG)) {
            renderInAdaptiveSpace(g, mx, my, (gg, x, y) ->
                    gg.fill(this.leftPos + 4, this.topPos + 46, this.leftPos + W - 4, this.topPos + H - 28, 0x80606060));
        }
        renderTooltip(g, mx, my);
        // Hover tooltips exist only on the fixed-wing page in fixed-wing mode. The lambda's x and
        // y are tested against the same panel offsets the labels use.
        if (page != Page.FIXED_WING || localFccAirframeMode != FccAirframeMode.FIXED_WING) return;
        renderInAdaptiveSpace(g, mx, my, (gg, x, y) -> {
            // The stopping region matches the text at x 270, y 212 shown for status 3. The turn
            // region uses the band saved while drawing. The cruise region 266..322 spans the
            // summary and the band lines beginning at 279.
            if (menu.getWingStatus()==3 && x>=leftPos+270 && x<leftPos+W-8 && y>=topPos+212 && y<topPos+225)
                gg.renderComponentTooltip(font, List.of(Component.translatable("gui.create_flight_control.fcc.wing.stopping.tooltip")), x, y);
            if (wingTurnLabelTop >= 0 && x>=leftPos+8 && x<leftPos+W-8 && y>=topPos+wingTurnLabelTop && y<topPos+wingTurnLabelBottom)
                gg.renderComponentTooltip(font, List.of(Component.translatable("gui.create_flight_control.fcc.wing.turn.tooltip")), x, y);
            if (x>=leftPos+8 && x<leftPos+W-8 && y>=topPos+266 && y<topPos+322)
                gg.renderComponentTooltip(font, List.of(Component.translatable("gui.create_flight_control.fcc.wing.cruise.tooltip")), x, y);
        });
    }

    private void renderFixedWingLabels(GuiGraphics g) {
        // Resets the turn band first, so the hover stays off unless the fixed-wing branch below
        // draws the turn line this frame.
        wingTurnLabelBottom = -1; wingTurnLabelTop = -1;
        g.drawString(font, Component.translatable("gui.create_flight_control.fcc.page.fixed_wing"), 8, 50, 0x404040, false);
        // Each caption group is drawn only while its box is visible, so captions and boxes switch
        // together with the airframe mode.
        if (climbAngleBox.visible) {
            g.drawString(font, Component.translatable("gui.create_flight_control.fcc.wing.navigation"), 8, 94, 0x204080, false);
            g.drawString(font, climbAngleLabel(), 8, 117, 0x404040, false);
        }
        if (takeoffHeightBox.visible) {
            g.drawString(font, landingPitchLabel(), 8, 141, 0x404040, false);
            drawBoundedLabel(g, flightHeightLabel(true), 259, 141, 175, 0x404040);
            drawBoundedLabel(g, flightHeightLabel(false), 8, 165, 167, 0x404040);
            drawBoundedLabel(g, Component.translatable("gui.create_flight_control.fcc.wing.cruise.height"), 259, 165, 175, 0x404040);
        }
        if (glideAngleBox.visible) g.drawString(font, glideAngleLabel(), 8, 189, 0x404040, false);
        if (stabilizationBox.visible) g.drawString(font, stabilizationLabel(), 259, 189, 0x404040, false);
        int y = 212;
        if (localFccAirframeMode == FccAirframeMode.FIXED_WING) {
            // While a preview is awaited, the old snapshot is hidden.
            boolean performancePending = (wingPreviewAwaiting & 1) != 0 || (menu.getWingPagePendingFlags() & 1) != 0;
            // Cruise also counts as pending while the menu's cruise height still differs from the
            // local one, that is, between sending a new height and the menu reporting it back.
            boolean cruisePending = (wingPreviewAwaiting & 2) != 0 || (menu.getWingPagePendingFlags() & 2) != 0
                    || menu.getCruiseHeight() != localCruiseHeight;
            int status = menu.getWingStatus();
            // Forcing the status to 0 while bit 1 is awaited keeps old V1/VR values off screen.
            // With performancePending true, the text reads as calculating rather than unavailable.
            if ((wingPreviewAwaiting & 1) != 0) status = 0;
            // Status 0 gives a calculating or unavailable message, status 3 gives V1 and VR to one
            // decimal, and any other status gives a translation key built from its number.
            Component speeds = status == 0 ? Component.translatable(performancePending ? "gui.create_flight_control.fcc.wing.snapshot.calculating" : "gui.create_flight_control.fcc.wing.snapshot.unavailable")
              : status == 3 ? Component.literal("V1: " + String.format(Locale.ROOT,"%.1f",menu.getWingV1()) + " m/s   VR: " + String.format(Locale.ROOT,"%.1f",menu.getWingVR()) + " m/s")
              : Component.translatable("gui.create_flight_control.fcc.wing.status." + status);
            if (status == 3) {
                Component stopping = menu.getWingStopStatus()==1
                        ? Component.translatable("gui.create_flight_control.fcc.wing.stopping", String.format(Locale.ROOT,"%.1f",menu.getWingStopDistance()))
                        : Component.translatable("gui.create_flight_control.fcc.wing.stopping.status." + menu.getWingStopStatus());
                g.drawString(font, stopping, 270, y, 0x204080, false);
            }
            // Layout trace: the speeds go at y 212 and y becomes 223. For status 2 or 3 the offset
            // line goes at 227 and y becomes 238, so the turn line lands at 242 with hover band
            // 242..253. Otherwise the turn line sits at 227 with band 227..238.
            drawBoundedLabel(g, speeds, 8, y, 252, status==3?0x204080:0xA06020); y += 11;
            if (status==2 || status==3) { drawBoundedLabel(g, Component.translatable("gui.create_flight_control.fcc.wing.offset", String.format(Locale.ROOT,"%.2f",menu.getWingOffset())), 8, y+4, W-16, 0x606060); y+=15; }
            // A turn status of 1 prints radius and bank angle to one decimal. The awaited bit
            // forces 0 here too, so stale turn data is hidden alongside the speeds.
            int turnStatus = menu.getWingTurnStatus(); if ((wingPreviewAwaiting & 1)!=0) turnStatus = 0;
            Component turning = turnStatus==0
                    ? Component.translatable(performancePending ? "gui.create_flight_control.fcc.wing.snapshot.calculating" : "gui.create_flight_control.fcc.wing.turn.snapshot_unavailable")
                    : turnStatus==1
                    ? Component.translatable("gui.create_flight_control.fcc.wing.turn", String.format(Locale.ROOT,"%.1f",menu.getWingTurnRadius()), String.format(Locale.ROOT,"%.1f",menu.getWingTurnBankDegrees()))
                    : Component.translatable("gui.create_flight_control.fcc.wing.turn.status." + turnStatus);
            wingTurnLabelTop = y + 4; drawBoundedLabel(g, turning, 8, wingTurnLabelTop, W-16, turnStatus==1?0x204080:0xA06020); y = wingTurnLabelTop + 11;
            wingTurnLabelBottom = y;
            // Cruise status 3 prints the summary with localCruiseHeight and the pressure to three
            // decimals, then one range line per band from y 279 at 11-pixel spacing. Bands the
            // menu marks as search-limited use the range_limited key.
            int cruiseStatus = cruisePending ? 0 : menu.getCruiseStatus();
            Component cruise = cruiseStatus==0
                    ? Component.translatable(cruisePending ? "gui.create_flight_control.fcc.wing.cruise.calculating" : "gui.create_flight_control.fcc.wing.cruise.snapshot_unavailable")
                    : cruiseStatus==3
                    ? Component.translatable("gui.create_flight_control.fcc.wing.cruise.summary", localCruiseHeight, String.format(Locale.ROOT, "%.3f", menu.getCruisePressure()))
                    : Component.translatable("gui.create_flight_control.fcc.wing.cruise.status." + cruiseStatus);
            drawBoundedLabel(g, cruise, 8, 266, W-16, cruiseStatus==3?0x204080:0xA06020);
            if (cruiseStatus == 3) for (int i = 0; i < menu.getCruiseBandCount(); i++) drawBoundedLabel(g,
                    Component.translatable(menu.isCruiseSearchLimited(i)
                            ? "gui.create_flight_control.fcc.wing.cruise.range_limited"
                            : "gui.create_flight_control.fcc.wing.cruise.range",
                        String.format(Locale.ROOT, "%.2f", menu.getCruiseMinimum(i)),
                        String.format(Locale.ROOT, "%.2f", menu.getCruiseMaximum(i))),
                    8, 279 + i * 11, W - 16, 0x204080);
            // Returning here skips the help text, which appears only in general airframe mode.
            return;
        }
        // In general mode the airframe tooltip text and the definitions are wrapped to panel
        // width, the second block starting 8 pixels below where the first ends.
        y = drawWrapped(g, Component.translatable("gui.create_flight_control.fcc.airframe.tooltip"), y+10, 0x606060);
        drawWrapped(g, Component.translatable("gui.create_flight_control.fcc.wing.definitions"), y+8, 0x606060);
    }

    private Component axialLabel(boolean braking) { return Component.translatable("gui.create_flight_control.fcc.axial." + (braking ? "braking" : "acceleration")); }
    /**
     * Two decimals in Locale.ROOT, so the separator is always a dot, the only one the axial box
     * filter accepts. Non-finite values show a dash.
     */
    private static String axialNumber(double value) { return Double.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "—"; }

    /**
     * Layout: the two input captions sit at rows 95 and 119 beside the boxes and the hint wraps
     * from y 145. Evidence and state lines follow for acceleration at 202 and braking at 246, with
     * the response value at 292.
     */
    private void renderAxialDemandLabels(GuiGraphics g) {
        g.drawString(font, Component.translatable("gui.create_flight_control.fcc.axial.title"), 8, 50, 0x404040, false);
        drawBoundedLabel(g, axialLabel(false), 8, 95, W - 76, 0x404040);
        drawBoundedLabel(g, axialLabel(true), 8, 119, W - 76, 0x404040);
        drawWrapped(g, Component.translatable("gui.create_flight_control.fcc.axial.hint"), 145, 0x606060);
        for (int slot = 0; slot < 2; slot++) {
            // Slot 0 is acceleration and slot 1 braking. Each block takes 44 pixels: the evidence
            // line with model, observed and planning values, then the state key 13 pixels lower.
            boolean braking = slot == 1; int y = 202 + slot * 44;
            drawBoundedLabel(g, Component.translatable("gui.create_flight_control.fcc.axial.evidence", axialLabel(braking),
                    axialNumber(menu.getAxialModel(braking)), axialNumber(menu.getAxialObserved(braking)), axialNumber(menu.getAxialPlanning(braking))),
                    8, y, W - 16, 0x204080);
            drawBoundedLabel(g, Component.translatable("gui.create_flight_control.fcc.axial.state." + menu.getAxialState(braking)),
                    8, y + 13, W - 16, 0x606060);
        }
        drawBoundedLabel(g, Component.translatable("gui.create_flight_control.fcc.axial.response", axialNumber(menu.getAxialResponse())),
                8, 292, W - 16, 0x606060);
    }

    private EditBox buildAxialDemandBox(boolean braking, int y) {
        // On focus loss, the text stays if it parses and rounds to a valid hundredths value (for
        // example "2.5" becomes 250). Otherwise, as for empty text, a lone "." or an out-of-range
        // number, the last accepted value for that direction is written back.
        EditBox box = new EditBox(font, leftPos + W - 68, topPos + y, 60, 18, axialLabel(braking)) {
            @Override public void setFocused(boolean focused) { super.setFocused(focused); if (!focused) {
                try {
                    if (FixedWingAxialDemand.valid((int) Math.round(Double.parseDouble(getValue()) * 100.0))) return;
                } catch (NumberFormatException ignored) {}
                setValue(axialNumber((braking ? localAxialBraking : localAxialAcceleration) / 100.0));
            }}
        };
        box.setMaxLength(5);
        // Allows up to two whole digits, an optional dot and up to two decimals, for example
        // "12.34" or ".5". With a maximum length of 5, the longest form fits exactly, and empty
        // text also matches.
        box.setFilter(v -> v.matches("[0-9]{0,2}(\\.[0-9]{0,2})?"));
        box.setValue(axialNumber((braking ? localAxialBraking : localAxialAcceleration) / 100.0));
        box.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.axial.range")));
        // Converts to hundredths with rounding, so "1.25" becomes 125. It stores and sends only
        // values that FixedWingAxialDemand.valid accepts and that differ from the stored
        // direction. A lone "." throws NumberFormatException and is ignored.
        box.setResponder(value -> {
            if (!syncedFromServer || !box.visible || !box.active || value.isEmpty()) return;
            try {
                int centi = (int) Math.round(Double.parseDouble(value) * 100.0);
                if (FixedWingAxialDemand.valid(centi) && centi != (braking ? localAxialBraking : localAxialAcceleration)) {
                    if (braking) localAxialBraking = centi; else localAxialAcceleration = centi;
                    PacketDistributor.sendToServer(new SetFccAxialDemandPayload(menu.getBlockPos(), menu.containerId, braking, centi));
                }
            } catch (NumberFormatException ignored) {}
        });
        return addRenderableWidget(box);
    }

    private int drawWrapped(GuiGraphics g, Component text, int y, int color) {
        for (FormattedCharSequence line : font.split(text, W - 16)) { g.drawString(font, line, 8, y, color, false); y += 11; }
        return y;
    }

    private void renderSonicBoomLabels(GuiGraphics g) {
        g.drawString(this.font, Component.translatable("screen.create_flight_control.sonic_boom.settings"), 8, SONIC_TITLE_Y, 0x404040, false);
        g.drawString(this.font, Component.translatable("screen.create_flight_control.sonic_boom.speed"), 174, SONIC_CONTROL_Y + 5, 0x404040, false);
    }

    /**
     * Scrolls the work list only on the work page with the pointer inside the list band.
     * Otherwise, or when the clamped offset would not change, the event goes to super so widgets
     * such as the volume slider still receive it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Hit-test in the same adaptive coordinate space the widgets use.
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        boolean overWorkList = logicalMouseX >= leftPos && logicalMouseX < leftPos + W
                && logicalMouseY >= topPos + SCROLL_TOP && logicalMouseY < topPos + SCROLL_BOTTOM;
        if (page == Page.WORK && overWorkList) {
            // Twelve pixels per wheel unit, and a positive scrollY lowers the offset. For example,
            // offset 30 with one notch up becomes 18; the clamp holds it within
            // 0..workMaxScrollOffset.
            int delta = (int) Math.round(scrollY * 12);
            if (delta != 0) {
                int next = Math.max(0, Math.min(workMaxScrollOffset, workScrollOffset - delta));
                if (next != workScrollOffset) {
                    workScrollOffset = next;
                    return true;
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Draws the summary, then the clipped scrolling list: controllers, direct thrusters, mounts,
     * flap bearings and passive sails. It measures totalContentH alongside to update the scroll
     * limit, then draws the fixed target and actual force lines under the list.
     */
    private void renderWorkLabels(GuiGraphics g) {
        g.drawString(this.font, Component.translatable("screen.create_flight_control.flight_control_computer.iterations"),
                8, ITERATIONS_BUTTON_Y + 5, 0x404040, false);

        int lx = 8;
        int ctrlCount   = menu.getCtrlCount();
        int ctrlActive  = menu.getCtrlActiveCount();
        int thrCount    = menu.getThrusterCount();
        int mountCount  = menu.getMountCount();
        // Direct active thrusters are counted from the set bits of the active mask, then active
        // mounted thrusters are added.
        int thrActive   = Integer.bitCount(menu.getThrusterActiveBits()) + menu.getMountedActiveCount();

        // Summary line (non-scrolling, below title)
        g.drawString(this.font,
                Component.translatable("screen.create_flight_control.flight_control_computer.work.summary",
                        ctrlCount, ctrlActive, thrCount, thrActive, mountCount),
                lx, 48, 0x404040, false);
        g.fill(lx, 60, W - 8, 61, 0xFFC0C0C0);

        // ---- Scrolling content region (y from SCROLL_TOP to SCROLL_BOTTOM) ----
        FlightControlComputerBlockEntity ccbe = getClientBE();

        // Use a GUI scissor so content cannot bleed into the fixed F/τ section below.
        enableLogicalScissor(g, leftPos, topPos + SCROLL_TOP, leftPos + W, topPos + SCROLL_BOTTOM);

        // Content starts at the list top minus the scroll offset, so rows scrolled past sit above
        // SCROLL_TOP and are cut by the scissor. Every contentY step is mirrored in totalContentH,
        // which must hold for the scroll limit to match what is drawn.
        int contentY = SCROLL_TOP - workScrollOffset;
        int totalContentH = 0;

        // ---- Per-CTRL section ----
        // Header
        g.drawString(this.font,
                Component.translatable("screen.create_flight_control.flight_control_computer.work.ctrl_header",
                        String.valueOf(ctrlCount), String.valueOf(ctrlActive)),
                lx, contentY, 0x8040C0, false);
        g.fill(lx, contentY + 12, W - 8, contentY + 13, 0xFFC0C0C0);
        contentY += 15; totalContentH += 15;

        if (ctrlCount == 0) {
            g.drawString(this.font, Component.translatable("screen.create_flight_control.flight_control_computer.work.no_ctrl"),
                    lx, contentY, 0x808080, false);
            contentY += 12; totalContentH += 12;
        } else {
            // Limit rendered rows
            int displayCtrl = Math.min(ctrlCount, 16);
            // At most 16 controllers are listed, each taking 24 pixels (name line plus
            // force/torque line). The rest collapse into a "+N more" line: 20 controllers give 16
            // rows and "+4 more".
            for (int i = 0; i < displayCtrl; i++) {
                boolean act  = menu.isCtrlActive(i);
                double  fx   = menu.getCtrlFX(i);
                double  fy   = menu.getCtrlFY(i);
                double  fz   = menu.getCtrlFZ(i);
                double  tx   = menu.getCtrlTX(i);
                double  ty   = menu.getCtrlTY(i);
                double  tz   = menu.getCtrlTZ(i);
                // Get block name
                String typeName = "";
                // A type name appears only when the client block entity's controller snapshot has
                // an entry at this index, cut to 60 pixels. Otherwise the row shows just its
                // number.
                List<FlightControlComputerBlockEntity.ControllerEntry> controllerEntries =
                        ccbe == null ? List.of() : ccbe.getLinkedControllerEntriesSnapshot();
                if (i < controllerEntries.size()) {
                    String descId = controllerEntries.get(i).blockDescriptionId();
                    String raw = Component.translatable(descId).getString();
                    typeName = font.plainSubstrByWidth(raw, 60);
                }

                String activeKey = act
                        ? "screen.create_flight_control.flight_control_computer.work.ctrl_active"
                        : "screen.create_flight_control.flight_control_computer.work.ctrl_inactive";
                g.drawString(this.font, Component.literal("#" + (i + 1) + (typeName.isEmpty() ? "" : " " + typeName) + " ").append(
                                Component.translatable(activeKey).withStyle(s -> s.withColor(act ? 0x20A020 : 0xA02020))),
                        lx, contentY, 0x404040, false);
                // Force/torque on the second line
                g.drawString(this.font,
                        String.format(Locale.ROOT, "F:(%.0f,%.0f,%.0f)pN  τ:(%.0f,%.0f,%.0f)pN·m", fx, fy, fz, tx, ty, tz),
                        lx, contentY + 11, 0x204080, false);
                contentY += 24; totalContentH += 24;
            }
            if (ctrlCount > 16) {
                int extra = ctrlCount - 16;
                g.drawString(this.font, String.format(Locale.ROOT, "  ... +%d more", extra),
                        lx, contentY, 0x808080, false);
                contentY += 12; totalContentH += 12;
            }
        }

        // ---- Active Thrusters section ----
        contentY += 4; totalContentH += 4;
        g.drawString(this.font,
                Component.translatable("screen.create_flight_control.flight_control_computer.work.thruster_header",
                        String.valueOf(thrCount), String.valueOf(thrActive)),
                lx, contentY, 0x207080, false);
        g.fill(lx, contentY + 12, W - 8, contentY + 13, 0xFFC0C0C0);
        contentY += 15; totalContentH += 15;

        if (thrCount == 0) {
            g.drawString(this.font, Component.translatable("goggle.create_flight_control.flight_control_computer.no_thrusters"),
                    lx, contentY, 0x808080, false);
            contentY += 12; totalContentH += 12;
        } else {
            // Direct thruster i is active when bit i of this int mask is set, which limits the
            // rows to 32.
            int bits = menu.getThrusterActiveBits();
            // Without a client block entity, the count falls back to the menu's thruster count
            // capped at 32, and rows carry no type or position. The "+N more" line appears only
            // when the block entity lists more than 32.
            int directThrusterCount = ccbe == null ? Math.min(thrCount, 32) : ccbe.linkedThrusters.size();
            int displayThr = Math.min(directThrusterCount, 32);
            for (int i = 0; i < displayThr; i++) {
                boolean act = (bits >> i & 1) == 1;
                String activeKey = act
                        ? "screen.create_flight_control.flight_control_computer.work.ctrl_active"
                        : "screen.create_flight_control.flight_control_computer.work.ctrl_inactive";
                var actComp = Component.translatable(activeKey)
                        .withStyle(s -> s.withColor(act ? 0x20A020 : 0xA02020));

                // Detailed thruster info
                String engineType = "";
                String posDir = "";
                if (ccbe != null && i < ccbe.linkedThrusters.size()) {
                    var te = ccbe.linkedThrusters.get(i);
                    var rel = te.relativePos();
                    String descId = te.blockDescriptionId();
                    if (!descId.isEmpty()) {
                        String raw = Component.translatable(descId).getString();
                        engineType = " " + font.plainSubstrByWidth(raw, 70);
                    }
                    // The position relative to the computer gets explicit signs, such as
                    // (+1,-2,+0), followed by the nozzle direction name in upper case.
                    posDir = String.format(Locale.ROOT, " (%+d,%+d,%+d) → %s",
                            rel.getX(), rel.getY(), rel.getZ(), te.nozzleDir().getName().toUpperCase(Locale.ROOT));
                }

                g.drawString(this.font, Component.literal("#" + (i + 1) + " ").append(actComp)
                        .append(Component.literal(engineType).withStyle(s -> s.withColor(0x208080)))
                        .append(Component.literal(posDir).withStyle(s -> s.withColor(0x404080))),
                        lx, contentY, 0x404040, false);
                contentY += 12; totalContentH += 12;
            }
            if (directThrusterCount > 32) {
                g.drawString(this.font, String.format(Locale.ROOT, "  ... +%d more", directThrusterCount - 32),
                        lx, contentY, 0x808080, false);
                contentY += 12; totalContentH += 12;
            }
        }

        // ---- Swivel Mounts section ----
        if (ccbe != null && !ccbe.linkedMountEntries.isEmpty()) {
            // The mount section needs a client block entity with at least one linked mount. Each
            // mount takes two rows, 24 pixels.
            contentY += 4; totalContentH += 4;
            g.drawString(this.font,
                    Component.translatable("screen.create_flight_control.flight_control_computer.work.mount_header",
                            String.valueOf(menu.getMountCount()), String.valueOf(menu.getMountedThrusterCount()),
                            String.valueOf(menu.getMountedActiveCount())),
                    lx, contentY, 0x208080, false);
            g.fill(lx, contentY + 12, W - 8, contentY + 13, 0xFFC0C0C0);
            contentY += 15; totalContentH += 15;

            for (int i = 0; i < ccbe.linkedMountEntries.size(); i++) {
                var me = ccbe.linkedMountEntries.get(i);
                var rel = me.relativePos();
                BlockPos mountPos = ccbe.getBlockPos().offset(rel);
                // Mount details come from the client level at the computer's position plus the
                // stored offset. If nothing there implements IFCCSwivelMount, the row shows 0
                // engines, not assembled and an angle of "?".
                BlockEntity mountBe = minecraft != null && minecraft.level != null ? minecraft.level.getBlockEntity(mountPos) : null;
                int mountedEngines = 0;
                boolean assembled = false;
                String angleText = "?";
                if (mountBe instanceof IFCCSwivelMount mount) {
                    mountedEngines = mount.getFCCMountedThrusters().size();
                    assembled = mount.isFCCMountAssembled();
                    double currentAngle = mount.getFCCMountCurrentAngleDeg();
                    if (Double.isFinite(currentAngle)) {
                        angleText = String.format(Locale.ROOT, "%.1f", currentAngle);
                    }
                }
                String descId = me.blockDescriptionId();
                // Falls back to the generic swivel mount header when the entry has no description
                // id.
                String typeName = descId == null || descId.isEmpty()
                        ? Component.translatable("goggle.create_flight_control.swivel_mount.header").getString()
                        : Component.translatable(descId).getString();
                typeName = font.plainSubstrByWidth(typeName, 80);
                String state = Component.translatable(assembled
                        ? "goggle.create_flight_control.swivel_mount.assembled"
                        : "goggle.create_flight_control.swivel_mount.not_assembled").getString();
                String angleLabel = Component.translatable(
                        "screen.create_flight_control.flight_control_computer.work.mount_angle",
                        angleText).getString();
                int mountStateColor = assembled ? 0x20A020 : 0xA08020;
                g.drawString(this.font,
                        Component.literal("#" + (i + 1) + " ")
                                .append(Component.literal(typeName).withStyle(s -> s.withColor(0x208080)))
                                .append(Component.literal(String.format(Locale.ROOT, " (%+d,%+d,%+d)  %s:%d",
                                        rel.getX(), rel.getY(), rel.getZ(),
                                        Component.translatable("screen.create_flight_control.flight_control_computer.work.mount_engines").getString(),
                                        mountedEngines)).withStyle(s -> s.withColor(mountStateColor))),
                        lx, contentY, 0x404040, false);
                g.drawString(this.font,
                        Component.literal(font.plainSubstrByWidth("  " + state + "  " + angleLabel, W - 16)),
                        lx, contentY + 11, mountStateColor, false);
                contentY += 24; totalContentH += 24;
            }
        }

        // ---- Flap Bearings section ----
        List<FlightControlComputerBlockEntity.FlapBearingEntry> displayedFlaps =
                ccbe == null ? List.of() : ccbe.getFlapBearingEntriesForDisplay();
        // Uses the block entity's display list. Each bearing takes three rows (36 pixels): name
        // and position, state with surface count and angles, then the target limits.
        if (ccbe != null && !displayedFlaps.isEmpty()) {
            contentY += 4; totalContentH += 4;
            g.drawString(this.font,
                    Component.translatable("screen.create_flight_control.flight_control_computer.work.flap_header",
                            ccbe.getLinkedFlapBearingCountForDisplay(), ccbe.getLinkedFlapSurfaceCountForDisplay()),
                    lx, contentY, 0x207080, false);
            g.fill(lx, contentY + 12, W - 8, contentY + 13, 0xFFC0C0C0);
            contentY += 15; totalContentH += 15;

            for (int i = 0; i < displayedFlaps.size(); i++) {
                var entry = displayedFlaps.get(i);
                BlockPos rel = entry.relativePos();
                BlockPos bearingPos = ccbe.getBlockPos().offset(rel);
                IFCCFlapBearing bearing = ccbe.getFlapBearingForDisplay(bearingPos);

                int sailCount = 0;
                double currentAngle = 0.0, targetAngle = 0.0;
                // These defaults stand whenever no bearing is found or it reports no support. The
                // row then shows 0 surfaces, 0° angles, limits of ±45° and the native state.
                double minAngle = -45.0, maxAngle = 45.0;
                boolean controlled = false;
                if (bearing != null && bearing.isFCCFlapBearingSupported()) {
                    sailCount = bearing.getFCCFlapSurfaceCount();
                    currentAngle = bearing.getFCCFlapCurrentAngleDeg();
                    targetAngle = bearing.getFCCFlapTargetAngleDeg();
                    minAngle = bearing.getFCCFlapMinTargetAngleDeg();
                    maxAngle = bearing.getFCCFlapMaxTargetAngleDeg();
                    // Controlled needs both flags. A bearing with control active but rotation
                    // control unavailable is shown in grey as native.
                    controlled = bearing.isFCCFlapControlActive() && bearing.isFCCFlapRotationControlAvailable();
                }

                String descId = entry.blockDescriptionId();
                String typeName = descId == null || descId.isEmpty()
                        ? Component.translatable("goggle.create_flight_control.flap_bearing.header").getString()
                        : Component.translatable(descId).getString();
                typeName = font.plainSubstrByWidth(typeName, 82);

                int stateColor = controlled ? 0x20A020 : 0x808080;
                String state = Component.translatable(controlled
                        ? "screen.create_flight_control.flight_control_computer.work.flap_controlled"
                        : "screen.create_flight_control.flight_control_computer.work.flap_native").getString();

                g.drawString(this.font,
                        Component.literal("#" + (i + 1) + " ")
                                .append(Component.literal(typeName).withStyle(s -> s.withColor(0x208080)))
                                .append(Component.literal(String.format(Locale.ROOT, " (%+d,%+d,%+d)", rel.getX(), rel.getY(), rel.getZ()))
                                        .withStyle(s -> s.withColor(0x404080))),
                        lx, contentY, 0x404040, false);
                g.drawString(this.font,
                        Component.literal(font.plainSubstrByWidth(Component.translatable(
                                "screen.create_flight_control.flight_control_computer.work.flap_status",
                                state, sailCount, String.format(Locale.ROOT, "%.1f", currentAngle),
                                String.format(Locale.ROOT, "%.1f", targetAngle)).getString(), W - 16)),
                        lx, contentY + 11, stateColor, false);
                g.drawString(this.font,
                        Component.translatable("screen.create_flight_control.flight_control_computer.work.flap_limit",
                                String.format(Locale.ROOT, "%.1f", minAngle), String.format(Locale.ROOT, "%.1f", maxAngle)),
                        lx, contentY + 22, 0x806020, false);
                contentY += 36; totalContentH += 36;
            }
        }

        // ---- Passive sail summary (not part of CTRL/mount/flap thrust lists) ----
        if (ccbe != null) {
            // The passive sail block is two fixed rows, 15 + 13 pixels, drawn whenever a client
            // block entity exists.
            contentY += 4; totalContentH += 4;
            drawBoundedLabel(g, Component.translatable("screen.create_flight_control.flight_control_computer.work.passive_sail_header",
                    ccbe.getPassiveSailCountForDisplay()), lx, contentY, W - 16, 0x207080);
            g.fill(lx, contentY + 12, W - 8, contentY + 13, 0xFFC0C0C0);
            contentY += 15; totalContentH += 15;
            drawBoundedLabel(g, Component.translatable("screen.create_flight_control.flight_control_computer.work.passive_sail_automatic"),
                    lx, contentY, W - 16, 0x606060);
            contentY += 13; totalContentH += 13;
        }

        disableLogicalScissor(g);

        // Update scroll limits
        workMaxScrollOffset = Math.max(0, totalContentH - SCROLL_H);
        // Clamped again here because content can shrink between frames. A total of 300 gives a
        // limit of 300 - 158 = 142, so an old offset of 200 drops to 142; content shorter than the
        // list gives a limit of 0.
        workScrollOffset    = Math.max(0, Math.min(workScrollOffset, workMaxScrollOffset));

        // ---- Scroll indicator ----
        renderWorkScrollBar(g, totalContentH);

        // ---- Fixed bottom: separator + F/τ target + actual ----
        int sepY = SCROLL_BOTTOM + 1;
        // The footer begins one pixel below the list and never scrolls. Target and actual force
        // and torque sit on two rows 11 pixels apart, rounded to whole numbers.
        g.fill(lx, sepY, W - 8, sepY + 1, 0xFFC0C0C0);

        double tFx = menu.getWorkFX(), tFy = menu.getWorkFY(), tFz = menu.getWorkFZ();
        double tTx = menu.getWorkTX(), tTy = menu.getWorkTY(), tTz = menu.getWorkTZ();
        drawBoundedLabel(g, Component.translatable("screen.create_flight_control.flight_control_computer.work.target")
                .append(String.format(Locale.ROOT, " F:(%.0f,%.0f,%.0f)pN  τ:(%.0f,%.0f,%.0f)pN·m", tFx, tFy, tFz, tTx, tTy, tTz)),
                lx, sepY + 4, W - 16, 0x3355AA);

        double aFx = menu.getWorkActualFX(), aFy = menu.getWorkActualFY(), aFz = menu.getWorkActualFZ();
        double aTx = menu.getWorkActualTX(), aTy = menu.getWorkActualTY(), aTz = menu.getWorkActualTZ();
        drawBoundedLabel(g, Component.translatable("screen.create_flight_control.flight_control_computer.work.actual")
                .append(String.format(Locale.ROOT, " F:(%.0f,%.0f,%.0f)pN  τ:(%.0f,%.0f,%.0f)pN·m", aFx, aFy, aFz, aTx, aTy, aTz)),
                lx, sepY + 15, W - 16, 0x20C020);
    }

    /**
     * The thumb height is the visible fraction of the track, at least 18 pixels. For example, a
     * total of 316 gives 158 * 158 / 316 = 79, a travel of 79 and a maximum offset of 158, so
     * offset 79 puts the thumb 40 pixels down (39.5 rounded).
     */
    private void renderWorkScrollBar(GuiGraphics g, int totalContentH) {
        if (workMaxScrollOffset <= 0 || totalContentH <= SCROLL_H) return;
        int trackX = W - 6;
        int trackY = SCROLL_TOP;
        int trackH = SCROLL_H;
        int thumbH = Math.max(18, (int)Math.round((double) SCROLL_H * SCROLL_H / totalContentH));
        thumbH = Math.min(trackH, thumbH);
        // Travel is at least 1 even when the thumb fills the track. The offset ratio divides by
        // workMaxScrollOffset, which the guard above made positive.
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (int)Math.round((double) travel * workScrollOffset / workMaxScrollOffset);
        g.fill(trackX, trackY, trackX + 2, trackY + trackH, 0x40909090);
        g.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbH, 0xA0505050);
    }

    private void renderDebugLabels(GuiGraphics g) {
        // Clamps the local index into the DEBUG_UNIT_TARGETS range so the table lookups below stay
        // in bounds. The same index selects the name key in DEBUG_TARGET_KEYS.
        int tIdx = Math.max(0, Math.min(FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length - 1, localDebugTarget));
        Component targetName = Component.translatable(FlightControlComputerBlockEntity.DEBUG_TARGET_KEYS[tIdx]);
        int nameW = font.width(targetName);
        // The name is centred by subtracting its pixel width from W and halving.
        g.drawString(this.font, targetName, (W - nameW) / 2, 55, 0x202080, false);
        g.fill(8, 68, W - 8, 69, 0xFFC0C0C0);

        double scale = menu.getDebugScale();
        double[] unit = FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS[tIdx];
        // The target is the selected unit row scaled by the menu's debug scale, with entries 0..2
        // as force and 3..5 as torque. For example, row (0,1,0,0,0,0) at scale 500 targets F =
        // (0,500,0).
        double tFx = unit[0]*scale, tFy = unit[1]*scale, tFz = unit[2]*scale;
        double tTx = unit[3]*scale, tTy = unit[4]*scale, tTz = unit[5]*scale;
        double aFx = menu.getActualFX(), aFy = menu.getActualFY(), aFz = menu.getActualFZ();
        double aTx = menu.getActualTX(), aTy = menu.getActualTY(), aTz = menu.getActualTZ();
        // Errors are Euclidean distances between the actual and target vectors. Target (0,500,0)
        // against actual (30,460,0) gives sqrt(900 + 1600) = 50 pN.
        double fErr = Math.sqrt(sq(aFx-tFx)+sq(aFy-tFy)+sq(aFz-tFz));
        double tErr = Math.sqrt(sq(aTx-tTx)+sq(aTy-tTy)+sq(aTz-tTz));

        int col = 0x404040;
        int lx = 8, vx = W/2, y = 72, dy = 11;

        // Captions fill the left column and values start at vx = W / 2. Force rows come first,
        // then a 5-pixel gap, a separator, another 5 pixels and the torque rows.
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.target_f", fmt3("(%.0f,%.0f,%.0f) pN", tFx, tFy, tFz), lx, vx, y, col, 0x204080); y += dy;
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.actual_f", fmt3("(%.0f,%.0f,%.0f) pN", aFx, aFy, aFz), lx, vx, y, col, 0x207020); y += dy;
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.force_err", String.format(Locale.ROOT,"%.1f pN",fErr), lx, vx, y, col, errorColor(fErr, scale)); y += dy + 5;
        g.fill(lx, y, W - 8, y + 1, 0xFFC0C0C0);
        y += 5;
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.target_t", fmt3("(%.0f,%.0f,%.0f) pN·m", tTx, tTy, tTz), lx, vx, y, col, 0x204080); y += dy;
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.actual_t", fmt3("(%.0f,%.0f,%.0f) pN·m", aTx, aTy, aTz), lx, vx, y, col, 0x207020); y += dy;
        drawLV(g, "screen.create_flight_control.flight_control_computer.debug.torque_err", String.format(Locale.ROOT,"%.1f pN·m",tErr), lx, vx, y, col, errorColor(tErr, scale));
        renderDebugMountTestLabels(g, lx);

        // Aggregate lines appear once the menu reports that all tests ran. Worst-test names are
        // drawn only for indices inside DEBUG_TARGET_KEYS, so a negative index hides them.
        if (menu.allTestsRan()) {
            int ay = 262;
            double avgFE = menu.getAvgForceError(), avgTE = menu.getAvgTorqueError();
            drawLV(g, "screen.create_flight_control.flight_control_computer.debug.avg_force_err", String.format(Locale.ROOT,"%.1f pN",avgFE), lx, vx, ay, col, errorColor(avgFE, scale));
            drawLV(g, "screen.create_flight_control.flight_control_computer.debug.avg_torque_err", String.format(Locale.ROOT,"%.1f pN·m",avgTE), lx, vx, ay+dy, col, errorColor(avgTE, scale));
            int mfIdx = menu.getDebugMaxForceErrIdx(), mtIdx = menu.getDebugMaxTorqueErrIdx();
            if (mfIdx >= 0 && mfIdx < FlightControlComputerBlockEntity.DEBUG_TARGET_KEYS.length)
                drawLV(g, "screen.create_flight_control.flight_control_computer.debug.max_force_err_test", Component.translatable(FlightControlComputerBlockEntity.DEBUG_TARGET_KEYS[mfIdx]).getString(), lx, vx, ay+dy*2+3, col, 0xA02020);
            if (mtIdx >= 0 && mtIdx < FlightControlComputerBlockEntity.DEBUG_TARGET_KEYS.length)
                drawLV(g, "screen.create_flight_control.flight_control_computer.debug.max_torque_err_test", Component.translatable(FlightControlComputerBlockEntity.DEBUG_TARGET_KEYS[mtIdx]).getString(), lx, vx, ay+dy*3+3, col, 0xA02020);
        }
    }

    /**
     * Draws the selected mount's axis and current angle, both rounded to whole numbers, read from
     * the client level. It falls back to "?" placeholders when the block there is not a swivel
     * mount.
     */
    private void renderDebugMountTestLabels(GuiGraphics g, int lx) {
        FlightControlComputerBlockEntity ccbe = getClientBE();
        int mountCount = ccbe == null ? 0 : ccbe.linkedMountEntries.size();
        if (mountCount <= 0) {
            g.drawString(this.font, Component.translatable("screen.create_flight_control.flight_control_computer.debug.mount_none"),
                    lx, 202, 0x808080, false);
            return;
        }
        // Clamped on each draw because the mount list can shrink while this index is held.
        localSelectedMountIndex = Math.max(0, Math.min(localSelectedMountIndex, mountCount - 1));
        var entry = ccbe.linkedMountEntries.get(localSelectedMountIndex);
        BlockPos mountPos = ccbe.getBlockPos().offset(entry.relativePos());
        BlockEntity mountBe = minecraft != null && minecraft.level != null ? minecraft.level.getBlockEntity(mountPos) : null;
        String axisText = "(?, ?, ?)";
        String angleText = "?";
        if (mountBe instanceof IFCCSwivelMount mount) {
            Vector3d axis = mount.getFCCMountAxisParent();
            axisText = String.format(Locale.ROOT, "(%.0f, %.0f, %.0f)", axis.x, axis.y, axis.z);
            angleText = String.format(Locale.ROOT, "%.0f", mount.getFCCMountCurrentAngleDeg());
        }
        String label = Component.translatable("screen.create_flight_control.flight_control_computer.debug.mount_select",
                localSelectedMountIndex + 1, axisText, angleText).getString();
        // Drawn at lx + 24, right of the "<" arrow (x 8, width 20), and cut to W - 62 so it ends
        // before the ">" arrow at W - 28.
        g.drawString(this.font, font.plainSubstrByWidth(label, W - 62), lx + 24, 202, 0x804080, false);
    }

    /**
     * Two-column row: the caption is limited to the space before vx minus a 4-pixel gap, and the
     * value to the space from vx to the right margin.
     */
    private void drawLV(GuiGraphics g, String labelKey, String value, int lx, int vx, int y, int labelColor, int valueColor) {
        drawBoundedLabel(g, Component.translatable(labelKey), lx, y, vx - lx - 4, labelColor);
        drawBoundedLabel(g, Component.literal(value), vx, y, W - vx - 8, valueColor);
    }

    // =========================================================================
    // INTERACTION
    // =========================================================================
    private void switchPage(Page next) {
        // Does nothing for the current page. Entering or leaving the fixed-wing page tells the
        // server whether it is open; entering arms both preview bits and leaving drops any wait.
        if (page == next) return;
        if (page == Page.FIXED_WING || next == Page.FIXED_WING) {
            if (next == Page.FIXED_WING) awaitWingPreview(3); else wingPreviewAwaiting = 0;
            PacketDistributor.sendToServer(new RequestFccFixedWingPagePayload(menu.getBlockPos(), menu.containerId, next == Page.FIXED_WING));
        }
        // Focus is removed from the screen and from each text box, so keystrokes cannot reach a
        // box that is about to be hidden.
        this.setFocused(null); climbAngleBox.setFocused(false); glideAngleBox.setFocused(false); landingPitchBox.setFocused(false); stabilizationBox.setFocused(false); sonicBoomSpeedBox.setFocused(false); takeoffHeightBox.setFocused(false); approachHeightBox.setFocused(false);
        page = next; refreshWidgetVisibility(); refreshModeButtonStyles();
    }
    /**
     * Captures the generation before ORing in bits, so the wait ends at the first later change.
     * Arming again adds bits and recaptures the generation.
     */
    private void awaitWingPreview(int flags) { wingPreviewGenerationBefore = menu.getWingPageGeneration(); wingPreviewAwaiting |= flags; }
    /**
     * While not working, only the page of the current mode can be chosen. A real mode change
     * resets the scroll and unchecks apply-forces by rebuilding the checkbox before sending the
     * full payload; returning to the active mode's page sends nothing.
     */
    private void switchMode(int newMode) { if (!menu.isWorking() && localMode != newMode) return; switchPage(newMode == 1 ? Page.DEBUG : Page.WORK); if (localMode == newMode) return; localMode = newMode; workScrollOffset = 0; localApplyForces = false; this.removeWidget(applyForcesCheckbox); applyForcesCheckbox = this.addRenderableWidget(buildApplyForcesCheckbox()); sendPayload(false); refreshWidgetVisibility(); refreshModeButtonStyles(); }
    /**
     * Adding count before the modulo keeps the index non-negative, so a step of -1 at index 0
     * gives count - 1.
     */
    private void changeTarget(int delta) { if (!menu.isWorking()) return; int count = FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length; localDebugTarget = (localDebugTarget + delta + count) % count; sendPayload(false); }
    /**
     * Same payload as other changes, but with runAll set, so all debug targets are requested at
     * once.
     */
    private void requestAllTests() { if (!menu.isWorking()) return; sendPayload(true); }

    private void changeSelectedMount(int delta) {
        if (!menu.isWorking()) return;
        int mountCount = getClientMountCount();
        if (mountCount <= 0) return;
        // Same wrap-around as changeTarget. The index is only local and is not sent to the server.
        localSelectedMountIndex = (localSelectedMountIndex + delta + mountCount) % mountCount;
        refreshWidgetVisibility();
    }

    /**
     * Updates the button label immediately from the local flag, then sends the whole payload.
     */
    private void toggleSonicBoom() {
        localSonicBoomEnabled = !localSonicBoomEnabled;
        if (sonicBoomToggleBtn != null) sonicBoomToggleBtn.setMessage(sonicBoomToggleLabel());
        sendPayload(false);
    }

    private Component stabilizationLabel() { return Component.translatable("gui.create_flight_control.fcc.wing.stabilization"); }
    private Component glideAngleLabel() { return Component.translatable("gui.create_flight_control.fcc.wing.glide"); }
    private Component landingPitchLabel() { return Component.translatable("gui.create_flight_control.fcc.wing.landing_pitch"); }
    private Component flightHeightLabel(boolean takeoff) {
        return Component.translatable("gui.create_flight_control.fcc.wing."
                + (takeoff ? "takeoff_height" : "approach_height"));
    }
    /**
     * x is W - 72 (438) for takeoff and 255 - 72 (183) for approach, each 64 wide so it ends 8
     * pixels before its column edge. Up to four digits pass, checked by
     * FixedWingFlightHeights.valid, and the responder sends the height with the takeoff flag.
     */
    private EditBox buildFlightHeightBox(boolean takeoff, int y) {
        EditBox box = new EditBox(font, leftPos + (takeoff ? W : 255) - 72, topPos + y, 64, 18, flightHeightLabel(takeoff)) {
            @Override public void setFocused(boolean focused) { super.setFocused(focused); if (!focused && getValue().isEmpty())
                    setValue(Integer.toString(takeoff ? localTakeoffHeight : localApproachHeight)); }
        };
        box.setMaxLength(4); box.setFilter(v -> v.isEmpty() || (v.matches("[0-9]{1,4}")
                && FixedWingFlightHeights.valid(Integer.parseInt(v))));
        box.setValue(Integer.toString(takeoff ? localTakeoffHeight : localApproachHeight));
        box.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing." + (takeoff
                ? "takeoff_height" : "approach_height") + ".tooltip")));
        box.setResponder(value -> {
            if (!syncedFromServer || !box.visible || !box.active || value.isEmpty()) return;
            int meters = Integer.parseInt(value);
            if (meters == (takeoff ? localTakeoffHeight : localApproachHeight)) return;
            if (takeoff) localTakeoffHeight = meters; else localApproachHeight = meters;
            PacketDistributor.sendToServer(new SetFccFlightHeightPayload(menu.getBlockPos(), takeoff, meters));
        });
        return addRenderableWidget(box);
    }

    /**
     * Like the flight-height boxes but allows a leading minus; the maximum length of 5 fits "-"
     * plus four digits, checked by FixedWingCruise.validHeight. A new height arms only bit 2, so
     * the speed and turn lines stay while the cruise line reads as calculating.
     */
    private EditBox buildCruiseHeightBox() {
        EditBox box = new EditBox(font, leftPos + W - 72, topPos + 160, 64, 18,
                Component.translatable("gui.create_flight_control.fcc.wing.cruise.height")) {
            @Override public void setFocused(boolean focused) { super.setFocused(focused); if (!focused && (getValue().isEmpty()
                    || getValue().equals("-"))) setValue(Integer.toString(localCruiseHeight)); }
        };
        box.setMaxLength(5); box.setFilter(v -> v.isEmpty() || v.equals("-") || (v.matches("-?[0-9]{1,4}")
                && FixedWingCruise.validHeight(Integer.parseInt(v))));
        box.setValue(Integer.toString(localCruiseHeight));
        box.setTooltip(Tooltip.create(Component.translatable("gui.create_flight_control.fcc.wing.cruise.tooltip")));
        box.setResponder(value -> {
            if (syncedFromServer && box.visible && box.active && !value.isEmpty() && !value.equals("-")) {
                int height = Integer.parseInt(value); if (height == localCruiseHeight) return;
                localCruiseHeight = height; awaitWingPreview(2);
                PacketDistributor.sendToServer(new SetFccCruiseHeightPayload(menu.getBlockPos(), height));
            }
        });
        return addRenderableWidget(box);
    }
    /**
     * Accepts empty text, or one or two ASCII digits up to 60: "45" passes, "61" and "4a" fail.
     * Checking the characters first means parseInt never sees a non-digit.
     */
    private static boolean isClimbAngleCandidate(String value) {
        if (value.isEmpty()) return true; if (value.length() > 2) return false; for (int i = 0; i < value.length(); i++) if (value.charAt(i) < '0' || value.charAt(i) > '9') return false; return Integer.parseInt(value) <= 60;
    }
    /**
     * Rechecks the candidate rule as well as sync, visibility and active state, and returns early
     * for an unchanged value so setValue echoes send nothing.
     */
    private void onClimbAngleEdited(String value) {
        if (!syncedFromServer || !climbAngleBox.visible || !climbAngleBox.active || value.isEmpty() || !isClimbAngleCandidate(value)) return;
        int degrees = Integer.parseInt(value); if (degrees == localClimbDegrees) return; localClimbDegrees = degrees;
        PacketDistributor.sendToServer(new SetFccClimbAnglePayload(menu.getBlockPos(), degrees));
    }

    /**
     * Text that parses to a finite number is sanitized by SonicBoomSettingsHolder and sent; for
     * example "12." parses as 12.0. Empty text or a lone dot fails to parse and nothing changes.
     */
    private void onSonicBoomSpeedEdited(String value) {
        if (loadingSonicBoomValues) return;
        Double parsed = parseFinite(value);
        if (parsed == null) return;
        localSonicBoomSpeedThreshold = SonicBoomSettingsHolder.sanitizeSpeedThreshold(parsed);
        sendPayload(false);
    }

    /**
     * Called by the slider's applyValue, with the slider already clamped to 0..300.
     */
    private void onSonicBoomVolumeChanged(int centi) {
        if (loadingSonicBoomValues) return;
        localSonicBoomVolumeCenti = centi;
        sendPayload(false);
    }

    /**
     * Each call sends every mode, debug, working, gravity and sonic boom field from the local
     * copies, so each toggle changes its own field first and then calls this. runAll is true only
     * for the run-all request.
     */
    private void sendPayload(boolean runAll) {
        PacketDistributor.sendToServer(new SetFlightComputerModePayload(
                menu.getBlockPos(), localMode, localDebugTarget, runAll, localApplyForces,
                localWorkDryRun, localWorking, localConsiderGravity, localSonicBoomEnabled,
                localSonicBoomSpeedThreshold, localSonicBoomVolumeCenti / 100.0));
    }

    private Component workingButtonLabel() {
        return Component.translatable(localWorking
                ? "screen.create_flight_control.flight_control_computer.working.on"
                : "screen.create_flight_control.flight_control_computer.working.off");
    }

    private Component sonicBoomToggleLabel() {
        return Component.translatable(localSonicBoomEnabled
                ? "screen.create_flight_control.sonic_boom.enabled.on"
                : "screen.create_flight_control.sonic_boom.enabled.off");
    }

    private Component gravityButtonLabel() {
        return Component.translatable(localConsiderGravity
                ? "screen.create_flight_control.flight_control_computer.work.gravity.on"
                : "screen.create_flight_control.flight_control_computer.work.gravity.off");
    }

    /**
     * Not gated on menu.isWorking(), so it stays usable while the work and debug controls are
     * disabled. The page widgets refresh right after the payload.
     */
    private void toggleWorking() {
        localWorking = !localWorking;
        sendPayload(false);
        refreshWidgetVisibility();
        refreshModeButtonStyles();
    }

    /**
     * Ignored when not working or when the choice is unchanged, so repeated clicks send nothing.
     */
    private void setWorkDryRun(boolean dryRun) {
        if (!menu.isWorking()) return;
        if (localWorkDryRun == dryRun) return;
        localWorkDryRun = dryRun;
        sendPayload(false);
        refreshThrustButtonStyles();
    }

    /**
     * Relabels the button from the flag at once instead of waiting for the next refresh.
     */
    private void toggleConsiderGravity() {
        localConsiderGravity = !localConsiderGravity;
        if (considerGravityBtn != null) considerGravityBtn.setMessage(gravityButtonLabel());
        sendPayload(false);
    }

    /**
     * Recomputes visible and active flags for each page-specific widget from page, airframe mode,
     * sync state and menu.isWorking(). It runs every tick and after changes, and any box made
     * inactive also loses focus on both the screen and the box.
     */
    private void refreshWidgetVisibility() {
        boolean debug = page == Page.DEBUG, work = page == Page.WORK;
        boolean wing = page == Page.FIXED_WING;
        boolean sonic = page == Page.SONIC_BOOM;

        // The axial boxes below belong to their own page; their opening button appears only in
        // fixed-wing mode on the fixed-wing page.
        axialDemandBtn.visible = wing && localFccAirframeMode == FccAirframeMode.FIXED_WING;
        axialDemandBtn.active = axialDemandBtn.visible && syncedFromServer;
        for (EditBox box : new EditBox[] { axialAccelerationBox, axialBrakingBox }) {
            box.setVisible(page == Page.AXIAL_DEMAND); box.active = box.visible && syncedFromServer;
            if (!box.active) { if (getFocused() == box) setFocused(null); box.setFocused(false); }
        }

        prevTargetBtn.visible = debug; nextTargetBtn.visible = debug;
        runAllBtn.visible = debug;
        prevMountBtn.visible = debug; nextMountBtn.visible = debug;
        applyForcesCheckbox.visible = debug;

        previewThrustBtn.visible = work; applyThrustBtn.visible = work;
        considerGravityBtn.visible = work;

        climbAngleBox.setVisible(wing && localFccAirframeMode == FccAirframeMode.FIXED_WING); climbAngleBox.active = climbAngleBox.visible && syncedFromServer;
        if (!climbAngleBox.active) { if (getFocused() == climbAngleBox) setFocused(null); climbAngleBox.setFocused(false); }
        for (EditBox heightBox : new EditBox[] { takeoffHeightBox, approachHeightBox, glideAngleBox, stabilizationBox, landingPitchBox, cruiseHeightBox }) {
            heightBox.setVisible(wing && localFccAirframeMode == FccAirframeMode.FIXED_WING); heightBox.active = heightBox.visible && syncedFromServer;
            if (!heightBox.active) { if (getFocused() == heightBox) setFocused(null); heightBox.setFocused(false); }
        }
        airframeModeBtn.visible = wing; airframeModeBtn.active = wing && syncedFromServer;

        // Debug controls stay visible when not working but are disabled. The mount arrows also
        // need more than one mount to cycle.
        prevTargetBtn.active = menu.isWorking();
        nextTargetBtn.active = menu.isWorking();
        runAllBtn.active = menu.isWorking();
        int mountCount = getClientMountCount();
        prevMountBtn.active = menu.isWorking() && mountCount > 1;
        nextMountBtn.active = menu.isWorking() && mountCount > 1;
        applyForcesCheckbox.active = menu.isWorking();
        considerGravityBtn.active = work;
        sonicBoomToggleBtn.visible = sonic; sonicBoomSpeedBox.setVisible(sonic); sonicBoomVolumeSlider.visible = sonic;
        sonicBoomToggleBtn.active = sonic && syncedFromServer;
        sonicBoomSpeedBox.active = sonic && syncedFromServer;
        sonicBoomVolumeSlider.active = sonic && syncedFromServer;
        if (!sonic) { if (getFocused() == sonicBoomSpeedBox) setFocused(null); sonicBoomSpeedBox.setFocused(false); }
        refreshIterationPresets();
        refreshAfnButtonState();
    }

    /**
     * Preset buttons show only on the work page. The one matching the current count is disabled so
     * it reads as the selection, and all are disabled until server data arrives.
     */
    private void refreshIterationPresets() {
        if (menu.hasServerData()) localSolverIterations = menu.getSolverIterations();
        for (int i = 0; i < iterationPresetButtons.length; i++) {
            Button button = iterationPresetButtons[i]; if (button == null) continue;
            button.visible = page == Page.WORK;
            button.active = button.visible && menu.hasServerData() && FccSolverIterations.PRESETS.get(i) != localSolverIterations;
            if (!button.visible && getFocused() == button) setFocused(null);
        }
    }

    /**
     * Visible and clickable only when the menu has data and reports the AFN installed.
     */
    private void refreshAfnButtonState() {
        if (afnConfigBtn == null) return;
        boolean available = menu.hasServerData() && menu.isAfnInstalled();
        afnConfigBtn.visible = available;
        afnConfigBtn.active = available;
    }

    /**
     * Each page button is disabled while its page is open, marking the current page. Work and
     * debug also need the computer working, unless they belong to the current mode.
     */
    private void refreshModeButtonStyles() {
        if (workingToggleBtn != null) workingToggleBtn.setMessage(workingButtonLabel());
        workModeBtn.active   = page != Page.WORK && (menu.isWorking() || localMode == 0);
        debugModeBtn.active  = page != Page.DEBUG && (menu.isWorking() || localMode == 1);
        fixedWingPageBtn.active = page != Page.FIXED_WING;
        sonicBoomPageBtn.active = page != Page.SONIC_BOOM;
        refreshThrustButtonStyles();
    }

    /**
     * In dry run only the apply button is clickable; otherwise only preview is. Both are off while
     * not working.
     */
    private void refreshThrustButtonStyles() {
        if (previewThrustBtn != null && applyThrustBtn != null) {
            previewThrustBtn.active = menu.isWorking() && !localWorkDryRun;
            applyThrustBtn.active = menu.isWorking() && localWorkDryRun;
        }
    }

    /**
     * One-time copy of server values into the local fields and widgets, for data that arrives
     * after init. Each local field is assigned before its setValue, so the responder fired by
     * setValue sees no change; the sonic boom widgets, whose callbacks do not compare, are wrapped
     * in loadingSonicBoomValues instead.
     */
    private void syncFromMenuIfReady() {
        if (syncedFromServer || !menu.hasServerData()) return;
        syncedFromServer = true;
        localMode        = menu.getMode();
        // Only the work/debug choice follows the server mode. An open fixed-wing, axial or sonic
        // boom page stays put.
        if (page == Page.WORK || page == Page.DEBUG) page = localMode == 1 ? Page.DEBUG : Page.WORK;
        localDebugTarget = menu.getDebugTarget();
        localApplyForces = menu.getDebugApplyForces();
        localWorkDryRun  = menu.getWorkDryRun();
        localWorking     = menu.isWorkingDefaultEnabled();
        localConsiderGravity = menu.isConsideringGravity();
        localClimbDegrees = menu.getWingClimbDegrees();
        localAxialAcceleration = menu.getAxialRequestedCenti(false);
        localAxialBraking = menu.getAxialRequestedCenti(true);
        if (axialAccelerationBox != null) axialAccelerationBox.setValue(axialNumber(localAxialAcceleration / 100.0));
        if (axialBrakingBox != null) axialBrakingBox.setValue(axialNumber(localAxialBraking / 100.0));
        localGlideDegrees = menu.getWingGlideDegrees();
        localLandingPitchDegrees = menu.getWingLandingPitchDegrees();
        localStabilizationDistance = menu.getWingStabilizationDistance();
        localTakeoffHeight = menu.getWingTakeoffHeight(); localApproachHeight = menu.getWingApproachHeight();
        localCruiseHeight = menu.getCruiseHeight();
        if (cruiseHeightBox != null) cruiseHeightBox.setValue(Integer.toString(localCruiseHeight));
        if (takeoffHeightBox != null) takeoffHeightBox.setValue(Integer.toString(localTakeoffHeight));
        if (approachHeightBox != null) approachHeightBox.setValue(Integer.toString(localApproachHeight));
        if (climbAngleBox != null) climbAngleBox.setValue(Integer.toString(localClimbDegrees));
        if (glideAngleBox != null) glideAngleBox.setValue(Integer.toString(localGlideDegrees));
        if (landingPitchBox != null) landingPitchBox.setValue(Integer.toString(localLandingPitchDegrees));
        if (stabilizationBox != null) stabilizationBox.setValue(Integer.toString(localStabilizationDistance));
        localFccAirframeMode = FccAirframeMode.fromId(menu.getAirframeModeId());
        if (airframeModeBtn != null) airframeModeBtn.setMessage(airframeModeLabel());
        localSonicBoomEnabled = menu.isSonicBoomEnabled();
        localSonicBoomSpeedThreshold = menu.getSonicBoomSpeedThreshold();
        localSonicBoomVolumeCenti = volumeToCenti(menu.getSonicBoomVolumeMultiplier());
        if (sonicBoomToggleBtn != null) sonicBoomToggleBtn.setMessage(sonicBoomToggleLabel());
        if (considerGravityBtn != null) considerGravityBtn.setMessage(gravityButtonLabel());
        if (sonicBoomSpeedBox != null) {
            loadingSonicBoomValues = true;
            sonicBoomSpeedBox.setValue(formatNumber(localSonicBoomSpeedThreshold));
            loadingSonicBoomValues = false;
        }
        if (sonicBoomVolumeSlider != null) {
            loadingSonicBoomValues = true;
            sonicBoomVolumeSlider.setCenti(localSonicBoomVolumeCenti);
            loadingSonicBoomValues = false;
        }
        // The scroll is reset and the checkbox rebuilt because its checked state is fixed at build
        // time and must show the new apply-forces value.
        workScrollOffset = 0;
        if (applyForcesCheckbox != null) {
            this.removeWidget(applyForcesCheckbox);
            applyForcesCheckbox = this.addRenderableWidget(buildApplyForcesCheckbox());
        }
        refreshWidgetVisibility();
        refreshModeButtonStyles();
    }

    /**
     * Looks up the block entity at the menu's position in the client level. It returns null when
     * there is no level or a different kind of block entity is there, and callers treat null as no
     * detail.
     */
    private FlightControlComputerBlockEntity getClientBE() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        BlockPos pos = menu.getBlockPos();
        BlockEntity be = mc.level.getBlockEntity(pos);
        return be instanceof FlightControlComputerBlockEntity ? (FlightControlComputerBlockEntity) be : null;
    }

    private int getClientMountCount() {
        FlightControlComputerBlockEntity ccbe = getClientBE();
        return ccbe == null ? 0 : ccbe.linkedMountEntries.size();
    }

    private static String fmt3(String fmt, double a, double b, double c) {
        return String.format(Locale.ROOT, fmt, a, b, c);
    }

    private static double sq(double v) { return v * v; }

    /**
     * Grey when the scale is zero or negative; otherwise green below 5% of the scale, amber below
     * 30% and red above. At scale 1000, an error of 40 is green, 200 amber and 400 red.
     */
    private static int errorColor(double err, double scale) {
        if (scale <= 0) return 0x808080;
        if (err < scale * 0.05) return 0x20A020;
        if (err < scale * 0.30) return 0xA08020;
        return 0xA02020;
    }

    /**
     * Digits with at most one dot, with no sign or exponent; empty text passes. "340.5" passes,
     * while "3.4.5" and "-1" fail.
     */
    private static boolean isPlainNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) continue;
            if (c != '.' || seenDot) return false;
            seenDot = true;
        }
        return true;
    }

    /**
     * Returns null for unparsable text and for NaN or infinity, so callers need only a null check.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Whole values print without decimals and others with two: 340.0 gives "340", 340.5 gives
     * "340.50".
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) return String.format(Locale.ROOT, "%.0f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Sanitizes the multiplier, scales it by 100 with rounding and clamps to the slider's 0..300
     * range, so 1.5 becomes 150.
     */
    private static int volumeToCenti(double volume) {
        return Mth.clamp((int)Math.round(SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volume) * 100.0), 0, 300);
    }

    /**
     * The inherited value runs from 0 to 1 and maps linearly to 0..300 hundredths of the volume
     * multiplier.
     */
    private final class SonicBoomVolumeSlider extends AbstractSliderButton {
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 300;

        private SonicBoomVolumeSlider(int x, int y, int width, int height, int initialCenti) {
            super(x, y, width, height, volumeLabel(initialCenti), toNorm(initialCenti));
        }

        /**
         * Sets the position and label without calling applyValue, so nothing is sent to the
         * server.
         */
        private void setCenti(int centi) {
            this.value = toNorm(centi);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() { this.setMessage(volumeLabel(toCenti())); }

        /**
         * Reports the rounded hundredths back to the screen, which stores and sends them unless a
         * load is in progress.
         */
        @Override
        protected void applyValue() { FlightControlComputerScreen.this.onSonicBoomVolumeChanged(toCenti()); }

        /**
         * One wheel unit moves the value by 1/300, one hundredth of the multiplier, so 1.00
         * scrolled up once becomes 1.01. Scrolling is handled only while visible, active and
         * hovered; otherwise false lets other targets take it.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.visible || !this.active) return false;
            if (!this.isHovered()) return false;
            value = Mth.clamp(value + scrollY / (MAX_CENTI - MIN_CENTI), 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        /**
         * Rounds the linear mapping and clamps it, so a value of 0.5 gives 150 and tiny overshoots
         * cannot leave 0..300.
         */
        private int toCenti() {
            return Mth.clamp((int)Math.round(MIN_CENTI + value * (MAX_CENTI - MIN_CENTI)), MIN_CENTI, MAX_CENTI);
        }

        /**
         * The inverse mapping, clamped to 0..1, so 150 gives 0.5 and out-of-range inputs pin to
         * the ends.
         */
        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double)(MAX_CENTI - MIN_CENTI), 0.0, 1.0);
        }

        /**
         * The label shows the multiplier to two decimals, so 150 hundredths reads as "1.50".
         */
        private static Component volumeLabel(int centi) {
            return Component.translatable("screen.create_flight_control.sonic_boom.volume", String.format(Locale.ROOT, "%.2f", centi / 100.0));
        }
    }
}

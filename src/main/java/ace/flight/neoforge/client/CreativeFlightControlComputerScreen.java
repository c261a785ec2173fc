/*
 * Client screen for editing a creative flight control computer's settings. It lays out tabbed
 * panels of edit boxes and toggle buttons, and fills them once from the container menu after the
 * server's data arrives. It keeps every edit on the client until Apply, which checks all inputs
 * and sends three payloads to the server. The panels share the fields that hold the draft toggles,
 * the per-panel widget lists and the ordered list of all edit boxes. Changing the window height
 * rebuilds every widget, so any text the user has typed is carried across that rebuild by its
 * position in that ordered list. Each tick the screen also checks whether server data has arrived,
 * whether flap-binding selection is active and whether the forward direction is locked.
 */
package ace.flight.neoforge.client;

import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetCreativeFlapConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.physics.CreativeFlapConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every toggle and box value on this screen is a draft kept on the client; nothing reaches the
 * server until apply() sends it. Labels are drawn in renderLabels using panel-relative
 * coordinates. Widgets are placed by adding leftPos and topPos to those same offsets, so both line
 * up.
 */
public class CreativeFlightControlComputerScreen extends AdaptiveContainerScreen<CreativeFlightControlComputerMenu> {
    /**
     * Tab ids indexed by activeTab. No tab button is built for TAB_BINDING; the screen only enters
     * it when the menu reports flap-binding selection, and while it is active the tab buttons,
     * Apply and the AFN button are hidden.
     */
    private static final int TAB_SUMMARY = 0;
    private static final int TAB_ATTITUDE = 1;
    private static final int TAB_ALTITUDE = 2;
    private static final int TAB_VELOCITY = 3;
    private static final int TAB_ANGULAR = 4;
    private static final int TAB_SONIC = 5;
    private static final int TAB_FIXED_WING = 6;
    private static final int TAB_FLAPS = 7;
    private static final int TAB_BINDING = 8;
    private static final String FLAP_PREFIX = "screen.create_flight_control.creative_flaps.";
    /**
     * The grid has one row per flap role id 0 to 3. Its columns are minimum, neutral, maximum and
     * speed, in the order flapConfig passes them to CreativeFlapConfig.Range and renderFlapLabels
     * titles them.
     */
    private final EditBox[][] flapBoxes = new EditBox[4][4];
    /**
     * flapWidgets holds the 16 flap boxes shown on the flaps tab. bindingWidgets holds the four
     * role buttons, which are shown only in the binding tab.
     */
    private final List<AbstractWidget> flapWidgets = new ArrayList<>(), bindingWidgets = new ArrayList<>();
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * These two buttons are kept so updatePanelVisibility can narrow them and make room for the
     * AFN button when the menu reports it installed.
     */
    private Button wingTabButton, flapTabButton;
    private static final String WING_PREFIX =
        "screen.create_flight_control.creative_flight_control_computer.wing.";
    /**
     * wingBoxes is indexed in the order loadValuesFromMenuIfReady fills it: 0 v1, 1 vr, 2 climb, 3
     * takeoff height, 4 approach height, 5 glide, 6 stabilization, 7 minimum turn radius, 8
     * landing pitch, 9 acceleration, 10 braking. wingConfig and apply read the boxes by these same
     * indexes.
     */
    private boolean fixedWingEnabled, simulateLift; private Button simulateLiftButton,
        fixedWingModeButton, afnButton; private final EditBox[] wingBoxes = new EditBox[11];
    private final List<AbstractWidget> wingWidgets = new ArrayList<>();
    /**
     * H is the window height on every tab except fixed wing, which init raises to 422 for the
     * longer wing panel. PANEL_TOP is the y offset where panel content starts; renderBg draws a
     * divider just above it.
     */
    private static final int W = 360, H = 398, PANEL_TOP = 82, AXIS_PANEL_WIDTH = 344;
    /**
     * These column offsets are added to AXIS_LABEL_X both by buildAxisRows, which places the
     * boxes, and by renderAxisCouplerLabels, which places the headers. Changing one without the
     * other misaligns the axis table.
     */
    private static final int AXIS_LABEL_X = 8, AXIS_MAX_POS_X = 112,
        AXIS_MAX_NEG_X = 184, AXIS_P_X = 256, AXIS_D_X = 298;
    /**
     * Preset gain pairs. A preset button is greyed out whenever the boxes it fills already hold
     * exactly its values. The coupler presets write the same pair into all three axes of the
     * velocity or angular panel.
     */
    private static final double ATTITUDE_WEAK_KP = 5.0, ATTITUDE_WEAK_KD = 1.0,
        ATTITUDE_MEDIUM_KP = 50.0, ATTITUDE_MEDIUM_KD = 10.0,
        ATTITUDE_STRONG_KP = 500.0, ATTITUDE_STRONG_KD = 50.0,
        ALTITUDE_WEAK_KP = 10.0, ALTITUDE_WEAK_KD = 5.0,
        ALTITUDE_MEDIUM_KP = 50.0, ALTITUDE_MEDIUM_KD = 10.0,
        ALTITUDE_STRONG_KP = 100.0, ALTITUDE_STRONG_KD = 20.0,
        COUPLER_SLOW_KP = 0.2, COUPLER_SLOW_KD = 0.0,
        COUPLER_MEDIUM_KP = 1.0, COUPLER_MEDIUM_KD = 0.0,
        COUPLER_FAST_KP = 5.0, COUPLER_FAST_KD = 0.0;

    /**
     * Switching between TAB_FIXED_WING and any other tab rebuilds all widgets because the window
     * height differs; every other switch only toggles visibility.
     */
    private int activeTab = TAB_SUMMARY;
    /**
     * Becomes true once, on the first call to loadValuesFromMenuIfReady that finds server data.
     * Until then Apply, the AFN and terminal buttons do nothing or stay inactive, and init does
     * not try to carry box text across rebuilds.
     */
    private boolean loadedServerData = false;
    private boolean attitudeDefaultEnabled;
    private AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    /**
     * When true, the four facing buttons are disabled, bodyForwardFacing follows the server every
     * tick, and the coupler axis rows are labelled with direction pairs instead of X/Y/Z.
     */
    private boolean forwardDirectionLocked = false;
    private boolean altitudeDefaultEnabled;
    /**
     * Raw altitude mode number. The mode button steps it with
     * AltitudeHoldBlockEntity.nextAltitudeMode, and altitudeModeMessage sanitizes it before
     * choosing a label.
     */
    private int altitudeMode;
    /**
     * Whether the server already had a set altitude. apply uses it to decide whether to keep that
     * altitude when the preset box is left blank.
     */
    private boolean altitudeHasSetAltitude;
    private boolean velocityDefaultEnabled;
    private boolean angularDefaultEnabled;
    private boolean computerDefaultEnabled = false;
    private boolean considerGravity = true;
    private boolean sonicBoomEnabled = true;

    private Button levelNoYawButton;
    private Button levelButton;
    private Button holdCurrentButton;
    private Button northButton;
    private Button eastButton;
    private Button southButton;
    private Button westButton;
    private Button attitudeDefaultButton;
    private Button attitudeWeakPresetButton, attitudeMediumPresetButton,
        attitudeStrongPresetButton, altitudeDefaultButton;
    private Button altitudeModeButton, altitudeWeakPresetButton,
        altitudeMediumPresetButton, altitudeStrongPresetButton,
        velocityDefaultButton, velocitySlowPresetButton, velocityMediumPresetButton,
        velocityFastPresetButton;
    private Button angularDefaultButton, angularSlowPresetButton,
        angularMediumPresetButton, angularFastPresetButton,
        computerDefaultButton, considerGravityButton, sonicBoomEnabledButton;
    private Button applyButton;
    private Button cancelButton;

    private EditBox attitudeKpBox;
    private EditBox attitudeKdBox;
    private EditBox altitudeKpBox;
    private EditBox altitudeKdBox;
    private EditBox altitudePresetBox;
    private final EditBox[] velocityMaxPosBox = new EditBox[3];
    private final EditBox[] velocityMaxNegBox = new EditBox[3];
    private final EditBox[] velocityKpBox = new EditBox[3];
    private final EditBox[] velocityKdBox = new EditBox[3];
    private final EditBox[] angularMaxPosBox = new EditBox[3];
    private final EditBox[] angularMaxNegBox = new EditBox[3];
    private final EditBox[] angularKpBox = new EditBox[3];
    private final EditBox[] angularKdBox = new EditBox[3];

    private EditBox sonicBoomSpeedBox;
    private SonicBoomVolumeSlider sonicBoomVolumeSlider;

    /**
     * Each panel list holds the widgets that updatePanelVisibility shows and enables together for
     * its tab.
     */
    private final List<AbstractWidget> summaryWidgets = new ArrayList<>();
    private final List<AbstractWidget> attitudeWidgets = new ArrayList<>();
    private final List<AbstractWidget> altitudeWidgets = new ArrayList<>();
    private final List<AbstractWidget> velocityWidgets = new ArrayList<>();
    private final List<AbstractWidget> angularWidgets = new ArrayList<>();
    private final List<AbstractWidget> sonicWidgets = new ArrayList<>();
    /**
     * Every number box, in creation order. Besides driving validation, this order is what init
     * uses to copy typed text from the old widgets to the rebuilt ones, so the build methods must
     * keep creating boxes in the same sequence.
     */
    private final List<EditBox> allBoxes = new ArrayList<>();

    public CreativeFlightControlComputerScreen(
        CreativeFlightControlComputerMenu menu,
        Inventory playerInventory,
        Component title
    ) {
        // Width and height are fixed here; init later swaps imageHeight to 422 on the fixed-wing
        // tab.
        super(menu, playerInventory, title);
        imageWidth = W;
        imageHeight = H;
        titleLabelX = 10;
        titleLabelY = 9;
    }

    @Override
    protected void init() {
        // Captures the text of the old boxes before the widgets are recreated. This is only done
        // after data has loaded, because before that the boxes hold nothing worth keeping. For
        // example, typing in the attitude panel and then opening the fixed-wing tab rebuilds the
        // screen, and this list brings the typed text back.
        final List<String> pendingValues =
            loadedServerData ? allBoxes.stream().map(EditBox::getValue).toList() : List.of();
        // The slider does not exist on the first init, so 1.0 is used. Otherwise the user's
        // current volume is captured so the rebuilt slider can be restored to it.
        final double pendingVolume =
            sonicBoomVolumeSlider == null ? 1.0D
                : sonicBoomVolumeSlider.volumeMultiplier();
        // The height is chosen before super.init() and before the Apply and Cancel buttons, whose
        // y positions below are taken from imageHeight.
        imageHeight = activeTab == TAB_FIXED_WING ? 422 : H;
        super.init();

        // The build methods below refill these lists. Clearing them first stops them from keeping
        // widgets from the previous build.
        summaryWidgets.clear();
        attitudeWidgets.clear();
        altitudeWidgets.clear();
        velocityWidgets.clear();
        angularWidgets.clear();
        sonicWidgets.clear();
        allBoxes.clear();
        wingWidgets.clear();
        flapWidgets.clear();
        bindingWidgets.clear();
        tabButtons.clear();

        // The first row holds six tab buttons. The second row holds the wing and flap tabs plus
        // the AFN button, which starts on the same bounds as the flap tab; updatePanelVisibility
        // splits that row into three when the AFN is installed.
        final int tabY = topPos + 30;
        addRenderableWidget(tabButton(TAB_SUMMARY, leftPos + 8, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.summary"));
        addRenderableWidget(tabButton(TAB_ATTITUDE, leftPos + 66, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.attitude"));
        addRenderableWidget(tabButton(TAB_ALTITUDE, leftPos + 124, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.altitude"));
        addRenderableWidget(tabButton(TAB_VELOCITY, leftPos + 182, tabY, 66, "screen.create_flight_control.creative_flight_control_computer.tab.velocity"));
        addRenderableWidget(tabButton(TAB_ANGULAR, leftPos + 252, tabY, 56, "screen.create_flight_control.creative_flight_control_computer.tab.angular"));
        addRenderableWidget(tabButton(TAB_SONIC, leftPos + 312, tabY, 40, "screen.create_flight_control.creative_flight_control_computer.tab.sonic"));
        wingTabButton = addRenderableWidget(tabButton(TAB_FIXED_WING, leftPos + 8, tabY + 24, 166, "gui.create_flight_control.fcc.page.fixed_wing"));
        flapTabButton = addRenderableWidget(tabButton(TAB_FLAPS, leftPos + 180, tabY + 24, 172, "screen.create_flight_control.creative_flaps.page"));
        // The request is sent only after data has loaded and while the menu reports the AFN
        // installed, so an early click does nothing.
        afnButton = addRenderableWidget(Button.builder(Component.translatable(
            "screen.create_flight_control.flight_control_computer.afn.open"),
            btn -> { if (loadedServerData && menu.isAfnInstalled()) PacketDistributor.sendToServer(
                new RequestOpenFccAfnConfigPayload(menu.containerId)); })
            .bounds(leftPos + 180, tabY + 24, 172, 20).build());
        afnButton.setTooltip(Tooltip.create(Component.translatable(
            "screen.create_flight_control.creative_flight_control_computer.wing.afn_help")));
        // This call order fixes the order of allBoxes: 11 wing boxes, 16 flap boxes, 2 attitude, 3
        // altitude, 12 velocity, 12 angular and 1 sonic, 57 in all. Reordering these calls would
        // make the pending-text restore put values into the wrong boxes.
        buildWingPanel(); buildFlapPanel(); buildSummaryPanel();
        buildAttitudePanel();
        buildAltitudePanel();
        buildVelocityPanel();
        buildAngularPanel();
        buildSonicPanel();

        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), btn -> apply())
            .bounds(leftPos + W / 2 - 64, topPos + imageHeight - 28, 60, 20)
            .build();
        cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), btn -> onClose())
            .bounds(leftPos + W / 2 + 4, topPos + imageHeight - 28, 54, 20)
            .build();
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        // On the first init this loads server values if they have arrived. On later inits
        // loadedServerData is already true, so it returns at once and the fresh boxes stay empty
        // until the restore below.
        loadValuesFromMenuIfReady();
        if (menu.isFlapBindingSelection() && activeTab != TAB_BINDING) {
            activeTab = TAB_BINDING; updatePanelVisibility();
        }
        // Text is restored only when the old and new box counts match, so a mismatched layout is
        // left empty rather than filled by the wrong index. The fields behind the toggles survive
        // a rebuild, so re-rendering the button messages is enough to bring those back.
        if (!pendingValues.isEmpty() && pendingValues.size() == allBoxes.size()) {
            for (int i = 0; i < allBoxes.size(); i++) {
                allBoxes.get(i).setValue(pendingValues.get(i));
            }
            // The new slider was built at 100 centi and has to be set back to the captured volume.
            sonicBoomVolumeSlider.setCenti(volumeToCenti(pendingVolume));
            fixedWingModeButton.setMessage(wingModeMessage());
            refreshButtonMessages();
        }
        // Runs after the restore so preset-button states and Apply validity reflect the restored
        // text.
        updatePanelVisibility();
        updateApplyButton();
    }

    /**
     * Builds the 4x4 flap grid and the four binding buttons. For example, the box at row 2, column
     * 3 sits at x 96 + 3*64 = 288 and y 126 + 2*42 = 210.
     */
    private void buildFlapPanel() {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                flapBoxes[row][column] = plainNumberBox(flapWidgets,
                    96 + column * 64, 126 + row * 42, 58, 20);
                flapBoxes[row][column].setTooltip(Tooltip.create(Component.translatable(
                    FLAP_PREFIX + (column == 3 ? "speed_help" : "range_help"))));
            }
            // Each role button sends container button id 10 plus the row (10 to 13) to the server
            // through the game mode's inventory button click. It does nothing if the client has no
            // game mode.
            final int role = row; final Button button = panelButton(bindingWidgets,
                28, 127 + row * 40, 304, 24,
                Component.translatable(FLAP_PREFIX + CreativeFlapConfig.Role.fromId(row).key()), btn ->
                { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode
                    .handleInventoryButtonClick(menu.containerId, 10 + role); });
            button.setTooltip(Tooltip.create(Component.translatable(FLAP_PREFIX
                + CreativeFlapConfig.Role.fromId(row).key() + ".help")));
        }
    }

    /**
     * Builds the flap config from the grid one row at a time. value() turns unparsable text into
     * 0, but allInputsValid has already rejected such text before this is used for real.
     * allInputsValid treats an IllegalArgumentException from building the config as invalid input.
     */
    private CreativeFlapConfig flapConfig() {
        ArrayList<CreativeFlapConfig.Range> ranges = new ArrayList<>();
        for (EditBox[] boxes : flapBoxes) ranges.add(new CreativeFlapConfig.Range(
            value(boxes[0]), value(boxes[1]), value(boxes[2]), value(boxes[3])));
        return new CreativeFlapConfig(ranges);
    }

    /**
     * Row labels sit at 131 + ordinal*42, five pixels below each box row at 126 + row*42, so they
     * line up with the boxes vertically.
     */
    private void renderFlapLabels(GuiGraphics g) {
        g.drawString(font, Component.translatable(FLAP_PREFIX + "page"), 14, 88, 0x404040, false);
        String[] columns = {"minimum", "neutral", "maximum", "speed"};
        for (int i = 0; i < 4; i++) drawBoundedLabel(g, Component.translatable(FLAP_PREFIX
        + columns[i]), 96 + i * 64, 110, 60, 0x404040);
        for (CreativeFlapConfig.Role role : CreativeFlapConfig.Role.values())
            drawBoundedLabel(g, Component.translatable(FLAP_PREFIX + role.key()), 14,
                131 + role.ordinal() * 42, 76, 0x404040);
        g.drawWordWrap(font, Component.translatable(FLAP_PREFIX + "help"), 14, 304,
            332, 0x606060);
    }

    /**
     * Fixed-wing panel. Boxes 0, 1, 9 and 10 are compact, 50 wide and paired on shared rows. Boxes
     * 2 to 8 are 70 wide and stacked at x 276 beside their labels.
     */
    private void buildWingPanel() {
        // Flipping the toggle only changes the draft field and the button text; the value is sent
        // with the rest on apply.
        fixedWingModeButton = panelButton(wingWidgets, 14, 86, 332, 20, wingModeMessage(), btn ->
            { fixedWingEnabled = !fixedWingEnabled; btn.setMessage(wingModeMessage()); });
        simulateLiftButton = panelButton(wingWidgets, 14, 332, 332, 20, simulateLiftMessage(), btn ->
        { simulateLift = !simulateLift; btn.setMessage(simulateLiftMessage()); });
        simulateLiftButton.setTooltip(Tooltip.create(Component.translatable(WING_PREFIX + "simulate_lift_help")));
        // These keys become each box's message, in wingBoxes index order.
        String[] keys = {WING_PREFIX + "v1", WING_PREFIX + "vr",
            "gui.create_flight_control.fcc.wing.climb", "gui.create_flight_control.fcc.wing.takeoff_height",
            "gui.create_flight_control.fcc.wing.approach_height",
            "gui.create_flight_control.fcc.wing.glide",
            "gui.create_flight_control.fcc.wing.stabilization",
            WING_PREFIX + "minimum_turn_radius",
            "gui.create_flight_control.fcc.wing.landing_pitch",
            WING_PREFIX + "acceleration", WING_PREFIX + "braking"};
        for (int i = 0; i < wingBoxes.length; i++) {
            boolean compact = i < 2 || i >= 9;
            // compact boxes share a row in pairs: left box of each pair at 126, right one at 296
            int x = compact ? (i == 0 || i == 9 ? 126 : 296) : 276;
            wingBoxes[i] = plainNumberBox(wingWidgets, x, wingBoxY(i), compact ? 50 : 70, 20);
            wingBoxes[i].setMessage(Component.translatable(keys[i]));
            // Boxes 0, 1, 2 and the axial pair 9 and 10 use help keys under WING_PREFIX. The rest
            // reuse their label key with a ".tooltip" suffix.
            wingBoxes[i].setTooltip(Tooltip.create(Component.translatable(
                i == 0 ? WING_PREFIX + "v1_help" : i == 1 ? WING_PREFIX + "vr_help"
                        : (i == 2 ? WING_PREFIX + "climb_help" : (i >= 9 ? WING_PREFIX
                            + "axial_help" : keys[i] + ".tooltip")))));
        }
    }
    /**
     * Gives the y offset of a wing box. Indexes 0 and 1 share y 118, indexes 9 and 10 share
     * PANEL_TOP + 60 = 142, and the others step by 24: index 2 lands at 82 + 36 + 48 = 166 and
     * index 8 at 310.
     */
    private static int wingBoxY(int index) {
        return index < 2 ? 118 : index >= 9 ? PANEL_TOP + 60
                : PANEL_TOP + 36 + index * 24;
    }
    private Component simulateLiftMessage() { return Component.translatable(
        WING_PREFIX + (simulateLift ? "simulate_lift.on" : "simulate_lift.off")); }
    private Component wingModeMessage() {
        return Component.translatable(fixedWingEnabled
            ? "gui.create_flight_control.fcc.airframe.fixed_wing"
            : "gui.create_flight_control.fcc.airframe.general");
    }
    /**
     * Compact rows get bounded labels at x 14 and 184, 106 wide, so two label-box pairs fit on one
     * line. The keys loop starts at 2 because those first two entries are drawn as short labels
     * above.
     */
    private void renderWingLabels(GuiGraphics g) {
        String[] keys = {WING_PREFIX + "v1", WING_PREFIX + "vr", "gui.create_flight_control.fcc.wing.climb",
            "gui.create_flight_control.fcc.wing.takeoff_height",
            "gui.create_flight_control.fcc.wing.approach_height",
            "gui.create_flight_control.fcc.wing.glide",
            "gui.create_flight_control.fcc.wing.stabilization",
            WING_PREFIX + "minimum_turn_radius",
            "gui.create_flight_control.fcc.wing.landing_pitch"};
        drawBoundedLabel(g, Component.translatable(WING_PREFIX + "v1_short"), 14,
            wingBoxY(0) + 6, 106, 0x404040);
        drawBoundedLabel(g, Component.translatable(WING_PREFIX + "vr_short"), 184,
            wingBoxY(1) + 6, 106, 0x404040);
        drawBoundedLabel(g, Component.translatable(WING_PREFIX + "acceleration"), 14,
            wingBoxY(9) + 6, 106, 0x404040);
        drawBoundedLabel(g, Component.translatable(WING_PREFIX + "braking"), 184,
            wingBoxY(10) + 6, 106, 0x404040);
        for (int i = 2; i < keys.length; i++)
            g.drawString(font, Component.translatable(keys[i]), 14, wingBoxY(i) + 6,
                0x404040, false);
        g.drawWordWrap(font, Component.translatable(WING_PREFIX + "help"),
            14, 360, 332, 0x606060);
    }
    /**
     * Builds the wing config and checks the entries that are cast to int. Landing pitch must be a
     * whole number from -10 to 10, and boxes 2 to 6 must be whole numbers. For example, a landing
     * pitch of "2.5" fails because rint gives 2.0, so Apply stays disabled. Boxes 0, 1 and 7 are
     * passed through as doubles.
     */
    private CreativeFixedWingConfig wingConfig() {
        double landingPitch = value(wingBoxes[8]);
        if (landingPitch != Math.rint(landingPitch)
                || landingPitch < -10D || landingPitch > 10D)
            throw new IllegalArgumentException();
        for (int i = 2; i < 7; i++)
            if (value(wingBoxes[i]) != Math.rint(value(wingBoxes[i])))
                throw new IllegalArgumentException();
        return new CreativeFixedWingConfig(fixedWingEnabled, value(wingBoxes[0]),
            value(wingBoxes[1]), (int) value(wingBoxes[2]), (int) value(wingBoxes[3]),
            (int) value(wingBoxes[4]), (int) value(wingBoxes[5]),
            (int) value(wingBoxes[6]), simulateLift, value(wingBoxes[7]),
            new FixedWingAxialDemand(axialCenti(wingBoxes[9]),
                axialCenti(wingBoxes[10])));
    }

    /**
     * Converts exact text to hundredths. "1.25" becomes 125. "1.255" would become 125.5, which
     * intValueExact rejects, so at most two decimals are allowed. Empty text and values outside
     * int range are also rejected, and the resulting IllegalArgumentException marks the inputs
     * invalid.
     */
    private static int axialCenti(EditBox box) {
        try {
            return new BigDecimal(box.getValue()).movePointRight(2).intValueExact();
        } catch (NumberFormatException | ArithmeticException invalid) {
            throw new IllegalArgumentException("invalid_axial_demand", invalid);
        }
    }

    private void buildSummaryPanel() {
        // This master toggle refreshes Apply, as does the gravity toggle below. The other toggles
        // leave Apply's state to the next check.
        computerDefaultButton = panelButton(
                summaryWidgets,
                14,
                PANEL_TOP + 226,
                332,
                20,
                computerDefaultMessage(),
                btn -> {
                    computerDefaultEnabled = !computerDefaultEnabled;
                    btn.setMessage(computerDefaultMessage());
                    updateApplyButton();
                }
        );
        computerDefaultButton.setTooltip(Tooltip.create(Component.translatable(
            "screen.create_flight_control.flight_control_computer.working.help")));
        // Sends container button id 0. It is ignored until data has loaded or when the client has
        // no game mode.
        Button terminalButton = panelButton(summaryWidgets, 180, 284, 166, 20,
            Component.translatable("screen.create_flight_control.creative_flight_control_computer.flight_terminal"), btn ->
        { if (loadedServerData && minecraft != null && minecraft.gameMode != null) minecraft.gameMode
            .handleInventoryButtonClick(menu.containerId, 0); });
        terminalButton.setTooltip(Tooltip.create(Component.translatable(
            "screen.create_flight_control.creative_flight_control_computer.flight_terminal.help")));
        considerGravityButton = panelButton(summaryWidgets, 14, 284, 158, 20, considerGravityMessage(), btn ->
        { considerGravity = !considerGravity; btn.setMessage(considerGravityMessage()); updateApplyButton(); });
    }
    /**
     * Server data can arrive after the screen opens, so every tick tries the one-time load again,
     * checks whether flap-binding selection has started and picks up forward-lock changes.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
        if (menu.isFlapBindingSelection() && activeTab != TAB_BINDING) {
            activeTab = TAB_BINDING; updatePanelVisibility();
        }
        refreshForwardDirectionLockFromMenu();
        // Shown and clickable only outside binding mode, after data has loaded, and while the menu
        // reports the AFN installed.
        afnButton.visible = afnButton.active = activeTab != TAB_BINDING
            && loadedServerData && menu.isAfnInstalled();
    }
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Item and slot tooltips are drawn after the widgets so they appear on top.
        super.render(g, mx, my, pt);
        renderTooltip(g, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Draws the light body, the dark title strip 24 pixels tall and the outline. It then draws
        // two 1-pixel dividers, one above the panel area and one above the Apply and Cancel row,
        // 36 pixels from the bottom.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE8F0F0F0);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
        g.fill(leftPos + 6, topPos + PANEL_TOP - 4, leftPos + W - 6, topPos + PANEL_TOP - 3, 0xFFC0C0C0);
        g.fill(leftPos + 6, topPos + imageHeight - 36, leftPos + W - 6, topPos + imageHeight - 35, 0xFFC0C0C0);
    }
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // The title is width-bounded to 344 so a long title stays inside the 360-wide window.
        drawBoundedLabel(g, title, titleLabelX, titleLabelY, 344, 0xFFFFFF);
        switch (activeTab) {
            case TAB_ATTITUDE -> renderAttitudeLabels(g);
            case TAB_ALTITUDE -> renderAltitudeLabels(g);
            case TAB_VELOCITY -> renderAxisCouplerLabels(g, false);
            case TAB_ANGULAR -> renderAxisCouplerLabels(g, true);
            case TAB_SONIC -> renderSonicLabels(g);
            case TAB_FIXED_WING -> renderWingLabels(g);
            case TAB_FLAPS -> renderFlapLabels(g);
            case TAB_BINDING -> g.drawWordWrap(font, Component.translatable(FLAP_PREFIX
                + "choose_help"), 28, 88, 304, 0x404040);
            default -> renderSummaryLabels(g);
        }
    }

    /**
     * Builds a tab button and records it so updatePanelVisibility can hide every tab in binding
     * mode.
     */
    private Button tabButton(int tab, int x, int y, int width, String key) {
        Button button = Button.builder(Component.translatable(key), btn -> {
            // A rebuild is needed only when crossing into or out of the fixed-wing tab, because
            // only that tab changes imageHeight. For example, summary to attitude just toggles
            // visibility, while attitude to fixed wing reruns init.
            boolean resize = (activeTab == TAB_FIXED_WING) != (tab == TAB_FIXED_WING);
            activeTab = tab;
            if (resize) rebuildWidgets(); else updatePanelVisibility();
        }).bounds(x, y, width, 20).build();
        tabButtons.add(button);
        return button;
    }

    private void buildAttitudePanel() {
        final int x0 = 70;
        final int y0 = PANEL_TOP;

        attitudeKpBox = numberBox(attitudeWidgets, x0 + 34, y0 + 3, 70, 18);
        attitudeKdBox = numberBox(attitudeWidgets, x0 + 128, y0 + 3, 72, 18);
        // This replaces the responder numberBox installed. onGainEdited still refreshes Apply, and
        // also updates which preset buttons match.
        attitudeKpBox.setResponder(value -> onGainEdited());
        attitudeKdBox.setResponder(value -> onGainEdited());
        attitudeWeakPresetButton = singleGainPresetButton(
            attitudeWidgets,
            "screen.create_flight_control.attitude_hold.strength.weak",
            x0 + 20,
            y0 + 37,
            ATTITUDE_WEAK_KP,
            ATTITUDE_WEAK_KD,
            attitudeKpBox,
            attitudeKdBox
        );
        attitudeMediumPresetButton = singleGainPresetButton(
            attitudeWidgets,
            "screen.create_flight_control.attitude_hold.strength.medium",
            x0 + 82,
            y0 + 37,
            ATTITUDE_MEDIUM_KP,
            ATTITUDE_MEDIUM_KD,
            attitudeKpBox,
            attitudeKdBox
        );
        attitudeStrongPresetButton = singleGainPresetButton(
            attitudeWidgets,
            "screen.create_flight_control.attitude_hold.strength.strong",
            x0 + 144,
            y0 + 37,
            ATTITUDE_STRONG_KP,
            ATTITUDE_STRONG_KD,
            attitudeKpBox,
            attitudeKdBox
        );

        // Built with empty labels. refreshAttitudeButtons fills them with an [x] or [ ] marker
        // once the screen refreshes.
        levelNoYawButton = panelButton(attitudeWidgets, x0 + 20, y0 + 64 + 2, 180, 20, Component.empty(), btn -> {
            attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
            refreshAttitudeButtons();
        });
        levelButton = panelButton(attitudeWidgets, x0 + 20, y0 + 88 + 2, 180, 20, Component.empty(), btn -> {
            attitudeMode = AttitudeHoldMode.LEVEL;
            refreshAttitudeButtons();
        });
        holdCurrentButton = panelButton(attitudeWidgets, x0 + 20, y0 + 112 + 2, 180, 20, Component.empty(), btn -> {
            attitudeMode = AttitudeHoldMode.HOLD_CURRENT;
            refreshAttitudeButtons();
        });

        northButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.NORTH, x0 + 20, y0 + 141 + 2);
        eastButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.EAST, x0 + 66, y0 + 141 + 2);
        southButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.SOUTH, x0 + 112, y0 + 141 + 2);
        westButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.WEST, x0 + 158, y0 + 141 + 2);

        attitudeDefaultButton = panelButton(attitudeWidgets, x0 + 20, y0 + 169, 180, 20, Component.empty(), btn -> {
            attitudeDefaultEnabled = !attitudeDefaultEnabled;
            refreshAttitudeButtons();
        });
    }

    private void buildAltitudePanel() {
        final int x0 = 70;
        final int y0 = PANEL_TOP + 4;

        altitudeKpBox = numberBox(altitudeWidgets, x0 + 34, y0 + 13, 70, 18);
        altitudeKdBox = numberBox(altitudeWidgets, x0 + 128, y0 + 13, 72, 18);
        altitudeKpBox.setResponder(value -> onGainEdited());
        altitudeKdBox.setResponder(value -> onGainEdited());
        altitudeWeakPresetButton = singleGainPresetButton(
            altitudeWidgets,
            "screen.create_flight_control.common.preset.weak",
            x0 + 20,
            y0 + 44,
            ALTITUDE_WEAK_KP,
            ALTITUDE_WEAK_KD,
            altitudeKpBox,
            altitudeKdBox
        );
        altitudeMediumPresetButton = singleGainPresetButton(
            altitudeWidgets,
            "screen.create_flight_control.common.preset.medium",
            x0 + 82,
            y0 + 44,
            ALTITUDE_MEDIUM_KP,
            ALTITUDE_MEDIUM_KD,
            altitudeKpBox,
            altitudeKdBox
        );
        altitudeStrongPresetButton = singleGainPresetButton(
            altitudeWidgets,
            "screen.create_flight_control.common.preset.strong",
            x0 + 144,
            y0 + 44,
            ALTITUDE_STRONG_KP,
            ALTITUDE_STRONG_KD,
            altitudeKpBox,
            altitudeKdBox
        );

        // Changing the mode affects which inputs are valid and editable, so the mode button
        // refreshes the preset box and Apply, while this default toggle only changes its label.
        altitudeDefaultButton = panelButton(altitudeWidgets, x0 + 20, y0 + 79, 180, 20, altitudeDefaultMessage(), btn -> {
            altitudeDefaultEnabled = !altitudeDefaultEnabled;
            btn.setMessage(altitudeDefaultMessage());
        });
        altitudeModeButton = panelButton(altitudeWidgets, x0 + 20, y0 + 113, 180, 20, altitudeModeMessage(), btn -> {
            altitudeMode = AltitudeHoldBlockEntity.nextAltitudeMode(altitudeMode);
            btn.setMessage(altitudeModeMessage());
            refreshAltitudeBoxActive();
            updateApplyButton();
        });
        // A plain box, so no exponent is accepted. It may be left blank: allInputsValid skips it
        // when blank, and apply then falls back to the server's altitude.
        altitudePresetBox = plainNumberBox(altitudeWidgets, x0 + 20, y0 + 147, 180, 20);
    }

    private void buildVelocityPanel() {
        final int x0 = AXIS_LABEL_X;
        final int y0 = PANEL_TOP;
        velocityDefaultButton = panelButton(
            velocityWidgets,
            x0 + 8,
            y0 + 10,
            328,
            20,
            velocityDefaultMessage(),
            btn -> {
                velocityDefaultEnabled = !velocityDefaultEnabled;
                btn.setMessage(velocityDefaultMessage());
            }
        );
        // The velocity box arrays are still empty here; buildAxisRows fills them at the end of
        // this method. The button keeps the array itself, not its contents, so when pressed it
        // writes into whatever boxes the array holds at that time, including boxes recreated by a
        // rebuild.
        velocitySlowPresetButton = axisGainPresetButton(
            velocityWidgets,
            "screen.create_flight_control.common.preset.slow",
            x0 + 50,
            y0 + 45,
            COUPLER_SLOW_KP,
            COUPLER_SLOW_KD,
            velocityKpBox,
            velocityKdBox
        );
        velocityMediumPresetButton = axisGainPresetButton(
            velocityWidgets,
            "screen.create_flight_control.common.preset.medium",
            x0 + 134,
            y0 + 45,
            COUPLER_MEDIUM_KP,
            COUPLER_MEDIUM_KD,
            velocityKpBox,
            velocityKdBox
        );
        velocityFastPresetButton = axisGainPresetButton(
            velocityWidgets,
            "screen.create_flight_control.common.preset.fast",
            x0 + 218,
            y0 + 45,
            COUPLER_FAST_KP,
            COUPLER_FAST_KD,
            velocityKpBox,
            velocityKdBox
        );
        // The X, Y and Z rows are built after the presets, so their boxes come after the presets'
        // buttons. Their order in allBoxes follows the per-row loop.
        buildAxisRows(velocityWidgets, velocityMaxPosBox, velocityMaxNegBox, velocityKpBox, velocityKdBox, x0, y0, this::onGainEdited);
    }

    private void buildAngularPanel() {
        final int x0 = AXIS_LABEL_X;
        final int y0 = PANEL_TOP;
        angularDefaultButton = panelButton(
            angularWidgets,
            x0 + 8,
            y0 + 10,
            328,
            20,
            angularDefaultMessage(),
            btn -> {
                angularDefaultEnabled = !angularDefaultEnabled;
                btn.setMessage(angularDefaultMessage());
            }
        );
        angularSlowPresetButton = axisGainPresetButton(
            angularWidgets,
            "screen.create_flight_control.common.preset.slow",
            x0 + 50,
            y0 + 45,
            COUPLER_SLOW_KP,
            COUPLER_SLOW_KD,
            angularKpBox,
            angularKdBox
        );
        angularMediumPresetButton = axisGainPresetButton(
            angularWidgets,
            "screen.create_flight_control.common.preset.medium",
            x0 + 134,
            y0 + 45,
            COUPLER_MEDIUM_KP,
            COUPLER_MEDIUM_KD,
            angularKpBox,
            angularKdBox
        );
        angularFastPresetButton = axisGainPresetButton(
            angularWidgets,
            "screen.create_flight_control.common.preset.fast",
            x0 + 218,
            y0 + 45,
            COUPLER_FAST_KP,
            COUPLER_FAST_KD,
            angularKpBox,
            angularKdBox
        );
        buildAxisRows(angularWidgets, angularMaxPosBox, angularMaxNegBox, angularKpBox, angularKdBox, x0, y0, this::onGainEdited);
    }

    private void buildSonicPanel() {
        final int x0 = 70;
        final int y0 = PANEL_TOP + 16;
        // The sonic panel is shifted 16 down from PANEL_TOP, and its labels in renderSonicLabels
        // use the same shift.
        sonicBoomEnabledButton = panelButton(sonicWidgets, x0 + 20, y0 + 24, 180, 20, sonicBoomEnabledMessage(), btn -> {
            sonicBoomEnabled = !sonicBoomEnabled;
            btn.setMessage(sonicBoomEnabledMessage());
        });
        // The only sonic number box: the speed threshold, restricted to plain numbers.
        sonicBoomSpeedBox = plainNumberBox(sonicWidgets, x0 + 82, y0 + 72, 118, 20);
        // The slider is built at 100 centi, a multiplier of 1.00. The server value or a restored
        // value replaces it later.
        sonicBoomVolumeSlider = new SonicBoomVolumeSlider(
                leftPos + x0 + 20,
                topPos + y0 + 122,
                180,
                20,
                100
        );
        // The slider is not made through panelButton, so it must be added to the panel list and to
        // the screen by hand.
        sonicWidgets.add(sonicBoomVolumeSlider);
        addRenderableWidget(sonicBoomVolumeSlider);
    }

    /**
     * Creates the three axis rows. Each row has max-positive, max-negative, P and D boxes, and the
     * P and D responders report gain edits. Row i sits at y0 + 84 + i*25, so the Z row is at 82 +
     * 134 = 216.
     */
    private void buildAxisRows(
            List<AbstractWidget> panel,
            EditBox[] maxPosBox,
            EditBox[] maxNegBox,
            EditBox[] pBox,
            EditBox[] dBox,
            int x0,
            int y0,
            Runnable gainEdited
    ) {
        for (int i = 0; i < 3; i++) {
            int rowY = y0 + 84 + i * 25;
            maxPosBox[i] = numberBox(panel, x0 + AXIS_MAX_POS_X, rowY, 68, 18);
            maxNegBox[i] = numberBox(panel, x0 + AXIS_MAX_NEG_X, rowY, 68, 18);
            pBox[i] = numberBox(panel, x0 + AXIS_P_X, rowY, 38, 18);
            dBox[i] = numberBox(panel, x0 + AXIS_D_X, rowY, 38, 18);
            // These replace numberBox's Apply-only responder. The runnable also refreshes the
            // preset buttons.
            pBox[i].setResponder(value -> gainEdited.run());
            dBox[i].setResponder(value -> gainEdited.run());
        }
    }

    private Button singleGainPresetButton(
            List<AbstractWidget> panel,
            String translationKey,
            int x,
            int y,
            double kp,
            double kd,
            EditBox kpBox,
            EditBox kdBox
    ) {
        return panelButton(
                panel,
                x,
                y,
                56,
                20,
                Component.translatable(translationKey),
                button -> applySingleGainPreset(kpBox, kdBox, kp, kd)
        );
    }

    private Button axisGainPresetButton(
            List<AbstractWidget> panel,
            String translationKey,
            int x,
            int y,
            double kp,
            double kd,
            EditBox[] kpBoxes,
            EditBox[] kdBoxes
    ) {
        return panelButton(
                panel,
                x,
                y,
                76,
                20,
                Component.translatable(translationKey),
                button -> applyAxisGainPreset(kpBoxes, kdBoxes, kp, kd)
        );
    }

    /**
     * Selecting a facing only changes the draft and its markers. refreshAttitudeButtons keeps
     * these buttons inactive while the direction is locked.
     */
    private Button bodyForwardButton(List<AbstractWidget> panel, BodyForwardFacing facing, int x, int y) {
        return panelButton(panel, x, y, 42, 20, Component.empty(), btn -> {
            bodyForwardFacing = facing;
            refreshAttitudeButtons();
        });
    }

    private Button panelButton(List<AbstractWidget> panel, int x, int y, int w, int h, Component label, Button.OnPress onPress) {
        // Panel offsets are converted to screen coordinates here. The button goes into its panel
        // list for visibility and is added to the screen for rendering and input.
        Button button = Button.builder(label, onPress).bounds(leftPos + x, topPos + y, w, h).build();
        panel.add(button);
        addRenderableWidget(button);
        return button;
    }

    private EditBox numberBox(List<AbstractWidget> panel, int x, int y, int w, int h) {
        EditBox box = new EditBox(font, leftPos + x, topPos + y, w, h, Component.empty());
        // Caps the text at 24 characters, which is enough for strings like Double.toString output.
        box.setMaxLength(24);
        // This filter checks characters only, so text such as "1-e" can be typed but then fails
        // parseFinite, which keeps Apply disabled.
        box.setFilter(CreativeFlightControlComputerScreen::isNumberCandidate);
        // The default responder. Gain boxes replace it with one that also refreshes the preset
        // buttons.
        box.setResponder(v -> updateApplyButton());
        panel.add(box);
        // Registering every box here makes it part of validation and of the text restore across
        // rebuilds.
        allBoxes.add(box);
        addRenderableWidget(box);
        return box;
    }

    /**
     * Used where exponents are not wanted. It replaces the filter so only digits, at most one dot
     * and a sign in first position pass.
     */
    private EditBox plainNumberBox(List<AbstractWidget> panel, int x, int y, int w, int h) {
        EditBox box = numberBox(panel, x, y, w, h);
        box.setFilter(CreativeFlightControlComputerScreen::isPlainNumberCandidate);
        return box;
    }

    private void renderSummaryLabels(GuiGraphics g) {
        int x = 14;
        int y = PANEL_TOP + 2;

        g.drawString(font, Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_panel"), x, y, 0x404040, false);

        y += 18;
        drawControllerLine(g, x, y, "screen.create_flight_control.creative_flight_control_computer.attitude_panel",
                menu.isAttitudeActive(), "T",
                menu.getAttitudeTorqueX(), menu.getAttitudeTorqueY(), menu.getAttitudeTorqueZ(),
                0x8040C0);

        y += 32;
        drawControllerLine(g, x, y, "screen.create_flight_control.creative_flight_control_computer.altitude_panel",
                menu.isAltitudeActive(), "F",
                menu.getAltitudeForceX(), menu.getAltitudeForceY(), menu.getAltitudeForceZ(),
                0x207080);

        y += 32;
        drawControllerLine(g, x, y, "screen.create_flight_control.creative_flight_control_computer.velocity_panel",
                menu.isVelocityActive(), "F",
                menu.getVelocityForceX(), menu.getVelocityForceY(), menu.getVelocityForceZ(),
                0x207080);

        y += 32;
        drawControllerLine(g, x, y, "screen.create_flight_control.creative_flight_control_computer.angular_panel",
                menu.isAngularActive(), "T",
                menu.getAngularTorqueX(), menu.getAngularTorqueY(), menu.getAngularTorqueZ(),
                0x8040C0);

        y += 32;
        drawControllerStatus(g, x, y, "screen.create_flight_control.creative_flight_control_computer.summary_flight_terminal",
            menu.isFlightTerminalActive());
        // Draws a 1-pixel divider across the panel before the total force and torque lines.
        y += 22; g.fill(x, y - 7, W - x, y - 6, 0xFFC0C0C0);
        drawBoundedLabel(g,
                Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_total_force")
                        .append(": ")
                        .append(vectorText(menu.getLastForceX(), menu.getLastForceY(), menu.getLastForceZ(), "pN")),
            x, y, W - x * 2, 0x204080);
        y += 14;
        drawBoundedLabel(g,
                Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_total_torque")
                        .append(": ")
                        .append(vectorText(menu.getLastTorqueX(), menu.getLastTorqueY(), menu.getLastTorqueZ(), "pN*m")),
            x, y, W - x * 2, 0x8040C0);
    }

    private void drawControllerLine(GuiGraphics g, int x, int y, String nameKey, boolean active, String vectorLabel, double xValue, double yValue, double zValue, int vectorColor) {
        drawControllerStatus(g, x, y, nameKey, active);
        // The unit depends on the vector label: "F" shows pN, anything else pN*m.
        drawBoundedLabel(g,
                Component.literal(vectorLabel + ": " + vectorText(xValue, yValue, zValue, vectorLabel.equals("F") ? "pN" : "pN*m")),
                x + 12,
                y + 12,
                W - x * 2 - 12,
                vectorColor
        );
    }

    private void drawControllerStatus(GuiGraphics g, int x, int y, String nameKey, boolean active) {
        // Active status is drawn green and inactive red, after the translated controller name and
        // two spaces.
        Component status = Component.translatable(active
                        ? "screen.create_flight_control.creative_flight_control_computer.status.active"
                        : "screen.create_flight_control.creative_flight_control_computer.status.inactive")
                .withStyle(style -> style.withColor(active ? 0x20A020 : 0xA02020));
        g.drawString(font, Component.translatable(nameKey).append("  ").append(status), x, y, 0x404040, false);
    }
    private void renderAttitudeLabels(GuiGraphics g) {
        int x0 = 70;
        int y0 = PANEL_TOP;
        g.drawString(font, "P", x0 + 20, y0 + 8, 0x404040, false);
        g.drawString(font, "D", x0 + 114, y0 + 8, 0x404040, false);

        g.drawString(font, Component.translatable("screen.create_flight_control.attitude_hold.strength"), x0 + 20, y0 + 37 - 10, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.attitude_hold.mode"), x0 + 20, y0 + 64 - 3, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.attitude_hold.forward"), x0 + 20, y0 + 141 - 3, 0x404040, false);
    }

    private void renderAltitudeLabels(GuiGraphics g) {
        int x0 = 70;
        int y0 = PANEL_TOP + 4;
        g.drawString(font, Component.translatable("screen.create_flight_control.altitude_hold.height_pd"), x0 + 20, y0, 0x404040, false);
        g.drawString(font, "P", x0 + 20, y0 + 18, 0x404040, false);
        g.drawString(font, "D", x0 + 114, y0 + 18, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.common.strength"), x0 + 20, y0 + 35 - 1, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.altitude_hold.behavior"), x0 + 20, y0 + 66 + 3, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.altitude_hold.mode"), x0 + 20, y0 + 100 + 3, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.altitude_hold.set_altitude"), x0 + 20, y0 + 134 + 3, 0x404040, false);
    }

    /**
     * Draws the coupler headers and per-axis labels. For row i it asks CouplerDirectionLabels for
     * a positive/negative direction pair based on the current facing, but only when the forward
     * direction is locked. Otherwise the rows read X:, Y: and Z:.
     */
    private void renderAxisCouplerLabels(GuiGraphics g, boolean angular) {
        int x0 = AXIS_LABEL_X;
        int y0 = PANEL_TOP;
        g.drawString(
                font,
                Component.translatable(angular
                        ? "screen.create_flight_control.angular_velocity_coupler.angular_velocity_pd"
                        : "screen.create_flight_control.velocity_coupler.velocity_pd"),
                x0 + 8,
                y0,
                0x404040,
                false
        );
        g.drawString(font, Component.translatable("screen.create_flight_control.common.acceleration"), x0 + 8, y0 + 35, 0x404040, false);
        int headerY = y0 + 72;
        g.drawString(
                font,
                Component.translatable(angular
                        ? "screen.create_flight_control.angular_velocity_coupler.max_positive"
                        : "screen.create_flight_control.velocity_coupler.max_positive"),
                x0 + AXIS_MAX_POS_X,
                headerY,
                0x606060,
                false
        );
        g.drawString(
                font,
                Component.translatable(angular
                        ? "screen.create_flight_control.angular_velocity_coupler.max_negative"
                        : "screen.create_flight_control.velocity_coupler.max_negative"),
                x0 + AXIS_MAX_NEG_X,
                headerY,
                0x606060,
                false
        );
        g.drawString(font, "P", x0 + AXIS_P_X, headerY, 0x606060, false);
        g.drawString(font, "D", x0 + AXIS_D_X, headerY, 0x606060, false);
        String[] axisLabels = {"X:", "Y:", "Z:"};
        for (int i = 0; i < 3; i++) {
            final Component axisLabel;
            if (forwardDirectionLocked) {
                final CouplerDirectionLabels.DirectionPair pair;
                if (angular) {
                    pair = CouplerDirectionLabels.angular(
                            bodyForwardFacing,
                            CouplerDirectionLabels.axis(i));
                } else {
                    pair = CouplerDirectionLabels.linear(
                            bodyForwardFacing,
                            CouplerDirectionLabels.axis(i));
                }
                axisLabel = Component.translatable(
                        "screen.create_flight_control.coupler.direction_pair",
                        pair.positiveComponent(),
                        pair.negativeComponent());
            } else {
                axisLabel = Component.literal(axisLabels[i]);
            }
            drawCouplerAxisLabel(g, axisLabel, x0 + 8,
                    y0 + 84 + i * 25, 100, 18, 0x404040);
        }
    }

    private void renderSonicLabels(GuiGraphics g) {
        int x0 = 70;
        int y0 = PANEL_TOP + 16;
        g.drawString(font, Component.translatable("screen.create_flight_control.sonic_boom.settings"), x0 + 20, y0 + 4, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.sonic_boom.speed"), x0 + 20, y0 + 77, 0x404040, false);
    }

    /**
     * Applies the active tab to every panel, then resets layout and states that setVisible would
     * otherwise leave stale.
     */
    private void updatePanelVisibility() {
        setVisible(summaryWidgets, activeTab == TAB_SUMMARY); setVisible(attitudeWidgets, activeTab == TAB_ATTITUDE);
        setVisible(altitudeWidgets, activeTab == TAB_ALTITUDE); setVisible(velocityWidgets, activeTab == TAB_VELOCITY);
        setVisible(angularWidgets, activeTab == TAB_ANGULAR); setVisible(sonicWidgets, activeTab == TAB_SONIC);
        setVisible(wingWidgets, activeTab == TAB_FIXED_WING); setVisible(flapWidgets, activeTab == TAB_FLAPS);
        setVisible(bindingWidgets, activeTab == TAB_BINDING);
        // In binding mode all tab buttons are hidden, so the user can only pick a role or cancel.
        for (Button tab : tabButtons) tab.visible = tab.active = activeTab != TAB_BINDING;
        // Binding mode overrides this on the next line, so the AFN button is shown only after
        // load, while installed and outside binding mode.
        afnButton.visible = afnButton.active = loadedServerData && menu.isAfnInstalled();
        if (activeTab == TAB_BINDING) afnButton.visible = afnButton.active = false;
        // With the AFN installed, the second row becomes three buttons: wing at 8 to 118, flaps at
        // 124 to 234, and AFN at 240 to 352. Otherwise wing and flaps split the row, and the AFN
        // button is hidden by the check above.
        if (menu.isAfnInstalled()) {
            wingTabButton.setWidth(110); flapTabButton.setX(leftPos + 124);
            flapTabButton.setWidth(110); afnButton.setX(leftPos + 240);
            afnButton.setWidth(112);
        } else {
            wingTabButton.setWidth(166); flapTabButton.setX(leftPos + 180);
            flapTabButton.setWidth(172);
        }
        // setVisible has just enabled every visible widget, so these refreshes must come after it.
        // They turn preset buttons off again when they match, disable locked facing buttons, and
        // set the preset box's editability.
        refreshAttitudeButtons();
        refreshGainPresetButtons();
        refreshAltitudeBoxActive();
        // Apply is hidden in binding mode and enabled only after load with all inputs valid.
        // Cancel stays visible in every tab.
        if (applyButton != null) { applyButton.visible = activeTab != TAB_BINDING; applyButton.active = loadedServerData && allInputsValid(); }
    }

    /**
     * Turning off active as well as visible keeps hidden widgets from taking clicks or keyboard
     * input.
     */
    private static void setVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) {
            widget.visible = visible;
            widget.active = visible;
        }
    }

    /**
     * Copies every server value into the draft fields and boxes. This happens once: later calls
     * return at once, so user edits are never overwritten by later menu data.
     */
    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }

        loadedServerData = true;
        // If the menu is already in binding selection when data arrives, the screen opens on the
        // binding tab.
        if (menu.isFlapBindingSelection()) activeTab = TAB_BINDING;
        CreativeFlapConfig flapSettings = menu.getFlapConfig();
        // Whole numbers are shown without a decimal part, for example 3.0 as "3".
        for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++)
            flapBoxes[row][col].setValue(formatNumber(flapSettings.ranges().get(row).value(col)));
        attitudeDefaultEnabled = menu.isAttitudeDefaultEnabled();
        attitudeMode = AttitudeHoldMode.fromControlIndex(menu.getAttitudeMode());
        bodyForwardFacing = BodyForwardFacing.fromControlIndex(menu.getAttitudeForward());
        forwardDirectionLocked = menu.isForwardDirectionLocked();
        altitudeDefaultEnabled = menu.isAltitudeDefaultEnabled();
        altitudeMode = menu.getAltitudeMode();
        altitudeHasSetAltitude = menu.hasAltitudeSetAltitude();
        velocityDefaultEnabled = menu.isVelocityDefaultEnabled();
        angularDefaultEnabled = menu.isAngularDefaultEnabled();
        computerDefaultEnabled = menu.isComputerDefaultEnabled();
        considerGravity = menu.isConsideringGravity();
        sonicBoomEnabled = menu.isSonicBoomEnabled();

        // Landing pitch comes from its own menu getter rather than from this config, and apply
        // also sends it in a separate payload.
        CreativeFixedWingConfig wing = menu.getFixedWingConfig();
        fixedWingEnabled = wing.enabled();
        simulateLift = wing.simulateLift();
        simulateLiftButton.setMessage(simulateLiftMessage());
        double[] wingValues = {wing.minimumSpeed(), wing.rotationSpeed(),
            wing.climbDegrees(), wing.takeoffHeight(), wing.approachHeight(),
            wing.glideDegrees(), wing.stabilizationDistance(),
            wing.minimumTurnRadius(), menu.getWingLandingPitchDegrees(),
            wing.axialDemand().acceleration(), wing.axialDemand().braking()};
        // The axial boxes 9 and 10 are written with exactly two decimals, for example 1.5 as
        // "1.50". axialCenti accepts that precision, so the box converts to 150.
        for (int i = 0; i < wingBoxes.length; i++)
            wingBoxes[i].setValue(i >= 9 ? String.format(Locale.ROOT, "%.2f", wingValues[i])
                : formatNumber(wingValues[i]));
        fixedWingModeButton.setMessage(wingModeMessage());

        // Gains use Double.toString, so 5 shows as "5.0". It still parses equal to the preset
        // value, so the preset buttons recognise it.
        attitudeKpBox.setValue(Double.toString(menu.getAttitudeKp()));
        attitudeKdBox.setValue(Double.toString(menu.getAttitudeKd()));
        altitudeKpBox.setValue(Double.toString(menu.getAltitudeKp()));
        altitudeKdBox.setValue(Double.toString(menu.getAltitudeKd()));
        // Left blank when the server has no set altitude, which allInputsValid allows.
        altitudePresetBox.setValue(altitudeHasSetAltitude ? formatNumber(menu.getAltitudePreset()) : "");
            velocityMaxPosBox[0].setValue(Double.toString(menu.getVelocityMaxXPos()));
            velocityMaxNegBox[0].setValue(Double.toString(menu.getVelocityMaxXNeg()));
            velocityMaxPosBox[1].setValue(Double.toString(menu.getVelocityMaxYPos()));
            velocityMaxNegBox[1].setValue(Double.toString(menu.getVelocityMaxYNeg()));
            velocityMaxPosBox[2].setValue(Double.toString(menu.getVelocityMaxZPos()));
            velocityMaxNegBox[2].setValue(Double.toString(menu.getVelocityMaxZNeg()));
            velocityKpBox[0].setValue(Double.toString(menu.getVelocityKpX()));
            velocityKpBox[1].setValue(Double.toString(menu.getVelocityKpY()));
            velocityKpBox[2].setValue(Double.toString(menu.getVelocityKpZ()));
            velocityKdBox[0].setValue(Double.toString(menu.getVelocityKdX()));
            velocityKdBox[1].setValue(Double.toString(menu.getVelocityKdY()));
            velocityKdBox[2].setValue(Double.toString(menu.getVelocityKdZ()));
            angularMaxPosBox[0].setValue(Double.toString(menu.getAngularMaxXPos()));
            angularMaxNegBox[0].setValue(Double.toString(menu.getAngularMaxXNeg()));
            angularMaxPosBox[1].setValue(Double.toString(menu.getAngularMaxYPos()));
            angularMaxNegBox[1].setValue(Double.toString(menu.getAngularMaxYNeg()));
            angularMaxPosBox[2].setValue(Double.toString(menu.getAngularMaxZPos()));
            angularMaxNegBox[2].setValue(Double.toString(menu.getAngularMaxZNeg()));
            angularKpBox[0].setValue(Double.toString(menu.getAngularKpX()));
            angularKpBox[1].setValue(Double.toString(menu.getAngularKpY()));
            angularKpBox[2].setValue(Double.toString(menu.getAngularKpZ()));
            angularKdBox[0].setValue(Double.toString(menu.getAngularKdX()));
            angularKdBox[1].setValue(Double.toString(menu.getAngularKdY()));
            angularKdBox[2].setValue(Double.toString(menu.getAngularKdZ()));
        // The speed threshold goes into a plain box, so it is formatted without an exponent only
        // when it is whole. A non-whole value written by Double.toString in scientific form would
        // then be rejected by the plain-number filter.
        sonicBoomSpeedBox.setValue(
                formatNumber(menu.getSonicBoomSpeedThreshold())
        );
        // Converts the server multiplier to the slider's 0 to 300 centi scale.
        sonicBoomVolumeSlider.setCenti(
                volumeToCenti(menu.getSonicBoomVolumeMultiplier())
        );

        // Messages are refreshed after all fields are set, then Apply, then visibility.
        // updatePanelVisibility also re-applies the binding tab chosen above.
        refreshButtonMessages();
        updateApplyButton();
        updatePanelVisibility();
    }

    /**
     * Sends the draft to the server and closes the screen. Invalid input just refreshes Apply and
     * returns, which covers a click that lands before the button's state catches up.
     */
    private void apply() {
        if (!allInputsValid()) {
            updateApplyButton();
            return;
        }
        // A blank preset box means "no new altitude". The value sent is then the server's existing
        // preset, so it stays unchanged.
        final boolean altitudeProvided = altitudePresetBox.getValue()
                != null && !altitudePresetBox.getValue().isBlank();
        // If the preset box holds a number, that number is sent as the preset; otherwise the
        // server's current preset is sent.
        final double presetAltitude = altitudeProvided
                ? value(altitudePresetBox)
                : menu.getAltitudePreset();
        // Every numeric box is sent through abs(), so signs are dropped: "-5" goes out as 5. The
        // has-set-altitude flag is true when a value was typed, or when the server already had one
        // and the chosen mode uses a set altitude.
        PacketDistributor.sendToServer(new SetCreativeFlightControlComputerConfigPayload(
                menu.getBlockPos(),
                attitudeDefaultEnabled,
                attitudeMode.controlIndex(),
                bodyForwardFacing.controlIndex(),
                abs(attitudeKpBox),
                abs(attitudeKdBox),
                altitudeDefaultEnabled,
                altitudeMode,
                altitudeProvided
                        || altitudeHasSetAltitude
                            && AltitudeHoldBlockEntity.modeUsesSetAltitude(
                                altitudeMode),
                abs(altitudeKpBox),
                abs(altitudeKdBox),
                presetAltitude,
                velocityDefaultEnabled,
                abs(velocityKpBox[0]), abs(velocityKpBox[1]), abs(velocityKpBox[2]),
                abs(velocityKdBox[0]), abs(velocityKdBox[1]), abs(velocityKdBox[2]),
                abs(velocityMaxPosBox[0]), abs(velocityMaxNegBox[0]),
                abs(velocityMaxPosBox[1]), abs(velocityMaxNegBox[1]),
                abs(velocityMaxPosBox[2]), abs(velocityMaxNegBox[2]),
                angularDefaultEnabled,
                abs(angularKpBox[0]), abs(angularKpBox[1]), abs(angularKpBox[2]),
                abs(angularKdBox[0]), abs(angularKdBox[1]), abs(angularKdBox[2]),
                abs(angularMaxPosBox[0]), abs(angularMaxNegBox[0]),
                abs(angularMaxPosBox[1]), abs(angularMaxNegBox[1]),
                abs(angularMaxPosBox[2]), abs(angularMaxNegBox[2]),
                considerGravity,
                sonicBoomEnabled,
                abs(sonicBoomSpeedBox),
                sonicBoomVolumeSlider.volumeMultiplier(),
                wingConfig(),
                computerDefaultEnabled
        ));
        // Landing pitch is sent in its own payload as an int. wingConfig has already confirmed it
        // is whole and within -10 to 10.
        PacketDistributor.sendToServer(new SetFccLandingPitchPayload(
            menu.getBlockPos(), (int) value(wingBoxes[8])));
        // The flap grid travels separately, then the screen closes without waiting for any reply.
        PacketDistributor.sendToServer(new SetCreativeFlapConfigPayload(
            menu.getBlockPos(), flapConfig()));
        onClose();
    }

    /**
     * Brings every toggle label in line with the draft fields after a load or a widget rebuild.
     */
    private void refreshButtonMessages() {
        refreshAttitudeButtons();
        altitudeDefaultButton.setMessage(altitudeDefaultMessage());
        altitudeModeButton.setMessage(altitudeModeMessage());
        refreshAltitudeBoxActive();
        velocityDefaultButton.setMessage(velocityDefaultMessage());
        angularDefaultButton.setMessage(angularDefaultMessage());
        computerDefaultButton.setMessage(computerDefaultMessage());
        considerGravityButton.setMessage(considerGravityMessage());
        sonicBoomEnabledButton.setMessage(sonicBoomEnabledMessage());
        refreshGainPresetButtons();
    }

    /**
     * Writes the preset with formatNumber, so 50.0 shows as "50". Then it re-evaluates which
     * preset buttons still differ from the boxes.
     */
    private void applySingleGainPreset(EditBox kpBox, EditBox kdBox, double kp, double kd) {
        kpBox.setValue(formatNumber(kp));
        kdBox.setValue(formatNumber(kd));
        refreshGainPresetButtons();
    }

    /**
     * The same kp and kd go into all three axis rows, which is what matchesAxisGainPreset later
     * checks.
     */
    private void applyAxisGainPreset(EditBox[] kpBoxes, EditBox[] kdBoxes, double kp, double kd) {
        String kpValue = formatNumber(kp);
        String kdValue = formatNumber(kd);
        for (int i = 0; i < 3; i++) {
            kpBoxes[i].setValue(kpValue);
            kdBoxes[i].setValue(kdValue);
        }
        refreshGainPresetButtons();
    }

    private void onGainEdited() {
        refreshGainPresetButtons();
        updateApplyButton();
    }

    /**
     * Re-evaluates the preset buttons on all four panels. The helpers return early for any panel
     * whose widgets do not exist yet.
     */
    private void refreshGainPresetButtons() {
        refreshSingleGainPresetButtons(
                attitudeKpBox,
                attitudeKdBox,
                attitudeWeakPresetButton,
                attitudeMediumPresetButton,
                attitudeStrongPresetButton,
                ATTITUDE_WEAK_KP,
                ATTITUDE_WEAK_KD,
                ATTITUDE_MEDIUM_KP,
                ATTITUDE_MEDIUM_KD,
                ATTITUDE_STRONG_KP,
                ATTITUDE_STRONG_KD
        );
        refreshSingleGainPresetButtons(
                altitudeKpBox,
                altitudeKdBox,
                altitudeWeakPresetButton,
                altitudeMediumPresetButton,
                altitudeStrongPresetButton,
                ALTITUDE_WEAK_KP,
                ALTITUDE_WEAK_KD,
                ALTITUDE_MEDIUM_KP,
                ALTITUDE_MEDIUM_KD,
                ALTITUDE_STRONG_KP,
                ALTITUDE_STRONG_KD
        );
        refreshAxisGainPresetButtons(
                velocityKpBox,
                velocityKdBox,
                velocitySlowPresetButton,
                velocityMediumPresetButton,
                velocityFastPresetButton
        );
        refreshAxisGainPresetButtons(
                angularKpBox,
                angularKdBox,
                angularSlowPresetButton,
                angularMediumPresetButton,
                angularFastPresetButton
        );
    }

    private void refreshSingleGainPresetButtons(
            EditBox kpBox,
            EditBox kdBox,
            Button weakButton,
            Button mediumButton,
            Button strongButton,
            double weakKp,
            double weakKd,
            double mediumKp,
            double mediumKd,
            double strongKp,
            double strongKd
    ) {
        if (weakButton == null || kpBox == null || kdBox == null) {
            return;
        }
        // A blank or unparsable box gives null, and null never matches a preset, so every preset
        // button stays clickable.
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        // A preset is clickable only while its panel is visible and the boxes differ from it.
        weakButton.active = weakButton.visible && !matchesPreset(kp, kd, weakKp, weakKd);
        mediumButton.active = mediumButton.visible && !matchesPreset(kp, kd, mediumKp, mediumKd);
        strongButton.active = strongButton.visible && !matchesPreset(kp, kd, strongKp, strongKd);
    }

    private void refreshAxisGainPresetButtons(
            EditBox[] kpBoxes,
            EditBox[] kdBoxes,
            Button slowButton,
            Button mediumButton,
            Button fastButton
    ) {
        if (slowButton == null) {
            return;
        }
        // Each coupler preset is greyed out only when all three axes hold exactly its kp and kd.
        slowButton.active = slowButton.visible
                && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_SLOW_KP, COUPLER_SLOW_KD);
        mediumButton.active = mediumButton.visible
                && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_MEDIUM_KP, COUPLER_MEDIUM_KD);
        fastButton.active = fastButton.visible
                && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_FAST_KP, COUPLER_FAST_KD);
    }

    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        // Values must be exactly equal under Double.compare. For example, a kd of "-0" parses to
        // -0.0, which compares unequal to 0.0, so it does not match a preset with kd 0.
        return kp != null
                && kd != null
                && Double.compare(kp, presetKp) == 0
                && Double.compare(kd, presetKd) == 0;
    }

    private static boolean matchesAxisGainPreset(
            EditBox[] kpBoxes,
            EditBox[] kdBoxes,
            double presetKp,
            double presetKd
    ) {
        for (int i = 0; i < 3; i++) {
            if (kpBoxes[i] == null
                    || kdBoxes[i] == null
                    || !matchesPreset(
                        parseFinite(kpBoxes[i].getValue()),
                        parseFinite(kdBoxes[i].getValue()),
                        presetKp,
                        presetKd
                    )) {
                return false;
            }
        }
        return true;
    }

    private void refreshAttitudeButtons() {
        if (levelNoYawButton == null) {
            return;
        }
        levelNoYawButton.setMessage(modeLabel(AttitudeHoldMode.LEVEL_NO_YAW));
        levelButton.setMessage(modeLabel(AttitudeHoldMode.LEVEL));
        holdCurrentButton.setMessage(modeLabel(AttitudeHoldMode.HOLD_CURRENT));
        northButton.setMessage(bodyForwardLabel(BodyForwardFacing.NORTH));
        eastButton.setMessage(bodyForwardLabel(BodyForwardFacing.EAST));
        southButton.setMessage(bodyForwardLabel(BodyForwardFacing.SOUTH));
        westButton.setMessage(bodyForwardLabel(BodyForwardFacing.WEST));
        // Facing buttons follow their panel's visibility but stay inactive while the server locks
        // the forward direction.
        final boolean directionButtonsActive = northButton.visible && !forwardDirectionLocked;
        northButton.active = directionButtonsActive;
        eastButton.active = directionButtonsActive;
        southButton.active = directionButtonsActive;
        westButton.active = directionButtonsActive;
        attitudeDefaultButton.setMessage(attitudeDefaultMessage());
    }

    /**
     * Runs each tick after data has loaded. While the lock holds, the draft facing is overwritten
     * by the server's. When the lock is released, the last synced facing stays as the draft.
     */
    private void refreshForwardDirectionLockFromMenu() {
        if (!loadedServerData) {
            return;
        }
        final boolean locked = menu.isForwardDirectionLocked();
        final BodyForwardFacing serverFacing = BodyForwardFacing.fromControlIndex(
                menu.getAttitudeForward());
        if (locked) {
            bodyForwardFacing = serverFacing;
        }
        // Refreshes when the lock state changes, and on every locked tick, because the server
        // facing may have moved.
        if (forwardDirectionLocked != locked || locked) {
            forwardDirectionLocked = locked;
            refreshAttitudeButtons();
        }
    }

    /**
     * The preset box is editable only in altitude modes that use a set altitude. Its text is kept
     * and still validated when it is not editable.
     */
    private void refreshAltitudeBoxActive() {
        if (altitudePresetBox != null) altitudePresetBox
                .setEditable(AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode));
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            applyButton.active = loadedServerData && allInputsValid();
        }
    }

    /**
     * Decides whether Apply is enabled. Every box must parse to a finite number, except a blank
     * altitude preset box. Then the wing and flap configs must build without an
     * IllegalArgumentException.
     */
    private boolean allInputsValid() {
        for (EditBox box : allBoxes) {
            if (box == altitudePresetBox && box.getValue().isBlank()) continue;
            if (parseFinite(box.getValue()) == null) return false;
        }
        try {
            wingConfig();
        } catch (IllegalArgumentException invalid) { return false; }
        try {
            flapConfig();
        } catch (IllegalArgumentException invalid) { return false; }
        return true;
    }

    private Component attitudeDefaultMessage() {
        return Component.translatable(attitudeDefaultEnabled
                ? "screen.create_flight_control.attitude_hold.default_enabled.on"
                : "screen.create_flight_control.attitude_hold.default_enabled.off");
    }

    private Component altitudeDefaultMessage() {
        return Component.translatable(altitudeDefaultEnabled
                ? "screen.create_flight_control.altitude_hold.default_enabled.on"
                : "screen.create_flight_control.altitude_hold.default_enabled.off");
    }

    private Component velocityDefaultMessage() {
        return Component.translatable(velocityDefaultEnabled
                ? "screen.create_flight_control.velocity_coupler.default.on"
                : "screen.create_flight_control.velocity_coupler.default.off");
    }

    private Component angularDefaultMessage() {
        return Component.translatable(angularDefaultEnabled
                ? "screen.create_flight_control.angular_velocity_coupler.default.on"
                : "screen.create_flight_control.angular_velocity_coupler.default.off");
    }

    private Component computerDefaultMessage() {
        return Component.translatable(computerDefaultEnabled
                ? "screen.create_flight_control.creative_flight_control_computer.master_default.on"
                : "screen.create_flight_control.creative_flight_control_computer.master_default.off");
    }

    private Component considerGravityMessage() {
        return Component.translatable(considerGravity
                ? "screen.create_flight_control.flight_control_computer.work.gravity.on"
                : "screen.create_flight_control.flight_control_computer.work.gravity.off");
    }

    private Component sonicBoomEnabledMessage() {
        return Component.translatable(sonicBoomEnabled
                ? "screen.create_flight_control.sonic_boom.enabled.on"
                : "screen.create_flight_control.sonic_boom.enabled.off");
    }

    /**
     * Marks the draft's selected mode with "[x] " and the rest with "[ ] ", so the three buttons
     * behave as a radio group.
     */
    private Component modeLabel(AttitudeHoldMode mode) {
        String marker = attitudeMode == mode ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable(modeTranslationKey(mode)));
    }

    /**
     * Any mode other than LEVEL or HOLD_CURRENT falls through to the level-no-yaw key.
     */
    private static String modeTranslationKey(AttitudeHoldMode mode) {
        return mode == AttitudeHoldMode.LEVEL
                ? "screen.create_flight_control.attitude_hold.mode.level"
                : mode == AttitudeHoldMode.HOLD_CURRENT
                    ? "screen.create_flight_control.attitude_hold.mode.hold_current"
                    : "screen.create_flight_control.attitude_hold.mode.level_no_yaw";
    }

    /**
     * The selected facing gets "[x] ". The translation key is built from the facing's serialized
     * name.
     */
    private Component bodyForwardLabel(BodyForwardFacing facing) {
        String marker = bodyForwardFacing == facing ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable(
                "screen.create_flight_control.attitude_hold.forward."
                        + facing.serializedName()
        ));
    }

    private Component altitudeModeMessage() {
        // The mode is sanitized before choosing a key. Values 1 and 2 get their own labels, and
        // every other value shows as hold-current.
        String key = switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(
                altitudeMode)) {
            case 1 ->
                    "screen.create_flight_control.altitude_hold.mode_hold_preset";
            case 2 ->
                    "screen.create_flight_control.altitude_hold.mode_minimum_altitude";
            default -> "screen.create_flight_control.altitude_hold.mode_hold_current";
        };
        return Component.translatable(key);
    }

    /**
     * Formats with one decimal and the root locale, so the decimal mark is always a dot. For
     * example, (2.46, -3, 0) with "pN" becomes "(2.5, -3.0, 0.0) pN".
     */
    private static String vectorText(double x, double y, double z, String unit) {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f) %s", x, y, z, unit);
    }

    /**
     * Accepts any mix of digits, dots, signs and e/E, including empty text. Whether the text forms
     * a number is left to parseFinite.
     */
    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c)
                    && c != '.'
                    && c != '-'
                    && c != '+'
                    && c != 'e'
                    && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows only a sign in first position, at most one dot and digits. "-1.5" passes, while "1-5"
     * and "1.2.3" are rejected. Empty text passes because the loop never runs.
     */
    private static boolean isPlainNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isDigit(character)) continue;
            if (character == '.') {
                if (seenDot) return false;
                seenDot = true;
            } else if ((character != '-' && character != '+') || i != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for text that does not parse and for NaN or infinite results, so callers treat
     * all of those as missing.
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
     * Falls back to 0 for unusable text. apply only reaches this after allInputsValid, and the
     * blank altitude box is handled before it is read.
     */
    private static double value(EditBox box) {
        Double value = parseFinite(box.getValue());
        return value != null ? value : 0.0D;
    }

    /**
     * Used by apply for every numeric box sent to the server, so only magnitudes are sent.
     */
    private static double abs(EditBox box) {
        return Math.abs(value(box));
    }

    /**
     * Converts a multiplier to slider hundredths: a sanitized 1.234 times 100 rounds to 123. The
     * result is then clamped to 0 to 300.
     */
    private static int volumeToCenti(double volume) {
        return Mth.clamp(
                (int) Math.round(SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volume) * 100.0D),
                SonicBoomVolumeSlider.MIN_CENTI,
                SonicBoomVolumeSlider.MAX_CENTI
        );
    }

    /**
     * Whole values print with no decimal part, for example 3.0 as "3". Others use Double.toString,
     * for example 2.5 as "2.5". A large whole value such as 1e20 prints every digit as
     * "100000000000000000000", with no exponent.
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    /**
     * The slider's value runs from 0 to 1 and maps linearly to 0 to 300 hundredths, a multiplier
     * from 0.00 to 3.00. It is an inner class so that moving it can refresh the screen's Apply
     * button.
     */
    private final class SonicBoomVolumeSlider extends AbstractSliderButton {
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 300;

        private SonicBoomVolumeSlider(int x, int y, int width, int height, int initialCenti) {
            super(x, y, width, height, volumeLabel(initialCenti), toNorm(initialCenti));
        }

        /**
         * Sets the value directly and redraws the label without calling applyValue, so loading or
         * restoring a volume does not itself touch Apply.
         */
        private void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        /**
         * Turns the slider position into the multiplier sent on apply, for example 150 hundredths
         * into 1.5.
         */
        private double volumeMultiplier() {
            return toCenti() / 100.0D;
        }

        @Override
        protected void updateMessage() {
            setMessage(volumeLabel(toCenti()));
        }

        /**
         * The base slider calls this whenever the user moves it, so Apply's state is rechecked on
         * every change.
         */
        @Override
        protected void applyValue() {
            updateApplyButton();
        }

        /**
         * Scrolling only works while the pointer is over the slider.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // One scroll notch (scrollY of 1) moves the value by 1/300, one hundredth of the
            // multiplier. The value is clamped so it never leaves 0 to 1.
            value = Mth.clamp(value + scrollY / (MAX_CENTI - MIN_CENTI), 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        /**
         * Rounds the position to whole hundredths. For example, a value of 0.5 gives 150, shown as
         * 1.50.
         */
        private int toCenti() {
            return Mth.clamp(
                    (int) Math.round(MIN_CENTI + value * (MAX_CENTI - MIN_CENTI)),
                    MIN_CENTI,
                    MAX_CENTI
            );
        }

        /**
         * Converts hundredths to a position, for example 100 to about 0.333, clamped to 0 to 1.
         */
        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double) (MAX_CENTI - MIN_CENTI), 0.0D, 1.0D);
        }

        /**
         * Shows the multiplier with two decimals in the root locale, for example 150 as "1.50".
         */
        private static Component volumeLabel(int centi) {
            return Component.translatable(
                    "screen.create_flight_control.sonic_boom.volume",
                    String.format(Locale.ROOT, "%.2f", centi / 100.0D)
            );
        }
    }
}

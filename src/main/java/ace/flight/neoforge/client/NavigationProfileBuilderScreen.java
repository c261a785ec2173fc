/*
 * Client-side container screen that edits a navigation profile draft and its AFN channels, then
 * sends the result to the server. Edits live as strings and flags in UiPathDraft and UiAxisDraft
 * objects plus profile-level fields, so partly typed numbers survive widget rebuilds and are
 * parsed only when validating or building the network draft. The server drives a small state
 * machine: requestSnapshot sets requestInFlight, applyServerSnapshot installs the authoritative
 * draft and revision, apply and sendAfnChannelEdit lock editing until their replies arrive, and
 * canEdit combines all four flags. init creates the widgets, populateWidgetsFromDraft pushes the
 * draft into them under the populatingWidgets guard, and widget callbacks write back into the
 * draft. updateWidgetAvailability runs after each change and on every tick, recomputing layout,
 * visibility and enabled state. Widget tooltips are queued into topLayerTooltip and drawn last in
 * render.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationCoordinateVariables;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.RequestNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SetNavigationProfileBuilderConfigPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;
import ace.flight.platform.PlatformHooks;

import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.InputType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class NavigationProfileBuilderScreen extends AdaptiveContainerScreen<NavigationProfileBuilderMenu> {
    /**
     * Prefix of every translation key used here; each label or tooltip key is appended to it.
     */
    private static final String KEY = "screen.create_flight_control.navigation_profile_builder.";
    private static final int MAIN_PANEL_WIDTH = 304;
    /**
     * 304 + 2 + 178 + 16 = 500 pixels, so the variable list panel to the right of the main panel
     * is 196 pixels wide.
     */
    private static final int PANEL_WIDTH = MAIN_PANEL_WIDTH + 2 + 178 + 16;
    /**
     * 238 + 260 = 498 pixels; renderLabels keeps the status text at least 22 pixels above this
     * bottom edge.
     */
    private static final int PANEL_HEIGHT = 238 + 260;
    private static final int FIELD_HEIGHT = 20;
    private static final int NAME_X = 82;
    private static final int NAME_Y = 23;
    private static final int NAME_WIDTH = 212;
    private static final int PATH_BUTTON_Y = 49;
    private static final int PRESET_BUTTON_Y = 77;
    private static final int X_FIELD_X = 24;
    private static final int Y_FIELD_X = 118;
    private static final int Z_FIELD_X = 212;
    private static final int COORDINATE_FIELD_Y = 113;
    /**
     * 113 + 20 + 11 = 144, so the variable selector row sits below the "+" sign, which
     * renderNavigationLabels draws at y 134.
     */
    private static final int COORDINATE_VARIABLE_Y = COORDINATE_FIELD_Y + FIELD_HEIGHT + 11;
    private static final int COORDINATE_FIELD_WIDTH = 73;
    /**
     * 304 - 212 - 10 = 82, which ends the Z column 10 pixels inside the main panel; the hover yaw
     * field uses the same rule.
     */
    private static final int Z_FIELD_WIDTH = MAIN_PANEL_WIDTH - Z_FIELD_X - 10;
    private static final int AXIS_MODE_X = 61;
    private static final int AXIS_MODE_WIDTH = 137;
    private static final int AXIS_ANGLE_X = 207;
    private static final int AXIS_ANGLE_WIDTH = 74;
    /**
     * PITCH_Y and the rows derived from it are base positions; layoutNavigationWidgets and the
     * render methods add pathContentOffset to them at runtime.
     */
    private static final int PITCH_Y = 179;
    private static final int ROLL_Y = PITCH_Y + 25;
    private static final int YAW_Y = ROLL_Y + 25;
    private static final int ORBIT_RADIUS_X = 72;
    private static final int ORBIT_RADIUS_Y = 198;
    private static final int ORBIT_RADIUS_WIDTH = 58;
    private static final int ORBIT_DIRECTION_X = 140;
    private static final int ORBIT_DIRECTION_WIDTH = 152;
    private static final int ORBIT_NORMAL_Y = ORBIT_RADIUS_Y + 25;
    private static final int ORBIT_NORMAL_X_X = 76;
    private static final int ORBIT_NORMAL_Y_X = 146;
    private static final int ORBIT_NORMAL_Z_X = 216;
    private static final int ORBIT_NORMAL_COMPONENT_WIDTH = 54;
    private static final int ORBIT_NORMAL_Z_WIDTH = 76;
    /**
     * Extra downward shift used when the selected path uses the orbit preset, which leaves room
     * for the radius, direction and normal rows.
     */
    private static final int ORBIT_DETAIL_OFFSET = 56;
    private static final int THROTTLE_X = 12;
    /**
     * 304 - 2 * 12 = 280, a full-width row with a 12 pixel margin on both sides; the attitude and
     * offset frame buttons use it too.
     */
    private static final int THROTTLE_WIDTH = MAIN_PANEL_WIDTH - THROTTLE_X * 2;
    /**
     * 179 + 82 = 261 and 204 + 82 = 286 before the content offset is added.
     */
    private static final int LINEAR_VELOCITY_THROTTLE_Y = PITCH_Y + 82;
    private static final int ANGULAR_VELOCITY_THROTTLE_Y = ROLL_Y + 82;
    private static final int END_MODE_X = 93;
    private static final int END_MODE_Y = 320;
    private static final int END_MODE_WIDTH = 163;
    /**
     * End-behavior rows stack at 27 pixel steps: end mode at 320, hover label at 347, hover fields
     * at 363.
     */
    private static final int HOVER_ATTITUDE_LABEL_Y = END_MODE_Y + 27;
    private static final int HOVER_ATTITUDE_FIELD_Y = HOVER_ATTITUDE_LABEL_Y + 16;
    private static final int HOVER_PITCH_X = 24;
    private static final int HOVER_ROLL_X = 118;
    private static final int HOVER_YAW_X = 212;
    private static final int HOVER_FIELD_WIDTH = 73;
    private static final int HOVER_YAW_WIDTH = MAIN_PANEL_WIDTH - HOVER_YAW_X - 10;
    /**
     * After a NOT_READY snapshot, containerTick counts this down once per tick and requests again
     * when it reaches 1, so with 10 the next request goes out on the tenth tick.
     */
    private static final int SNAPSHOT_RETRY_TICKS = 10;

    /**
     * The variable list starts where the main panel ends, at the separator line drawn in renderBg.
     */
    private static final int VARIABLE_PANEL_X = MAIN_PANEL_WIDTH;
    private static final int AFN_NAME_X = 100;
    private static final int AFN_NAME_Y = 27;
    private static final int AFN_NAME_WIDTH = 170;
    private static final int AFN_CHANNEL_BUTTON_Y = 122;
    /**
     * 363 + 35 = 398 before the content offset; renderLabels clamps the result to PANEL_HEIGHT -
     * 22.
     */
    private static final int STATUS_Y = HOVER_ATTITUDE_FIELD_Y + 35;
    /**
     * The AFN page has no variable-height content, so its status line uses a fixed position.
     */
    private static final int AFN_STATUS_Y = 367;

    private static final int PANEL_COLOR = 0xf0222222;
    private static final int PANEL_INNER_COLOR = 0xff2c2c2c;
    private static final int HEADER_COLOR = 0xff3a3131;
    private static final int SEPARATOR_COLOR = 0xff5c5050;
    private static final int FIELD_COLOR = 0xff151515;
    private static final int DISABLED_FIELD_COLOR = 0xff242424;
    private static final int FIELD_BORDER_COLOR = 0xff777777;
    private static final int DISABLED_BORDER_COLOR = 0xff4a4a4a;
    private static final int INVALID_BORDER_COLOR = 0xffff5555;
    private static final int TITLE_COLOR = 0xfff0d8d8;
    private static final int LABEL_COLOR = 0xffd8d8d8;
    private static final int VALUE_COLOR = 0xffffffff;
    private static final int DISABLED_VALUE_COLOR = 0xff8c8c8c;

    /**
     * Ordered path drafts of the profile; the constructor, ensurePathExists and the size guard in
     * deletePath keep the list non-empty, and addPath and installServerDraft cap it at 64.
     */
    private final List<UiPathDraft> pathDrafts = new ArrayList<>();
    private String profileNameDraft = "";
    /**
     * Profile-level behavior after the last path; HOVER enables the hover attitude fields and
     * APPROACH_LANDING adds the checks in isLandingConfigurationValid.
     */
    private NavigationProfileDraft.EndBehavior endBehavior = NavigationProfileDraft.EndBehavior.RELEASE_CONTROL;

    /**
     * Shown as option 0 ("yes") in terminalSlowdownInput, and only offered when
     * showTerminalSlowdown returns true.
     */
    private boolean terminalSlowdown = true;
    /**
     * Hover attitude kept as raw text; it must parse as finite only when endBehavior is HOVER,
     * otherwise buildNetworkDraft sends a zero attitude.
     */
    private String hoverPitchDraft = "0.0";
    private String hoverRollDraft = "0.0";
    private String hoverYawDraft = "0.0";
    /**
     * Clamped into range by currentPath and populateWidgetsFromDraft each time they run, so stale
     * values after a delete or a snapshot cannot index past the list.
     */
    private int selectedPathIndex;
    /**
     * Fixed for the screen's lifetime; it decides whether the AFN page and its toggle exist, while
     * menu.isAfnInstalled is re-read on every refresh to decide whether AFN controls are usable.
     */
    private final boolean afnPanelAvailable;
    private BuilderPage page = BuilderPage.NAVIGATION;
    /**
     * Local copy of the profile's AFN channels, replaced on snapshot install and changed only by
     * server capture replies; the code keeps it at 8 or fewer.
     */
    private final List<NavigationProfileDefinition.AfnChannel> afnChannels = new ArrayList<>();
    /**
     * -1 means no channel is selected, which is the "new channel" state: a capture sent with -1
     * asks for a new channel instead of replacing one.
     */
    private int selectedAfnChannelIndex = -1;
    private String afnNameDraft = "";
    /**
     * Set while a capture or delete request is pending; canEdit returns false until
     * applyAfnChannelCapture or a snapshot install clears it.
     */
    private boolean afnCaptureInFlight;
    /**
     * Empty means nothing to show; "saved" and "deleted" are shown as success, and any other value
     * is shown as the argument of the capture_failed message.
     */
    private String afnCaptureReason = "";

    /**
     * Revision from the latest snapshot or capture reply, sent back with each config and capture
     * request.
     */
    private long authoritativeRevision;
    /**
     * Set by the first snapshot install so later READY snapshots do not overwrite edits; STALE,
     * INVALID and APPLIED snapshots replace the draft anyway.
     */
    private boolean serverDraftInstalled;
    /**
     * Comes from the snapshot and, with afnChannels, decides which coordinate variables are
     * offered.
     */
    private FcMapSource fcMapSource;
    /**
     * True once a snapshot with a draft status has arrived; until then canEdit is false and
     * invalid borders are not drawn, so the seeded default draft is not flagged red while loading.
     */
    private boolean snapshotReady;
    /**
     * requestInFlight covers a pending snapshot request and operationInFlight a pending apply;
     * either one blocks editing and stops the retry countdown.
     */
    private boolean requestInFlight;
    private boolean operationInFlight;
    private int snapshotRetryTicks;
    /**
     * True only inside populateWidgetsFromDraft; widget responders and selection callbacks check
     * it so values pushed into widgets are not written back as user edits.
     */
    private boolean populatingWidgets;
    /**
     * Stored status; statusComponent may still show INVALID while this is READY if the navigation
     * draft fails validation.
     */
    private UiStatus uiStatus = UiStatus.LOADING;

    private EditBox profileNameBox;
    private Button offsetFrameButton;
    private Button attitudeControlButton;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private EditBox pitchValueBox;
    private EditBox rollValueBox;
    private EditBox yawValueBox;
    private EditBox orbitRadiusBox;
    private ConsumingSelectionScrollInput flightPresetInput;
    private EditBox cruiseAltitudeBox;
    private ConsumingSelectionScrollInput cruiseAltitudeModeInput;
    private EditBox orbitNormalXBox;
    private EditBox orbitNormalYBox;
    private EditBox orbitNormalZBox;
    private EditBox hoverPitchBox;
    private EditBox hoverRollBox;
    private EditBox hoverYawBox;
    private EditBox afnNameBox;
    private ConsumingSelectionScrollInput pitchModeInput;
    private ConsumingSelectionScrollInput rollModeInput;
    private ConsumingSelectionScrollInput yawModeInput;
    private ConsumingSelectionScrollInput xVariableInput;
    private ConsumingSelectionScrollInput yVariableInput;
    private ConsumingSelectionScrollInput zVariableInput;
    private ConsumingSelectionScrollInput endBehaviorInput;
    private ConsumingSelectionScrollInput terminalSlowdownInput;
    private ConsumingSelectionScrollInput orbitDirectionInput;
    private ThrottleSlider linearVelocityThrottleSlider;
    private ThrottleSlider angularVelocityThrottleSlider;
    private DeferredTooltipIconButton previousPathButton;
    private DeferredTooltipIconButton nextPathButton;
    private DeferredTooltipIconButton addPathButton;
    private DeferredTooltipIconButton deletePathButton;
    private DeferredTooltipIconButton applyButton;
    private DeferredTooltipIconButton previousAfnButton;
    private DeferredTooltipIconButton nextAfnButton;
    private DeferredTooltipIconButton newAfnButton;
    private DeferredTooltipIconButton deleteAfnButton;
    private DeferredTooltipIconButton captureAfnButton;
    private DeferredTooltipIconButton pageToggleButton;
    /**
     * Tooltip queued by widgets during rendering; render draws it after all widgets so it is not
     * covered, then clears it.
     */
    private List<Component> topLayerTooltip = List.of();

    public NavigationProfileBuilderScreen(
        NavigationProfileBuilderMenu menu,
        Inventory inventory,
        Component title
    ) {
        super(menu, inventory, title);
        // Read once here; changing the platform state later does not add or remove the AFN page.
        afnPanelAvailable = PlatformHooks.isAfnInstalled();
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
        // The title is drawn by renderNavigationLabels through drawCenteredFit, so the vanilla
        // label position is just set to the origin.
        titleLabelX = 0;
        titleLabelY = 0;
        // Seeds one zero path so currentPath and the widgets have data before the server snapshot
        // arrives.
        pathDrafts.add(UiPathDraft.zero());
    }

    @Override
    protected void init() {
        // init also runs on resize, which rebuilds every widget; copying their current text into
        // the draft first keeps unsaved edits. On the first call profileNameBox is still null and
        // nothing is copied.
        preserveWidgetDraft();
        super.init();
        // Text and number box responders write straight into the draft on every keystroke;
        // onDraftEdited then refreshes status and button states.
        profileNameBox = createTextBox(
            NAME_X,
            NAME_Y,
            NAME_WIDTH,
            Component.translatable(KEY + "profile_name"),
            NavigationProfileBuilderScreen::isProfileNameCandidate,
            value -> {
                profileNameDraft = value;
                onDraftEdited();
            }
        );
        // Coordinate boxes write into whichever path is selected at the time of the edit;
        // setCurrentPathValue drops the write while widgets are being populated.
        xBox = createNumberBox(
            X_FIELD_X,
            COORDINATE_FIELD_Y,
            COORDINATE_FIELD_WIDTH,
            coordinateOffsetNarration("X"),
            value -> setCurrentPathValue(path -> path.x = value)
        );
        yBox = createNumberBox(
            Y_FIELD_X,
            COORDINATE_FIELD_Y,
            COORDINATE_FIELD_WIDTH,
            coordinateOffsetNarration("Y"),
            value -> setCurrentPathValue(path -> path.y = value)
        );
        zBox = createNumberBox(
            Z_FIELD_X,
            COORDINATE_FIELD_Y,
            Z_FIELD_WIDTH,
            coordinateOffsetNarration("Z"),
            value -> setCurrentPathValue(path -> path.z = value)
        );
        // Selectors for the coordinate variable added to each axis; their option lists are filled
        // later by refreshCoordinateVariableInput.
        xVariableInput = createCoordinateVariableInput(
            X_FIELD_X,
            COORDINATE_FIELD_WIDTH,
            CoordinateAxis.X
        );
        yVariableInput = createCoordinateVariableInput(
            Y_FIELD_X,
            COORDINATE_FIELD_WIDTH,
            CoordinateAxis.Y
        );
        zVariableInput = createCoordinateVariableInput(
            Z_FIELD_X,
            Z_FIELD_WIDTH,
            CoordinateAxis.Z
        );
        // The label is only a starting value; updateWidgetAvailability resets it from
        // offsetFrameLabel on each refresh.
        offsetFrameButton = addRenderableWidget(Button.builder(
            offsetFrameLabel(),
            ignored -> cycleOffsetFrame()
        ).bounds(leftPos + THROTTLE_X, topPos + COORDINATE_VARIABLE_Y + 24, THROTTLE_WIDTH, 20).build());
        offsetFrameButton.setTooltip(Tooltip.create(Component.translatable(KEY + "offset_frame.help")));
        orbitRadiusBox = createNumberBox(
            ORBIT_RADIUS_X,
            ORBIT_RADIUS_Y,
            ORBIT_RADIUS_WIDTH,
            Component.translatable(KEY + "orbit.radius"),
            value -> setCurrentPathValue(path -> path.orbitRadius = value)
        );
        orbitNormalXBox = createNumberBox(
            ORBIT_NORMAL_X_X,
            ORBIT_NORMAL_Y,
            ORBIT_NORMAL_COMPONENT_WIDTH,
            Component.translatable(KEY + "orbit.normal_x"),
            value -> setCurrentPathValue(path -> path.orbitNormalX = value)
        );
        orbitNormalYBox = createNumberBox(
            ORBIT_NORMAL_Y_X,
            ORBIT_NORMAL_Y,
            ORBIT_NORMAL_COMPONENT_WIDTH,
            Component.translatable(KEY + "orbit.normal_y"),
            value -> setCurrentPathValue(path -> path.orbitNormalY = value)
        );
        orbitNormalZBox = createNumberBox(
            ORBIT_NORMAL_Z_X,
            ORBIT_NORMAL_Y,
            ORBIT_NORMAL_Z_WIDTH,
            Component.translatable(KEY + "orbit.normal_z"),
            value -> setCurrentPathValue(path -> path.orbitNormalZ = value)
        );
        afnNameBox = createTextBox(
            AFN_NAME_X,
            AFN_NAME_Y,
            AFN_NAME_WIDTH,
            Component.translatable(KEY + "afn.channel_name"),
            NavigationProfileBuilderScreen::isAfnNameCandidate,
            value -> {
                afnNameDraft = value;
                onDraftEdited();
            }
        );
        // The value box writes into the slot for the axis's current mode, degrees for FIXED_ANGLE
        // or rad/s for FIXED_ANGULAR_VELOCITY, so switching modes keeps both numbers.
        pitchValueBox = createNumberBox(
            AXIS_ANGLE_X,
            PITCH_Y,
            AXIS_ANGLE_WIDTH,
            axisValueNarration("pitch", NavigationProfileDraft.Mode.FIXED_ANGLE),
            value -> setCurrentPathValue(path -> path.pitch.setActiveValue(value))
        );
        rollValueBox = createNumberBox(
            AXIS_ANGLE_X,
            ROLL_Y,
            AXIS_ANGLE_WIDTH,
            axisValueNarration("roll", NavigationProfileDraft.Mode.FIXED_ANGLE),
            value -> setCurrentPathValue(path -> path.roll.setActiveValue(value))
        );
        yawValueBox = createNumberBox(
            AXIS_ANGLE_X,
            YAW_Y,
            AXIS_ANGLE_WIDTH,
            axisValueNarration("yaw", NavigationProfileDraft.Mode.FIXED_ANGLE),
            value -> setCurrentPathValue(path -> path.yaw.setActiveValue(value))
        );
        // Hover attitude boxes store profile-level text, not per-path values, so switching paths
        // does not change them.
        hoverPitchBox = createNumberBox(
            HOVER_PITCH_X,
            HOVER_ATTITUDE_FIELD_Y,
            HOVER_FIELD_WIDTH,
            Component.translatable(KEY + "hover_attitude").append(" ").append(Component.translatable(KEY + "pitch")),
            value -> {
                hoverPitchDraft = value;
                onDraftEdited();
            }
        );
        hoverRollBox = createNumberBox(
            HOVER_ROLL_X,
            HOVER_ATTITUDE_FIELD_Y,
            HOVER_FIELD_WIDTH,
            Component.translatable(KEY + "hover_attitude").append(" ").append(Component.translatable(KEY + "roll")),
            value -> {
                hoverRollDraft = value;
                onDraftEdited();
            }
        );
        hoverYawBox = createNumberBox(
            HOVER_YAW_X,
            HOVER_ATTITUDE_FIELD_Y,
            HOVER_YAW_WIDTH,
            Component.translatable(KEY + "hover_attitude").append(" ").append(Component.translatable(KEY + "yaw")),
            value -> {
                hoverYawDraft = value;
                onDraftEdited();
            }
        );
        // Toggles the selected path between CUSTOM and FOLLOW_FLIGHT_TERMINAL; the availability
        // refresh then enables or disables the three axis rows.
        attitudeControlButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
            currentPath().attitudeControl = currentPath().attitudeControl
                == NavigationProfileDefinition.AttitudeControl.CUSTOM
                ? NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                : NavigationProfileDefinition.AttitudeControl.CUSTOM;
            onDraftEdited();
            updateWidgetAvailability();
        }).bounds(leftPos + THROTTLE_X, topPos + PITCH_Y - 16, THROTTLE_WIDTH, 14).build());
        attitudeControlButton.setTooltip(Tooltip.create(Component.translatable(KEY + "attitude_control.tooltip")));
        // After a mode change the widgets are repopulated because the value box must show the
        // number stored for the new mode and its narration must name the new unit.
        pitchModeInput = createModeInput(PITCH_Y, true, mode -> {
            currentPath().pitch.mode = mode;
            onDraftEdited();
            populateWidgetsFromDraft();
            updateWidgetAvailability();
        });
        // Roll passes false, so its selector offers only FIXED_ANGLE and FIXED_ANGULAR_VELOCITY.
        rollModeInput = createModeInput(ROLL_Y, false, mode -> {
            currentPath().roll.mode = mode;
            onDraftEdited();
            populateWidgetsFromDraft();
            updateWidgetAvailability();
        });
        yawModeInput = createModeInput(YAW_Y, true, mode -> {
            currentPath().yaw.mode = mode;
            onDraftEdited();
            populateWidgetsFromDraft();
            updateWidgetAvailability();
        });
        // Sliders start at the selected path's throttle; later path switches update them through
        // setThrottle during populate, which does not call back.
        linearVelocityThrottleSlider = new ThrottleSlider(
            leftPos + THROTTLE_X,
            topPos + LINEAR_VELOCITY_THROTTLE_Y,
            THROTTLE_WIDTH,
            KEY + "linear_velocity_throttle",
            KEY + "linear_velocity_throttle.tooltip",
            currentPath().linearVelocityThrottle,
            value -> setCurrentPathValue(path -> path.linearVelocityThrottle = value)
        );
        angularVelocityThrottleSlider = new ThrottleSlider(
            leftPos + THROTTLE_X,
            topPos + ANGULAR_VELOCITY_THROTTLE_Y,
            THROTTLE_WIDTH,
            KEY + "angular_velocity_throttle",
            KEY + "angular_velocity_throttle.tooltip",
            currentPath().angularVelocityThrottle,
            value -> setCurrentPathValue(path -> path.angularVelocityThrottle = value)
        );
        endBehaviorInput = new ConsumingSelectionScrollInput(
            leftPos + END_MODE_X,
            topPos + END_MODE_Y,
            END_MODE_WIDTH,
            20
        );
        // Option order must match EndBehavior declaration order, because the callback indexes
        // values() with the selection and populate passes ordinal() back.
        endBehaviorInput.forOptions(List.of(
            endBehaviorLabel(NavigationProfileDraft.EndBehavior.RELEASE_CONTROL),
            endBehaviorLabel(NavigationProfileDraft.EndBehavior.HOLD_LAST_TARGET),
            endBehaviorLabel(NavigationProfileDraft.EndBehavior.HOVER),
            endBehaviorLabel(NavigationProfileDraft.EndBehavior.APPROACH_LANDING)
        ));
        endBehaviorInput.titled(Component.translatable(KEY + "end_behavior"));
        endBehaviorInput.calling(index -> {
            if (populatingWidgets) {
                return;
            }
            // Clamping keeps the index inside the enum, so a selection index one past the last
            // option maps to APPROACH_LANDING instead of throwing.
            endBehavior = NavigationProfileDraft.EndBehavior.values()[Mth.clamp(
                index,
                0,
                NavigationProfileDraft.EndBehavior.values().length - 1
            )];
            onDraftEdited();
            updateWidgetAvailability();
        });
        terminalSlowdownInput = new ConsumingSelectionScrollInput(
            leftPos + END_MODE_X,
            topPos + END_MODE_Y + 27,
            END_MODE_WIDTH,
            20
        );
        // Index 0 means yes and 1 means no; populateWidgetsFromDraft uses the same mapping.
        terminalSlowdownInput.forOptions(List.of(
            Component.translatable("gui.yes"),
            Component.translatable("gui.no")
        ));
        terminalSlowdownInput.titled(Component.translatable(KEY + "terminal_slowdown"));
        terminalSlowdownInput.calling(index -> {
            if (populatingWidgets) {
                return;
            }
            terminalSlowdown = index == 0;
            onDraftEdited();
        });
        orbitDirectionInput = new ConsumingSelectionScrollInput(
            leftPos + ORBIT_DIRECTION_X,
            topPos + ORBIT_RADIUS_Y,
            ORBIT_DIRECTION_WIDTH,
            20
        );
        // Option order matches OrbitDirection ordinals, which populate uses through ordinal().
        orbitDirectionInput.forOptions(List.of(
            orbitDirectionLabel(NavigationProfileDefinition.OrbitDirection.CLOCKWISE),
            orbitDirectionLabel(NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE)
        ));
        orbitDirectionInput.titled(Component.translatable(KEY + "orbit.direction"));
        orbitDirectionInput.calling(index -> {
            if (populatingWidgets) {
                return;
            }
            currentPath().orbitDirection = NavigationProfileDefinition.OrbitDirection.values()[Mth.clamp(
                index,
                0,
                NavigationProfileDefinition.OrbitDirection.values().length - 1
            )];
            onDraftEdited();
        });
        flightPresetInput = new ConsumingSelectionScrollInput(
            leftPos + 80,
            topPos + PRESET_BUTTON_Y,
            NAME_WIDTH,
            20
        );
        // Options come from FlightPresetMode.values() in declaration order, so a selection index
        // equals the preset ordinal.
        flightPresetInput.forOptions(Arrays.stream(FlightPresetMode.values())
            .map(mode -> Component.translatable(KEY + "preset." + mode.name().toLowerCase(Locale.ROOT)))
            .toList());
        flightPresetInput.titled(Component.translatable(KEY + "path_preset"));
        flightPresetInput.calling(index -> {
            if (!populatingWidgets) {
                // selectFlightPreset does nothing when editing is locked or the AFN page is shown.
                selectFlightPreset(FlightPresetMode.values()[index]);
            }
        });
        cruiseAltitudeModeInput = new ConsumingSelectionScrollInput(
            leftPos + 80,
            topPos + ORBIT_RADIUS_Y,
            82,
            20
        );
        // Index 0 leaves cruise altitude unset and index 1 enables the altitude field.
        cruiseAltitudeModeInput.forOptions(List.of(
            Component.translatable(KEY + "smooth.altitude_unset"),
            Component.translatable(KEY + "smooth.altitude_set")
        ));
        cruiseAltitudeModeInput.titled(Component.translatable(KEY + "smooth.cruise_altitude"));
        cruiseAltitudeModeInput.calling(index -> {
            if (!populatingWidgets) {
                selectCruiseAltitudeEnabled(index == 1);
            }
        });
        // Shares the row with the cruise altitude selector and is shown only for SMOOTH_DIRECT
        // paths with cruise altitude enabled.
        cruiseAltitudeBox = createNumberBox(
            168,
            ORBIT_RADIUS_Y,
            124,
            Component.translatable(KEY + "smooth.cruise_altitude"),
            value -> setCurrentPathValue(path -> path.cruiseAltitude = value)
        );
        cruiseAltitudeBox.setHint(Component.literal("Y"));
        cruiseAltitudeBox.setTooltip(Tooltip.create(Component.translatable(KEY + "smooth.altitude_help")));
        // Icon buttons take panel-relative positions; createIconButton adds leftPos and topPos.
        previousPathButton = createIconButton(
            10,
            PATH_BUTTON_Y,
            AllIcons.I_CONFIG_PREV,
            KEY + "path.previous",
            this::selectPreviousPath
        );
        nextPathButton = createIconButton(
            31,
            PATH_BUTTON_Y,
            AllIcons.I_CONFIG_NEXT,
            KEY + "path.next",
            this::selectNextPath
        );
        addPathButton = createIconButton(
            MAIN_PANEL_WIDTH - 57,
            PATH_BUTTON_Y,
            AllIcons.I_ADD,
            KEY + "path.add",
            this::addPath
        );
        deletePathButton = createIconButton(
            MAIN_PANEL_WIDTH - 36,
            PATH_BUTTON_Y,
            AllIcons.I_TRASH,
            KEY + "path.delete",
            this::deletePath
        );
        // Only the x position holds; updateWidgetAvailability moves the apply button down with the
        // content offset.
        applyButton = createIconButton(
            MAIN_PANEL_WIDTH - 30,
            END_MODE_Y,
            AllIcons.I_CONFIG_SAVE,
            KEY + "apply",
            this::apply
        );
        // AFN buttons are created whether or not the AFN page exists; updateWidgetAvailability
        // hides them unless that page is showing.
        previousAfnButton = createIconButton(
            14,
            AFN_CHANNEL_BUTTON_Y,
            AllIcons.I_CONFIG_PREV,
            KEY + "afn.previous",
            this::selectPreviousAfnChannel
        );
        nextAfnButton = createIconButton(
            35,
            AFN_CHANNEL_BUTTON_Y,
            AllIcons.I_CONFIG_NEXT,
            KEY + "afn.next",
            this::selectNextAfnChannel
        );
        newAfnButton = createIconButton(
            MAIN_PANEL_WIDTH - 72,
            AFN_CHANNEL_BUTTON_Y,
            AllIcons.I_ADD,
            KEY + "afn.new",
            this::newAfnChannel
        );
        deleteAfnButton = createIconButton(
            MAIN_PANEL_WIDTH - 51,
            AFN_CHANNEL_BUTTON_Y,
            AllIcons.I_TRASH,
            KEY + "afn.delete",
            this::deleteAfnChannel
        );
        captureAfnButton = createIconButton(
            MAIN_PANEL_WIDTH - 30,
            AFN_NAME_Y + FIELD_HEIGHT + 14,
            AllIcons.I_CONFIG_SAVE,
            KEY + "afn.capture",
            this::captureAfnChannel
        );
        // The page toggle exists only when the AFN panel is available, so later code null-checks
        // pageToggleButton.
        if (afnPanelAvailable) {
            pageToggleButton = createIconButton(
                MAIN_PANEL_WIDTH - 30,
                1,
                this::renderAfnPageIcon,
                KEY + "page.afn",
                this::togglePage
            );
        }
        // Boxes and selectors made by the helper factories are not registered when created, so
        // each is added here to receive rendering and input.
        addRenderableWidget(profileNameBox);
        addRenderableWidget(xBox);
        addRenderableWidget(yBox);
        addRenderableWidget(zBox);
        addRenderableWidget(xVariableInput);
        addRenderableWidget(yVariableInput);
        addRenderableWidget(zVariableInput);
        addRenderableWidget(orbitRadiusBox);
        addRenderableWidget(flightPresetInput);
        addRenderableWidget(cruiseAltitudeBox);
        addRenderableWidget(cruiseAltitudeModeInput);
        addRenderableWidget(orbitNormalXBox);
        addRenderableWidget(orbitNormalYBox);
        addRenderableWidget(orbitNormalZBox);
        addRenderableWidget(afnNameBox);
        addRenderableWidget(pitchValueBox);
        addRenderableWidget(rollValueBox);
        addRenderableWidget(yawValueBox);
        addRenderableWidget(hoverPitchBox);
        addRenderableWidget(hoverRollBox);
        addRenderableWidget(hoverYawBox);
        addRenderableWidget(pitchModeInput);
        addRenderableWidget(rollModeInput);
        addRenderableWidget(yawModeInput);
        addRenderableWidget(linearVelocityThrottleSlider);
        addRenderableWidget(angularVelocityThrottleSlider);
        addRenderableWidget(endBehaviorInput);
        addRenderableWidget(terminalSlowdownInput);
        addRenderableWidget(orbitDirectionInput);
        addRenderableWidget(previousPathButton);
        addRenderableWidget(nextPathButton);
        addRenderableWidget(addPathButton);
        addRenderableWidget(deletePathButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(previousAfnButton);
        addRenderableWidget(nextAfnButton);
        addRenderableWidget(newAfnButton);
        addRenderableWidget(deleteAfnButton);
        addRenderableWidget(captureAfnButton);
        if (pageToggleButton != null) {
            addRenderableWidget(pageToggleButton);
        }
        // Populate first so widgets hold the draft values, then refresh availability to set
        // visibility, positions and enabled state from them.
        populateWidgetsFromDraft();
        updateWidgetAvailability();
        // A resize that re-runs init while a request or apply is pending does not send a second
        // snapshot request.
        if (!snapshotReady && !requestInFlight && !operationInFlight) {
            requestSnapshot();
        }
    }

    @Override
    protected void setInitialFocus() {
        // No field takes focus when the screen opens, so keyboard input does not edit anything right away.
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Each selection input is ticked from here on every container tick.
        pitchModeInput.tick();
        rollModeInput.tick();
        yawModeInput.tick();
        xVariableInput.tick();
        yVariableInput.tick();
        zVariableInput.tick();
        endBehaviorInput.tick();
        terminalSlowdownInput.tick();
        flightPresetInput.tick();
        cruiseAltitudeModeInput.tick();
        orbitDirectionInput.tick();
        // Counts down only while no snapshot is ready and nothing is pending; requestSnapshot
        // resets the counter to 0, so a fresh screen requests at once.
        if (!snapshotReady && !requestInFlight && !operationInFlight) {
            if (snapshotRetryTicks <= 1) {
                requestSnapshot();
            } else {
                snapshotRetryTicks--;
            }
        }
        // Refreshing each tick picks up menu state such as the AFN probe status and the installed
        // flag, which change without calling back into this screen.
        updateWidgetAvailability();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_ESCAPE
            && getFocused() instanceof EditBox focused
            && focused.isFocused()
            && focused.active
            && focused.visible
            && minecraft.options.keyInventory.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode))) {
            // Vanilla container handling closes on the inventory binding. A focused text field must receive it
            // first so the bound key can be typed.
            focused.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The click is converted with adaptiveMouseX and adaptiveMouseY before it is compared with
        // the focused box's bounds; super still receives the raw values.
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        // Clicking anywhere outside the focused edit box drops focus, so typed keys stop going
        // into that field.
        if (getFocused() instanceof EditBox focused && !focused.isMouseOver(logicalMouseX, logicalMouseY)) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * List order matters: selector option 0 is the literal "0", and the variable at list index i
     * is option i + 1.
     */
    private List<NavigationProfileDefinition.CoordinateVariableReference> availableCoordinateVariables() {
        return NavigationCoordinateVariables.available(afnChannels, fcMapSource);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Cleared before widgets render so a tooltip from the previous frame is not drawn again.
        topLayerTooltip = List.of();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The queued tooltip is drawn only while this screen is the current one.
        if (minecraft.screen == this && !topLayerTooltip.isEmpty()) {
            graphics.renderComponentTooltip(font, topLayerTooltip, mouseX, mouseY);
        }
        topLayerTooltip = List.of();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int gx = leftPos;
        int gy = topPos;
        // Outer fill, a one-pixel inset inner fill, an 18-pixel header band, then a vertical line
        // at x 304 dividing the main panel from the variable list.
        graphics.fill(gx, gy, gx + imageWidth, gy + PANEL_HEIGHT, PANEL_COLOR);
        graphics.fill(gx + 1, gy + 1, gx + imageWidth - 1, gy + PANEL_HEIGHT - 1, PANEL_INNER_COLOR);
        graphics.fill(gx + 1, gy + 1, gx + imageWidth - 1, gy + 19, HEADER_COLOR);
        graphics.fill(gx + MAIN_PANEL_WIDTH, gy + 20, gx + MAIN_PANEL_WIDTH + 1, gy + PANEL_HEIGHT - 1, SEPARATOR_COLOR);
        // The availability check keeps the navigation background showing if the AFN page cannot
        // exist.
        if (page == BuilderPage.AFN && afnPanelAvailable) {
            renderAfnBackground(graphics);
        } else {
            renderNavigationBackground(graphics);
        }
    }

    private void renderNavigationBackground(GuiGraphics graphics) {
        int gx = leftPos;
        int gy = topPos;
        // Rows from the attitude section down move by pathContentOffset, so separators and frames
        // below that point add it; rows above it do not.
        int offset = pathContentOffset();
        graphics.fill(gx + 10, gy + 74, gx + MAIN_PANEL_WIDTH - 10, gy + 75, SEPARATOR_COLOR);
        graphics.fill(gx + 10, gy + PITCH_Y + offset - 14, gx + MAIN_PANEL_WIDTH - 10, gy + PITCH_Y + offset - 13, SEPARATOR_COLOR);
        graphics.fill(gx + 10, gy + LINEAR_VELOCITY_THROTTLE_Y - 7 + offset, gx + MAIN_PANEL_WIDTH - 10, gy + LINEAR_VELOCITY_THROTTLE_Y - 6 + offset, SEPARATOR_COLOR);
        graphics.fill(gx + 10, gy + END_MODE_Y - 7 + offset, gx + MAIN_PANEL_WIDTH - 10, gy + END_MODE_Y - 6 + offset, SEPARATOR_COLOR);

        boolean editable = canEdit();
        UiPathDraft path = currentPath();
        // The edit boxes and selectors are drawn without borders, so these frames give the fields
        // their visible backgrounds and outlines.
        drawSelectionFrame(graphics, 80, PRESET_BUTTON_Y, NAME_WIDTH, editable, true);
        if (path.flightPreset == FlightPresetMode.SMOOTH_DIRECT) {
            drawSelectionFrame(graphics, 80, ORBIT_RADIUS_Y, 82, editable, true);
            if (path.cruiseAltitudeEnabled) {
                drawFieldFrame(
                    graphics,
                    168,
                    ORBIT_RADIUS_Y,
                    124,
                    FIELD_HEIGHT,
                    editable,
                    snapshotReady && !path.hasValidCruiseAltitude()
                );
            }
        }
        // The red border needs snapshotReady, so the seeded default draft is not flagged while
        // loading.
        drawFieldFrame(graphics, NAME_X, NAME_Y, NAME_WIDTH, FIELD_HEIGHT, editable, snapshotReady && !isValidProfileName(profileNameDraft));
        drawFieldFrame(graphics, X_FIELD_X, COORDINATE_FIELD_Y, COORDINATE_FIELD_WIDTH, FIELD_HEIGHT, editable, snapshotReady && parseFinite(path.x) == null);
        drawFieldFrame(graphics, Y_FIELD_X, COORDINATE_FIELD_Y, COORDINATE_FIELD_WIDTH, FIELD_HEIGHT, editable, snapshotReady && parseFinite(path.y) == null);
        drawFieldFrame(graphics, Z_FIELD_X, COORDINATE_FIELD_Y, Z_FIELD_WIDTH, FIELD_HEIGHT, editable, snapshotReady && parseFinite(path.z) == null);
        drawSelectionFrame(graphics, X_FIELD_X, COORDINATE_VARIABLE_Y, COORDINATE_FIELD_WIDTH, editable, true);
        drawSelectionFrame(graphics, Y_FIELD_X, COORDINATE_VARIABLE_Y, COORDINATE_FIELD_WIDTH, editable, true);
        drawSelectionFrame(graphics, Z_FIELD_X, COORDINATE_VARIABLE_Y, Z_FIELD_WIDTH, editable, true);
        if (path.flightPreset == FlightPresetMode.ORBIT) {
            drawFieldFrame(graphics, ORBIT_RADIUS_X, ORBIT_RADIUS_Y, ORBIT_RADIUS_WIDTH, FIELD_HEIGHT, editable, snapshotReady && !path.hasValidOrbitRadius());
            drawSelectionFrame(graphics, ORBIT_DIRECTION_X, ORBIT_RADIUS_Y, ORBIT_DIRECTION_WIDTH, editable, true);
            drawFieldFrame(graphics, ORBIT_NORMAL_X_X, ORBIT_NORMAL_Y, ORBIT_NORMAL_COMPONENT_WIDTH, FIELD_HEIGHT, editable, snapshotReady && !path.hasValidOrbitNormal());
            drawFieldFrame(graphics, ORBIT_NORMAL_Y_X, ORBIT_NORMAL_Y, ORBIT_NORMAL_COMPONENT_WIDTH, FIELD_HEIGHT, editable, snapshotReady && !path.hasValidOrbitNormal());
            drawFieldFrame(graphics, ORBIT_NORMAL_Z_X, ORBIT_NORMAL_Y, ORBIT_NORMAL_Z_WIDTH, FIELD_HEIGHT, editable, snapshotReady && !path.hasValidOrbitNormal());
        }
        // Axis rows look disabled unless the path uses CUSTOM attitude control; value frames also
        // need a mode with a numeric value.
        drawSelectionFrame(graphics, AXIS_MODE_X, PITCH_Y + offset, AXIS_MODE_WIDTH, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, true);
        drawFieldFrame(graphics, AXIS_ANGLE_X, PITCH_Y + offset, AXIS_ANGLE_WIDTH, FIELD_HEIGHT, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM && path.pitch.hasNumericValue(), snapshotReady && path.pitch.hasNumericValue() && parseFinite(path.pitch.activeValue()) == null);
        drawSelectionFrame(graphics, AXIS_MODE_X, ROLL_Y + offset, AXIS_MODE_WIDTH, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, true);
        drawFieldFrame(graphics, AXIS_ANGLE_X, ROLL_Y + offset, AXIS_ANGLE_WIDTH, FIELD_HEIGHT, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM && path.roll.hasNumericValue(), snapshotReady && path.roll.hasNumericValue() && parseFinite(path.roll.activeValue()) == null);
        drawSelectionFrame(graphics, AXIS_MODE_X, YAW_Y + offset, AXIS_MODE_WIDTH, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, true);
        drawFieldFrame(graphics, AXIS_ANGLE_X, YAW_Y + offset, AXIS_ANGLE_WIDTH, FIELD_HEIGHT, editable && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM && path.yaw.hasNumericValue(), snapshotReady && path.yaw.hasNumericValue() && parseFinite(path.yaw.activeValue()) == null);
        // The landing check is passed as the selectable flag, so when APPROACH_LANDING is not
        // satisfied the divider lines beside the chevrons are left out.
        drawSelectionFrame(graphics, END_MODE_X, END_MODE_Y + offset, END_MODE_WIDTH, editable, isLandingConfigurationValid());
        if (showTerminalSlowdown())
            drawSelectionFrame(graphics, END_MODE_X, END_MODE_Y + offset + 27, END_MODE_WIDTH, editable, true);
        if (endBehavior == NavigationProfileDraft.EndBehavior.HOVER) {
            // Hover fields depend on the last path's attitude control, not the selected path's.
            drawFieldFrame(graphics, HOVER_PITCH_X, HOVER_ATTITUDE_FIELD_Y + offset, HOVER_FIELD_WIDTH, FIELD_HEIGHT, editable && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, snapshotReady && parseFinite(hoverPitchDraft) == null);
            drawFieldFrame(graphics, HOVER_ROLL_X, HOVER_ATTITUDE_FIELD_Y + offset, HOVER_FIELD_WIDTH, FIELD_HEIGHT, editable && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, snapshotReady && parseFinite(hoverRollDraft) == null);
            drawFieldFrame(graphics, HOVER_YAW_X, HOVER_ATTITUDE_FIELD_Y + offset, HOVER_YAW_WIDTH, FIELD_HEIGHT, editable && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM, snapshotReady && parseFinite(hoverYawDraft) == null);
        }
    }

    private void renderAfnBackground(GuiGraphics graphics) {
        int gx = leftPos;
        int gy = topPos;
        // Separator at y 159 between the channel editor and the inventory area.
        graphics.fill(gx + 10, gy + 159, gx + MAIN_PANEL_WIDTH - 10, gy + 160, SEPARATOR_COLOR);
        // The name frame turns red only for a non-empty name that fails isAfnNameCandidate; an
        // empty name shows no error here.
        drawFieldFrame(
            graphics,
            AFN_NAME_X,
            AFN_NAME_Y,
            AFN_NAME_WIDTH,
            FIELD_HEIGHT,
            canEdit() && menu.isAfnInstalled(),
            snapshotReady && !afnNameDraft.isEmpty() && !isAfnNameCandidate(afnNameDraft)
        );
        // Two single slot frames, then a 3 by 9 grid on an 18-pixel pitch starting at y 181 and
        // one more row of 9 at y 241.
        renderSlotFrame(graphics, 94, 62);
        renderSlotFrame(graphics, 122, 62);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                renderSlotFrame(graphics, 15 + column * 18, 181 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            renderSlotFrame(graphics, 15 + column * 18, 241);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page == BuilderPage.AFN && afnPanelAvailable) {
            renderAfnLabels(graphics);
        } else {
            renderNavigationLabels(graphics);
        }
        Component status = statusComponent();
        // Navigation status sits at 398 plus the content offset; with an orbit path that is 398 +
        // 82 = 480, clamped to 476.
        int statusY = page == BuilderPage.AFN && afnPanelAvailable ? AFN_STATUS_Y : STATUS_Y + pathContentOffset();
        int maxStatusY = PANEL_HEIGHT - 22;
        statusY = Math.min(statusY, maxStatusY);
        drawWrappedLabel(graphics, status, 10, statusY, MAIN_PANEL_WIDTH - 20, 2, VALUE_COLOR);
        // The variable list is drawn on both pages.
        renderVariableList(graphics);
    }

    private void renderNavigationLabels(GuiGraphics graphics) {
        int offset = pathContentOffset();
        // With the AFN toggle present the title gets 42 pixels less than the panel width instead
        // of 16, keeping it clear of the toggle at x 274.
        drawCenteredFit(graphics, title, 8, 2, MAIN_PANEL_WIDTH - (afnPanelAvailable ? 42 : 16), 15, TITLE_COLOR, true);
        drawCenteredFit(graphics, Component.translatable(KEY + "profile_name"), 8, 24, 68, 18, LABEL_COLOR, false);
        drawCenteredFit(graphics, Component.translatable(KEY + "path"), 56, 49, 44, 18, LABEL_COLOR, false);
        // One-based position of the selected path, for example "2 / 3" for index 1 of three paths.
        drawCenteredFit(graphics, Component.literal((selectedPathIndex + 1) + " / " + pathDrafts.size()), 104, 49, 128, 18, VALUE_COLOR, false);
        drawCenteredFit(graphics, Component.translatable(KEY + "path_preset"), 12, 78, 64, 18, LABEL_COLOR, false);
        drawCenteredFit(
            graphics,
            Component.translatable(KEY + "preset." + currentPath().flightPreset.name().toLowerCase(Locale.ROOT)),
            90,
            78,
            192,
            18,
            canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR,
            false
        );
        drawSelectionChevrons(graphics, 80, PRESET_BUTTON_Y, NAME_WIDTH, canEdit());

        // Cruise altitude labels use the row at y 199 without the content offset, because the
        // offset only moves rows from the attitude section down.
        if (currentPath().flightPreset == FlightPresetMode.SMOOTH_DIRECT) {
            drawCenteredFit(graphics, Component.translatable(KEY + "smooth.cruise_altitude"), 12, 199, 64, 18, LABEL_COLOR, false);
            drawCenteredFit(
                graphics,
                Component.translatable(KEY + (currentPath().cruiseAltitudeEnabled ? "smooth.altitude_set" : "smooth.altitude_unset")),
                90,
                199,
                62,
                18,
                canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR,
                false
            );
            drawSelectionChevrons(graphics, 80, ORBIT_RADIUS_Y, 82, canEdit());
        }
        graphics.drawString(font, Component.translatable(KEY + "waypoint"), 12, 101, LABEL_COLOR, false);
        graphics.drawString(font, "X", X_FIELD_X - 13, COORDINATE_FIELD_Y + 6, LABEL_COLOR, false);
        graphics.drawString(font, "Y", Y_FIELD_X - 13, COORDINATE_FIELD_Y + 6, LABEL_COLOR, false);
        graphics.drawString(font, "Z", Z_FIELD_X - 13, COORDINATE_FIELD_Y + 6, LABEL_COLOR, false);
        // 113 + 20 + 1 = 134; a "+" is centered under each coordinate box, between the box and its
        // variable selector.
        int additionY = COORDINATE_FIELD_Y + FIELD_HEIGHT + 1;
        graphics.drawString(font, "+", X_FIELD_X + (COORDINATE_FIELD_WIDTH - font.width("+")) / 2, additionY, LABEL_COLOR, false);
        graphics.drawString(font, "+", Y_FIELD_X + (COORDINATE_FIELD_WIDTH - font.width("+")) / 2, additionY, LABEL_COLOR, false);
        graphics.drawString(font, "+", Z_FIELD_X + (Z_FIELD_WIDTH - font.width("+")) / 2, additionY, LABEL_COLOR, false);
        renderCoordinateVariable(graphics, CoordinateAxis.X, X_FIELD_X, COORDINATE_FIELD_WIDTH);
        renderCoordinateVariable(graphics, CoordinateAxis.Y, Y_FIELD_X, COORDINATE_FIELD_WIDTH);
        renderCoordinateVariable(graphics, CoordinateAxis.Z, Z_FIELD_X, Z_FIELD_WIDTH);

        UiPathDraft path = currentPath();
        // Orbit labels occupy the rows that the 56-pixel orbit offset makes room for, so they are
        // only drawn for orbit paths.
        if (path.flightPreset == FlightPresetMode.ORBIT) {
            drawCenteredFit(
                graphics,
                Component.translatable(KEY + "orbit.radius"),
                12,
                ORBIT_RADIUS_Y + 1,
                56,
                18,
                LABEL_COLOR,
                false
            );
            drawCenteredFit(
                graphics,
                orbitDirectionLabel(path.orbitDirection),
                150,
                ORBIT_RADIUS_Y + 1,
                ORBIT_DIRECTION_WIDTH - 20,
                18,
                canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR,
                false
            );
            drawSelectionChevrons(graphics, ORBIT_DIRECTION_X, ORBIT_RADIUS_Y, ORBIT_DIRECTION_WIDTH, canEdit());
            drawCenteredFit(
                graphics,
                Component.translatable(KEY + "orbit.normal"),
                12,
                ORBIT_NORMAL_Y + 1,
                52,
                18,
                LABEL_COLOR,
                false
            );
            graphics.drawString(font, "X", ORBIT_NORMAL_X_X - 11, ORBIT_NORMAL_Y + 6, LABEL_COLOR, false);
            graphics.drawString(font, "Y", ORBIT_NORMAL_Y_X - 11, ORBIT_NORMAL_Y + 6, LABEL_COLOR, false);
            graphics.drawString(font, "Z", ORBIT_NORMAL_Z_X - 11, ORBIT_NORMAL_Y + 6, LABEL_COLOR, false);
        }
        // Axis rows move with the content offset, like their widgets in layoutNavigationWidgets.
        renderAxisRow(graphics, "pitch", PITCH_Y + offset, path.pitch.mode);
        renderAxisRow(graphics, "roll", ROLL_Y + offset, path.roll.mode);
        renderAxisRow(graphics, "yaw", YAW_Y + offset, path.yaw.mode);

        drawCenteredFit(
            graphics,
            Component.translatable(KEY + "end_behavior"),
            8,
            END_MODE_Y + offset + 1,
            79,
            18,
            LABEL_COLOR,
            false
        );
        drawCenteredFit(graphics, endBehaviorLabel(endBehavior), END_MODE_X + 10, END_MODE_Y + offset + 1, END_MODE_WIDTH - 20, 18, canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR, false);
        drawSelectionChevrons(graphics, END_MODE_X, END_MODE_Y + offset, END_MODE_WIDTH, canEdit());
        // Same condition as the selector's visibility, so the label and the widget appear
        // together.
        if (showTerminalSlowdown()) {
            drawCenteredFit(graphics, Component.translatable(KEY + "terminal_slowdown"), 8, END_MODE_Y + offset + 28, 79, 18, LABEL_COLOR, false);
            drawCenteredFit(graphics, Component.translatable(terminalSlowdown ? "gui.yes" : "gui.no"), END_MODE_X + 10, END_MODE_Y + offset + 28, END_MODE_WIDTH - 20, 18, canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR, false);
            drawSelectionChevrons(graphics, END_MODE_X, END_MODE_Y + offset + 27, END_MODE_WIDTH, canEdit());
        }
        if (endBehavior == NavigationProfileDraft.EndBehavior.HOVER) {
            graphics.drawString(font, Component.translatable(KEY + "hover_attitude"), 12, HOVER_ATTITUDE_LABEL_Y + offset, LABEL_COLOR, false);
            graphics.drawString(font, "P", HOVER_PITCH_X - 13, HOVER_ATTITUDE_FIELD_Y + offset + 6, LABEL_COLOR, false);
            graphics.drawString(font, "R", HOVER_ROLL_X - 13, HOVER_ATTITUDE_FIELD_Y + offset + 6, LABEL_COLOR, false);
            graphics.drawString(font, "Y", HOVER_YAW_X - 13, HOVER_ATTITUDE_FIELD_Y + offset + 6, LABEL_COLOR, false);
        }
    }

    private void renderAfnLabels(GuiGraphics graphics) {
        drawCenteredFit(graphics, Component.translatable(KEY + "afn.title"), 8, 2, MAIN_PANEL_WIDTH - 42, 15, TITLE_COLOR, true);
        drawCenteredFit(graphics, Component.translatable(KEY + "afn.channel_name"), 10, 28, 84, 18, LABEL_COLOR, false);
        graphics.drawString(font, Component.translatable(KEY + "afn.frequency"), 14, 67, LABEL_COLOR, false);

        renderAfnChannelSummary(graphics);

        graphics.drawString(font, playerInventoryTitle, 15, 169, LABEL_COLOR, false);
        // The frequency lines show the selected channel's two selectors A and B; in the
        // new-channel state nothing is shown.
        NavigationProfileDefinition.AfnChannel selected = selectedAfnChannel();
        if (selected != null) {
            drawAfnAddressLine(graphics, "A", selected.frequency().first(), 268);
            drawAfnAddressLine(graphics, "B", selected.frequency().second(), 280);
        }
        graphics.drawString(
            font,
            Component.translatable(KEY + "afn.coordinate_scroll_hint"),
            14,
            304,
            DISABLED_VALUE_COLOR,
            false
        );
        // "saved" and "deleted" have their own messages; any other non-empty reason fills the
        // capture_failed message, wrapped to at most three lines.
        if ("saved".equals(afnCaptureReason) || "deleted".equals(afnCaptureReason)) {
            graphics.drawString(font, Component.translatable(KEY + "afn." + afnCaptureReason), 14, 326, 0xff55ff55, false);
        } else if (!afnCaptureReason.isEmpty()) {
            Component failed = Component.translatable(KEY + "afn.capture_failed", afnCaptureReason);
            drawWrappedLabel(graphics, failed, 14, 326, MAIN_PANEL_WIDTH - 28, 3, INVALID_BORDER_COLOR);
        }
    }

    private void drawAfnAddressLine(GuiGraphics graphics, String label, AfnFrequencyAddress.FrequencySelector selector, int y) {
        String value = selector.itemId().toString();
        // -1 marks a selector without a dye color; otherwise the color is appended as six hex
        // digits, for example 0xFF8800 gives " #FF8800".
        if (selector.dyedColor() != -1) {
            value += String.format(Locale.ROOT, " #%06X", selector.dyedColor());
        }
        drawBoundedLabel(graphics, Component.literal(label + ": " + value), 14, y, MAIN_PANEL_WIDTH - 28, LABEL_COLOR);
    }

    private void renderSlotFrame(GuiGraphics graphics, int x, int y) {
        int left = leftPos + x;
        int top = topPos + y;
        // A one-pixel border around a 16 by 16 cell: the outer fill spans 18 pixels, then the
        // inner fill covers all but the border.
        graphics.fill(left - 1, top - 1, left + 17, top + 17, 0xff6b6b6b);
        graphics.fill(left, top, left + 16, top + 16, LABEL_COLOR);
    }

    private void renderAfnChannelSummary(GuiGraphics graphics) {
        Component configured = Component.translatable(KEY + "afn.configured", afnChannels.size());
        drawCenteredFit(graphics, configured, 60, 123, 165, 16, LABEL_COLOR, false);
        NavigationProfileDefinition.AfnChannel selected = selectedAfnChannel();
        // Shows the channel name and value kind, for example "alt [SCALAR]", or the "none" text in
        // the new-channel state.
        String selectedText = selected == null
            ? Component.translatable(KEY + "afn.none").getString()
            : selected.name() + " [" + selected.valueKind().name() + "]";
        drawBoundedLabel(graphics, Component.literal(selectedText), 14, 145, MAIN_PANEL_WIDTH - 28, VALUE_COLOR);
        // The probe status comes from the menu; SCALAR, XYZ and POSE count as receivable and get
        // one color, every other status another.
        AfnVariableReceiveStatus status = menu.getAfnProbeStatus();
        Component probe = Component.translatable(KEY + "afn.status." + status.name().toLowerCase(Locale.ROOT));
        drawBoundedLabel(
            graphics,
            probe,
            14,
            88,
            MAIN_PANEL_WIDTH - 28,
            status == AfnVariableReceiveStatus.SCALAR
                || status == AfnVariableReceiveStatus.XYZ
                || status == AfnVariableReceiveStatus.POSE
                ? 0xff55ff55
                : 0xffffaa55
        );
        // A scalar preview shows probe component 0; XYZ and POSE previews show components 0 to 2.
        if (status == AfnVariableReceiveStatus.SCALAR) {
            drawBoundedLabel(
                graphics,
                Component.translatable(KEY + "afn.preview.scalar",
                    formatProbeValue(menu.getAfnProbeComponent(0))),
                14,
                102,
                MAIN_PANEL_WIDTH - 28,
                VALUE_COLOR
            );
        } else if (status == AfnVariableReceiveStatus.XYZ || status == AfnVariableReceiveStatus.POSE) {
            Component preview = Component.translatable(KEY + "afn.preview.xyz",
                formatProbeValue(menu.getAfnProbeComponent(0)),
                formatProbeValue(menu.getAfnProbeComponent(1)),
                formatProbeValue(menu.getAfnProbeComponent(2)));
            drawBoundedLabel(graphics, preview, 14, 102, MAIN_PANEL_WIDTH - 28, VALUE_COLOR);
        }
    }

    private static String formatProbeValue(double value) {
        // One decimal with Locale.ROOT so the separator is always '.', for example 12.345 gives
        // "12.3"; NaN or infinite values show "-".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.1f", value) : "-";
    }

    private void renderCoordinateVariable(GuiGraphics graphics, CoordinateAxis axis, int x, int width) {
        // A path with no variable on this axis shows "0", matching option 0 of the selector.
        Component value = Component.literal(axis.reference(currentPath())
            .map(NavigationCoordinateVariables::displayName)
            .orElse("0"));
        // 113 + 32 = 145, one pixel below the selector row at 144, so the text is centered inside
        // the 20-pixel frame.
        drawCenteredFit(graphics, value, x + 10, COORDINATE_FIELD_Y + 32, width - 20, 18, canEdit() ? VALUE_COLOR : DISABLED_VALUE_COLOR, false);
        drawSelectionChevrons(graphics, x, COORDINATE_VARIABLE_Y, width, canEdit());
    }

    private void renderVariableList(GuiGraphics graphics) {
        int width = PANEL_WIDTH - VARIABLE_PANEL_X;
        drawCenteredFit(graphics, Component.translatable(KEY + "variables"), VARIABLE_PANEL_X + 8, 2, width - 16, 15, TITLE_COLOR, true);
        List<NavigationProfileDefinition.CoordinateVariableReference> variables = availableCoordinateVariables();
        if (variables.isEmpty()) {
            drawCenteredFit(
                graphics,
                Component.translatable(KEY + "afn.variables.none"),
                VARIABLE_PANEL_X + 10,
                29,
                width - 20,
                13,
                DISABLED_VALUE_COLOR,
                false
            );
            return;
        }
        int y = 28;
        // Rows shrink so the list fits above the help text: 10 variables give min(13, 356 / 9) =
        // 13, while 40 give 356 / 39 = 9; max(1, ...) avoids division by zero with one variable.
        int rowHeight = Math.min(13, 356 / Math.max(1, variables.size() - 1));
        for (NavigationProfileDefinition.CoordinateVariableReference variable : variables) {
            drawBoundedLabel(
                graphics,
                Component.literal(NavigationCoordinateVariables.displayName(variable)),
                VARIABLE_PANEL_X + 14,
                y,
                width - 28,
                VALUE_COLOR
            );
            y += rowHeight;
        }
        // The help text is drawn at a fixed y 394, below where the last row can start.
        graphics.drawWordWrap(
            font,
            Component.translatable(KEY + "variables.self_help"),
            VARIABLE_PANEL_X + 14,
            394,
            width - 28,
            LABEL_COLOR
        );
    }

    private void renderAxisRow(GuiGraphics graphics, String axis, int y, NavigationProfileDraft.Mode mode) {
        drawCenteredFit(graphics, Component.translatable(KEY + axis), X_FIELD_X - 16, y + 1, 47, 18, LABEL_COLOR, false);
        drawCenteredFit(graphics, axisModeLabel(mode), AXIS_MODE_X + 10, y + 1, AXIS_MODE_WIDTH - 20, 18, canEdit() && currentPath().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM ? VALUE_COLOR : DISABLED_VALUE_COLOR, false);
        drawSelectionChevrons(graphics, AXIS_MODE_X, y, AXIS_MODE_WIDTH, canEdit() && currentPath().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM);
        // The unit label sits right of the value box in a 20-pixel column, wrapped to two lines,
        // and dims whenever the value field is disabled.
        drawWrappedLabel(
            graphics,
            axisUnitLabel(mode),
            AXIS_ANGLE_X + AXIS_ANGLE_WIDTH + 2,
            y + 1,
            20,
            2,
            axisValueFieldEnabled(mode) ? LABEL_COLOR : DISABLED_VALUE_COLOR
        );
    }

    /**
     * VELOCITY_DIRECTION has no scalar value, so its unit label always looks disabled.
     */
    private boolean axisValueFieldEnabled(NavigationProfileDraft.Mode mode) {
        return canEdit()
            && currentPath().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM
            && mode != NavigationProfileDraft.Mode.VELOCITY_DIRECTION;
    }

    private void drawFieldFrame(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled, boolean invalid) {
        int absoluteX = leftPos + x;
        int absoluteY = topPos + y;
        graphics.fill(absoluteX, absoluteY, absoluteX + width, absoluteY + height, enabled ? FIELD_COLOR : DISABLED_FIELD_COLOR);
        // The invalid color takes priority over the enabled and disabled border colors.
        graphics.renderOutline(absoluteX, absoluteY, width, height, invalid ? INVALID_BORDER_COLOR : enabled ? FIELD_BORDER_COLOR : DISABLED_BORDER_COLOR);
    }

    private void drawSelectionFrame(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        boolean enabled,
        boolean selectable
    ) {
        drawFieldFrame(graphics, x, y, width, FIELD_HEIGHT, enabled, false);
        if (selectable) {
            int color = enabled ? FIELD_BORDER_COLOR : DISABLED_BORDER_COLOR;
            graphics.fill(leftPos + x + 9, topPos + y + 1, leftPos + x + 10, topPos + y + FIELD_HEIGHT - 1, color);
            graphics.fill(leftPos + x + width - 10, topPos + y + 1, leftPos + x + width - 9, topPos + y + FIELD_HEIGHT - 1, color);
        }
    }

    private void drawSelectionChevrons(GuiGraphics graphics, int x, int y, int width, boolean enabled) {
        int color = enabled ? VALUE_COLOR : DISABLED_VALUE_COLOR;
        graphics.drawString(font, "<", x + 3, y + 6, color, false);
        graphics.drawString(font, ">", x + width - 8, y + 6, color, false);
    }

    private void drawCenteredFit(
        GuiGraphics graphics,
        Component text,
        int x,
        int y,
        int width,
        int height,
        int color,
        boolean shadow
    ) {
        // Text is only ever shrunk, never enlarged: a 150-pixel label in a 100-pixel box gives
        // scale 98 / 150, about 0.65. max(1, ...) avoids dividing by zero for empty text.
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1.0f, (width - 2.0f) / textWidth);
        float scaledHeight = font.lineHeight * scale;
        graphics.pose().pushPose();
        // Translate to the box center and the vertically centered baseline, scale, then draw at
        // minus half the unscaled width so the text stays centered after scaling.
        graphics.pose().translate(x + width / 2.0f, y + (height - scaledHeight) / 2.0f, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    private EditBox createTextBox(
        int x,
        int y,
        int width,
        Component narration,
        Predicate<String> filter,
        Consumer<String> responder
    ) {
        // Inset 2 pixels horizontally and 1 vertically, 4 narrower and 18 high, so the borderless
        // box sits inside the 20-pixel frame drawn in renderBg.
        EditBox box = new CenteredEditBox(font, leftPos + x + 2, topPos + y + 1, width - 4, 18, narration);
        box.setBordered(false);
        box.setMaxLength(256);
        // The filter rejects any edit whose result fails the predicate, so the box can never hold
        // text the predicate refuses.
        box.setFilter(filter);
        box.setTextColor(0xffe8e8e8);
        box.setTextColorUneditable(DISABLED_VALUE_COLOR);
        box.setResponder(responder);
        return box;
    }

    private EditBox createNumberBox(
        int x,
        int y,
        int width,
        Component narration,
        Consumer<String> responder
    ) {
        // Same geometry as text boxes but limited to 32 characters; the number filter checks
        // characters only, so text such as "1-2" can still be entered and is then shown as
        // invalid.
        EditBox box = new CenteredEditBox(font, leftPos + x + 2, topPos + y + 1, width - 4, 18, narration);
        box.setBordered(false);
        box.setMaxLength(32);
        box.setFilter(NavigationProfileBuilderScreen::isNumberCandidate);
        box.setTextColor(0xffe8e8e8);
        box.setTextColorUneditable(DISABLED_VALUE_COLOR);
        box.setResponder(responder);
        return box;
    }

    private Component axisValueNarration(String axis, NavigationProfileDraft.Mode mode) {
        Component axisName = Component.translatable(KEY + axis);
        // VELOCITY_DIRECTION has no unit, so narration is just the axis name; other modes append
        // degrees or radians per second.
        if (mode == NavigationProfileDraft.Mode.VELOCITY_DIRECTION) {
            return axisName;
        }
        return axisName.copy().append(" ").append(axisUnitLabel(mode));
    }

    private ConsumingSelectionScrollInput createModeInput(
        int y,
        boolean velocityDirectionAllowed,
        Consumer<NavigationProfileDraft.Mode> consumer
    ) {
        // List positions match modeIndex, so setState(modeIndex(mode)) selects the entry for the
        // stored mode.
        List<NavigationProfileDraft.Mode> modes = velocityDirectionAllowed
            ? List.of(
                NavigationProfileDraft.Mode.FIXED_ANGLE,
                NavigationProfileDraft.Mode.FIXED_ANGULAR_VELOCITY,
                NavigationProfileDraft.Mode.VELOCITY_DIRECTION
            )
            : List.of(
                NavigationProfileDraft.Mode.FIXED_ANGLE,
                NavigationProfileDraft.Mode.FIXED_ANGULAR_VELOCITY
            );
        ConsumingSelectionScrollInput input = new ConsumingSelectionScrollInput(
            leftPos + AXIS_MODE_X,
            topPos + y,
            AXIS_MODE_WIDTH,
            20
        );
        input.forOptions(modes.stream()
            .map(NavigationProfileBuilderScreen::axisModeLabel)
            .toList());
        input.titled(Component.translatable(KEY + "mode"));
        input.calling(index -> {
            if (!populatingWidgets) {
                // The selection index maps back through this list, which is why roll's shorter
                // list still resolves correctly.
                consumer.accept(modes.get(index));
            }
        });
        return input;
    }

    private Component coordinateOffsetNarration(String axis) {
        return Component.translatable(KEY + "waypoint_offset", axis);
    }

    private ConsumingSelectionScrollInput createCoordinateVariableInput(
        int x,
        int width,
        CoordinateAxis axis
    ) {
        ConsumingSelectionScrollInput input = new ConsumingSelectionScrollInput(
            leftPos + x,
            topPos + COORDINATE_VARIABLE_Y,
            width,
            20
        );
        // A one-entry placeholder; refreshCoordinateVariableInput replaces the options each time
        // widgets are populated.
        input.forOptions(List.of(Component.literal("0")));
        input.titled(Component.translatable(KEY + "waypoint_variable"));
        input.calling(index -> {
            if (populatingWidgets) {
                return;
            }
            // The list is re-read when the callback fires; index 0 clears the reference, index k
            // selects variable k - 1, and an index past the list also clears it.
            List<NavigationProfileDefinition.CoordinateVariableReference> variables = availableCoordinateVariables();
            axis.setReference(
                currentPath(),
                index > 0 && index <= variables.size()
                    ? Optional.of(variables.get(index - 1))
                    : Optional.empty()
            );
            onDraftEdited();
        });
        return input;
    }

    private void refreshCoordinateVariableInput(
        ConsumingSelectionScrollInput input,
        CoordinateAxis axis,
        UiPathDraft path
    ) {
        List<NavigationProfileDefinition.CoordinateVariableReference> variables = availableCoordinateVariables();
        List<Component> options = new ArrayList<>(variables.size() + 1);
        options.add(Component.literal("0"));
        variables.stream().map(NavigationCoordinateVariables::displayName).map(Component::literal).forEach(options::add);
        input.forOptions(options);
        // Maps the stored reference back to an option, for example the third variable gives 3; a
        // reference missing from the list shows option 0 while the stored reference is left as it
        // is.
        int selected = axis.reference(path)
            .map(variables::indexOf)
            .filter(index -> index >= 0)
            .map(index -> index + 1)
            .orElse(0);
        input.setState(selected);
    }

    /**
     * The icon is the text "AFN" scaled into a 16-pixel square and dimmed while the toggle is
     * inactive.
     */
    private void renderAfnPageIcon(GuiGraphics graphics, int x, int y) {
        drawCenteredFit(
            graphics,
            Component.literal("AFN"),
            x,
            y,
            16,
            16,
            pageToggleButton != null && pageToggleButton.active ? VALUE_COLOR : DISABLED_VALUE_COLOR,
            false
        );
    }

    private DeferredTooltipIconButton createIconButton(
        int x,
        int y,
        ScreenElement icon,
        String tooltipKey,
        Runnable callback
    ) {
        // Panel-relative coordinates become absolute here, so every caller passes positions
        // measured from the panel's corner.
        DeferredTooltipIconButton button =
            new DeferredTooltipIconButton(leftPos + x, topPos + y, icon);
        button.withCallback(callback);
        button.setToolTip(Component.translatable(tooltipKey));
        return button;
    }

    private void preserveWidgetDraft() {
        // Before the first init there are no widgets to copy from.
        if (profileNameBox == null) {
            return;
        }
        profileNameDraft = profileNameBox.getValue();
        // Values go into the currently selected path, so this must run before anything changes
        // selectedPathIndex.
        UiPathDraft path = currentPath();
        path.x = xBox.getValue();
        path.y = yBox.getValue();
        path.z = zBox.getValue();
        path.orbitRadius = orbitRadiusBox.getValue();
        path.cruiseAltitude = cruiseAltitudeBox.getValue();
        path.orbitNormalX = orbitNormalXBox.getValue();
        path.orbitNormalY = orbitNormalYBox.getValue();
        path.orbitNormalZ = orbitNormalZBox.getValue();
        // Writes into the slot of each axis's current mode, matching what the value box was
        // showing.
        path.pitch.setActiveValue(pitchValueBox.getValue());
        path.roll.setActiveValue(rollValueBox.getValue());
        path.yaw.setActiveValue(yawValueBox.getValue());
        path.linearVelocityThrottle = linearVelocityThrottleSlider.getThrottle();
        path.angularVelocityThrottle = angularVelocityThrottleSlider.getThrottle();
        hoverPitchDraft = hoverPitchBox.getValue();
        hoverRollDraft = hoverRollBox.getValue();
        hoverYawDraft = hoverYawBox.getValue();
        afnNameDraft = afnNameBox.getValue();
    }

    private void populateWidgetsFromDraft() {
        if (profileNameBox == null) {
            return;
        }
        ensurePathExists();
        // Clamp before reading the path so a shorter list after a delete or install cannot index
        // out of range.
        selectedPathIndex = Math.max(0, Math.min(selectedPathIndex, pathDrafts.size() - 1));
        UiPathDraft path = currentPath();
        // The finally block resets the flag even if a setter throws; a flag left set would make
        // every responder ignore later edits.
        populatingWidgets = true;
        try {
            profileNameBox.setValue(profileNameDraft);
            xBox.setValue(path.x);
            yBox.setValue(path.y);
            zBox.setValue(path.z);
            orbitRadiusBox.setValue(path.orbitRadius);
            cruiseAltitudeBox.setValue(path.cruiseAltitude);
            // Selector states use the same index mappings as the callbacks: 1 for cruise altitude
            // set, ordinals for presets and directions, 0 for terminal slowdown on.
            cruiseAltitudeModeInput.setState(path.cruiseAltitudeEnabled ? 1 : 0);
            flightPresetInput.setState(path.flightPreset.ordinal());
            orbitNormalXBox.setValue(path.orbitNormalX);
            orbitNormalYBox.setValue(path.orbitNormalY);
            orbitNormalZBox.setValue(path.orbitNormalZ);
            orbitDirectionInput.setState(path.orbitDirection.ordinal());
            // Variable options are rebuilt on every populate, since channels or the map source may
            // have changed since the last one.
            refreshCoordinateVariableInput(xVariableInput, CoordinateAxis.X, path);
            refreshCoordinateVariableInput(yVariableInput, CoordinateAxis.Y, path);
            refreshCoordinateVariableInput(zVariableInput, CoordinateAxis.Z, path);
            pitchValueBox.setValue(path.pitch.activeValue());
            rollValueBox.setValue(path.roll.activeValue());
            yawValueBox.setValue(path.yaw.activeValue());
            pitchValueBox.setMessage(axisValueNarration("pitch", path.pitch.mode));
            rollValueBox.setMessage(axisValueNarration("roll", path.roll.mode));
            yawValueBox.setMessage(axisValueNarration("yaw", path.yaw.mode));
            pitchModeInput.setState(modeIndex(path.pitch.mode));
            rollModeInput.setState(modeIndex(path.roll.mode));
            yawModeInput.setState(modeIndex(path.yaw.mode));
            linearVelocityThrottleSlider.setThrottle(path.linearVelocityThrottle);
            angularVelocityThrottleSlider.setThrottle(path.angularVelocityThrottle);
            terminalSlowdownInput.setState(terminalSlowdown ? 0 : 1);
            endBehaviorInput.setState(endBehavior.ordinal());
            hoverPitchBox.setValue(hoverPitchDraft);
            hoverRollBox.setValue(hoverRollDraft);
            hoverYawBox.setValue(hoverYawDraft);
            afnNameBox.setValue(afnNameDraft);
        } finally {
            populatingWidgets = false;
        }
    }

    private void selectPreviousPath() {
        // Path navigation is blocked while editing is locked, so a pending reply cannot land on a
        // different selection than the one edited.
        if (!canEdit() || selectedPathIndex <= 0) {
            return;
        }
        selectedPathIndex--;
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void selectNextPath() {
        if (!canEdit() || selectedPathIndex >= pathDrafts.size() - 1) {
            return;
        }
        selectedPathIndex++;
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void addPath() {
        // Inserts after the selected path and selects it: with index 1 of three paths the new path
        // becomes index 2 and the old third path moves to 3.
        if (!canEdit() || pathDrafts.size() >= 64) {
            return;
        }
        selectedPathIndex++;
        pathDrafts.add(selectedPathIndex, UiPathDraft.zero());
        onDraftEdited();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void deletePath() {
        if (!canEdit() || pathDrafts.size() <= 1) {
            return;
        }
        // Deleting the last entry moves selection to the new last path, for example index 2 of
        // three becomes 1; other deletes keep the index, which now points at the following path.
        pathDrafts.remove(selectedPathIndex);
        selectedPathIndex = Math.min(selectedPathIndex, pathDrafts.size() - 1);
        onDraftEdited();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void selectPreviousAfnChannel() {
        if (!canEdit() || selectedAfnChannelIndex <= 0) {
            return;
        }
        selectedAfnChannelIndex--;
        // Selecting a channel loads its name into the draft so a capture renames or replaces that
        // channel.
        afnNameDraft = selectedAfnChannel().name();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void selectNextAfnChannel() {
        // Stepping forward needs a real selection; from the new-channel state (-1) only the
        // previous button can move.
        if (!canEdit()
            || selectedAfnChannelIndex < 0
            || selectedAfnChannelIndex >= afnChannels.size() - 1) {
            return;
        }
        selectedAfnChannelIndex++;
        afnNameDraft = selectedAfnChannel().name();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void newAfnChannel() {
        // Enters the new-channel state, blocked once 8 channels exist; the previous reason text is
        // cleared.
        if (!canEdit() || afnChannels.size() >= 8) {
            return;
        }
        selectedAfnChannelIndex = -1;
        afnNameDraft = "";
        afnCaptureReason = "";
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void deleteAfnChannel() {
        NavigationProfileDefinition.AfnChannel selected = selectedAfnChannel();
        if (!canEdit() || selected == null) {
            return;
        }
        // The local list is not changed here; the channel is removed only when the server replies
        // with reason "deleted".
        sendAfnChannelEdit(true);
    }

    private void captureAfnChannel() {
        // Checks the button's enabled state, so a call from any other source still obeys the
        // capture conditions set in updateWidgetAvailability.
        if (captureAfnButton == null || !captureAfnButton.active) {
            return;
        }
        sendAfnChannelEdit(false);
    }

    private void sendAfnChannelEdit(boolean delete) {
        // Set before sending, so canEdit is false and the controls lock until the reply arrives.
        afnCaptureInFlight = true;
        afnCaptureReason = "";
        updateWidgetAvailability();
        // Carries both the config revision and the menu's probe revision; a delete sends an empty
        // name and an append sends index -1.
        PacketDistributor.sendToServer(new CaptureNavigationProfileBuilderAfnChannelPayload(
            menu.containerId,
            authoritativeRevision,
            menu.getAfnProbeRevision(),
            selectedAfnChannelIndex,
            delete ? "" : afnNameDraft.strip(),
            delete
        ));
    }

    public void applyAfnChannelCapture(SyncNavigationProfileBuilderAfnChannelPayload payload) {
        // Replies for another container are ignored without touching state.
        if (payload == null || payload.containerId() != menu.containerId) {
            return;
        }
        // The pending flag clears on any reply from this container, success or not.
        afnCaptureInFlight = false;
        afnCaptureReason = payload.reason();
        // On failure only the reason is shown; channels, references and the revision stay
        // unchanged.
        if (!payload.captured() || payload.channel() == null) {
            updateWidgetAvailability();
            return;
        }

        NavigationProfileDefinition.AfnChannel captured = payload.channel();
        int replaceIndex = payload.replaceIndex();
        // The server's revision is adopted before the local list is changed, so the next apply
        // refers to it.
        authoritativeRevision = payload.configRevision();
        if ("deleted".equals(payload.reason())) {
            // After a delete, references to the channel are cleared and selection stays at the
            // same index or steps back, for example deleting index 2 of 3 selects 1; an emptied
            // list gives -1.
            afnChannels.remove(replaceIndex);
            clearOrRenameReferences(captured.name(), null, null);
            selectedAfnChannelIndex = Math.min(replaceIndex, afnChannels.size() - 1);
            afnNameDraft = selectedAfnChannel() == null ? "" : selectedAfnChannel().name();
            onDraftEdited();
            populateWidgetsFromDraft();
            updateWidgetAvailability();
            return;
        }
        // The slot being replaced is skipped, so re-capturing a channel under its own name is not
        // a duplicate.
        boolean duplicate = false;
        for (int index = 0; index < afnChannels.size(); index++) {
            if (index != replaceIndex && afnChannels.get(index).name().equals(captured.name())) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            afnCaptureReason = "duplicate_afn_channel_name";
            updateWidgetAvailability();
            return;
        }
        // A valid index replaces in place and renames references; any other index appends, refused
        // locally once 8 channels exist.
        if (replaceIndex >= 0 && replaceIndex < afnChannels.size()) {
            NavigationProfileDefinition.AfnChannel previous = afnChannels.set(replaceIndex, captured);
            clearOrRenameReferences(previous.name(), captured.name(), captured.valueKind());
            selectedAfnChannelIndex = replaceIndex;
        } else {
            if (afnChannels.size() >= 8) {
                afnCaptureReason = "too_many_afn_channels";
                updateWidgetAvailability();
                return;
            }
            afnChannels.add(captured);
            selectedAfnChannelIndex = afnChannels.size() - 1;
        }
        afnNameDraft = captured.name();
        onDraftEdited();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private NavigationProfileDefinition.AfnChannel selectedAfnChannel() {
        // Any index outside the list, including -1, yields null, which callers treat as the
        // new-channel state.
        return selectedAfnChannelIndex >= 0 && selectedAfnChannelIndex < afnChannels.size()
            ? afnChannels.get(selectedAfnChannelIndex)
            : null;
    }

    private void clearOrRenameReferences(
        String oldName,
        String newName,
        NavigationProfileDefinition.AfnValueKind newKind
    ) {
        for (UiPathDraft path : pathDrafts) {
            // An offset frame naming the old channel survives only if the new value kind is POSE;
            // a delete passes a null kind, which always clears it.
            if (path.offsetFrame.filter(oldName::equals).isPresent()) {
                path.offsetFrame = newKind == NavigationProfileDefinition.AfnValueKind.POSE
                    ? Optional.ofNullable(newName)
                    : Optional.empty();
            }
            path.xReference = remapReference(path.xReference, oldName, newName, newKind);
            path.yReference = remapReference(path.yReference, oldName, newName, newKind);
            path.zReference = remapReference(path.zReference, oldName, newName, newKind);
        }
    }

    private static Optional<NavigationProfileDefinition.CoordinateVariableReference> remapReference(
        Optional<NavigationProfileDefinition.CoordinateVariableReference> reference,
        String oldName,
        String newName,
        NavigationProfileDefinition.AfnValueKind newKind
    ) {
        // Only AFN references naming the old channel are changed; other references pass through.
        if (!(reference.orElse(null) instanceof NavigationProfileDefinition.AfnVariableReference afn)
            || !afn.channelName().equals(oldName)) {
            return reference;
        }
        if (newName == null || newKind == null) {
            return Optional.empty();
        }
        NavigationProfileDefinition.AfnVariableComponent component = afn.component();
        // A SCALAR channel keeps only the VALUE component and other kinds keep only the other
        // components; for example, a reference to a non-VALUE component of a channel re-captured
        // as SCALAR is dropped.
        boolean compatible = newKind == NavigationProfileDefinition.AfnValueKind.SCALAR
            ? component == NavigationProfileDefinition.AfnVariableComponent.VALUE
            : component != NavigationProfileDefinition.AfnVariableComponent.VALUE;
        return compatible
            ? Optional.of(new NavigationProfileDefinition.AfnVariableReference(newName, component))
            : Optional.empty();
    }

    private void apply() {
        if (!canEdit()) {
            return;
        }
        // null means the draft failed validation, which is shown as INVALID without sending.
        NavigationProfileDraft draft = buildNetworkDraft();
        if (draft == null) {
            uiStatus = UiStatus.INVALID;
            updateWidgetAvailability();
            return;
        }
        // Locks editing until a snapshot reply; an APPLIED reply keeps this flag set, so editing
        // stays locked until a later snapshot with another status clears it.
        operationInFlight = true;
        uiStatus = UiStatus.LOADING;
        updateWidgetAvailability();
        PacketDistributor.sendToServer(new SetNavigationProfileBuilderConfigPayload(
            menu.containerId,
            authoritativeRevision,
            draft
        ));
    }

    private NavigationProfileDraft buildNetworkDraft() {
        // Every string parsed below has been checked by isDraftValid first, so normalizedFinite
        // does not throw from here.
        if (!isDraftValid()) {
            return null;
        }
        List<NavigationProfileDraft.PathDraft> paths = new ArrayList<>(pathDrafts.size());
        for (UiPathDraft path : pathDrafts) {
            paths.add(new NavigationProfileDraft.PathDraft(
                normalizedFinite(path.x),
                normalizedFinite(path.y),
                normalizedFinite(path.z),
                path.pitch.toNetworkDraft(),
                path.roll.toNetworkDraft(),
                path.yaw.toNetworkDraft(),
                path.linearVelocityThrottle,
                path.angularVelocityThrottle,
                path.xReference,
                path.yReference,
                path.zReference,
                path.toFlightPreset(),
                path.offsetFrame,
                path.attitudeControl,
                path.selfOffsetFrame
            ));
        }
        // The name is stripped, hover attitude is sent only for HOVER and zero otherwise, and the
        // lists are copied so later local edits do not change the sent draft.
        return new NavigationProfileDraft(
            profileNameDraft.strip(),
            List.copyOf(paths),
            endBehavior,
            endBehavior == NavigationProfileDraft.EndBehavior.HOVER
                ? new NavigationProfileDraft.HoverAttitudeDraft(
                    normalizedFinite(hoverPitchDraft),
                    normalizedFinite(hoverRollDraft),
                    normalizedFinite(hoverYawDraft)
                )
                : NavigationProfileDraft.HoverAttitudeDraft.zero(),
            List.copyOf(afnChannels),
            terminalSlowdown
        );
    }

    private static double normalizedFinite(String value) {
        Double parsed = parseFinite(value);
        if (parsed == null) {
            throw new IllegalArgumentException("Expected a finite numeric draft value");
        }
        // Turns -0.0 into 0.0, since -0.0 == 0.0 is true, so "-0" is sent as plain zero.
        return parsed == 0.0 ? 0.0 : parsed;
    }

    /**
     * Mirrors the checks the fields show with red borders: a valid name, 1 to 64 paths, finite
     * coordinates, valid axis values, throttles in range and a valid preset per path.
     */
    private boolean isDraftValid() {
        if (!isValidProfileName(profileNameDraft)
            || pathDrafts.isEmpty()
            || pathDrafts.size() > 64) {
            return false;
        }
        for (UiPathDraft path : pathDrafts) {
            if (parseFinite(path.x) == null || parseFinite(path.y) == null || parseFinite(path.z) == null
                || !path.pitch.isValid() || !path.roll.isValid() || !path.yaw.isValid()
                || !ThrottleSlider.isValidThrottle(path.linearVelocityThrottle)
                || !ThrottleSlider.isValidThrottle(path.angularVelocityThrottle)
                || !path.isFlightPresetValid()) {
                return false;
            }
        }
        if (!isLandingConfigurationValid()) {
            return false;
        }
        // Hover values must parse only when the profile ends in HOVER.
        return endBehavior != NavigationProfileDraft.EndBehavior.HOVER
            || parseFinite(hoverPitchDraft) != null
                && parseFinite(hoverRollDraft) != null
                && parseFinite(hoverYawDraft) != null;
    }

    private boolean isLandingConfigurationValid() {
        if (endBehavior != NavigationProfileDraft.EndBehavior.APPROACH_LANDING) {
            return true;
        }
        // Approach landing needs at least two paths, and the last two must both be DIRECT with
        // FOLLOW_FLIGHT_TERMINAL attitude.
        if (pathDrafts.size() < 2) {
            return false;
        }
        return pathDrafts.subList(pathDrafts.size() - 2, pathDrafts.size()).stream()
            .allMatch(path -> path.flightPreset == FlightPresetMode.DIRECT
                && path.attitudeControl == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
    }

    private void setCurrentPathValue(Consumer<UiPathDraft> setter) {
        // Writes during populate are dropped; otherwise setting a box's text would mark the draft
        // as edited.
        if (populatingWidgets) {
            return;
        }
        setter.accept(currentPath());
        onDraftEdited();
    }

    private void onDraftEdited() {
        if (populatingWidgets) {
            return;
        }
        // A user edit after a STALE or INVALID snapshot returns the status to READY; LOADING and
        // APPLIED are left alone.
        if (snapshotReady
            && !operationInFlight
            && (uiStatus == UiStatus.INVALID || uiStatus == UiStatus.STALE)) {
            uiStatus = UiStatus.READY;
        }
        updateWidgetAvailability();
    }

    private void togglePage() {
        if (!afnPanelAvailable) {
            return;
        }
        // Copies widget text into the draft before hiding its widgets, then clears focus so a
        // hidden box does not keep receiving keys.
        preserveWidgetDraft();
        page = page == BuilderPage.NAVIGATION ? BuilderPage.AFN : BuilderPage.NAVIGATION;
        setFocused(null);
        updateWidgetAvailability();
    }

    private void selectCruiseAltitudeEnabled(boolean enabled) {
        if (!canEdit()) {
            return;
        }
        // Copies widget text first because the repopulate below overwrites every box from the
        // draft.
        preserveWidgetDraft();
        currentPath().cruiseAltitudeEnabled = enabled;
        onDraftEdited();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private void selectFlightPreset(FlightPresetMode preset) {
        // Also ignored on the AFN page, where the preset selector is hidden.
        if (!canEdit() || page != BuilderPage.NAVIGATION) {
            return;
        }
        preserveWidgetDraft();
        currentPath().flightPreset = preset;
        // Focus is cleared because the preset decides which fields exist, and a focused field may
        // be about to disappear.
        setFocused(null);
        onDraftEdited();
        populateWidgetsFromDraft();
        updateWidgetAvailability();
    }

    private Component offsetFrameLabel() {
        // Self-offset wins; a named frame shows its name, with the literal name "self" shown as
        // "AFN: self" to tell it apart, and no frame shows the world label.
        return Component.translatable(KEY + "offset_frame", currentPath().selfOffsetFrame
            ? Component.translatable(KEY + "offset_frame.self")
            : currentPath().offsetFrame
            .map(name -> Component.literal(name.equals("self") ? "AFN: self" : name))
            .orElseGet(() -> Component.translatable(KEY + "offset_frame.world")));
    }

    private void cycleOffsetFrame() {
        if (!canEdit()) {
            return;
        }
        // Cycle positions are 0 for world, 1 for self, then one per POSE channel; position p of 2
        // or more maps to frames.get(p - 1).
        List<Optional<String>> frames = new ArrayList<>();
        frames.add(Optional.empty());
        for (NavigationProfileDefinition.AfnChannel channel : afnChannels) {
            if (channel.valueKind() == NavigationProfileDefinition.AfnValueKind.POSE) {
                frames.add(Optional.of(channel.name()));
            }
        }
        UiPathDraft path = currentPath();
        // With POSE channels A and B the cycle runs world, self, A, B, then world again; a frame
        // no longer among the POSE channels counts as position 0, so the next press selects self.
        int current = path.selfOffsetFrame
            ? 1
            : path.offsetFrame.isEmpty()
                ? 0
                : frames.indexOf(path.offsetFrame) + 1;
        int next = (current + 1) % (frames.size() + 1);
        path.selfOffsetFrame = next == 1;
        path.offsetFrame = next <= 1 ? Optional.empty() : frames.get(next - 1);
        onDraftEdited();
        updateWidgetAvailability();
    }

    private boolean showTerminalSlowdown() {
        // The terminal slowdown option appears only for RELEASE_CONTROL and when the last path is
        // not SMOOTH_DIRECT.
        return endBehavior == NavigationProfileDraft.EndBehavior.RELEASE_CONTROL
            && pathDrafts.getLast().flightPreset != FlightPresetMode.SMOOTH_DIRECT;
    }

    private int pathContentOffset() {
        // 26 pixels for the attitude control button, plus 56 for orbit rows or 30 for the cruise
        // altitude row: 82, 56 or 26 in total.
        return 26 + (currentPath().flightPreset == FlightPresetMode.ORBIT
            ? ORBIT_DETAIL_OFFSET
            : currentPath().flightPreset == FlightPresetMode.SMOOTH_DIRECT ? 30 : 0);
    }

    private void layoutNavigationWidgets(int offset) {
        pitchModeInput.setY(topPos + PITCH_Y + offset);
        // Value boxes sit one pixel below their row to stay inside the frame drawn for it.
        pitchValueBox.setY(topPos + PITCH_Y + offset + 1);
        rollModeInput.setY(topPos + ROLL_Y + offset);
        rollValueBox.setY(topPos + ROLL_Y + offset + 1);
        yawModeInput.setY(topPos + YAW_Y + offset);
        yawValueBox.setY(topPos + YAW_Y + offset + 1);
        linearVelocityThrottleSlider.setY(topPos + LINEAR_VELOCITY_THROTTLE_Y + offset);
        angularVelocityThrottleSlider.setY(topPos + ANGULAR_VELOCITY_THROTTLE_Y + offset);
        endBehaviorInput.setY(topPos + END_MODE_Y + offset);
        terminalSlowdownInput.setY(topPos + END_MODE_Y + 27 + offset);
        hoverPitchBox.setY(topPos + HOVER_ATTITUDE_FIELD_Y + offset + 1);
        hoverRollBox.setY(topPos + HOVER_ATTITUDE_FIELD_Y + offset + 1);
        hoverYawBox.setY(topPos + HOVER_ATTITUDE_FIELD_Y + offset + 1);
    }

    private void updateWidgetAvailability() {
        if (profileNameBox == null) {
            return;
        }
        boolean editable = canEdit();
        boolean navigationPage = page == BuilderPage.NAVIGATION;
        boolean afnPage = afnPanelAvailable && page == BuilderPage.AFN;
        UiPathDraft path = currentPath();
        int offset = pathContentOffset();
        // Layout comes first so the positions set below and the frames drawn in renderBg use the
        // same offset.
        layoutNavigationWidgets(offset);
        boolean customAttitude = path.attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM;
        attitudeControlButton.visible = navigationPage;
        attitudeControlButton.active = editable && navigationPage;
        attitudeControlButton.setY(topPos + PITCH_Y - 16 + offset);
        attitudeControlButton.setMessage(Component.translatable(KEY + "attitude_control", Component.translatable(KEY + "attitude_control." + path.attitudeControl.serializedName())));
        offsetFrameButton.visible = navigationPage;
        offsetFrameButton.active = editable && navigationPage;
        offsetFrameButton.setMessage(offsetFrameLabel());
        profileNameBox.visible = navigationPage;
        xBox.visible = navigationPage;
        yBox.visible = navigationPage;
        zBox.visible = navigationPage;
        xVariableInput.visible = navigationPage;
        yVariableInput.visible = navigationPage;
        zVariableInput.visible = navigationPage;
        flightPresetInput.visible = navigationPage;
        // The cruise altitude box needs its selector visible and the altitude enabled, so it hides
        // on the AFN page as well.
        cruiseAltitudeModeInput.visible = navigationPage
            && path.flightPreset == FlightPresetMode.SMOOTH_DIRECT;
        cruiseAltitudeBox.visible = cruiseAltitudeModeInput.visible && path.cruiseAltitudeEnabled;
        boolean orbitVisible = navigationPage && path.flightPreset == FlightPresetMode.ORBIT;
        orbitRadiusBox.visible = orbitVisible;
        orbitDirectionInput.visible = orbitVisible;
        orbitNormalXBox.visible = orbitVisible;
        orbitNormalYBox.visible = orbitVisible;
        orbitNormalZBox.visible = orbitVisible;
        pitchModeInput.visible = navigationPage;
        rollModeInput.visible = navigationPage;
        yawModeInput.visible = navigationPage;
        pitchValueBox.visible = navigationPage;
        rollValueBox.visible = navigationPage;
        yawValueBox.visible = navigationPage;
        linearVelocityThrottleSlider.visible = navigationPage;
        angularVelocityThrottleSlider.visible = navigationPage;
        endBehaviorInput.visible = navigationPage;
        terminalSlowdownInput.visible = navigationPage && showTerminalSlowdown();
        previousPathButton.visible = navigationPage;
        nextPathButton.visible = navigationPage;
        addPathButton.visible = navigationPage;
        deletePathButton.visible = navigationPage;
        setBoxEnabled(profileNameBox, editable && navigationPage);
        setBoxEnabled(xBox, editable && navigationPage);
        setBoxEnabled(yBox, editable && navigationPage);
        setBoxEnabled(zBox, editable && navigationPage);
        xVariableInput.active = editable && navigationPage;
        yVariableInput.active = editable && navigationPage;
        zVariableInput.active = editable && navigationPage;
        flightPresetInput.active = editable && navigationPage;
        cruiseAltitudeModeInput.active = editable && cruiseAltitudeModeInput.visible;
        setBoxEnabled(cruiseAltitudeBox, editable && cruiseAltitudeBox.visible);
        setBoxEnabled(orbitRadiusBox, editable && orbitVisible);
        orbitDirectionInput.active = editable && orbitVisible;
        setBoxEnabled(orbitNormalXBox, editable && orbitVisible);
        setBoxEnabled(orbitNormalYBox, editable && orbitVisible);
        setBoxEnabled(orbitNormalZBox, editable && orbitVisible);
        pitchModeInput.active = editable && navigationPage && customAttitude;
        setBoxEnabled(pitchValueBox, editable && navigationPage && customAttitude && path.pitch.hasNumericValue());
        rollModeInput.active = editable && navigationPage && customAttitude;
        setBoxEnabled(rollValueBox, editable && navigationPage && customAttitude && path.roll.hasNumericValue());
        yawModeInput.active = editable && navigationPage && customAttitude;
        setBoxEnabled(yawValueBox, editable && navigationPage && customAttitude && path.yaw.hasNumericValue());
        linearVelocityThrottleSlider.active = editable && navigationPage;
        angularVelocityThrottleSlider.active = editable && navigationPage;
        endBehaviorInput.active = editable && navigationPage;
        terminalSlowdownInput.active = editable && terminalSlowdownInput.visible;

        boolean hoverVisible = navigationPage && endBehavior == NavigationProfileDraft.EndBehavior.HOVER;
        hoverPitchBox.visible = hoverVisible;
        hoverRollBox.visible = hoverVisible;
        hoverYawBox.visible = hoverVisible;
        // Hover fields are editable only when the last path uses CUSTOM attitude, matching the
        // frames drawn in renderNavigationBackground.
        setBoxEnabled(hoverPitchBox, editable && hoverVisible && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM);
        setBoxEnabled(hoverRollBox, editable && hoverVisible && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM);
        setBoxEnabled(hoverYawBox, editable && hoverVisible && pathDrafts.getLast().attitudeControl == NavigationProfileDefinition.AttitudeControl.CUSTOM);

        previousPathButton.active = editable && navigationPage && selectedPathIndex > 0;
        nextPathButton.active = editable && navigationPage && selectedPathIndex < pathDrafts.size() - 1;
        addPathButton.active = editable && navigationPage && pathDrafts.size() < 64;
        deletePathButton.active = editable && navigationPage && pathDrafts.size() > 1;
        applyButton.visible = navigationPage;
        applyButton.setY(topPos + END_MODE_Y + offset);
        // Apply stays disabled until the whole draft validates, not just the selected path.
        applyButton.active = editable && navigationPage && isDraftValid();

        // AFN controls need edit rights, the AFN page, and the menu reporting AFN as installed.
        boolean afnEditable = editable && afnPage && menu.isAfnInstalled();
        afnNameBox.visible = afnPage;
        previousAfnButton.visible = afnPage;
        nextAfnButton.visible = afnPage;
        newAfnButton.visible = afnPage;
        deleteAfnButton.visible = afnPage;
        captureAfnButton.visible = afnPage;
        setBoxEnabled(afnNameBox, afnEditable);
        previousAfnButton.active = afnEditable && selectedAfnChannelIndex > 0;
        nextAfnButton.active = afnEditable
            && selectedAfnChannelIndex >= 0
            && selectedAfnChannelIndex < afnChannels.size() - 1;
        newAfnButton.active = afnEditable && afnChannels.size() < 8;
        deleteAfnButton.active = afnEditable && selectedAfnChannel() != null;
        // Capture needs no pending capture, a usable non-blank name, a receivable probe status,
        // and either an existing selection or room for a ninth-free slot (fewer than 8 channels).
        captureAfnButton.active = afnEditable
            && !afnCaptureInFlight
            && isAfnNameCandidate(afnNameDraft)
            && !afnNameDraft.strip().isEmpty()
            && (menu.getAfnProbeStatus() == AfnVariableReceiveStatus.SCALAR
                || menu.getAfnProbeStatus() == AfnVariableReceiveStatus.XYZ
                || menu.getAfnProbeStatus() == AfnVariableReceiveStatus.POSE)
            && (selectedAfnChannelIndex >= 0
                || afnChannels.size() < 8);

        if (pageToggleButton != null) {
            pageToggleButton.visible = true;
            pageToggleButton.active = menu.isAfnInstalled();
            // The icon shows the page the button switches to: the AFN text on the navigation page,
            // a back icon on the AFN page.
            pageToggleButton.setIcon(navigationPage ? this::renderAfnPageIcon : AllIcons.I_CONFIG_BACK);
            pageToggleButton.setToolTip(Component.translatable(
                KEY + (navigationPage ? "page.afn" : "page.navigation")
            ));
        }
        // Reports the visible page to the menu on every refresh.
        menu.setClientAfnPageActive(afnPage);
    }

    private static void setBoxEnabled(EditBox box, boolean enabled) {
        // Both flags are set so a disabled box neither takes clicks nor accepts typed text.
        box.active = enabled;
        box.setEditable(enabled);
    }

    private boolean canEdit() {
        // All four flags must be clear; any pending request, apply or capture locks every control.
        return snapshotReady && !requestInFlight && !operationInFlight && !afnCaptureInFlight;
    }

    private UiPathDraft currentPath() {
        // Repairs an empty list and an out-of-range index before reading, so callers can use the
        // result without checks.
        ensurePathExists();
        selectedPathIndex = Math.max(0, Math.min(selectedPathIndex, pathDrafts.size() - 1));
        return pathDrafts.get(selectedPathIndex);
    }

    private void ensurePathExists() {
        if (pathDrafts.isEmpty()) {
            pathDrafts.add(UiPathDraft.zero());
            selectedPathIndex = 0;
        }
    }

    private void requestSnapshot() {
        // Marks the request pending and resets the retry countdown; applyServerSnapshot clears
        // requestInFlight when any reply arrives.
        requestInFlight = true;
        snapshotRetryTicks = 0;
        uiStatus = UiStatus.LOADING;
        updateWidgetAvailability();
        PacketDistributor.sendToServer(new RequestNavigationProfileBuilderSnapshotPayload(
            menu.containerId
        ));
    }

    public static void handleSnapshot(SyncNavigationProfileBuilderSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs on the client main thread through Minecraft.execute, and drops the snapshot if
        // another screen is open by then.
        minecraft.execute(() -> {
            if (minecraft.screen instanceof NavigationProfileBuilderScreen screen) {
                screen.applyServerSnapshot(payload);
            }
        });
    }

    public void applyServerSnapshot(SyncNavigationProfileBuilderSnapshotPayload payload) {
        // A snapshot for another container is ignored so a late reply from an earlier menu cannot
        // overwrite this one.
        if (payload == null || payload.containerId() != menu.containerId) {
            return;
        }
        requestInFlight = false;
        authoritativeRevision = payload.configRevision();
        fcMapSource = payload.fcMapSource();
        switch (payload.status()) {
            // NOT_READY installs nothing and starts the retry countdown, which containerTick uses
            // to send another request.
            case NOT_READY -> {
                snapshotReady = false;
                operationInFlight = false;
                snapshotRetryTicks = SNAPSHOT_RETRY_TICKS;
                uiStatus = UiStatus.LOADING;
            }
            case READY -> {
                // READY installs the draft only the first time, so a later READY reply keeps local
                // edits.
                installServerDraft(payload.draft(), false);
                snapshotReady = true;
                operationInFlight = false;
                snapshotRetryTicks = 0;
                uiStatus = UiStatus.READY;
            }
            case STALE -> {
                installServerDraft(payload.draft(), true);
                snapshotReady = true;
                operationInFlight = false;
                snapshotRetryTicks = 0;
                uiStatus = UiStatus.STALE;
            }
            case INVALID -> {
                installServerDraft(payload.draft(), true);
                snapshotReady = true;
                operationInFlight = false;
                snapshotRetryTicks = 0;
                uiStatus = UiStatus.INVALID;
            }
            case APPLIED -> {
                installServerDraft(payload.draft(), true);
                snapshotReady = true;
                // After APPLIED the operation flag stays set, which keeps canEdit false and stops
                // further snapshot retries until another status arrives.
                operationInFlight = true;
                snapshotRetryTicks = 0;
                uiStatus = UiStatus.APPLIED;
            }
        }
        updateWidgetAvailability();
    }

    private void installServerDraft(
        NavigationProfileDraft draft,
        boolean replaceExistingDraft
    ) {
        // A null draft never clears local state; a READY reply after the first install is ignored
        // as well.
        if ((serverDraftInstalled && !replaceExistingDraft) || draft == null) {
            return;
        }
        serverDraftInstalled = true;
        profileNameDraft = draft.profileName() != null ? draft.profileName() : "";
        pathDrafts.clear();
        if (draft.paths() != null) {
            // At most 64 paths are taken and null entries are skipped; ensurePathExists then
            // restores one zero path if nothing usable remained.
            int limit = Math.min(draft.paths().size(), 64);
            for (int index = 0; index < limit; index++) {
                NavigationProfileDraft.PathDraft path = draft.paths().get(index);
                if (path != null) {
                    pathDrafts.add(UiPathDraft.from(path));
                }
            }
        }
        ensurePathExists();
        selectedPathIndex = 0;
        endBehavior = draft.endBehavior();
        terminalSlowdown = draft.terminalSlowdown();
        // Double.toString keeps the hover text parseable, for example 0 becomes "0.0".
        hoverPitchDraft = Double.toString(draft.hoverAttitude().pitchDegrees());
        hoverRollDraft = Double.toString(draft.hoverAttitude().rollDegrees());
        hoverYawDraft = Double.toString(draft.hoverAttitude().yawDegrees());
        afnChannels.clear();
        afnChannels.addAll(draft.afnChannels());
        // The first channel is selected when any exist and its name is loaded for editing;
        // otherwise the new-channel state (-1) is used.
        selectedAfnChannelIndex = afnChannels.isEmpty() ? -1 : 0;
        NavigationProfileDefinition.AfnChannel selected = selectedAfnChannel();
        afnNameDraft = selected == null ? "" : selected.name();
        afnCaptureReason = "";
        afnCaptureInFlight = false;
        populateWidgetsFromDraft();
    }

    private Component statusComponent() {
        // On the navigation page a READY status is shown as INVALID while the draft fails
        // validation, without changing uiStatus.
        UiStatus displayed = uiStatus == UiStatus.READY
            && page == BuilderPage.NAVIGATION
            && !isDraftValid()
            ? UiStatus.INVALID
            : uiStatus;
        String state = switch (displayed) {
            case LOADING -> "loading";
            case READY -> "ready";
            case STALE -> "stale";
            case INVALID -> "invalid";
            case APPLIED -> "applied";
        };
        Component status = Component.translatable(KEY + "status." + state);
        return status.copy().withStyle(switch (displayed) {
            case LOADING -> ChatFormatting.GRAY;
            case READY -> ChatFormatting.GREEN;
            case STALE -> ChatFormatting.YELLOW;
            case INVALID -> ChatFormatting.RED;
            case APPLIED -> ChatFormatting.GREEN;
        });
    }

    private static Component axisModeLabel(NavigationProfileDraft.Mode mode) {
        String key = switch (mode) {
            case FIXED_ANGLE -> "mode.fixed_angle";
            case FIXED_ANGULAR_VELOCITY -> "mode.fixed_angular_velocity";
            case VELOCITY_DIRECTION -> "mode.velocity_direction";
        };
        return Component.translatable(KEY + key);
    }

    private static Component axisUnitLabel(NavigationProfileDraft.Mode mode) {
        return switch (mode) {
            case FIXED_ANGLE -> Component.translatable(KEY + "degrees");
            case FIXED_ANGULAR_VELOCITY -> Component.translatable(KEY + "radians_per_second");
            case VELOCITY_DIRECTION -> Component.empty();
        };
    }

    private static Component endBehaviorLabel(NavigationProfileDraft.EndBehavior behavior) {
        String key = switch (behavior) {
            case RELEASE_CONTROL -> "end.release_control";
            case HOLD_LAST_TARGET -> "end.hold_last_target";
            case HOVER -> "end.hover";
            case APPROACH_LANDING -> "end.approach_landing";
        };
        return Component.translatable(KEY + key);
    }

    private static Component orbitDirectionLabel(NavigationProfileDefinition.OrbitDirection direction) {
        String key = switch (direction) {
            case CLOCKWISE -> "orbit.direction.clockwise";
            case COUNTERCLOCKWISE -> "orbit.direction.counterclockwise";
        };
        return Component.translatable(KEY + key);
    }

    private static int modeIndex(NavigationProfileDraft.Mode mode) {
        // Positions within the option list built by createModeInput.
        return switch (mode) {
            case FIXED_ANGLE -> 0;
            case FIXED_ANGULAR_VELOCITY -> 1;
            case VELOCITY_DIRECTION -> 2;
        };
    }

    private static boolean isProfileNameCandidate(String value) {
        // At most 64 code points and 256 UTF-8 bytes, with no ISO control characters; an empty or
        // blank name passes so the box can be cleared while typing.
        return value != null
            && value.codePointCount(0, value.length()) <= 64
            && value.getBytes(StandardCharsets.UTF_8).length
                <= 256
            && value.codePoints().noneMatch(Character::isISOControl);
    }

    private static boolean isValidProfileName(String value) {
        // A usable name must also contain something other than whitespace.
        return isProfileNameCandidate(value) && !value.strip().isEmpty();
    }

    private static boolean isAfnNameCandidate(String value) {
        // Rejects "fcmap" after stripping, more than 32 code points or 128 UTF-8 bytes, any '.',
        // and control characters; empty text passes so the box can be cleared.
        return value != null
            && !value.strip().equals("fcmap")
            && value.codePointCount(0, value.length()) <= 32
            && value.getBytes(StandardCharsets.UTF_8).length
                <= 128
            && value.indexOf('.') < 0
            && value.codePoints().noneMatch(Character::isISOControl);
    }

    private static boolean isNumberCandidate(String value) {
        // Checks characters only: digits, '.', '-', '+', 'e' and 'E' are allowed, and empty text
        // passes so a field can be cleared.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isDigit(character)
                && character != '.'
                && character != '-'
                && character != '+'
                && character != 'e'
                && character != 'E') {
                return false;
            }
        }
        return true;
    }

    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            // Unparsable text, NaN and infinite results all give null; for example "1e400"
            // overflows to infinity and is rejected.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // An empty list does not replace a tooltip already queued earlier in the same frame;
        // otherwise the last widget to queue wins.
        if (tooltip.isEmpty()) {
            return;
        }
        topLayerTooltip = List.copyOf(tooltip);
    }

    private enum UiStatus {
        LOADING,
        READY,
        STALE,
        INVALID,
        APPLIED
    }

    private enum BuilderPage {
        NAVIGATION,
        AFN
    }

    /**
     * Declaration order is the selector's option order and the step order of the keyboard cycle.
     */
    private enum FlightPresetMode { DIRECT, SMOOTH_DIRECT, FOLLOW, ORBIT }

    /**
     * Maps an axis to the matching variable reference field of a path, so the three selectors
     * share one callback and refresh method.
     */
    private enum CoordinateAxis {
        X,
        Y,
        Z;

        private Optional<NavigationProfileDefinition.CoordinateVariableReference> reference(
            UiPathDraft path
        ) {
            return switch (this) {
                case X -> path.xReference;
                case Y -> path.yReference;
                case Z -> path.zReference;
            };
        }

        private void setReference(
            UiPathDraft path,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> reference
        ) {
            switch (this) {
                case X -> path.xReference = reference;
                case Y -> path.yReference = reference;
                case Z -> path.zReference = reference;
            }
        }
    }

    /**
     * One path of the profile in editable form: numbers stay as text until validated, orbit and
     * cruise values are kept when another preset is chosen so switching back restores them, and a
     * follow preset is held as received and sent back unchanged.
     */
    private static final class UiPathDraft {
        private String x;
        private String y;
        private String z;
        private final UiAxisDraft pitch;
        private final UiAxisDraft roll;
        private final UiAxisDraft yaw;
        private int linearVelocityThrottle;
        private int angularVelocityThrottle;
        private Optional<NavigationProfileDefinition.CoordinateVariableReference> xReference;
        private Optional<NavigationProfileDefinition.CoordinateVariableReference> yReference;
        private Optional<NavigationProfileDefinition.CoordinateVariableReference> zReference;
        private Optional<String> offsetFrame;
        private boolean selfOffsetFrame;
        private NavigationProfileDefinition.AttitudeControl attitudeControl =
            NavigationProfileDefinition.AttitudeControl.CUSTOM;
        private FlightPresetMode flightPreset;
        private String orbitRadius;
        private String cruiseAltitude = "";
        private boolean cruiseAltitudeEnabled;
        private NavigationProfileDefinition.FollowFlightPreset followPreset =
            new NavigationProfileDefinition.FollowFlightPreset();
        private NavigationProfileDefinition.OrbitDirection orbitDirection;
        private String orbitNormalX;
        private String orbitNormalY;
        private String orbitNormalZ;

        private UiPathDraft(
            String x,
            String y,
            String z,
            UiAxisDraft pitch,
            UiAxisDraft roll,
            UiAxisDraft yaw,
            int linearVelocityThrottle,
            int angularVelocityThrottle,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> xReference,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> yReference,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> zReference,
            Optional<String> offsetFrame,
            FlightPresetMode flightPreset,
            String orbitRadius,
            NavigationProfileDefinition.OrbitDirection orbitDirection,
            String orbitNormalX,
            String orbitNormalY,
            String orbitNormalZ
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pitch = pitch;
            this.roll = roll;
            this.yaw = yaw;
            this.linearVelocityThrottle = linearVelocityThrottle;
            this.angularVelocityThrottle = angularVelocityThrottle;
            this.xReference = xReference;
            this.yReference = yReference;
            this.zReference = zReference;
            this.offsetFrame = offsetFrame;
            this.flightPreset = flightPreset;
            this.orbitRadius = orbitRadius;
            this.orbitDirection = orbitDirection;
            this.orbitNormalX = orbitNormalX;
            this.orbitNormalY = orbitNormalY;
            this.orbitNormalZ = orbitNormalZ;
        }

        /**
         * Defaults: zero coordinates and angles, both throttles at the maximum of 15, DIRECT
         * preset, and orbit defaults of radius 16, clockwise and normal (0, 1, 0).
         */
        private static UiPathDraft zero() {
            return new UiPathDraft(
                "0",
                "0",
                "0",
                UiAxisDraft.zero(),
                UiAxisDraft.zero(),
                UiAxisDraft.zero(),
                15,
                15,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                FlightPresetMode.DIRECT,
                format(16.0),
                NavigationProfileDefinition.OrbitDirection.CLOCKWISE,
                "0",
                "1",
                "0"
            );
        }

        private static UiPathDraft from(NavigationProfileDraft.PathDraft path) {
            // Maps the network preset type to the local mode; any type not matched here falls back
            // to DIRECT.
            FlightPresetMode preset = path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset
                ? FlightPresetMode.ORBIT
                : path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset
                    ? FlightPresetMode.FOLLOW
                    : path.flightPreset() instanceof NavigationProfileDefinition.SmoothDirectFlightPreset
                        ? FlightPresetMode.SMOOTH_DIRECT
                        : FlightPresetMode.DIRECT;
            // Non-orbit paths still get orbit defaults so switching to ORBIT starts with usable
            // values.
            NavigationProfileDefinition.OrbitFlightPreset orbit =
                path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset current
                    ? current
                    : null;
            UiPathDraft result = new UiPathDraft(
                format(path.x()),
                format(path.y()),
                format(path.z()),
                UiAxisDraft.from(path.pitch()),
                UiAxisDraft.from(path.roll()),
                UiAxisDraft.from(path.yaw()),
                path.linearVelocityThrottle(),
                path.angularVelocityThrottle(),
                path.xReference(),
                path.yReference(),
                path.zReference(),
                path.offsetFrame(),
                preset,
                format(orbit == null
                    ? 16.0
                    : orbit.radius()),
                orbit == null
                    ? NavigationProfileDefinition.OrbitDirection.CLOCKWISE
                    : orbit.direction(),
                format(orbit == null ? 0.0 : orbit.normalX()),
                format(orbit == null ? 1.0 : orbit.normalY()),
                format(orbit == null ? 0.0 : orbit.normalZ())
            );
            if (path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset follow) {
                result.followPreset = follow;
            }
            if (path.flightPreset() instanceof NavigationProfileDefinition.SmoothDirectFlightPreset smooth) {
                // Cruise altitude is enabled exactly when the preset carries a value; absent
                // values leave the text empty.
                result.cruiseAltitude = smooth.cruiseAltitude().map(UiPathDraft::format).orElse("");
                result.cruiseAltitudeEnabled = smooth.cruiseAltitude().isPresent();
            }
            result.attitudeControl = path.attitudeControl();
            result.selfOffsetFrame = path.selfOffsetFrame();
            return result;
        }

        private boolean hasValidOrbitRadius() {
            Double radius = parseFinite(orbitRadius);
            // The radius must be strictly positive, so "0" and "-5" are both invalid.
            return radius != null && radius > 0.0;
        }

        private boolean hasValidOrbitNormal() {
            Double x = parseFinite(orbitNormalX);
            Double y = parseFinite(orbitNormalY);
            Double z = parseFinite(orbitNormalZ);
            // The normal needs non-zero length; nested hypot gives the 3D length, so (0, 0, 0) is
            // rejected while (0, 1, 0) passes.
            return x != null && y != null && z != null
                && Math.hypot(Math.hypot(x, y), z) > 1.0E-12;
        }

        private boolean hasValidCruiseAltitude() {
            // With cruise altitude disabled any text in the field is ignored.
            return !cruiseAltitudeEnabled || parseFinite(cruiseAltitude) != null;
        }

        private boolean isFlightPresetValid() {
            if (flightPreset == FlightPresetMode.SMOOTH_DIRECT) {
                return hasValidCruiseAltitude();
            }
            if (flightPreset == FlightPresetMode.FOLLOW) {
                return true;
            }
            // DIRECT needs nothing; the remaining case is ORBIT, which needs a valid radius and
            // normal.
            return flightPreset == FlightPresetMode.DIRECT || hasValidOrbitRadius() && hasValidOrbitNormal();
        }

        private NavigationProfileDefinition.FlightPreset toFlightPreset() {
            if (flightPreset == FlightPresetMode.SMOOTH_DIRECT) {
                return new NavigationProfileDefinition.SmoothDirectFlightPreset(
                    !cruiseAltitudeEnabled
                        ? Optional.empty()
                        : Optional.of(normalizedFinite(cruiseAltitude))
                );
            }
            if (flightPreset == FlightPresetMode.FOLLOW) {
                // The follow preset is returned as received from the server or the default object,
                // since this screen has no follow controls.
                return followPreset;
            }
            if (flightPreset == FlightPresetMode.DIRECT) {
                return NavigationProfileDefinition.DirectFlightPreset.INSTANCE;
            }
            return new NavigationProfileDefinition.OrbitFlightPreset(
                normalizedFinite(orbitRadius),
                orbitDirection,
                normalizedFinite(orbitNormalX),
                normalizedFinite(orbitNormalY),
                normalizedFinite(orbitNormalZ)
            );
        }

        private static String format(double value) {
            // Turns -0.0 into "0.0", so a value of 16 becomes "16.0" and negative zero shows as
            // plain zero.
            return Double.toString(value == 0.0 ? 0.0 : value);
        }
    }

    /**
     * One attitude axis: a mode plus separate text slots for degrees and rad/s, so switching modes
     * does not lose the other number.
     */
    private static final class UiAxisDraft {
        private NavigationProfileDraft.Mode mode;
        private String fixedDegrees;
        private String radiansPerSecond;

        private UiAxisDraft(
            NavigationProfileDraft.Mode mode,
            String fixedDegrees,
            String radiansPerSecond
        ) {
            this.mode = mode;
            this.fixedDegrees = fixedDegrees;
            this.radiansPerSecond = radiansPerSecond;
        }

        private static UiAxisDraft zero() {
            return new UiAxisDraft(
                NavigationProfileDraft.Mode.FIXED_ANGLE,
                "0",
                "0"
            );
        }

        private static UiAxisDraft from(NavigationProfileDraft.AxisDraft axis) {
            // The slot not used by the incoming mode starts at "0"; VELOCITY_DIRECTION fills both
            // with "0".
            return switch (axis.mode()) {
                case FIXED_ANGLE -> new UiAxisDraft(
                    NavigationProfileDraft.Mode.FIXED_ANGLE,
                    UiPathDraft.format(axis.value()),
                    "0"
                );
                case FIXED_ANGULAR_VELOCITY -> new UiAxisDraft(
                    NavigationProfileDraft.Mode.FIXED_ANGULAR_VELOCITY,
                    "0",
                    UiPathDraft.format(axis.value())
                );
                case VELOCITY_DIRECTION -> new UiAxisDraft(
                    NavigationProfileDraft.Mode.VELOCITY_DIRECTION,
                    "0",
                    "0"
                );
            };
        }

        private String activeValue() {
            return switch (mode) {
                case FIXED_ANGLE -> fixedDegrees;
                case FIXED_ANGULAR_VELOCITY -> radiansPerSecond;
                // VELOCITY_DIRECTION has no value, so "0" is reported to keep the value box text
                // parseable.
                case VELOCITY_DIRECTION -> "0";
            };
        }

        private void setActiveValue(String value) {
            switch (mode) {
                case FIXED_ANGLE -> fixedDegrees = value;
                case FIXED_ANGULAR_VELOCITY -> radiansPerSecond = value;
                case VELOCITY_DIRECTION -> {
                    // This mode has no scalar setpoint.
                }
            }
        }

        private boolean hasNumericValue() {
            return mode != NavigationProfileDraft.Mode.VELOCITY_DIRECTION;
        }

        private boolean isValid() {
            // Axes without a numeric value are always valid; the others need finite text in the
            // active slot.
            return !hasNumericValue() || parseFinite(activeValue()) != null;
        }

        private NavigationProfileDraft.AxisDraft toNetworkDraft() {
            return switch (mode) {
                case FIXED_ANGLE -> NavigationProfileDraft.AxisDraft.fixedAngle(
                    normalizedFinite(fixedDegrees)
                );
                case FIXED_ANGULAR_VELOCITY -> NavigationProfileDraft.AxisDraft.fixedAngularVelocity(
                    normalizedFinite(radiansPerSecond)
                );
                case VELOCITY_DIRECTION -> NavigationProfileDraft.AxisDraft.velocityDirection();
            };
        }
    }

    /**
     * Integer throttle from 1 to 15 on top of the vanilla 0..1 slider value, split into 14 equal
     * steps.
     */
    private final class ThrottleSlider extends AbstractSliderButton {
        private static final int MIN_THROTTLE = 1;
        private static final int MAX_THROTTLE = 15;

        private final String labelKey;
        private final String tooltipKey;
        private final Consumer<Integer> consumer;
        private boolean canChangeThrottle;

        private ThrottleSlider(
            int x,
            int y,
            int width,
            String labelKey,
            String tooltipKey,
            int initialThrottle,
            Consumer<Integer> consumer
        ) {
            // The initial throttle is clamped and normalized, for example 8 gives (8 - 1) / 14 =
            // 0.5.
            super(x, y, width, 20, Component.empty(), toNormalized(initialThrottle));
            this.labelKey = labelKey;
            this.tooltipKey = tooltipKey;
            this.consumer = consumer;
            updateMessage();
        }

        private int getThrottle() {
            return fromNormalized(value);
        }

        private void setThrottle(int throttle) {
            // Sets the position without applyValue, so populating the slider does not fire the
            // consumer.
            value = toNormalized(throttle);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(labelKey, getThrottle(), MAX_THROTTLE));
        }

        @Override
        protected void applyValue() {
            // Snaps a dragged position to the nearest step: 0.52 gives round(1 + 7.28) = 8, stored
            // back as 0.5.
            int throttle = getThrottle();
            value = toNormalized(throttle);
            updateMessage();
            // The consumer is skipped during populate so pushed values are not treated as user
            // edits.
            if (!populatingWidgets) {
                consumer.accept(throttle);
            }
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
            if (isHovered()) {
                // Queued for the top layer with the current label and the range help, so it is
                // drawn over other widgets.
                queueTopLayerTooltip(List.of(
                    getMessage(),
                    Component.translatable(tooltipKey, MIN_THROTTLE, MAX_THROTTLE)
                ));
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // One step per scroll event in either direction, and the event is consumed only when
            // the slider is active and under the pointer.
            if (active && isMouseOver(mouseX, mouseY) && scrollY != 0.0) {
                changeThrottle(scrollY > 0.0 ? 1 : -1);
                return true;
            }
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                canChangeThrottle = false;
                return;
            }
            InputType inputType = Minecraft.getInstance().getLastInputType();
            // Arrow keys change the throttle right away only if focus came from the mouse or Tab;
            // other focus needs a select key press first.
            canChangeThrottle = inputType == InputType.MOUSE
                || inputType == InputType.KEYBOARD_TAB;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (!active) {
                return false;
            }
            if (CommonInputs.selected(keyCode)) {
                // A select key toggles arrow-key editing and is also passed to the vanilla
                // handler.
                canChangeThrottle = !canChangeThrottle;
                super.keyPressed(keyCode, scanCode, modifiers);
                return true;
            }
            if (!canChangeThrottle) {
                return false;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT) {
                changeThrottle(-1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT) {
                changeThrottle(1);
                return true;
            }
            return false;
        }

        private void changeThrottle(int delta) {
            int prior = getThrottle();
            // signum limits each change to one step, and clamping at 1 or 15 turns a press past
            // the end into no change.
            int next = Mth.clamp(prior + Integer.signum(delta), MIN_THROTTLE, MAX_THROTTLE);
            if (next == prior) {
                return;
            }
            value = toNormalized(next);
            applyValue();
        }

        private static boolean isValidThrottle(int throttle) {
            return throttle >= MIN_THROTTLE && throttle <= MAX_THROTTLE;
        }

        private static double toNormalized(int throttle) {
            int clamped = Mth.clamp(throttle, MIN_THROTTLE, MAX_THROTTLE);
            return (clamped - MIN_THROTTLE) / (double)(MAX_THROTTLE - MIN_THROTTLE);
        }

        private static int fromNormalized(double normalized) {
            return Mth.clamp(
                (int)Math.round(MIN_THROTTLE + normalized * (MAX_THROTTLE - MIN_THROTTLE)),
                MIN_THROTTLE,
                MAX_THROTTLE
            );
        }
    }

    /**
     * A borderless edit box that centers its text by shifting drawing and click positions by the
     * same offsets, so the cursor lands where the shown text is.
     */
    private static final class CenteredEditBox extends EditBox {
        private static final int VANILLA_TEXT_HEIGHT = 8;

        private final Font textFont;

        private CenteredEditBox(
            Font font,
            int x,
            int y,
            int width,
            int height,
            Component narration
        ) {
            super(font, x, y, width, height, narration);
            textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Mouse coordinates are shifted by the same offsets as the drawing, keeping hover and
            // cursor placement matched to the moved text.
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0.0f);
                super.renderWidget(
                    graphics,
                    mouseX - xOffset,
                    mouseY - yOffset,
                    partialTick
                );
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            super.onClick(mouseX - xOffset, mouseY - yOffset);
        }

        private int horizontalTextOffset() {
            if (isBordered()) {
                return 0;
            }
            int textWidth = textFont.width(getValue());
            // Centers only when the text is narrower than the inner width, for example width 69
            // and text 20 give (69 - 20) / 2 = 24; wider text starts at the left.
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }

        private int verticalTextOffset() {
            return isBordered()
                ? 0
                : Math.max(0, (getHeight() - VANILLA_TEXT_HEIGHT) / 2);
        }
    }

    /**
     * Selection input that consumes scroll events it handles and adds keyboard stepping for the
     * preset and cruise altitude selectors, with tooltips queued for the top layer.
     */
    private class ConsumingSelectionScrollInput extends SelectionScrollInput {
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Any arrow key toggles cruise altitude on or off; focus is set again afterwards so
            // the selector keeps receiving keys after the repopulate.
            if (this == cruiseAltitudeModeInput && active && visible && isFocused()
                && (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_DOWN
                    || keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_UP)) {
                selectCruiseAltitudeEnabled(!currentPath().cruiseAltitudeEnabled);
                NavigationProfileBuilderScreen.this.setFocused(this);
                return true;
            }
            if (this == flightPresetInput && active && visible && isFocused()) {
                int step = keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_DOWN
                    ? 1
                    : keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_UP
                        ? -1
                        : 0;
                if (step != 0) {
                    // Steps the preset with wraparound; floorMod turns left from DIRECT (0 - 1)
                    // into 3, which is ORBIT.
                    int next = Math.floorMod(
                        currentPath().flightPreset.ordinal() + step,
                        FlightPresetMode.values().length
                    );
                    selectFlightPreset(FlightPresetMode.values()[next]);
                    // selectFlightPreset clears focus, so it is restored here to allow repeated
                    // key presses.
                    NavigationProfileBuilderScreen.this.setFocused(this);
                    return true;
                }
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        private ConsumingSelectionScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                // The preset tooltip adds help for SMOOTH_DIRECT and FOLLOW, cruise altitude
                // always adds its help, and end behavior adds landing rules only when
                // APPROACH_LANDING is selected.
                if (this == flightPresetInput) {
                    List<Component> lines = new ArrayList<>(getToolTip());
                    if (currentPath().flightPreset == FlightPresetMode.SMOOTH_DIRECT) {
                        lines.add(Component.translatable(KEY + "smooth.help"));
                    }
                    if (currentPath().flightPreset == FlightPresetMode.FOLLOW) {
                        lines.add(Component.translatable(KEY + "follow.help"));
                    }
                    queueTopLayerTooltip(lines);
                } else if (this == cruiseAltitudeModeInput) {
                    List<Component> lines = new ArrayList<>(getToolTip());
                    lines.add(Component.translatable(KEY + "smooth.altitude_help"));
                    queueTopLayerTooltip(lines);
                } else if (this == endBehaviorInput
                    && endBehavior == NavigationProfileDraft.EndBehavior.APPROACH_LANDING) {
                    List<Component> lines = new ArrayList<>(getToolTip());
                    lines.add(Component.translatable(KEY + "end.approach_landing.tooltip"));
                    lines.add(Component.translatable(KEY + "end.approach_landing.points"));
                    lines.add(Component.translatable(KEY + "end.approach_landing.attitude"));
                    queueTopLayerTooltip(lines);
                } else {
                    queueTopLayerTooltip(getToolTip());
                }
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!active || !isMouseOver(mouseX, mouseY) || scrollY == 0.0) {
                return false;
            }
            // The event counts as handled whenever the input is active and hovered, so the scroll
            // does not reach other widgets.
            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        /**
         * Queues the tooltip for the top layer instead of drawing it here, so later widgets cannot
         * paint over it.
         */
        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }
}

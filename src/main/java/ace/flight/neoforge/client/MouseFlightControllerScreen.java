/*
 * Editing screen for a mouse flight controller's settings, split into mouse, redstone and view
 * pages that share one panel, with only the active page's widgets shown. The screen keeps the
 * edited values in its fields, text boxes and sliders. It fills them once from the menu's server
 * data; that load is retried on every tick until the data arrives. Edits update the local state
 * and re-check whether the preset buttons and the apply button are usable. Apply parses every
 * input, clamps the two offsets and sends one payload to the server before closing. When the sync
 * toggle is on, the mouse max-speed boxes are mirrored into the redstone table. A guard flag stops
 * offset text and slider updates from feeding back into each other.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetMouseFlightControllerConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every widget is created on each init; switching pages only changes the visible and active flags
 * in refreshPage, so no widget is ever added or removed at runtime.
 */
public class MouseFlightControllerScreen extends AdaptiveContainerScreen<MouseFlightControllerMenu> {
    private static final int PAGE_MOUSE = 0;
    private static final int PAGE_REDSTONE = 1;
    private static final int PAGE_VIEW = 2;
    /**
     * Positions in fields of pitch P, pitch D, roll P, roll D, yaw P and yaw D, matching the order
     * of the six entries in AGILE_GAINS and STEADY_GAINS.
     */
    private static final int[] PRESET_GAIN_FIELD_INDICES = {1, 2, 4, 5, 7, 8};
    /**
     * The redstone table uses the same three-by-three layout, so 1, 4 and 7 are its P boxes; its D
     * boxes are never shown.
     */
    private static final int[] REDSTONE_PRESET_GAIN_FIELD_INDICES = {1, 4, 7};
    /**
     * Picks the P gains out of a preset's six values; for the agile preset this gives redstone
     * pitch P 5.0, roll P 5.0 and yaw P 3.0.
     */
    private static final int[] REDSTONE_PRESET_GAIN_VALUE_INDICES = {0, 2, 4};
    /**
     * Index of "max_roll_accel" in FIELD_KEYS.
     */
    private static final int PRESET_ROLL_ACCELERATION_FIELD_INDEX = 11;
    private static final double[] AGILE_GAINS = {5.0, 4.0, 5.0, 4.0, 3.0, 3.1};
    private static final double AGILE_MAX_ROLL_ACCELERATION = 3.5;
    private static final double[] STEADY_GAINS = {2.5, 3.0, 2.5, 3.0, 1.5, 2.2};
    private static final double STEADY_MAX_ROLL_ACCELERATION = 3.0;

    /**
     * The first nine keys form the mouse table, one row per axis (pitch, roll, yaw) with columns
     * max speed, P and D; the last five are laid out in two columns below it. Each key is also a
     * translation suffix passed to key().
     */
    private static final String[] FIELD_KEYS = {
        "max_pitch_speed", "pitch_p", "pitch_d",
        "max_roll_speed", "roll_p", "roll_d",
        "max_yaw_speed", "yaw_p", "yaw_d",
        "max_pitch_accel", "max_yaw_accel", "max_roll_accel",
        "max_bank", "aggressive_turn"
    };
    // Menu config slots backing each mouse field and each redstone field
    private static final int[] CONFIG_INDICES = {14, 2, 3, 16, 6, 7, 15, 4, 5, 8, 9, 10, 11, 12};
    /**
     * Read only in loadServerData; apply sends the values in the payload's own argument order, not
     * in this order.
     */
    private static final int[] REDSTONE_CONFIG_INDICES = {23, 17, 18, 25, 21, 22, 24, 19, 20};

    private final EditBox[] fields = new EditBox[FIELD_KEYS.length];
    /**
     * Same row and column layout as the first nine mouse fields; indices 2, 5 and 8 are the hidden
     * D column.
     */
    private final EditBox[] redstoneFields = new EditBox[9];

    private boolean defaultEnabled;
    /**
     * 64 is used only until server data loads, for example when building the slider's starting
     * position.
     */
    private double noseCrosshairDistance = 64.0;
    private double sableCameraCenterYOffset;
    private double mouseTargetYOffset;
    private int activePage = PAGE_MOUSE;
    /**
     * Set while code writes text into the offset boxes, so their responders ignore that write
     * instead of parsing and clamping it again.
     */
    private boolean updatingOffsetInputs;
    private boolean syncRedstoneMaxAngularVelocity = true;
    /**
     * One-shot latch: after it is set, loadServerData never overwrites local edits, and the sync
     * toggle, view controls, presets and apply stay inactive until it is true.
     */
    private boolean loadedServerData;
    /**
     * Copied from the menu on load and on every tick; while true, the forward-facing button is
     * disabled and the server's facing replaces the local choice.
     */
    private boolean forwardDirectionLocked;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    private Button defaultEnabledButton;
    private Button bodyForwardButton;
    private NoseCrosshairDistanceSlider noseCrosshairDistanceSlider;
    private Button mouseModeButton;
    private Button redstoneModeButton;
    private Button viewModeButton;
    private Button agilePresetButton;
    private Button steadyPresetButton;
    private Button syncRedstoneMaxAngularVelocityButton;
    private CameraCenterYOffsetSlider cameraCenterYOffsetSlider;
    private MouseTargetYOffsetSlider mouseTargetYOffsetSlider;
    private EditBox cameraCenterYOffsetField;
    private EditBox mouseTargetYOffsetField;
    private Button applyButton;

    public MouseFlightControllerScreen(MouseFlightControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 360 by 334, and every widget below is placed by an offset from leftPos and
        // topPos inside that area.
        this.imageWidth = 360;
        this.imageHeight = 334;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        // Each tab sets the page and calls refreshPage, which also disables the button of the page
        // already shown.
        mouseModeButton = Button.builder(Component.empty(), button -> {
            activePage = PAGE_MOUSE;
            refreshPage();
        }).bounds(leftPos + 10, topPos + 30, 108, 20).build();
        redstoneModeButton = Button.builder(Component.empty(), button -> {
            activePage = PAGE_REDSTONE;
            refreshPage();
        }).bounds(leftPos + 126, topPos + 30, 108, 20).build();
        viewModeButton = Button.builder(Component.empty(), button -> {
            activePage = PAGE_VIEW;
            refreshPage();
        }).bounds(leftPos + 242, topPos + 30, 108, 20).build();
        addRenderableWidget(mouseModeButton);
        addRenderableWidget(redstoneModeButton);
        addRenderableWidget(viewModeButton);

        // Only the local flag changes here; the server sees it when apply sends the payload.
        defaultEnabledButton = Button.builder(Component.empty(), button -> {
            defaultEnabled = !defaultEnabled;
            refreshButtons();
        }).bounds(leftPos + 10, topPos + 54, 162, 20).build();
        bodyForwardButton = Button.builder(Component.empty(), button -> {
            // Steps to the next control index and wraps to 0 after the last, since (index + 1) %
            // count returns 0 when index is count - 1.
            bodyForwardFacing = BodyForwardFacing.fromControlIndex(
                    (bodyForwardFacing.controlIndex() + 1) % BodyForwardFacing.values().length
            );
            refreshButtons();
        }).bounds(leftPos + 188, topPos + 54, 162, 20).build();
        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(bodyForwardButton);

        // Shares its y position with the camera offset slider; this works because the two are
        // never visible on the same page.
        noseCrosshairDistanceSlider = new NoseCrosshairDistanceSlider(leftPos + 10, topPos + 78, 340, 20);
        addRenderableWidget(noseCrosshairDistanceSlider);

        for (int i = 0; i < fields.length; i++) {
            int x;
            int y;
            int width;
            // Fields 0 to 8 fill a three-column grid at x 80, 205 and 290, with a 23-pixel row
            // pitch and a wider first column. For example, i = 4 (roll P) gives column 1, row 1,
            // so x = leftPos + 205 and y = topPos + 170.
            if (i < 9) {
                int column = i % 3;
                int row = i / 3;
                x = leftPos + switch (column) {
                    case 1 -> 205;
                    case 2 -> 290;
                    default -> 80;
                };
                y = topPos + 147 + row * 23;
                width = column == 0 ? 90 : 60;
            } else {
                // The five extra fields use two columns 175 pixels apart; i = 13 gives relative 4,
                // column 0, row 2, so x = leftPos + 115 and y = topPos + 278.
                int relative = i - 9;
                int column = relative % 2;
                int row = relative / 2;
                x = leftPos + 115 + column * 175;
                y = topPos + 232 + row * 23;
                width = 60;
            }
            EditBox field = new EditBox(font, x, y, width, 18, Component.translatable(key(FIELD_KEYS[i])));
            field.setMaxLength(16);
            // The filter only limits which characters can be typed, so text such as "1-2" or "-"
            // still gets in; parse decides whether a value is usable.
            field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
            // On a rebuild (a resize runs init again) the new field keeps the replaced one's text.
            if (fields[i] != null) {
                field.setValue(fields[i].getValue());
            }
            int fieldIndex = i;
            // A copy of i is captured because the loop variable cannot be used inside the lambda.
            field.setResponder(value -> onConfigEdited(fieldIndex, false));
            fields[i] = field;
            addRenderableWidget(field);
        }

        for (int i = 0; i < redstoneFields.length; i++) {
            int column = i % 3;
            int row = i / 3;
            int x = leftPos + switch (column) {
                case 1 -> 205;
                case 2 -> 290;
                default -> 80;
            };
            // Sits higher than the mouse table (99 against 147) because the redstone page has no
            // default and forward buttons above it.
            EditBox field = new EditBox(font, x, topPos + 99 + row * 23, column == 0 ? 90 : 60, 18,
                    Component.translatable(key("redstone_field")));
            field.setMaxLength(16);
            field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
            if (redstoneFields[i] != null) {
                field.setValue(redstoneFields[i].getValue());
            }
            int fieldIndex = i;
            field.setResponder(value -> onConfigEdited(fieldIndex, true));
            redstoneFields[i] = field;
            addRenderableWidget(field);
        }

        syncRedstoneMaxAngularVelocityButton = Button.builder(Component.empty(), button -> {
            syncRedstoneMaxAngularVelocity = !syncRedstoneMaxAngularVelocity;
            // Switching sync on copies the mouse max speeds into the redstone boxes right away.
            // refreshPage then makes those boxes read-only, and the apply state is checked again
            // against the copied text.
            if (syncRedstoneMaxAngularVelocity) {
                syncRedstoneVelocityFields();
            }
            refreshButtons();
            refreshPage();
            refreshApplyButton();
        }).bounds(leftPos + 10, topPos + 174, 340, 20).build();
        addRenderableWidget(syncRedstoneMaxAngularVelocityButton);

        cameraCenterYOffsetSlider = new CameraCenterYOffsetSlider(leftPos + 10, topPos + 78, 268, 20);
        mouseTargetYOffsetSlider = new MouseTargetYOffsetSlider(leftPos + 10, topPos + 126, 268, 20);
        addRenderableWidget(cameraCenterYOffsetSlider);
        addRenderableWidget(mouseTargetYOffsetSlider);
        // The text boxes take numbers; their responders clamp the value and move the matching
        // slider.
        cameraCenterYOffsetField = offsetField(leftPos + 286, topPos + 79, key("camera_center_y_offset"));
        cameraCenterYOffsetField.setResponder(this::onCameraCenterYOffsetEdited);
        mouseTargetYOffsetField = offsetField(leftPos + 286, topPos + 127, key("mouse_target_y_offset"));
        mouseTargetYOffsetField.setResponder(this::onMouseTargetYOffsetEdited);
        addRenderableWidget(cameraCenterYOffsetField);
        addRenderableWidget(mouseTargetYOffsetField);

        // Both presets start at y 102, and refreshPage moves them to y 54 on the redstone page.
        agilePresetButton = gainPresetButton("screen.create_flight_control.common.preset.agile",
            AGILE_GAINS, AGILE_MAX_ROLL_ACCELERATION, leftPos + 10);
        steadyPresetButton = gainPresetButton("screen.create_flight_control.common.preset.steady",
            STEADY_GAINS, STEADY_MAX_ROLL_ACCELERATION, leftPos + 188);
        addRenderableWidget(agilePresetButton);
        addRenderableWidget(steadyPresetButton);

        // Starts inactive until refreshApplyButton finds that data has loaded and every box
        // parses.
        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
            .bounds(leftPos + 228, topPos + 308, 60, 20)
            .build();
        addRenderableWidget(applyButton);
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
            .bounds(leftPos + 294, topPos + 308, 54, 20)
            .build());

        // After the one load, a rebuild fills the new offset fields from the offsets kept here.
        if (loadedServerData) {
            syncOffsetWidgets();
        }
        // Does nothing before the menu has data or after the first load; the refresh calls after
        // it then set the labels and active flags of the freshly built widgets.
        loadServerData();
        refreshButtons();
        refreshPage();
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polled every tick so the screen fills in as soon as the menu receives server data, then
        // keeps following the server's forward lock.
        loadServerData();
        refreshForwardDirectionLockFromMenu();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The translucent panel, the dark title strip across its top 24 pixels and the outline are
        // all drawn in absolute screen coordinates.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);

        if (activePage == PAGE_VIEW) {
            renderTargetOffsetPreview(graphics);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, the same offsets the widgets use from
        // leftPos and topPos; for example, axis labels at 152 line up with field rows at 147.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        if (activePage == PAGE_REDSTONE) {
            // The header sits at 82, and the axis rows at 104, 127 and 150 sit five pixels below
            // the redstone rows at 99, 122 and 145. There is no D header because that column is
            // hidden.
            renderControlTableLabels(graphics, 82);
        } else if (activePage == PAGE_MOUSE) {
            graphics.drawString(font, Component.translatable(key("axis")), 10, 130, 0x404040, false);
            drawFittedLabel(graphics, Component.translatable(key("max_angular_speed")), 80, 130, 121, 0x404040);
            graphics.drawString(font, Component.literal("P"), 205, 130, 0x404040, false);
            graphics.drawString(font, Component.literal("D"), 290, 130, 0x404040, false);
            String[] axes = {"pitch", "roll", "yaw"};
            for (int row = 0; row < axes.length; row++) {
                graphics.drawString(font, Component.translatable(key("axis." + axes[row])), 10, 152 + row * 23, 0x404040, false);
            }
            // Labels for the five extra fields wrap to two lines within 101 pixels, left of the
            // boxes at x 115 and 290.
            for (int i = 9; i < FIELD_KEYS.length; i++) {
                int relative = i - 9;
                int column = relative % 2;
                int row = relative / 2;
                drawWrappedLabel(graphics, Component.translatable(key(FIELD_KEYS[i])), 10 + column * 175, 232 + row * 23, 101, 2, 0x404040);
            }
        } else {
            drawWrappedLabel(graphics, Component.translatable(key("camera_center_y_offset.help")), 10, 56, 340, 2, 0x404040);
            drawWrappedLabel(graphics, Component.translatable(key("mouse_target_y_offset.help")), 10, 104, 340, 2, 0x404040);
            graphics.drawString(font, Component.translatable(key("offset_preview")), 45, 153, 0xD8D8D8, false);
        }
    }

    /**
     * Draws a 270 by 148 preview on the view page only, with the aircraft crosshair fixed at the
     * centre and the target circle moved vertically by the offset as a fraction of the preview
     * height.
     */
    private void renderTargetOffsetPreview(GuiGraphics graphics) {
        int previewX = leftPos + 45;
        int previewY = topPos + 150;
        int previewWidth = 270;
        int previewHeight = 148;
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF7897A8);
        graphics.renderOutline(previewX, previewY, previewWidth, previewHeight, 0xFF30383D);
        int centerX = previewX + previewWidth / 2;
        int centerY = previewY + previewHeight / 2;
        // Faint one-pixel horizontal and vertical guide lines through the centre.
        graphics.fill(previewX + 1, centerY, previewX + previewWidth - 1, centerY + 1, 0x40808080);
        graphics.fill(centerX, previewY + 1, centerX + 1, previewY + previewHeight - 1, 0x40808080);
        // Screen y grows downward, so a positive offset lowers the circle; 0.25 gives round(0.25 *
        // 148) = 37 pixels below the centre, and the slider limit of 0.4 gives 59.
        int targetY = centerY + (int) Math.round(mouseTargetYOffset * previewHeight);
        MouseFlightControllerClient.drawAircraftCrosshairPreview(graphics, centerX, centerY);
        MouseFlightControllerClient.drawTargetCirclePreview(graphics, centerX, targetY);
    }

    /**
     * Header and axis names for the redstone page, with rows 22 pixels under the header and then
     * 23 apart.
     */
    private void renderControlTableLabels(GuiGraphics graphics, int headerY) {
        graphics.drawString(font, Component.translatable(key("axis")), 10, headerY, 0x404040, false);
        drawFittedLabel(graphics, Component.translatable(key("max_angular_speed")), 80, headerY, 121, 0x404040);
        graphics.drawString(font, Component.literal("P"), 205, headerY, 0x404040, false);
        String[] axes = {"pitch", "roll", "yaw"};
        for (int row = 0; row < axes.length; row++) {
            graphics.drawString(font, Component.translatable(key("axis." + axes[row])), 10, headerY + 22 + row * 23, 0x404040, false);
        }
    }

    private void loadServerData() {
        // Runs only once: later calls return at once, so edits made after the load are never
        // replaced by server values.
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        syncRedstoneMaxAngularVelocity = menu.isRedstoneMaxAngularVelocitySynchronized();
        // Menu slots 13, 26 and 27 hold the crosshair distance and the camera and target offsets;
        // the mouse and redstone table slots come from CONFIG_INDICES and REDSTONE_CONFIG_INDICES.
        noseCrosshairDistance = menu.getConfigDouble(13);
        if (noseCrosshairDistanceSlider != null) {
            noseCrosshairDistanceSlider.setDistance(noseCrosshairDistance);
        }
        bodyForwardFacing = BodyForwardFacing.fromControlIndex(menu.getBodyForwardIndex());
        forwardDirectionLocked = menu.isForwardDirectionLocked();
        sableCameraCenterYOffset = menu.getConfigDouble(26);
        mouseTargetYOffset = menu.getConfigDouble(27);
        // Writes the offset text under the guard flag and places the sliders, so the new text is
        // not clamped again by its responders.
        syncOffsetWidgets();
        for (int i = 0; i < fields.length; i++) {
            // Each setValue fires onConfigEdited. With sync on, that copies a max speed into the
            // redstone box, but the redstone loop just below then overwrites it with the server
            // value.
            fields[i].setValue(Double.toString(menu.getConfigDouble(CONFIG_INDICES[i])));
        }
        for (int i = 0; i < redstoneFields.length; i++) {
            redstoneFields[i].setValue(Double.toString(menu.getConfigDouble(REDSTONE_CONFIG_INDICES[i])));
        }
        // Runs after both loops so that, when synced, the redstone max speeds end up equal to the
        // mouse ones whatever the server stored for them.
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityFields();
        }
        refreshButtons();
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    /**
     * Rebuilds button labels from the current state; it also disables the forward button off the
     * mouse page or while the direction is locked.
     */
    private void refreshButtons() {
        if (defaultEnabledButton != null) {
            defaultEnabledButton.setMessage(Component.translatable(key(defaultEnabled ? "default.on" : "default.off")));
        }
        if (bodyForwardButton != null) {
            bodyForwardButton.setMessage(Component.translatable(key("forward." + bodyForwardFacing.serializedName())));
            bodyForwardButton.active = activePage == PAGE_MOUSE && !forwardDirectionLocked;
        }
        if (mouseModeButton != null) {
            mouseModeButton.setMessage(Component.translatable(key(activePage == PAGE_MOUSE ? "tab.mouse.selected" : "tab.mouse")));
        }
        if (redstoneModeButton != null) {
            redstoneModeButton.setMessage(Component.translatable(key(activePage == PAGE_REDSTONE ? "tab.redstone.selected" : "tab.redstone")));
        }
        if (viewModeButton != null) {
            viewModeButton.setMessage(Component.translatable(key(activePage == PAGE_VIEW ? "tab.view.selected" : "tab.view")));
        }
        if (syncRedstoneMaxAngularVelocityButton != null) {
            syncRedstoneMaxAngularVelocityButton.setMessage(Component.translatable(key(
                syncRedstoneMaxAngularVelocity ? "sync_max_angular_speed.on" : "sync_max_angular_speed.off")));
        }
    }

    /**
     * Applies the page visibility rules; "active" is always computed together with "visible", so
     * hidden widgets cannot take input.
     */
    private void refreshPage() {
        boolean mousePage = activePage == PAGE_MOUSE;
        boolean redstonePage = activePage == PAGE_REDSTONE;
        boolean viewPage = activePage == PAGE_VIEW;
        if (defaultEnabledButton != null) {
            defaultEnabledButton.visible = mousePage;
            defaultEnabledButton.active = mousePage;
        }
        if (bodyForwardButton != null) {
            bodyForwardButton.visible = mousePage;
            bodyForwardButton.active = mousePage && !forwardDirectionLocked;
        }
        if (noseCrosshairDistanceSlider != null) {
            noseCrosshairDistanceSlider.visible = mousePage;
            noseCrosshairDistanceSlider.active = mousePage;
        }
        for (EditBox field : fields) {
            if (field != null) {
                field.visible = mousePage;
                field.active = mousePage;
            }
        }
        for (int i = 0; i < redstoneFields.length; i++) {
            EditBox field = redstoneFields[i];
            if (field != null) {
                boolean derivativeField = isRedstoneDerivativeField(i);
                field.visible = redstonePage && !derivativeField;
                // Redstone max-speed boxes stay visible but read-only while sync is on, because
                // their text mirrors the mouse boxes.
                field.active = field.visible && (!syncRedstoneMaxAngularVelocity || !isRedstoneVelocityField(i));
            }
        }
        if (syncRedstoneMaxAngularVelocityButton != null) {
            syncRedstoneMaxAngularVelocityButton.visible = redstonePage;
            // The sync toggle and the view-page controls stay inactive until server data has
            // loaded.
            syncRedstoneMaxAngularVelocityButton.active = redstonePage && loadedServerData;
        }
        if (cameraCenterYOffsetSlider != null) {
            cameraCenterYOffsetSlider.visible = viewPage;
            cameraCenterYOffsetSlider.active = viewPage && loadedServerData;
        }
        if (mouseTargetYOffsetSlider != null) {
            mouseTargetYOffsetSlider.visible = viewPage;
            mouseTargetYOffsetSlider.active = viewPage && loadedServerData;
        }
        if (cameraCenterYOffsetField != null) {
            cameraCenterYOffsetField.visible = viewPage;
            cameraCenterYOffsetField.active = viewPage && loadedServerData;
        }
        if (mouseTargetYOffsetField != null) {
            mouseTargetYOffsetField.visible = viewPage;
            mouseTargetYOffsetField.active = viewPage && loadedServerData;
        }
        if (mouseModeButton != null) {
            // The tab of the page already shown is inactive, which marks it as the current tab.
            mouseModeButton.active = !mousePage;
        }
        if (redstoneModeButton != null) {
            redstoneModeButton.active = !redstonePage;
        }
        if (viewModeButton != null) {
            viewModeButton.active = !viewPage;
        }
        // Only the agile button is null-checked; the steady button is built in the same init, so
        // both are set together.
        if (agilePresetButton != null) {
            boolean presetsVisible = !viewPage;
            agilePresetButton.visible = presetsVisible;
            steadyPresetButton.visible = presetsVisible;
            // On the mouse page the presets sit below the crosshair slider at 102; on the redstone
            // page they take the row at 54 left empty by the hidden default and forward buttons.
            int presetY = topPos + (mousePage ? 102 : 54);
            agilePresetButton.setY(presetY);
            steadyPresetButton.setY(presetY);
        }
        refreshButtons();
        refreshGainPresetButtons();
    }

    /**
     * Only while the server reports a lock does its facing replace the local one. When unlocked, a
     * local facing change waiting to be applied is kept even if it differs from the menu. Buttons
     * are refreshed only when the lock or the facing actually changes.
     */
    private void refreshForwardDirectionLockFromMenu() {
        if (!loadedServerData) {
            return;
        }
        boolean locked = menu.isForwardDirectionLocked();
        BodyForwardFacing serverFacing = BodyForwardFacing.fromControlIndex(menu.getBodyForwardIndex());
        boolean facingChanged = locked && bodyForwardFacing != serverFacing;
        boolean lockChanged = forwardDirectionLocked != locked;
        if (facingChanged) {
            bodyForwardFacing = serverFacing;
        }
        if (lockChanged || facingChanged) {
            forwardDirectionLocked = locked;
            refreshButtons();
        }
    }

    private void refreshApplyButton() {
        if (applyButton == null) {
            return;
        }
        // Every check is joined with &=, so one unparsable box, or no server data yet, disables
        // apply; for example, "1e" throws in parseDouble, gives null and so gives false.
        boolean valid = loadedServerData;
        for (EditBox field : fields) {
            valid &= field != null && parse(field.getValue()) != null;
        }
        for (EditBox field : redstoneFields) {
            valid &= field != null && parse(field.getValue()) != null;
        }
        valid &= cameraCenterYOffsetField != null && parse(cameraCenterYOffsetField.getValue()) != null;
        valid &= mouseTargetYOffsetField != null && parse(mouseTargetYOffsetField.getValue()) != null;
        applyButton.active = valid;
    }

    private EditBox offsetField(int x, int y, String translationKey) {
        EditBox field = new EditBox(font, x, y, 64, 18, Component.translatable(translationKey));
        // Shorter limit than the table boxes (12 against 16), enough for a one-decimal offset or
        // percentage.
        field.setMaxLength(12);
        field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
        return field;
    }

    /**
     * Pushes the stored offsets into both the text boxes and the sliders; the target offset is
     * shown as a percentage, so 0.125 becomes "12.5". setOffset on each slider clamps again and
     * writes the result back to the shared offset fields.
     */
    private void syncOffsetWidgets() {
        updatingOffsetInputs = true;
        if (cameraCenterYOffsetField != null) {
            cameraCenterYOffsetField.setValue(formatOneDecimal(sableCameraCenterYOffset));
        }
        if (mouseTargetYOffsetField != null) {
            mouseTargetYOffsetField.setValue(formatOneDecimal(mouseTargetYOffset * 100.0));
        }
        updatingOffsetInputs = false;
        if (cameraCenterYOffsetSlider != null) {
            cameraCenterYOffsetSlider.setOffset(sableCameraCenterYOffset);
        }
        if (mouseTargetYOffsetSlider != null) {
            mouseTargetYOffsetSlider.setOffset(mouseTargetYOffset);
        }
    }

    /**
     * Invalid text leaves the stored offset as it was while apply turns off. Valid text is rounded
     * to a tenth and clamped, so "3.14" stores 3.1, but the box keeps the typed text.
     */
    private void onCameraCenterYOffsetEdited(String text) {
        if (updatingOffsetInputs) {
            return;
        }
        Double parsed = parse(text);
        if (parsed != null) {
            sableCameraCenterYOffset = clampCameraCenterYOffset(parsed);
            if (cameraCenterYOffsetSlider != null) {
                cameraCenterYOffsetSlider.setOffset(sableCameraCenterYOffset);
            }
        }
        refreshApplyButton();
    }

    /**
     * The box holds a percentage: "12.5" becomes 0.125 and is clamped to the block entity's
     * limits. The slider then clamps it again to its own limits of ±0.4.
     */
    private void onMouseTargetYOffsetEdited(String text) {
        if (updatingOffsetInputs) {
            return;
        }
        Double parsedPercent = parse(text);
        if (parsedPercent != null) {
            mouseTargetYOffset = Mth.clamp(parsedPercent / 100.0, MouseFlightControllerBlockEntity.MIN_MOUSE_TARGET_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_MOUSE_TARGET_Y_OFFSET);
            if (mouseTargetYOffsetSlider != null) {
                mouseTargetYOffsetSlider.setOffset(mouseTargetYOffset);
            }
        }
        refreshApplyButton();
    }

    /**
     * Called when the slider moves; the guard stops the rewritten text from re-entering
     * onCameraCenterYOffsetEdited.
     */
    private void updateCameraCenterYOffsetField() {
        if (cameraCenterYOffsetField == null) {
            return;
        }
        updatingOffsetInputs = true;
        cameraCenterYOffsetField.setValue(formatOneDecimal(sableCameraCenterYOffset));
        updatingOffsetInputs = false;
        refreshApplyButton();
    }

    private void updateMouseTargetYOffsetField() {
        if (mouseTargetYOffsetField == null) {
            return;
        }
        updatingOffsetInputs = true;
        mouseTargetYOffsetField.setValue(formatOneDecimal(mouseTargetYOffset * 100.0));
        updatingOffsetInputs = false;
        refreshApplyButton();
    }

    /**
     * Rounds to the nearest tenth before clamping, for example 2.36 → 23.6 → 24 → 2.4, and then
     * bounds it by the block entity's camera offset limits.
     */
    private static double clampCameraCenterYOffset(double value) {
        return Mth.clamp(Math.round(value * 10.0) / 10.0, MouseFlightControllerBlockEntity.MIN_SABLE_CAMERA_CENTER_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_SABLE_CAMERA_CENTER_Y_OFFSET);
    }

    private static String formatOneDecimal(double value) {
        // Locale.ROOT always uses '.' as the decimal point; a comma from another locale would fail
        // the box filter, and EditBox.setValue skips text that fails its filter.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private Button gainPresetButton(String translationKey, double[] gains, double maxRollAcceleration, int x) {
        return Button.builder(Component.translatable(translationKey), button -> applyGainPreset(gains, maxRollAcceleration))
            .bounds(x, topPos + 102, 162, 20)
            .build();
    }

    /**
     * Writes the six mouse P and D gains, the three redstone P gains and the max roll
     * acceleration. None of these are max-speed fields, so the sync copy in onConfigEdited never
     * fires here.
     */
    private void applyGainPreset(double[] gains, double maxRollAcceleration) {
        for (int i = 0; i < PRESET_GAIN_FIELD_INDICES.length; i++) {
            int fieldIndex = PRESET_GAIN_FIELD_INDICES[i];
            String value = Double.toString(gains[i]);
            fields[fieldIndex].setValue(value);
        }
        for (int i = 0; i < REDSTONE_PRESET_GAIN_FIELD_INDICES.length; i++) {
            redstoneFields[REDSTONE_PRESET_GAIN_FIELD_INDICES[i]].setValue(Double.toString(gains[REDSTONE_PRESET_GAIN_VALUE_INDICES[i]]));
        }
        fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX].setValue(Double.toString(maxRollAcceleration));
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    private void onConfigEdited(int fieldIndex, boolean redstoneField) {
        // Only mouse max-speed edits are mirrored, and only while sync is on. The switch maps 3 to
        // 3, 6 to 6 and 0 to 0, because both tables share the same layout.
        if (!redstoneField && syncRedstoneMaxAngularVelocity && isMouseVelocityField(fieldIndex)) {
            int redstoneFieldIndex = switch (fieldIndex) {
                case 3 -> 3;
                case 6 -> 6;
                default -> 0;
            };
            // The text is copied exactly as typed, even when it does not parse, so both boxes
            // become invalid together.
            redstoneFields[redstoneFieldIndex].setValue(fields[fieldIndex].getValue());
        }
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    private void syncRedstoneVelocityFields() {
        for (int fieldIndex : new int[]{0, 3, 6}) {
            // Copies the pitch, roll and yaw max-speed text; because the layouts match, the same
            // index is used on both sides.
            redstoneFields[fieldIndex].setValue(fields[fieldIndex].getValue());
        }
    }

    private static boolean isMouseVelocityField(int fieldIndex) {
        return fieldIndex == 0 || fieldIndex == 3 || fieldIndex == 6;
    }

    private static boolean isRedstoneVelocityField(int fieldIndex) {
        return fieldIndex == 0 || fieldIndex == 3 || fieldIndex == 6;
    }

    private static boolean isRedstoneDerivativeField(int fieldIndex) {
        return fieldIndex == 2 || fieldIndex == 5 || fieldIndex == 8;
    }

    /**
     * A preset button is disabled when every value it would set already equals the box contents,
     * and on the view page or before server data has loaded.
     */
    private void refreshGainPresetButtons() {
        if (agilePresetButton == null || steadyPresetButton == null) {
            return;
        }
        boolean presetsAvailable = activePage != PAGE_VIEW && loadedServerData;
        agilePresetButton.active = presetsAvailable && !matchesGainPreset(AGILE_GAINS, AGILE_MAX_ROLL_ACCELERATION);
        steadyPresetButton.active = presetsAvailable && !matchesGainPreset(STEADY_GAINS, STEADY_MAX_ROLL_ACCELERATION);
    }

    /**
     * Exact comparison after parsing, so "5" and "5.0" both match 5.0. Max speeds, redstone D
     * boxes and other fields are not checked. A null box or unparsable text counts as no match.
     */
    private boolean matchesGainPreset(double[] gains, double maxRollAcceleration) {
        for (int i = 0; i < PRESET_GAIN_FIELD_INDICES.length; i++) {
            int fieldIndex = PRESET_GAIN_FIELD_INDICES[i];
            Double mouseValue = fields[fieldIndex] == null ? null : parse(fields[fieldIndex].getValue());
            if (mouseValue == null || Double.compare(mouseValue, gains[i]) != 0) {
                return false;
            }
        }
        for (int i = 0; i < REDSTONE_PRESET_GAIN_FIELD_INDICES.length; i++) {
            int fieldIndex = REDSTONE_PRESET_GAIN_FIELD_INDICES[i];
            Double redstoneValue = redstoneFields[fieldIndex] == null ? null : parse(redstoneFields[fieldIndex].getValue());
            if (redstoneValue == null || Double.compare(redstoneValue, gains[REDSTONE_PRESET_GAIN_VALUE_INDICES[i]]) != 0) {
                return false;
            }
        }
        Double rollAcceleration = fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX] == null
            ? null
            : parse(fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX].getValue());
        return rollAcceleration != null && Double.compare(rollAcceleration, maxRollAcceleration) == 0;
    }

    /**
     * Returns without sending if any box fails to parse; the apply button is normally already
     * disabled in that case.
     */
    private void apply() {
        double[] values = new double[fields.length];
        double[] redstoneValues = new double[redstoneFields.length];
        for (int i = 0; i < fields.length; i++) {
            Double value = parse(fields[i].getValue());
            if (value == null) {
                return;
            }
            values[i] = value;
        }
        for (int i = 0; i < redstoneFields.length; i++) {
            Double value = parse(redstoneFields[i].getValue());
            if (value == null) {
                return;
            }
            redstoneValues[i] = value;
        }
        Double cameraOffsetInput = parse(cameraCenterYOffsetField.getValue());
        Double targetOffsetPercentInput = parse(mouseTargetYOffsetField.getValue());
        if (cameraOffsetInput == null || targetOffsetPercentInput == null) {
            return;
        }
        // The offsets are parsed again from their text boxes rather than taken from the slider
        // state, and the target percentage is clamped only to the block entity's bounds here.
        sableCameraCenterYOffset = clampCameraCenterYOffset(cameraOffsetInput);
        mouseTargetYOffset = Mth.clamp(targetOffsetPercentInput / 100.0, MouseFlightControllerBlockEntity.MIN_MOUSE_TARGET_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_MOUSE_TARGET_Y_OFFSET);
        // Argument order differs from field order: P and D per axis go pitch, yaw, roll, then the
        // five extra fields, the crosshair distance, and max speeds pitch, yaw, roll; the redstone
        // values follow the same pattern. Menu slots 0 and 1 are sent back unchanged. Every
        // position must match the payload's constructor.
        PacketDistributor.sendToServer(new SetMouseFlightControllerConfigPayload(
            menu.getBlockPos(),
            defaultEnabled,
            bodyForwardFacing.controlIndex(),
            menu.getConfigDouble(0),
            menu.getConfigDouble(1),
            values[1],
            values[2],
            values[7],
            values[8],
            values[4],
            values[5],
            values[9],
            values[10],
            values[11],
            values[12],
            values[13],
            noseCrosshairDistance,
            values[0],
            values[6],
            values[3],
            redstoneValues[1],
            redstoneValues[2],
            redstoneValues[7],
            redstoneValues[8],
            redstoneValues[4],
            redstoneValues[5],
            redstoneValues[0],
            redstoneValues[6],
            redstoneValues[3],
            sableCameraCenterYOffset,
            mouseTargetYOffset,
            syncRedstoneMaxAngularVelocity
        ));
        // The screen closes right after sending; nothing waits for the server to confirm the
        // change.
        onClose();
    }

    /**
     * Maps offsets from -16 to 16 onto the slider range 0 to 1 and writes the outer
     * sableCameraCenterYOffset field directly.
     */
    private final class CameraCenterYOffsetSlider extends AbstractSliderButton {
        private static final double MIN = -16.0;
        private static final double MAX = 16.0;

        private CameraCenterYOffsetSlider(int x, int y, int width, int height) {
            // The starting position comes from the current offset, so offset 0 gives 0.5 and the
            // knob starts in the middle.
            super(x, y, width, height, Component.empty(), (sableCameraCenterYOffset - MIN) / (MAX - MIN));
            updateMessage();
        }

        private void setOffset(double offset) {
            sableCameraCenterYOffset = clampCameraCenterYOffset(offset);
            this.value = (sableCameraCenterYOffset - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }

            // One scroll notch moves the offset by 0.1: the value changes by 0.1 / 32 = 0.003125,
            // which applyValue turns into, for example, 0.0 → 0.1.
            value = Mth.clamp(value + scrollY * 0.1 / (MAX - MIN), 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("camera_center_y_offset"), formatOneDecimal(sableCameraCenterYOffset)));
        }

        @Override
        protected void applyValue() {
            // The offset is snapped to a tenth and the knob is moved to that snapped point; for
            // example, value 0.51 gives 0.32, which rounds to 0.3, and the value becomes 0.509375.
            sableCameraCenterYOffset = clampCameraCenterYOffset(MIN + value * (MAX - MIN));
            this.value = (sableCameraCenterYOffset - MIN) / (MAX - MIN);
            updateCameraCenterYOffsetField();
        }
    }

    /**
     * Maps target offsets from -0.4 to 0.4 onto 0 to 1; the label and text box show this as a
     * percentage between -40 and 40.
     */
    private final class MouseTargetYOffsetSlider extends AbstractSliderButton {
        private static final double MIN = -0.4;
        private static final double MAX = 0.4;

        private MouseTargetYOffsetSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), (mouseTargetYOffset - MIN) / (MAX - MIN));
            updateMessage();
        }

        private void setOffset(double offset) {
            mouseTargetYOffset = Mth.clamp(offset, MIN, MAX);
            this.value = (mouseTargetYOffset - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }

            // One notch moves the offset by 0.001, which is 0.1 percent, so the value changes by
            // 0.001 / 0.8 per notch.
            value = Mth.clamp(value + scrollY * 0.001 / (MAX - MIN), 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("mouse_target_y_offset"), formatOneDecimal(mouseTargetYOffset * 100.0)));
        }

        @Override
        protected void applyValue() {
            // Rounds to thousandths, which is one decimal place in the percentage shown in the
            // text box.
            mouseTargetYOffset = Mth.clamp(Math.round((MIN + value * (MAX - MIN)) * 1000.0) / 1000.0, MIN, MAX);
            this.value = (mouseTargetYOffset - MIN) / (MAX - MIN);
            updateMouseTargetYOffsetField();
        }
    }

    /**
     * Distance from 0 to 1024 on a linear slider. Unlike the offset sliders, it has no text box to
     * keep in step.
     */
    private final class NoseCrosshairDistanceSlider extends AbstractSliderButton {
        private static final double MAX_DISTANCE = 1024.0;

        private NoseCrosshairDistanceSlider(int x, int y, int width, int height) {
            // Before server data loads, this is 64 / 1024 = 0.0625.
            super(x, y, width, height, Component.empty(), noseCrosshairDistance / MAX_DISTANCE);
            updateMessage();
        }

        private void setDistance(double distance) {
            noseCrosshairDistance = Mth.clamp(distance, 0.0, MAX_DISTANCE);
            this.value = noseCrosshairDistance / MAX_DISTANCE;
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }

            // One scroll notch changes the distance by 1, since the value moves by 1 / 1024.
            value = Mth.clamp(value + scrollY / MAX_DISTANCE, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("crosshair_distance"), Math.round(noseCrosshairDistance)));
        }

        @Override
        protected void applyValue() {
            // Stores whole numbers only; no clamp is needed because the slider keeps its value
            // between 0 and 1.
            noseCrosshairDistance = Math.round(value * MAX_DISTANCE);
        }
    }

    private static String key(String suffix) {
        // Every label and message on this screen takes its translation key from this prefix.
        return "screen.create_flight_control.mouse_flight_controller." + suffix;
    }

    /**
     * Returns null for empty or unparsable text and for non-finite results, so "1e999", which
     * parses to infinity, is treated as invalid.
     */
    private static Double parse(String text) {
        try {
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Character-level check only, so partial entries such as "-", "1e" or empty text pass while
     * typing; parse later decides whether the number is usable.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (!Character.isDigit(character) && character != '.' && character != '-'
                && character != '+' && character != 'e' && character != 'E') {
                return false;
            }
        }
        return true;
    }
}

/*
 * Edits an altitude hold block's settings on the client: P and D gains, a gain preset slider, a
 * three-way mode, a capture delay, a preset altitude step, a target altitude and a default-enabled
 * flag. Nothing is editable until the menu reports server data; loadValuesFromMenuIfReady then
 * copies that data into the widgets once, checked from init and every container tick. Edits are
 * kept in widgets and draft string fields, and validation outlines, tooltips and the confirm
 * button's state are all derived from them. Confirming validates the drafts, sends a
 * SetAltitudeHoldGainsPayload to the server and closes the screen. While the preset slider is
 * interacting, it takes mouse and key input and suppresses other tooltips.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AltitudeHoldMenu;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.network.SetAltitudeHoldGainsPayload;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AltitudeHoldScreen extends AdaptiveContainerScreen<AltitudeHoldMenu> {

    private static final int TITLE_COLOR = 0x592424;
    private static final int VALUE_COLOR = 0xffffff;
    private static final int DISABLED_VALUE_COLOR = 0x909090;
    private static final int INVALID_OUTLINE_COLOR = 0xffff5555;
    /**
     * Preset ids match currentGainPreset's results; the slider's option index is the id minus
     * PRESET_WEAK, so custom maps to -1.
     */
    private static final int PRESET_CUSTOM = 0;
    private static final int PRESET_WEAK = 1;
    private static final int PRESET_MEDIUM = 2;
    private static final int PRESET_STRONG = 3;
    private static final double WEAK_KP = 10.0;
    private static final double WEAK_KD = 5.0;
    private static final double MEDIUM_KP = 50.0;
    private static final double MEDIUM_KD = 10.0;
    private static final double STRONG_KP = 100.0;
    private static final double STRONG_KD = 20.0;

    private EditBox kpBox;
    private EditBox kdBox;
    private EditBox holdCurrentCaptureDelayBox;
    private EditBox presetAltitudeStepBox;
    private EditBox altitudeBox;
    private BrassPresetSlider presetInput;
    private SelectionScrollInput modeInput;
    private IconButton flipDefaultButton;
    private IconButton confirmButton;
    /**
     * Local copies of the server settings; the flag and mode reach the server only through apply.
     */
    private boolean defaultEnabled = false;
    private int altitudeMode = 0;
    /**
     * Whether the block already had a set altitude when loaded; apply keeps it when no new
     * altitude is typed.
     */
    private boolean hasSetAltitude = false;
    /**
     * Becomes true once and stays true; it gates editing, outlines and label colors.
     */
    private boolean loadedServerData = false;
    /**
     * Draft text of the edit boxes, kept in fields so it survives widget rebuilds and mode
     * switches.
     */
    private String holdCurrentCaptureDelayInput = "";
    private String presetAltitudeStepInput = "";
    private String presetAltitudeInput = "";

    public AltitudeHoldScreen(AltitudeHoldMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 182;
        this.imageHeight = 155;
        this.titleLabelX = 3;
        this.titleLabelY = 3;
    }

    @Override
    protected void init() {
        // The boxes are non-null only when init runs again on an existing screen, for example
        // after a resize, so the typed drafts must be carried into the new widgets.
        boolean restoreDraft = kpBox != null
            && kdBox != null
            && holdCurrentCaptureDelayBox != null
            && presetAltitudeStepBox != null
            && altitudeBox != null;
        // The gain boxes have no draft fields, so their text is read here before the boxes are
        // replaced.
        String draftKp = restoreDraft ? kpBox.getValue() : "";
        String draftKd = restoreDraft ? kdBox.getValue() : "";
        if (restoreDraft) {
            captureDraftInputs();
        }
        super.init();
        // Gain boxes only restrict characters; whether the text is a finite number is decided
        // later by parseFinite.
        this.kpBox = createValueBox(22, 23, 29, 16,
            Component.literal("P"), AltitudeHoldScreen::isNumberCandidate,
            value -> onGainEdited());
        this.kdBox = createValueBox(71, 23, 29, 16,
            Component.literal("D"), AltitudeHoldScreen::isNumberCandidate,
            value -> onGainEdited());

        // The slider reports a zero-based option index, so adding 1 maps option 0 to PRESET_WEAK,
        // 1 to MEDIUM and 2 to STRONG.
        this.presetInput = new BrassPresetSlider(
            leftPos + 119,
            topPos + 24,
            AltitudeHoldGuiTextures.TEXTURE,
            new BrassPresetSlider.Atlas(209, 237, 216, 226, 130, 24),
            Component.translatable("screen.create_flight_control.common.preset.label"),
            List.of(
                new BrassPresetSlider.Option(
                    Component.translatable("screen.create_flight_control.common.preset.weak"),
                    230, 191),
                new BrassPresetSlider.Option(
                    Component.translatable("screen.create_flight_control.common.preset.medium"),
                    230, 206),
                new BrassPresetSlider.Option(
                    Component.translatable("screen.create_flight_control.common.preset.strong"),
                    230, 221)),
            Component.translatable("screen.create_flight_control.common.preset.custom"),
            Component.translatable("screen.create_flight_control.common.preset.hold_hint"),
            button -> Component.translatable(
                "screen.create_flight_control.common.preset.release_hint",
                Component.translatable(button == 1 ? "key.mouse.right" : "key.mouse.left")),
            Component.translatable("screen.create_flight_control.common.preset.keyboard_hint"),
            selection -> selectGainPreset(selection + 1), this::queueTopLayerTooltip);
        // Options are added in mode order 0, 1, 2, so the selector's state index equals the
        // altitude mode.
        this.modeInput = new ConsumingSelectionScrollInput(leftPos + 54, topPos + 50, 108, 18);
        this.modeInput.forOptions(List.of(
            modeFullLabel(0),
            modeFullLabel(1),
            modeFullLabel(2)));
        this.modeInput.titled(
            Component.translatable("screen.create_flight_control.altitude_hold.mode"));
        this.modeInput.calling(this::selectMode);
        // This box shares its position with altitudeBox; refreshModeDependentInputs shows only one
        // of them depending on the mode.
        this.holdCurrentCaptureDelayBox = createValueBox(56, 75, 28, 16,
            Component.translatable("screen.create_flight_control.altitude_hold.capture_delay_seconds"),
            AltitudeHoldScreen::isNonNegativeNumberCandidate, value -> {
                holdCurrentCaptureDelayInput = value;
                updateWidgetAvailability();
            });
        this.presetAltitudeStepBox = createValueBox(56, 97, 28, 16,
            Component.translatable("screen.create_flight_control.altitude_hold.preset_altitude_step"),
            AltitudeHoldScreen::isNonNegativeNumberCandidate, value -> {
                presetAltitudeStepInput = value;
                updateWidgetAvailability();
            });
        // Built through configureValueBox directly because it needs the compact rendering subclass
        // rather than a plain CenteredEditBox.
        this.altitudeBox = configureValueBox(
            new CompactAltitudeEditBox(font, leftPos + 56, topPos + 75, 28, 16,
                Component.translatable("screen.create_flight_control.altitude_hold.target_altitude")),
            AltitudeHoldScreen::isPlainNumberCandidate, value -> {
                // In other modes refreshLiveTargetAltitude writes the live target into this box,
                // and only typed values in a set-altitude mode may become the draft.
                if (AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
                    presetAltitudeInput = value;
                }
                updateWidgetAvailability();
            });

        this.flipDefaultButton = new DeferredTooltipIconButton(leftPos + 120, topPos + 131, AllIcons.I_FLIP);
        flipDefaultButton.withCallback(() -> {
            // Only toggles the local flag and tooltip; the server sees it when apply sends the
            // payload.
            defaultEnabled = !defaultEnabled;
            refreshDefaultState();
        });

        this.confirmButton = new DeferredTooltipIconButton(leftPos + 149, topPos + 131, AllIcons.I_CONFIRM);
        confirmButton.withCallback(this::apply);
        confirmButton.setToolTip(Component.translatable("screen.create_flight_control.common.apply"));

        addRenderableWidget(kpBox);
        addRenderableWidget(kdBox);
        addRenderableWidget(presetInput);
        addRenderableWidget(modeInput);
        addRenderableWidget(holdCurrentCaptureDelayBox);
        addRenderableWidget(presetAltitudeStepBox);
        addRenderableWidget(altitudeBox);
        addRenderableWidget(flipDefaultButton);
        addRenderableWidget(confirmButton);
        // Drafts are restored after the new boxes exist and before the refresh calls, so presets,
        // visibility and availability are computed from the restored text.
        if (restoreDraft) {
            kpBox.setValue(draftKp);
            kdBox.setValue(draftKd);
            holdCurrentCaptureDelayBox.setValue(holdCurrentCaptureDelayInput);
            presetAltitudeStepBox.setValue(presetAltitudeStepInput);
        }
        refreshSelectorStates();
        refreshDefaultState();
        refreshModeDependentInputs();

        // Runs after every widget is created because it writes into the boxes and refreshes the
        // selectors.
        loadValuesFromMenuIfReady();
        refreshLiveTargetAltitude();
        updateWidgetAvailability();
    }

    /**
     * Left empty so no box takes keyboard focus when the screen opens.
     */
    @Override
    protected void setInitialFocus() {
    }

    private EditBox createValueBox(int x, int y, int width, int height, Component label,
        Predicate<String> filter, Consumer<String> response) {
        EditBox box = new CenteredEditBox(font, leftPos + x, topPos + y, width, height, label);
        return configureValueBox(box, filter, response);
    }

    private EditBox configureValueBox(EditBox box, Predicate<String> filter,
        Consumer<String> response) {
        box.setBordered(false);
        // Caps the text at 24 characters, which also bounds what parseFinite and the tooltips see.
        box.setMaxLength(24);
        box.setFilter(filter);
        // Colors carry a full alpha byte; the grey uneditable color is used until server data
        // arrives or when the mode disables a box.
        box.setTextColor(0xFFE8E8E8);
        box.setTextColorUneditable(0xFF909090);
        box.setResponder(response);
        return box;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        presetInput.tick();
        modeInput.tick();
        // Server data can arrive after the screen opens, so loading is retried each tick until it
        // succeeds once.
        loadValuesFromMenuIfReady();
        refreshLiveTargetAltitude();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the preset popup is interacting, clicks are swallowed so no widget underneath
        // reacts.
        if (presetInput.isInteracting()) {
            return true;
        }
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        // Clicking anywhere outside the focused edit box drops its focus; the test uses
        // coordinates converted with adaptiveMouseX and adaptiveMouseY.
        if (getFocused() instanceof EditBox focused
            && !focused.isMouseOver(logicalMouseX, logicalMouseY)) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void layoutPresetPopup() {
        // Bounds the popup to the screen minus an 8-unit margin on each side, converted into the
        // same coordinate space as the slider.
        presetInput.layoutPopup(font, adaptiveMouseX(8.0), adaptiveMouseY(8.0),
            adaptiveMouseX(width - 8), adaptiveMouseY(height - 8));
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release and drag events go to the slider while it interacts; once the interaction ends,
        // the screen's dragging state is cleared so later drags reach normal widgets.
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            boolean consumed = presetInput.mouseReleased(adaptiveMouseX(mouseX),
                adaptiveMouseY(mouseY), button);
            if (!presetInput.isInteracting()) {
                setDragging(false);
            }
            return consumed;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX,
        double dragY) {
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            return presetInput.mouseDragged(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY),
                button, dragX, dragY);
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Scrolling is swallowed during slider interaction so the mode selector cannot change
     * underneath the popup.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (presetInput.isInteracting()) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys go to the slider while it interacts, which lets keyboard selection finish or cancel
        // the popup.
        if (presetInput.isInteracting()) {
            boolean consumed = presetInput.keyPressed(keyCode, scanCode, modifiers);
            if (!presetInput.isInteracting()) {
                setDragging(false);
            }
            return consumed;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The popup is drawn over everything else, and normal and data tooltips are skipped while
        // it is open.
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            renderInAdaptiveSpace(graphics, mouseX, mouseY,
                (g, logicalMouseX, logicalMouseY) -> presetInput.renderPopup(g, logicalMouseX,
                    partialTick));
        } else {
            renderTooltip(graphics, mouseX, mouseY);
            queueDataTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        AltitudeHoldGuiTextures.renderBackground(graphics, leftPos, topPos, defaultEnabled);
        // Outline rectangles are one unit larger than the boxes so the red border surrounds the
        // text area.
        renderValidationOutline(graphics, kpBox, 21, 22, 33, 18, false);
        renderValidationOutline(graphics, kdBox, 70, 22, 33, 18, false);
        // Capture delay is checked only in mode 0 and the step only in mode 1, matching where
        // updateWidgetAvailability lets each box be edited.
        if (altitudeMode == 0) {
            renderValidationOutline(graphics, holdCurrentCaptureDelayBox, 54, 74, 34, 18, true);
        }
        if (altitudeMode == 1) {
            renderValidationOutline(graphics, presetAltitudeStepBox, 54, 96, 34, 18, true);
        }
        // Checked directly rather than through renderValidationOutline because a blank altitude is
        // allowed and means no new target.
        if (AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
            && !presetAltitudeInput.isBlank()
            && parseFinite(presetAltitudeInput) == null) {
            graphics.renderOutline(leftPos + 54, topPos + 74, 34, 18, INVALID_OUTLINE_COLOR);
        }
    }

    /**
     * Marks a box red when its text is not a finite number or, with require_non_negative, is
     * negative; && binds tighter than ||, so the sign test applies only to parsed values.
     */
    private void renderValidationOutline(GuiGraphics graphics, EditBox box, int x, int y,
        int width, int height, boolean require_non_negative) {
        // Skipped before server data arrives so the initially empty boxes are not flagged.
        if (!loadedServerData) {
            return;
        }
        Double value = parseFinite(box.getValue());
        if (value == null || require_non_negative && value < 0.0) {
            graphics.renderOutline(leftPos + x, topPos + y, width, height,
                INVALID_OUTLINE_COLOR);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label positions are relative to the screen's origin.
        drawCenteredFit(graphics, title, 3, 1, 168, 14,
            TITLE_COLOR, false);
        drawCenteredFit(graphics,
            Component.translatable("screen.create_flight_control.altitude_hold.mode"),
            16, 51, 36, 16, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactModeLabel(), 56, 51, 95, 16,
            VALUE_COLOR, true);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        drawCenteredFit(graphics, Component.translatable(usesSetAltitude
            ? "screen.create_flight_control.altitude_hold.target_altitude.compact"
            : "screen.create_flight_control.altitude_hold.capture_delay.compact"),
            16, 75, 36, 16, VALUE_COLOR, true);
        drawCenteredFit(graphics, Component.translatable(
            "screen.create_flight_control.altitude_hold.preset_altitude_step.compact"),
            16, 97, 36, 16, altitudeMode == 1
                ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        // In modes without a set altitude the box area shows the server's live target instead, or
        // "--" until data loads.
        if (!usesSetAltitude) {
            drawCenteredFit(graphics, loadedServerData
                ? compactAltitude(menu.getDisplayedTargetAltitude())
                    : Component.literal("--"),
                123, 81, 23, 12, loadedServerData ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        }
        // Current altitude appears only when the menu has one and it is finite; otherwise "--" in
        // the disabled color.
        drawCenteredFit(graphics, loadedServerData
            && menu.hasDisplayedAltitude()
            && Double.isFinite(menu.getDisplayedAltitude())
                ? compactAltitude(menu.getDisplayedAltitude())
                : Component.literal("--"),
            123, 97, 23, 12,
            loadedServerData && menu.hasDisplayedAltitude()
                ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        drawCenteredFit(graphics, compactDefaultEnabledLabel(), 31, 132, 88, 17,
            TITLE_COLOR, true);
    }

    /**
     * Centers text in a rectangle, shrinking it to fit but never enlarging it. Example: width 36
     * and text width 68 give scale 34/68 = 0.5; with lineHeight 9 and height 16 the top offset is
     * (16 - 4.5) / 2 = 5.75.
     */
    private void drawCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width,
        int height, int color, boolean shadow) {
        // Math.max keeps an empty string from causing a division by zero.
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1.0f, (width - 2.0f) / textWidth);
        float scaledHeight = font.lineHeight * scale;
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2.0f,
            y + (height - scaledHeight) / 2.0f, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        // Drawing at minus half the unscaled width after the scaled translate centers the text on
        // x + width / 2.
        graphics.drawString(font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * Hit areas are tested in GUI-relative coordinates in this order and the first match wins; the
     * altitude readout area only counts when the mode has no set altitude, since the target then
     * appears there.
     */
    private void queueDataTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        renderInAdaptiveSpace(graphics, mouseX, mouseY,
            (g, logicalMouseX, logicalMouseY) -> {
                int x = logicalMouseX - leftPos;
                int y = logicalMouseY - topPos;
                Component tooltip = null;
                if (isInside(x, y, 15, 74, 73, 18)) {
                    tooltip = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                        ? targetAltitudeTooltip()
                        : numericTooltip(
                        "screen.create_flight_control.altitude_hold.capture_delay_seconds",
                        holdCurrentCaptureDelayInput, null);
                } else if (isInside(x, y, 15, 96, 73, 18)) {
                    tooltip = numericTooltip(
                        "screen.create_flight_control.altitude_hold.preset_altitude_step",
                        presetAltitudeStepInput, null);
                } else if (!AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                    && isInside(x, y, 113, 80, 35, 14)) {
                    tooltip = targetAltitudeTooltip();
                } else if (isInside(x, y, 113, 96, 35, 14)) {
                    tooltip = currentAltitudeTooltip();
                }
                if (tooltip != null) {
                    setTooltipForNextRenderPass(tooltip);
                }
            });
    }

    /**
     * Blank or null text shows "--"; a unit is appended only when one is given and the raw text
     * parses, and every current caller passes null.
     */
    private Component numericTooltip(String label_key, String raw_value, String unit_key) {
        String value = raw_value == null || raw_value.isBlank() ? "--" : raw_value;
        MutableComponent tooltip = Component.translatable(label_key).append(": ").append(value);
        if (unit_key != null && parseFinite(raw_value) != null) {
            tooltip.append(" ").append(Component.translatable(unit_key));
        }
        return tooltip;
    }

    private Component targetAltitudeTooltip() {
        // Set-altitude modes describe the typed draft; other modes describe the server's live
        // target, or nothing before data loads.
        Double target = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
            ? parseFinite(presetAltitudeInput)
            : loadedServerData ? menu.getDisplayedTargetAltitude() : null;
        MutableComponent tooltip = Component.translatable(
            "screen.create_flight_control.altitude_hold.target_altitude").append(": ");
        if (target != null && Double.isFinite(target)) {
            return tooltip.append(formatDetailedAltitude(target)).append(" ")
                .append(Component.translatable(
                    "screen.create_flight_control.common.unit.blocks.short"));
        }
        // When no finite target exists, the raw draft is echoed so an unparsable entry is still
        // visible, or "--" when blank.
        return tooltip.append(presetAltitudeInput.isBlank() ? "--" : presetAltitudeInput);
    }

    private Component currentAltitudeTooltip() {
        if (loadedServerData && menu.hasDisplayedAltitude()
            && Double.isFinite(menu.getDisplayedAltitude())) {
            return Component.translatable(
                "goggle.create_flight_control.altitude_hold.current_altitude").append(": ")
                .append(formatDetailedAltitude(menu.getDisplayedAltitude()))
                .append(" ")
                .append(Component.translatable(
                    "screen.create_flight_control.common.unit.blocks.short"));
        }
        return Component.translatable("goggle.create_flight_control.altitude_hold.no_altitude");
    }

    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        // Left and top edges are inside and right and bottom edges are outside.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private void apply() {
        // Box text is copied into the draft fields first, so the checks below see exactly what is
        // on screen.
        captureDraftInputs();
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        Double holdCurrentCaptureDelaySeconds = parseFinite(holdCurrentCaptureDelayInput);
        Double presetAltitudeStep = parseFinite(presetAltitudeStepInput);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        boolean altitudeProvided = usesSetAltitude && !presetAltitudeInput.isBlank();
        Double presetAltitude = altitudeProvided ? parseFinite(presetAltitudeInput) : null;
        // Mirrors the confirm button rule: gains must be finite, delay and step finite and
        // non-negative, and a typed altitude must parse; a blank altitude is allowed. On failure
        // nothing is sent.
        if (kp == null || kd == null || holdCurrentCaptureDelaySeconds == null
            || holdCurrentCaptureDelaySeconds < 0.0
            || presetAltitudeStep == null || presetAltitudeStep < 0.0
            || altitudeProvided && presetAltitude == null) {
            updateWidgetAvailability();
            return;
        }
        // With no new altitude typed, the menu's stored preset altitude is sent unchanged.
        if (presetAltitude == null) {
            presetAltitude = menu.getPresetAltitude();
        }
        // Gains are sent as absolute values, so "-50" is sent as 50; the set-altitude flag becomes
        // true when an altitude was typed in a set-altitude mode and otherwise keeps the loaded
        // value.
        PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(
            menu.getBlockPos(),
            Math.abs(kp),
            Math.abs(kd),
            defaultEnabled,
            altitudeMode,
            usesSetAltitude
                ? altitudeProvided || hasSetAltitude
                : hasSetAltitude,
            presetAltitude,
            holdCurrentCaptureDelaySeconds,
            presetAltitudeStep));
        onClose();
    }

    private void loadValuesFromMenuIfReady() {
        // One-shot load: later ticks return immediately, so server updates never overwrite the
        // user's edits.
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        loadedServerData = true;
        // Gains use Double.toString, for example 50.0, while the other fields use formatNumber,
        // which drops a zero fraction.
        kpBox.setValue(Double.toString(menu.getKp()));
        kdBox.setValue(Double.toString(menu.getKd()));
        defaultEnabled = menu.getDefaultEnabled();
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(menu.getMode());
        hasSetAltitude = menu.hasSetAltitude();
        holdCurrentCaptureDelayInput = formatNumber(
            menu.getHoldCurrentCaptureDelaySeconds());
        presetAltitudeStepInput = formatNumber(
            menu.getPresetAltitudeStep());
        // An empty draft means no set altitude, which apply treats as keeping the stored one.
        presetAltitudeInput = hasSetAltitude
            ? formatNumber(menu.getPresetAltitude())
            : "";
        holdCurrentCaptureDelayBox.setValue(holdCurrentCaptureDelayInput);
        presetAltitudeStepBox.setValue(presetAltitudeStepInput);
        refreshSelectorStates();
        refreshDefaultState();
        refreshModeDependentInputs();
        updateWidgetAvailability();
    }

    private void applyGainPreset(double kp, double kd) {
        kpBox.setValue(formatNumber(kp));
        kdBox.setValue(formatNumber(kd));
        refreshGainPresetState();
    }

    private void onGainEdited() {
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    /**
     * Compares absolute values exactly, so -50 and -10 also count as the medium preset, consistent
     * with apply sending absolute gains.
     */
    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        return kp != null && kd != null
            && Double.compare(Math.abs(kp), presetKp) == 0
            && Double.compare(Math.abs(kd), presetKd) == 0;
    }

    /**
     * Accepts only digits, '.', '+', '-', 'e' and 'E' in any order, so partial input such as "-"
     * or "1e" can be typed; parseFinite decides validity.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e'
                && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows a sign only as the first character and at most one dot, with no exponent. Example:
     * "-12.5" passes, "1-2" and "1.2.3" are rejected.
     */
    private static boolean isPlainNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                continue;
            }
            if (c == '.') {
                if (seenDot) {
                    return false;
                }
                seenDot = true;
            } else if ((c != '-' && c != '+') || i != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only digits and a single dot are accepted, so a sign cannot be typed at all.
     */
    private static boolean isNonNegativeNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                continue;
            }
            if (c != '.' || seenDot) {
                return false;
            }
            seenDot = true;
        }
        return true;
    }

    /**
     * Returns null for unparsable text, including the empty string, and for NaN or infinite
     * results, so callers test only for null.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String formatNumber(double value) {
        // Whole values print without a fraction: 50.0 becomes "50", while 2.5 stays "2.5".
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    private void captureDraftInputs() {
        if (holdCurrentCaptureDelayBox != null) {
            holdCurrentCaptureDelayInput = holdCurrentCaptureDelayBox.getValue();
        }
        if (presetAltitudeStepBox != null) {
            presetAltitudeStepInput = presetAltitudeStepBox.getValue();
        }
        // The altitude box counts as a draft only in set-altitude modes; otherwise it holds the
        // live target mirrored from the menu.
        if (altitudeBox != null && AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
            presetAltitudeInput = altitudeBox.getValue();
        }
    }

    private void selectGainPreset(int preset) {
        // Before data loads the slider is snapped back to match the boxes instead of applying a
        // preset.
        if (!loadedServerData) {
            refreshGainPresetState();
            return;
        }
        switch (preset) {
            case PRESET_WEAK -> applyGainPreset(WEAK_KP, WEAK_KD);
            case PRESET_MEDIUM -> applyGainPreset(MEDIUM_KP, MEDIUM_KD);
            case PRESET_STRONG -> applyGainPreset(STRONG_KP, STRONG_KD);
            // The custom id and any unknown id just resync the slider with the current box text.
            default -> refreshGainPresetState();
        }
    }

    private void selectMode(int mode) {
        // Before data loads the selector is reset to the current mode so it cannot show an
        // unapplied choice.
        if (!loadedServerData) {
            modeInput.setState(altitudeMode);
            return;
        }
        // Drafts are captured while the old mode is still set, because that mode decides whether
        // the altitude box holds a draft.
        captureDraftInputs();
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(mode);
        refreshModeDependentInputs();
        updateWidgetAvailability();
    }

    private void refreshSelectorStates() {
        // Guards against calls made before the selectors are constructed.
        if (presetInput == null || modeInput == null) {
            return;
        }
        refreshGainPresetState();
        modeInput.setState(AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode));
    }

    private void refreshGainPresetState() {
        if (presetInput != null) {
            // Example: kp 50 and kd 10 give PRESET_MEDIUM, which is 2, so the slider selects index
            // 1; a custom pair selects -1.
            presetInput.setSelected(currentGainPreset() - PRESET_WEAK);
        }
    }

    private void refreshDefaultState() {
        if (flipDefaultButton != null) {
            flipDefaultButton.setToolTip(defaultEnabledFullLabel());
        }
    }

    private void refreshModeDependentInputs() {
        if (altitudeBox == null) {
            return;
        }
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        altitudeBox.visible = usesSetAltitude;
        holdCurrentCaptureDelayBox.visible = !usesSetAltitude;
        // The draft is copied back into the visible box because in other modes that box held the
        // live target.
        if (usesSetAltitude && !altitudeBox.getValue().equals(presetAltitudeInput)) {
            altitudeBox.setValue(presetAltitudeInput);
        }
        // Focus is cleared from any box that is hidden or locked in the new mode so keystrokes do
        // not go to it.
        if ((getFocused() == holdCurrentCaptureDelayBox
            && altitudeMode != 0)
            || (getFocused() == presetAltitudeStepBox
            && altitudeMode != 1)
            || (getFocused() == altitudeBox && !usesSetAltitude)) {
            setFocused(null);
        }
    }

    /**
     * In modes without a set altitude, the hidden altitude box mirrors the server's live target;
     * comparing first avoids rewriting the same text every tick.
     */
    private void refreshLiveTargetAltitude() {
        if (!loadedServerData || altitudeBox == null
            || AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
            return;
        }
        String liveTarget = formatNumber(menu.getDisplayedTargetAltitude());
        if (!altitudeBox.getValue().equals(liveTarget)) {
            altitudeBox.setValue(liveTarget);
        }
    }

    private void updateWidgetAvailability() {
        // Responders can fire before every widget is assigned, so this returns early until then.
        if (kpBox == null || presetInput == null || modeInput == null
            || presetAltitudeStepBox == null || flipDefaultButton == null
            || confirmButton == null) {
            return;
        }
        int mode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode);
        kpBox.setEditable(loadedServerData);
        kdBox.setEditable(loadedServerData);
        presetInput.active = loadedServerData;
        modeInput.active = loadedServerData;
        holdCurrentCaptureDelayBox.setEditable(
            loadedServerData && mode == 0);
        presetAltitudeStepBox.setEditable(
            loadedServerData && mode == 1);
        altitudeBox.setEditable(loadedServerData
            && AltitudeHoldBlockEntity.modeUsesSetAltitude(mode));
        flipDefaultButton.active = loadedServerData;
        Double captureDelay = parseFinite(holdCurrentCaptureDelayInput);
        Double presetStep = parseFinite(presetAltitudeStepInput);
        // Confirm is enabled only after data loads and when the drafts pass the same checks apply
        // makes.
        confirmButton.active = loadedServerData
            && parseFinite(kpBox.getValue()) != null
            && parseFinite(kdBox.getValue()) != null
            && captureDelay != null && captureDelay >= 0.0
            && presetStep != null && presetStep >= 0.0
            && (!AltitudeHoldBlockEntity.modeUsesSetAltitude(mode)
            || presetAltitudeInput.isBlank() || parseFinite(presetAltitudeInput) != null);
    }

    private Component compactModeLabel() {
        // The mode is sanitized first, so any value that falls to the default case is labelled as
        // hold current.
        String key = switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode)) {
            case 1 ->
                "screen.create_flight_control.altitude_hold.mode.compact.hold_preset";
            case 2 ->
                "screen.create_flight_control.altitude_hold.mode.compact.minimum_altitude";
            default ->
                "screen.create_flight_control.altitude_hold.mode.compact.hold_current";
        };
        return Component.translatable(key);
    }

    private static Component modeFullLabel(int mode) {
        String key = switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(mode)) {
            case 1 ->
                "screen.create_flight_control.altitude_hold.mode_hold_preset";
            case 2 ->
                "screen.create_flight_control.altitude_hold.mode_minimum_altitude";
            default ->
                "screen.create_flight_control.altitude_hold.mode_hold_current";
        };
        return Component.translatable(key);
    }

    private Component compactDefaultEnabledLabel() {
        return Component.translatable(defaultEnabled
            ? "screen.create_flight_control.altitude_hold.default_enabled.compact.on"
            : "screen.create_flight_control.altitude_hold.default_enabled.compact.off");
    }

    private Component defaultEnabledFullLabel() {
        return Component.translatable(defaultEnabled
            ? "screen.create_flight_control.altitude_hold.default_enabled.on"
            : "screen.create_flight_control.altitude_hold.default_enabled.off");
    }

    /**
     * Rounds to whole blocks for the narrow readouts: 64.6 shows as "65", and a non-finite value
     * as "--".
     */
    private static Component compactAltitude(double value) {
        if (!Double.isFinite(value)) {
            return Component.literal("--");
        }
        return Component.literal(String.format(Locale.ROOT, "%.0f", value));
    }

    /**
     * Tooltips show two decimals: 64.567 becomes "64.57".
     */
    private static String formatDetailedAltitude(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Presets are tried in weak, medium, strong order; missing boxes or no exact match yield
     * custom.
     */
    private int currentGainPreset() {
        if (kpBox == null || kdBox == null) {
            return PRESET_CUSTOM;
        }
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        if (matchesPreset(kp, kd, WEAK_KP, WEAK_KD)) {
            return PRESET_WEAK;
        }
        if (matchesPreset(kp, kd, MEDIUM_KP, MEDIUM_KD)) {
            return PRESET_MEDIUM;
        }
        if (matchesPreset(kp, kd, STRONG_KP, STRONG_KD)) {
            return PRESET_STRONG;
        }
        return PRESET_CUSTOM;
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // Tooltips from buttons and the slider are dropped while the popup is open so they do not
        // cover it.
        if (tooltip.isEmpty() || presetInput != null && presetInput.isInteracting()) {
            return;
        }
        setTooltipForNextRenderPass(
            tooltip.stream().map(Component::getVisualOrderText).toList());
    }

    /**
     * Edit box that centers its text when drawn without a border; bordered boxes behave as usual.
     */
    private static class CenteredEditBox extends EditBox {
        private static final int VANILLA_TEXT_HEIGHT = 8;
        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height,
            Component label) {
            super(font, x, y, width, height, label);
            this.textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0.0F);
                // The mouse position is shifted by the same offset so hover handling matches the
                // translated text.
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            // Subtracting the offsets makes a click land on the caret position of the shifted text
            // rather than where unshifted text would sit.
            super.onClick(mouseX - xOffset, mouseY - yOffset);
        }

        private int horizontalTextOffset() {
            if (isBordered()) {
                return 0;
            }
            int textWidth = textFont.width(getValue());
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }

        private int verticalTextOffset() {
            // Example: height 16 and text height 8 give a vertical offset of 4.
            return isBordered() ? 0 : Math.max(0, (getHeight() - VANILLA_TEXT_HEIGHT) / 2);
        }
    }

    /**
     * Sends its tooltip through queueTopLayerTooltip, so it is shown in the screen's tooltip pass
     * and hidden while the preset popup is open.
     */
    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }

    /**
     * While unfocused it shows a compact rounded value instead of the raw text; focusing restores
     * the normal editable view.
     */
    private final class CompactAltitudeEditBox extends CenteredEditBox {
        private CompactAltitudeEditBox(Font font, int x, int y, int width, int height,
            Component label) {
            super(font, x, y, width, height, label);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isFocused()) {
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
                return;
            }
            String rawValue = getValue();
            Double parsed = parseFinite(rawValue);
            // Blank shows "--", unparsable text is shown as typed so the error stays visible, and
            // numbers are rounded to whole blocks.
            Component displayValue = rawValue.isBlank()
                ? Component.literal("--")
                : parsed == null
                    ? Component.literal(rawValue)
                    : compactAltitude(parsed);
            drawCenteredFit(graphics, displayValue, getX(), getY(), getWidth(), getHeight(),
                loadedServerData ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        }
    }

    /**
     * Mode selector that routes its tooltip through queueTopLayerTooltip and reports scroll events
     * it handles as consumed.
     */
    private class ConsumingSelectionScrollInput extends SelectionScrollInput {
        private ConsumingSelectionScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX,
            double scrollY) {
            // Returns false when inactive, not under the mouse or given no vertical scroll, so the
            // screen can still pass the event to other widgets.
            if (!active || !isMouseOver(mouseX, mouseY) || scrollY == 0.0) {
                return false;
            }
            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            // Returns true regardless of the parent's result so a handled scroll goes no further.
            return true;
        }
    }
}

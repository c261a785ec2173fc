/*
 * Client-side settings screen for an attitude-hold block. It shows P and D gain text boxes, a
 * three-step strength preset slider, forward-facing and mode selectors, a default-enabled toggle,
 * a confirm button, and the live pitch, roll and yaw read from the menu. Widgets stay inactive
 * until the menu reports server data. The first init or tick that sees that data copies the gains,
 * mode, facing, lock and default flag into the screen once. Gain edits re-derive which preset
 * matches, and picking a preset rewrites both boxes. While the preset slider's popup is
 * interacting, mouse, scroll, key and tooltip handling go to it first.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeHoldMenu;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.network.SetAttitudeHoldConfigPayload;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.List;
import java.util.Locale;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mouse positions pass through the inherited adaptiveMouseX/adaptiveMouseY and
 * renderInAdaptiveSpace helpers, so hit tests here compare logical coordinates against
 * leftPos/topPos.
 */
public class AttitudeHoldScreen extends AdaptiveContainerScreen<AttitudeHoldMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "textures/gui/attitude_hold_block.png"
    );

    /**
     * The sheet is 256x256. The panel uses the top-left 182x157 region, and the default indicator
     * and slider sprites are cut from other areas of the same sheet.
     */
    private static final int TEXTURE_SIZE = 256;
    private static final int PANEL_WIDTH = 182;
    private static final int PANEL_HEIGHT = 157;

    private static final int TITLE_COLOR = 0x592424;
    private static final int VALUE_COLOR = 0xFFFFFF;
    private static final int DISABLED_VALUE_COLOR = 0x909090;
    /**
     * Carries a full alpha byte because it goes to renderOutline; the other colours are RGB values
     * passed to text drawing.
     */
    private static final int INVALID_OUTLINE_COLOR = 0xFFFF5555;

    /**
     * Preset ids are offset by one from slider indices: slider option 0 is PRESET_WEAK, and
     * PRESET_CUSTOM becomes slider index -1.
     */
    private static final int PRESET_CUSTOM = 0;
    private static final int PRESET_WEAK = 1;
    private static final int PRESET_MEDIUM = 2;
    private static final int PRESET_STRONG = 3;

    /**
     * Gain pairs are matched exactly against the absolute value of each box, so "5" and "-5.0" in
     * the P box both count toward the weak preset.
     */
    private static final double WEAK_KP = 5.0;
    private static final double WEAK_KD = 1.0;
    private static final double MEDIUM_KP = 50.0;
    private static final double MEDIUM_KD = 10.0;
    private static final double STRONG_KP = 500.0;
    private static final double STRONG_KD = 50.0;

    private EditBox kpBox;
    private EditBox kdBox;
    private BrassPresetSlider presetInput;
    private SelectionScrollInput modeInput;
    private SelectionScrollInput bodyForwardInput;
    private IconButton flipDefaultButton;
    private IconButton confirmButton;

    /**
     * Placeholder selections shown before server data arrives; loadValuesFromMenuIfReady
     * overwrites them once.
     */
    private AttitudeHoldMode selectedMode = AttitudeHoldMode.LEVEL_NO_YAW;
    private BodyForwardFacing selectedBodyForward = BodyForwardFacing.NORTH;
    private boolean defaultEnabled;
    /**
     * Re-read from the menu every tick after loading. While true, the facing selector is inactive,
     * its label is grey, and the facing follows the menu.
     */
    private boolean forwardDirectionLocked;
    /**
     * One-way flag set on the first sight of server data. It gates editing, preset application,
     * facing changes, the confirm button and the invalid-gain outline.
     */
    private boolean loadedServerData;

    public AttitudeHoldScreen(AttitudeHoldMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The image size drives the leftPos/topPos centering; every widget offset below is
        // relative to that corner.
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
        this.titleLabelX = 3;
        this.titleLabelY = 3;
    }

    @Override
    protected void init() {
        // Keep unsent gain text when the screen is re-initialised.
        boolean restoreDraft = this.kpBox != null && this.kdBox != null;
        String draftKp = restoreDraft ? this.kpBox.getValue() : null;
        String draftKd = restoreDraft ? this.kdBox.getValue() : null;

        super.init();

        // Only the x offsets differ (22 for P, 71 for D); createGainBox fixes the y offset at 23.
        this.kpBox = createGainBox(22, Component.literal("P"));
        this.kdBox = createGainBox(71, Component.literal("D"));

        // The slider reports a zero-based option index, which the callback shifts by one into
        // PRESET_WEAK..PRESET_STRONG. The release hint names the right mouse button when button is
        // 1 and the left one otherwise.
        this.presetInput = new BrassPresetSlider(
                this.leftPos + 119,
                this.topPos + 24,
                TEXTURE,
                Component.translatable("screen.create_flight_control.attitude_hold.strength_label"),
                List.of(
                        new BrassPresetSlider.Option(
                                Component.translatable("screen.create_flight_control.attitude_hold.strength.weak"),
                                233,
                                191
                        ),
                        new BrassPresetSlider.Option(
                                Component.translatable("screen.create_flight_control.attitude_hold.strength.medium"),
                                233,
                                206
                        ),
                        new BrassPresetSlider.Option(
                                Component.translatable("screen.create_flight_control.attitude_hold.strength.strong"),
                                233,
                                221
                        )
                ),
                Component.translatable("screen.create_flight_control.attitude_hold.strength.custom"),
                Component.translatable("screen.create_flight_control.attitude_hold.strength.hold_hint"),
                button -> Component.translatable(
                        "screen.create_flight_control.attitude_hold.strength.release_hint",
                        Component.translatable(
                                button == 1 ? "key.mouse.right" : "key.mouse.left"
                        )
                ),
                Component.translatable("screen.create_flight_control.attitude_hold.strength.keyboard_hint"),
                index -> selectGainPreset(index + 1),
                this::queueTopLayerTooltip
        );

        // The option order is assumed to match BodyForwardFacing control indices, because the
        // state is set with controlIndex() and the callback converts back with fromControlIndex.
        // Reordering one side alone would show a different facing than the one stored.
        this.bodyForwardInput = new ConsumingSelectionScrollInput(this.leftPos + 11, this.topPos + 50, 147, 18);
        this.bodyForwardInput.forOptions(List.of(
                bodyForwardLabel(BodyForwardFacing.NORTH),
                bodyForwardLabel(BodyForwardFacing.EAST),
                bodyForwardLabel(BodyForwardFacing.SOUTH),
                bodyForwardLabel(BodyForwardFacing.WEST)
        ));
        this.bodyForwardInput.titled(Component.translatable("screen.create_flight_control.attitude_hold.forward_label"));
        this.bodyForwardInput.calling(this::selectBodyForward);
        // Same index contract as the facing selector, using the AttitudeHoldMode control indices.
        // Its callback has no load check, because updateWidgetAvailability keeps the selector
        // inactive until data loads.
        this.modeInput = new ConsumingSelectionScrollInput(this.leftPos + 11, this.topPos + 74, 147, 18);
        this.modeInput.forOptions(List.of(
                modeLabel(AttitudeHoldMode.LEVEL_NO_YAW),
                modeLabel(AttitudeHoldMode.LEVEL),
                modeLabel(AttitudeHoldMode.HOLD_CURRENT)
        ));
        this.modeInput.titled(Component.translatable("screen.create_flight_control.attitude_hold.mode"));
        this.modeInput.calling(index -> this.selectedMode = AttitudeHoldMode.fromControlIndex(index));

        // Only the local flag flips; the new value reaches the server only when confirm sends it.
        this.flipDefaultButton = new DeferredTooltipIconButton(this.leftPos + 120, this.topPos + 133, AllIcons.I_FLIP);
        this.flipDefaultButton.withCallback(() -> {
            this.defaultEnabled = !this.defaultEnabled;
            refreshDefaultState();
        });

        this.confirmButton = new DeferredTooltipIconButton(this.leftPos + 149, this.topPos + 133, AllIcons.I_CONFIRM);
        this.confirmButton.withCallback(this::apply);
        this.confirmButton.setToolTip(Component.translatable("screen.create_flight_control.common.apply"));

        addRenderableWidget(this.kpBox);
        addRenderableWidget(this.kdBox);
        addRenderableWidget(this.presetInput);
        addRenderableWidget(this.bodyForwardInput);
        addRenderableWidget(this.modeInput);
        addRenderableWidget(this.flipDefaultButton);
        addRenderableWidget(this.confirmButton);

        // Draft text is restored after the new boxes exist. Each setValue fires onGainEdited,
        // which needs presetInput and the other widgets already assigned.
        if (restoreDraft) {
            this.kpBox.setValue(draftKp);
            this.kdBox.setValue(draftKd);
        }

        // Selectors first show the current fields. Loading may then overwrite them, and
        // availability runs last so the active flags reflect the final state. If data was already
        // loaded on an earlier init, the load step returns early and the restored draft stays.
        refreshSelectorStates();
        refreshDefaultState();
        loadValuesFromMenuIfReady();
        updateWidgetAvailability();
    }

    /**
     * Left empty so no widget takes focus on open and keystrokes do not land in a gain box by
     * default.
     */
    @Override
    protected void setInitialFocus() {
    }

    /**
     * The filter admits only digits, '.', '+', '-', 'e' and 'E'. Partial entries such as "-" or
     * "1e" can therefore be typed, and validity is judged separately by parseFinite.
     */
    private EditBox createGainBox(int localX, Component narration) {
        EditBox box = new CenteredEditBox(
                this.font,
                this.leftPos + localX,
                this.topPos + 23,
                29,
                16,
                narration
        );
        box.setBordered(false);
        box.setMaxLength(24);
        box.setFilter(AttitudeHoldScreen::isNumberCandidate);
        box.setTextColor(0xFFE8E8E8);
        box.setTextColorUneditable(0xFF909090);
        // The responder also fires on programmatic setValue calls, so loading and preset selection
        // pass through onGainEdited as well.
        box.setResponder(value -> onGainEdited());
        return box;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The three selectors are ticked by hand here.
        this.presetInput.tick();
        this.bodyForwardInput.tick();
        this.modeInput.tick();
        // Loading is retried every tick until the menu has server data, then the forward lock is
        // re-synced each tick.
        loadValuesFromMenuIfReady();
        refreshForwardDirectionLockFromMenu();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the preset popup is open, every click is swallowed so no widget underneath reacts.
        if (this.presetInput.isInteracting()) {
            return true;
        }

        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        // A click outside the focused gain box drops focus, comparing against the box in logical
        // coordinates.
        if (getFocused() instanceof EditBox focused && !focused.isMouseOver(logicalMouseX, logicalMouseY)) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The popup bounds are the whole screen inset by 8 pixels, converted to logical coordinates.
     * They are recomputed before each popup release, drag and render, so they follow the current
     * screen size.
     */
    private void layoutPresetPopup() {
        this.presetInput.layoutPopup(
                this.font,
                adaptiveMouseX(8.0),
                adaptiveMouseY(8.0),
                adaptiveMouseX(this.width - 8),
                adaptiveMouseY(this.height - 8)
        );
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.presetInput.isInteracting()) {
            layoutPresetPopup();
            // The release is delivered to the slider directly in logical coordinates. Once the
            // interaction ends, the screen's dragging state is cleared so later drags are not
            // treated as continuing.
            boolean consumed = this.presetInput.mouseReleased(
                    adaptiveMouseX(mouseX),
                    adaptiveMouseY(mouseY),
                    button
            );
            if (!this.presetInput.isInteracting()) {
                setDragging(false);
            }
            return consumed;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags feed the slider's popup directly while it is interacting, bypassing normal widget
        // dispatch.
        if (this.presetInput.isInteracting()) {
            layoutPresetPopup();
            return this.presetInput.mouseDragged(
                    adaptiveMouseX(mouseX),
                    adaptiveMouseY(mouseY),
                    button,
                    dragX,
                    dragY
            );
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is swallowed during popup interaction so a selector under the cursor does not
        // change.
        if (this.presetInput.isInteracting()) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.presetInput.isInteracting()) {
            // Keys go to the slider while its popup is open; Escape does not reach the screen's
            // close handling while the slider consumes it.
            boolean consumed = this.presetInput.keyPressed(keyCode, scanCode, modifiers);
            if (!this.presetInput.isInteracting()) {
                setDragging(false);
            }
            return consumed;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The popup is drawn after the normal render so it sits above every widget. Ordinary and
        // angle tooltips are skipped while it is open.
        if (this.presetInput.isInteracting()) {
            layoutPresetPopup();
            renderInAdaptiveSpace(
                    graphics,
                    mouseX,
                    mouseY,
                    (guiGraphics, logicalMouseX, logicalMouseY) ->
                            this.presetInput.renderPopup(guiGraphics, logicalMouseX, partialTick)
            );
        } else {
            renderTooltip(graphics, mouseX, mouseY);
            queueAngleTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, PANEL_WIDTH, PANEL_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        // The indicator sprite comes from u=173 when default is enabled and u=159 when disabled,
        // both at v=237 and 14x14.
        int indicatorU = this.defaultEnabled ? 173 : 159;
        graphics.blit(TEXTURE, this.leftPos + 14, this.topPos + 135, indicatorU, 237, 14, 14, TEXTURE_SIZE, TEXTURE_SIZE);
        // Outlines start one pixel up and left of each box (the boxes sit at 22,23 and 71,23) and
        // extend past it at 33x18.
        renderGainValidationOutline(graphics, this.kpBox, 21, 22);
        renderGainValidationOutline(graphics, this.kdBox, 70, 22);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are panel-local. Every label is fitted into a fixed box and only ever
        // shrunk, never enlarged.
        drawCenteredFit(graphics, this.title, 3, 1, 168, 14, TITLE_COLOR, false);
        drawCenteredFit(
                graphics,
                Component.translatable("screen.create_flight_control.attitude_hold.forward_label"),
                12,
                51,
                75,
                16,
                VALUE_COLOR,
                true
        );
        // The facing value is greyed while the menu locks the forward direction.
        drawCenteredFit(
                graphics,
                bodyForwardLabel(this.selectedBodyForward),
                92,
                51,
                55,
                16,
                this.forwardDirectionLocked ? DISABLED_VALUE_COLOR : VALUE_COLOR,
                true
        );
        drawCenteredFit(
                graphics,
                Component.translatable("screen.create_flight_control.attitude_hold.mode"),
                12,
                75,
                36,
                16,
                VALUE_COLOR,
                true
        );
        drawCenteredFit(graphics, modeLabel(this.selectedMode), 52, 75, 95, 16, VALUE_COLOR, true);

        // Angles are rounded to whole degrees here; the hover tooltips show one decimal place.
        drawCenteredFit(graphics, compactAngle(this.menu.getPitch()), 40, 103, 24, 12, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactAngle(this.menu.getRoll()), 79, 103, 22, 12, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactAngle(this.menu.getYaw()), 115, 103, 23, 12, VALUE_COLOR, true);
        drawCenteredFit(graphics, defaultEnabledLabel(), 31, 134, 88, 17, TITLE_COLOR, true);
    }

    private void renderGainValidationOutline(GuiGraphics graphics, EditBox box, int localX, int localY) {
        // Only shown once data is loaded. An empty box also fails to parse, so clearing a field
        // outlines it.
        if (this.loadedServerData && parseFinite(box.getValue()) == null) {
            graphics.renderOutline(this.leftPos + localX, this.topPos + localY, 33, 18, INVALID_OUTLINE_COLOR);
        }
    }

    /**
     * Hover boxes are 35x15 at local x 30, 67 and 104, with y 101. Checks run in that order and
     * the first match wins.
     */
    private void queueAngleTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        renderInAdaptiveSpace(
                graphics,
                mouseX,
                mouseY,
                (guiGraphics, logicalMouseX, logicalMouseY) -> {
                    int localX = logicalMouseX - this.leftPos;
                    int localY = logicalMouseY - this.topPos;
                    Component tooltip = null;

                    if (isInside(localX, localY, 30, 101, 35, 15)) {
                        tooltip = angleLabel("screen.create_flight_control.attitude_hold.pitch", this.menu.getPitch());
                    } else if (isInside(localX, localY, 67, 101, 35, 15)) {
                        tooltip = angleLabel("screen.create_flight_control.attitude_hold.roll", this.menu.getRoll());
                    } else if (isInside(localX, localY, 104, 101, 35, 15)) {
                        tooltip = angleLabel("screen.create_flight_control.attitude_hold.yaw", this.menu.getYaw());
                    }

                    if (tooltip != null) {
                        setTooltipForNextRenderPass(tooltip);
                    }
                }
        );
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // Tooltips from widgets are dropped when empty or while the preset popup is open. The null
        // check covers calls made before presetInput is assigned.
        if (tooltip.isEmpty() || this.presetInput != null && this.presetInput.isInteracting()) {
            return;
        }
        setTooltipForNextRenderPass(tooltip.stream().map(Component::getVisualOrderText).toList());
    }

    /**
     * Half-open ranges: a point at x + width is outside.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void drawCenteredFit(
            GuiGraphics graphics,
            Component text,
            int localX,
            int localY,
            int maxWidth,
            int maxHeight,
            int color,
            boolean shadow
    ) {
        // The text is scaled by min(1, (maxWidth - 2) / textWidth). For example, text 100 wide in
        // a 55 box gives scale 0.53, and with a 9-pixel line height it is about 4.8 tall, centred
        // vertically. The max(1, ...) avoids dividing by zero on empty text.
        int textWidth = Math.max(1, this.font.width(text));
        float scale = Math.min(1.0F, (maxWidth - 2.0F) / textWidth);
        float scaledHeight = this.font.lineHeight * scale;

        graphics.pose().pushPose();
        graphics.pose().translate(
                localX + maxWidth / 2.0F,
                localY + (maxHeight - scaledHeight) / 2.0F,
                0.0F
        );
        graphics.pose().scale(scale, scale, 1.0F);
        // Drawing at -textWidth/2 in scaled space puts the text centre on localX + maxWidth/2.
        graphics.drawString(this.font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    private void apply() {
        // If either gain fails to parse, the screen stays open and only refreshes availability,
        // which keeps confirm inactive.
        Double kp = parseFinite(this.kpBox.getValue());
        Double kd = parseFinite(this.kdBox.getValue());
        if (kp == null || kd == null) {
            updateWidgetAvailability();
            return;
        }

        // Absolute gains are sent, so "-50" in a box reaches the server as 50. The mode and facing
        // travel as control indices, and the default flag is sent as currently toggled.
        PacketDistributor.sendToServer(new SetAttitudeHoldConfigPayload(
                this.menu.getBlockPos(),
                Math.abs(kp),
                Math.abs(kd),
                this.selectedMode.controlIndex(),
                this.selectedBodyForward.controlIndex(),
                this.defaultEnabled
        ));
        onClose();
    }

    private void loadValuesFromMenuIfReady() {
        // Runs once. Later menu updates do not overwrite what the user has typed or selected.
        if (this.loadedServerData || !this.menu.hasServerData()) {
            return;
        }

        this.loadedServerData = true;
        // Double.toString writes "50.0", which still matches a preset because matching compares
        // parsed numbers, not text.
        this.kpBox.setValue(Double.toString(this.menu.getKp()));
        this.kdBox.setValue(Double.toString(this.menu.getKd()));
        this.selectedMode = this.menu.getMode();
        this.selectedBodyForward = this.menu.getBodyForwardFacing();
        this.forwardDirectionLocked = this.menu.isForwardDirectionLocked();
        this.defaultEnabled = this.menu.getDefaultEnabled();
        refreshSelectorStates();
        refreshDefaultState();
        updateWidgetAvailability();
    }

    private void selectGainPreset(int preset) {
        // Before loading, a slider choice is undone by resyncing it to whatever the boxes
        // currently match. Index 0 (custom) or an unknown id does the same.
        if (!this.loadedServerData) {
            refreshGainPresetState();
            return;
        }

        switch (preset) {
            case PRESET_WEAK -> applyGainPreset(WEAK_KP, WEAK_KD);
            case PRESET_MEDIUM -> applyGainPreset(MEDIUM_KP, MEDIUM_KD);
            case PRESET_STRONG -> applyGainPreset(STRONG_KP, STRONG_KD);
            default -> refreshGainPresetState();
        }
    }

    private void selectBodyForward(int index) {
        // A rejected change snaps the selector back to the stored facing, since the scroll input
        // has already moved.
        if (!this.loadedServerData || this.forwardDirectionLocked) {
            this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
            return;
        }

        this.selectedBodyForward = BodyForwardFacing.fromControlIndex(index);
    }

    private void applyGainPreset(double kp, double kd) {
        // formatGain writes whole numbers, so the boxes read "5", "50" or "500". Each setValue
        // triggers onGainEdited, and the final refresh runs after both boxes hold the new pair.
        this.kpBox.setValue(formatGain(kp));
        this.kdBox.setValue(formatGain(kd));
        refreshGainPresetState();
    }

    private void onGainEdited() {
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    private void refreshSelectorStates() {
        // Guards calls that arrive before init has created the selectors.
        if (this.presetInput == null) {
            return;
        }

        refreshGainPresetState();
        this.modeInput.setState(this.selectedMode.controlIndex());
        this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
    }

    private void refreshGainPresetState() {
        if (this.presetInput != null) {
            // PRESET_CUSTOM becomes -1 here, meaning no preset option is selected.
            this.presetInput.setSelected(currentGainPreset() - 1);
        }
    }

    /**
     * Presets are checked weak, then medium, then strong. Any unparseable box yields custom.
     */
    private int currentGainPreset() {
        if (this.kpBox == null || this.kdBox == null) {
            return PRESET_CUSTOM;
        }

        Double kp = parseFinite(this.kpBox.getValue());
        Double kd = parseFinite(this.kdBox.getValue());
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

    private void refreshForwardDirectionLockFromMenu() {
        if (!this.loadedServerData) {
            return;
        }

        boolean locked = this.menu.isForwardDirectionLocked();
        // While locked, the facing is re-copied from the menu every tick. On unlock, the last
        // copied facing stays selected.
        if (locked) {
            this.selectedBodyForward = this.menu.getBodyForwardFacing();
            this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
        }
        // Availability is refreshed on every lock change and on every tick while locked.
        if (this.forwardDirectionLocked != locked || locked) {
            this.forwardDirectionLocked = locked;
            updateWidgetAvailability();
        }
    }

    private void refreshDefaultState() {
        if (this.flipDefaultButton != null) {
            this.flipDefaultButton.setToolTip(defaultEnabledLabel());
        }
    }

    private void updateWidgetAvailability() {
        // Availability can be requested before init creates the widgets; kpBox stands in for all
        // of them.
        if (this.kpBox == null) {
            return;
        }

        this.kpBox.setEditable(this.loadedServerData);
        this.kdBox.setEditable(this.loadedServerData);
        this.presetInput.active = this.loadedServerData;
        this.modeInput.active = this.loadedServerData;
        this.bodyForwardInput.active = this.loadedServerData && !this.forwardDirectionLocked;
        this.flipDefaultButton.active = this.loadedServerData;
        // Confirm needs loaded data and both boxes parsing to finite numbers; the sign does not
        // matter.
        this.confirmButton.active = this.loadedServerData
                && parseFinite(this.kpBox.getValue()) != null
                && parseFinite(this.kdBox.getValue()) != null;
    }

    private Component defaultEnabledLabel() {
        return Component.translatable(
                this.defaultEnabled
                        ? "screen.create_flight_control.attitude_hold.default_enabled.on"
                        : "screen.create_flight_control.attitude_hold.default_enabled.off"
        );
    }

    private static Component modeLabel(AttitudeHoldMode mode) {
        return Component.translatable(modeTranslationKey(mode));
    }

    /**
     * Any mode other than LEVEL and HOLD_CURRENT falls back to the level-no-yaw key.
     */
    private static String modeTranslationKey(AttitudeHoldMode mode) {
        if (mode == AttitudeHoldMode.LEVEL) {
            return "screen.create_flight_control.attitude_hold.mode.level";
        }
        if (mode == AttitudeHoldMode.HOLD_CURRENT) {
            return "screen.create_flight_control.attitude_hold.mode.hold_current";
        }
        return "screen.create_flight_control.attitude_hold.mode.level_no_yaw";
    }

    /**
     * The translation key suffix is the facing's serializedName, so each facing needs a matching
     * language entry.
     */
    private static Component bodyForwardLabel(BodyForwardFacing bodyForward) {
        return Component.translatable(
                "screen.create_flight_control.attitude_hold.forward." + bodyForward.serializedName()
        );
    }

    /**
     * Shows "--" without attitude data or for NaN or infinite angles. Locale.ROOT keeps the format
     * independent of the user's locale.
     */
    private Component compactAngle(double value) {
        if (!this.menu.hasAttitudeData() || !Double.isFinite(value)) {
            return Component.literal("--");
        }
        return Component.literal(String.format(Locale.ROOT, "%.0f°", value));
    }

    private Component angleLabel(String key, double value) {
        if (!this.menu.hasAttitudeData() || !Double.isFinite(value)) {
            return Component.translatable(key).append(": --");
        }
        return Component.translatable(key).append(": ").append(String.format(Locale.ROOT, "%.1f°", value));
    }

    /**
     * Equality is exact after taking absolute values, so 50.0001 does not count as medium.
     */
    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        return kp != null
                && kd != null
                && Double.compare(Math.abs(kp), presetKp) == 0
                && Double.compare(Math.abs(kd), presetKd) == 0;
    }

    private static String formatGain(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * An empty string passes because the loop never runs, which lets a box be cleared fully.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for text that fails to parse and for NaN or infinite results, so all callers
     * treat those cases the same way as invalid.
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
     * Centers the text of an unbordered box by shifting its rendering. Mouse positions are shifted
     * back by the same amount so hover and cursor placement line up with the moved text.
     */
    private static final class CenteredEditBox extends EditBox {
        private static final int VANILLA_TEXT_HEIGHT = 8;

        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height, Component narration) {
            super(font, x, y, width, height, narration);
            this.textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0.0F);
                // The mouse is offset opposite to the pose translation so the parent's hit testing
                // sees untranslated positions. The finally block keeps the pose stack balanced if
                // rendering throws.
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            // Clicks get the same shift so click-to-place lands on the visible characters.
            super.onClick(mouseX - xOffset, mouseY - yOffset);
        }

        /**
         * For example, text 12 pixels wide in an inner width of 29 gets (29 - 12) / 2 = 8. Text at
         * least as wide as the box is not shifted, and scrolling then behaves as in the parent.
         */
        private int horizontalTextOffset() {
            if (this.isBordered()) {
                return 0;
            }
            int textWidth = this.textFont.width(this.getValue());
            return textWidth < this.getInnerWidth() ? (this.getInnerWidth() - textWidth) / 2 : 0;
        }

        /**
         * For a 16-pixel box this gives (16 - 8) / 2 = 4, clamped to zero for shorter boxes.
         */
        private int verticalTextOffset() {
            return this.isBordered() ? 0 : Math.max(0, (this.getHeight() - VANILLA_TEXT_HEIGHT) / 2);
        }
    }

    /**
     * A non-static inner class, so it can hand its tooltip to the screen's queueTopLayerTooltip.
     * The tooltip is deferred rather than drawn in place, which lets it be suppressed while the
     * preset popup is open.
     */
    private class ConsumingSelectionScrollInput extends SelectionScrollInput {
        private ConsumingSelectionScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Inactive, unhovered or purely horizontal scrolls return false so other handlers can
            // take them. A scroll that is handled always reports consumed.
            if (!this.active || !isMouseOver(mouseX, mouseY) || scrollY == 0) {
                return false;
            }

            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        /**
         * The tooltip goes through the same deferred path, so it is drawn after all widgets and
         * hidden during popup interaction.
         */
        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }
}

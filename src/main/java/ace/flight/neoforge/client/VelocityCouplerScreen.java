/*
 * Client screen for a velocity coupler block, where the player edits a maximum speed for each
 * direction of each axis and P/D gains per axis, watches live directional speeds, and sends the
 * configuration to the server. `init` builds every widget and keeps typed text across rebuilds.
 * `containerTick` fills the fields once the menu reports server data, and re-lays them out when
 * the body facing changes. Text-box responders keep the preset slider and confirm button in sync,
 * and `apply` validates the drafts before sending absolute values. While the preset slider is
 * being used, it takes mouse and key input and suppresses every other tooltip.
 */
package ace.flight.neoforge.client;

import ace.flight.block.VelocityCouplerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.network.SetVelocityCouplerConfigPayload;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.List;
import java.util.Locale;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class VelocityCouplerScreen extends AdaptiveContainerScreen<VelocityCouplerMenu> {
    /**
     * P gain for each preset index; choosing a preset writes this value into all three P boxes and
     * zero into every D box.
     */
    private static final double[] PRESET_KP = {0.2, 1.0, 5.0};
    /**
     * X offsets from leftPos of the four columns: first maximum, second maximum, P and D.
     */
    private static final int[] FIELD_X = {22, 72, 125, 174};
    private static final int ROW_Y = 23;
    /**
     * Row y is ROW_Y + row * ROW_STEP, so the three rows sit at 23, 49 and 75 below topPos.
     */
    private static final int ROW_STEP = 26;
    private static final int FIELD_WIDTH = 29;
    private static final int FIELD_HEIGHT = 16;
    private static final int TITLE_COLOR = 0x592424;
    private static final int VALUE_COLOR = 0xFFFFFF;

    /**
     * Each array is indexed by axis, with 0, 1 and 2 matching the menu's X, Y and Z getters.
     */
    private final EditBox[] maxPosBox = new EditBox[3];
    private final EditBox[] maxNegBox = new EditBox[3];
    private final EditBox[] pBox = new EditBox[3];
    private final EditBox[] dBox = new EditBox[3];
    private BrassPresetSlider presetInput;
    private IconButton flipDefaultButton;
    private IconButton confirmButton;
    /**
     * Facing used for the current layout and labels; it is compared with the menu every tick, and
     * null makes labels fall back to plain axis signs.
     */
    private BodyForwardFacing displayedFacing;
    /**
     * Only the flip button changes this locally; the menu value replaces it on first load, and it
     * reaches the server only through apply.
     */
    private boolean defaultEnabled = true;
    /**
     * Set once, when the menu first reports server data; it gates editing, presets, the flip
     * button, the confirm button and the red invalid outlines.
     */
    private boolean loadedServerData;

    public VelocityCouplerScreen(VelocityCouplerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 226;
        imageHeight = 165;
        titleLabelX = 3;
        titleLabelY = 3;
    }

    @Override
    protected void init() {
        // init also runs when the screen is rebuilt; a non-null pBox[0] means boxes already exist,
        // so their typed text is saved before new boxes replace them.
        String[][] drafts = null;
        if (pBox[0] != null) {
            drafts = new String[3][4];
            for (int axis = 0; axis < 3; axis++) {
                drafts[axis] = new String[] {
                    maxPosBox[axis].getValue(),
                    maxNegBox[axis].getValue(),
                    pBox[axis].getValue(),
                    dBox[axis].getValue()
                };
            }
        }
        super.init();
        // The refresh methods return early while these are null, so responders fired before the
        // new widgets exist do nothing.
        presetInput = null;
        confirmButton = null;
        for (int axis = 0; axis < 3; axis++) {
            maxPosBox[axis] = createValueBox(false);
            maxNegBox[axis] = createValueBox(false);
            // Gain boxes pass true so that editing them re-checks which preset matches.
            pBox[axis] = createValueBox(true);
            dBox[axis] = createValueBox(true);
        }
        // The slider reports the chosen option index to applyGainPreset and routes its tooltips
        // through queueTopLayerTooltip; the release hint names the right mouse key for button 1
        // and the left key otherwise.
        presetInput = new BrassPresetSlider(
            leftPos + 166,
            topPos + 107,
            VelocityCouplerGuiTextures.TEXTURE,
            VelocityCouplerGuiTextures.PRESET_ATLAS,
            Component.translatable("screen.create_flight_control.common.acceleration"),
            List.of(
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.slow"), 234, 170),
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.medium"), 234, 185),
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.fast"), 234, 200)
            ),
            Component.translatable("screen.create_flight_control.common.preset.custom"),
            Component.translatable("screen.create_flight_control.common.preset.hold_hint"),
            button -> Component.translatable(
                "screen.create_flight_control.common.preset.release_hint",
                Component.translatable(button == 1 ? "key.mouse.right" : "key.mouse.left")
            ),
            Component.translatable("screen.create_flight_control.common.preset.keyboard_hint"),
            this::applyGainPreset,
            this::queueTopLayerTooltip
        );
        flipDefaultButton = new DeferredTooltipIconButton(leftPos + 164, topPos + 141, AllIcons.I_FLIP);
        // Only the local flag and tooltip change here; the server sees the new value when apply
        // sends it.
        flipDefaultButton.withCallback(() -> {
            defaultEnabled = !defaultEnabled;
            refreshDefaultState();
        });
        confirmButton = new DeferredTooltipIconButton(leftPos + 193, topPos + 141, AllIcons.I_CONFIRM);
        confirmButton.withCallback(this::apply);
        confirmButton.setToolTip(Component.translatable("screen.create_flight_control.common.apply"));
        addRenderableWidget(presetInput);
        addRenderableWidget(flipDefaultButton);
        addRenderableWidget(confirmButton);
        // Each setValue fires the box responder, so the preset selection and confirm state follow
        // the restored text.
        if (drafts != null) {
            for (int axis = 0; axis < 3; axis++) {
                maxPosBox[axis].setValue(drafts[axis][0]);
                maxNegBox[axis].setValue(drafts[axis][1]);
                pBox[axis].setValue(drafts[axis][2]);
                dBox[axis].setValue(drafts[axis][3]);
            }
        }
        layoutAxisFields();
        // loadedServerData outlives a rebuild, so after the first load this returns at once and
        // the restored drafts are not overwritten by menu values.
        loadValuesFromMenuIfReady();
        refreshGainPresetState();
        refreshDefaultState();
        updateWidgetAvailability();
    }

    @Override
    protected void setInitialFocus() {
        // No field is focused when the screen opens.
    }

    /**
     * Boxes start at leftPos/topPos and are moved by layoutAxisFields. The filter only rejects
     * characters, so text such as "1e" or "--" is accepted and later fails parsing.
     */
    private EditBox createValueBox(boolean gain) {
        EditBox box = new CenteredEditBox(font, leftPos, topPos, FIELD_WIDTH, FIELD_HEIGHT);
        box.setBordered(false);
        box.setMaxLength(24);
        box.setFilter(VelocityCouplerScreen::isNumberCandidate);
        box.setTextColor(0xFFE8E8E8);
        box.setTextColorUneditable(0xFF909090);
        box.setResponder(value -> {
            if (gain) {
                refreshGainPresetState();
            }
            updateWidgetAvailability();
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * For each row, the layout helper picks the axis and whether the positive maximum comes first.
     * For example, a row whose pair has firstPositive false places maxNegBox in column 0 at
     * leftPos + 22. The messages set here are what the field tooltips show.
     */
    private void layoutAxisFields() {
        displayedFacing = menu.getBodyForwardFacing();
        for (int row = 0; row < 3; row++) {
            VelocityCouplerGuiLayout.AxisPair pair = VelocityCouplerGuiLayout.forRow(displayedFacing, row);
            int axis = pair.axis();
            EditBox first = pair.firstPositive() ? maxPosBox[axis] : maxNegBox[axis];
            EditBox second = pair.firstPositive() ? maxNegBox[axis] : maxPosBox[axis];
            EditBox[] fields = {first, second, pBox[axis], dBox[axis]};
            for (int column = 0; column < fields.length; column++) {
                fields[column].setPosition(leftPos + FIELD_X[column], topPos + ROW_Y + row * ROW_STEP);
            }
            first.setMessage(maximumLabel(row, true));
            second.setMessage(maximumLabel(row, false));
            Component directions = Component.translatable(
                "screen.create_flight_control.coupler.direction_pair",
                directionLabel(row, true),
                directionLabel(row, false)
            );
            pBox[axis].setMessage(directions.copy().append(" P"));
            dBox[axis].setMessage(directions.copy().append(" D"));
        }
    }

    @Override
    protected void containerTick() {
        // Server data is polled every tick until it arrives, and a facing change reported by the
        // menu triggers a fresh layout.
        super.containerTick();
        presetInput.tick();
        loadValuesFromMenuIfReady();
        if (displayedFacing != menu.getBodyForwardFacing()) {
            layoutAxisFields();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the preset popup is active, clicks are swallowed so nothing behind it reacts.
        if (presetInput.isInteracting()) return true;
        // Clicking outside the focused box drops its focus; the mouse position is converted into
        // adaptive space first, where the boxes live.
        if (getFocused() instanceof EditBox focused
                && !focused.isMouseOver(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY))) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Keeps the popup inside the screen with an 8 pixel margin, with the bounds converted into
     * adaptive coordinates.
     */
    private void layoutPresetPopup() {
        presetInput.layoutPopup(
            font,
            adaptiveMouseX(8),
            adaptiveMouseY(8),
            adaptiveMouseX(width - 8),
            adaptiveMouseY(height - 8)
        );
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release goes to the slider, and once it stops interacting, the screen's dragging
        // flag is cleared so later drags reach normal widgets.
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            boolean consumed = presetInput.mouseReleased(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button);
            if (!presetInput.isInteracting()) {
                setDragging(false);
            }
            return consumed;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            return presetInput.mouseDragged(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button, dragX, dragY);
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is consumed without effect while the popup is open.
        return presetInput.isInteracting() || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys go to the slider while it is active, and dragging is reset once the key ends the
        // interaction.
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
        // The popup is drawn after the rest of the screen so it covers the widgets. Queued
        // tooltips are only rendered when the popup is closed.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            renderInAdaptiveSpace(graphics, mouseX, mouseY,
                (scaledGraphics, scaledMouseX, scaledMouseY) -> presetInput.renderPopup(scaledGraphics, scaledMouseX, partialTick));
        } else {
            renderTooltip(graphics, mouseX, mouseY);
            queueFieldTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The background varies with defaultEnabled. When no facing is known, axis glyphs are
        // drawn beside the field rows and beside the speed readouts.
        VelocityCouplerGuiTextures.renderBackground(graphics, leftPos, topPos, defaultEnabled);
        if (displayedFacing == null) {
            for (int row = 0; row < 3; row++) {
                for (boolean first : new boolean[] {true, false}) {
                    VelocityCouplerGuiTextures.renderAxisGlyph(
                        graphics,
                        leftPos + (first ? 10 : 60),
                        topPos + 25 + row * ROW_STEP,
                        row,
                        first,
                        true
                    );
                    VelocityCouplerGuiTextures.renderAxisGlyph(
                        graphics,
                        leftPos + 31 + row * 40,
                        topPos + (first ? 101 : 118),
                        row,
                        first,
                        false
                    );
                }
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            for (EditBox box : new EditBox[] {maxPosBox[axis], maxNegBox[axis], pBox[axis], dBox[axis]}) {
                // Before server data arrives the boxes hold no real values, so the red outline
                // only marks text that fails parseFinite after loading.
                if (loadedServerData && parseFinite(box.getValue()) == null) {
                    graphics.renderOutline(box.getX() - 1, box.getY() - 1, 33, 18, 0xFFFF5555);
                }
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawCenteredFit(graphics, title, 3, 1, 210, 14, TITLE_COLOR, false);
        for (int row = 0; row < 3; row++) {
            for (boolean first : new boolean[] {true, false}) {
                // A readout shows "--" until the menu has velocity data or when the speed is not
                // finite; otherwise it shows one decimal.
                double speed = directionalSpeed(row, first);
                Component value = Component.literal(menu.hasVelocityData() && Double.isFinite(speed)
                    ? String.format(Locale.ROOT, "%.1f", speed)
                    : "--");
                drawCenteredFit(graphics, value, 40 + row * 40, first ? 100 : 117, 22, 12, VALUE_COLOR, true);
            }
        }
        drawCenteredFit(graphics, defaultEnabledMessage(), 31, 142, 131, 16, TITLE_COLOR, false);
    }

    /**
     * Takes the menu velocity for the row's axis (1 is Y, 2 is Z, any other value is X) and lets
     * the pair turn it into the speed for the requested side of the row.
     */
    private double directionalSpeed(int row, boolean first) {
        VelocityCouplerGuiLayout.AxisPair pair = VelocityCouplerGuiLayout.forRow(displayedFacing, row);
        double currentVy;
        switch (pair.axis()) {
            case 1 -> currentVy = menu.getCurrentVy();
            case 2 -> currentVy = menu.getCurrentVz();
            default -> currentVy = menu.getCurrentVx();
        }
        double bodyComponent = currentVy;
        return pair.speed(first, bodyComponent);
    }

    private Component directionLabel(int row, boolean first) {
        VelocityCouplerGuiLayout.AxisPair pair = VelocityCouplerGuiLayout.forRow(displayedFacing, row);
        // Without a facing, the label is a sign plus an axis letter; axis 2 on its positive side
        // gives "+Z".
        if (displayedFacing == null) {
            return Component.literal((pair.positive(first) ? "+" : "-") + "XYZ".charAt(pair.axis()));
        }
        CouplerDirectionLabels.DirectionPair labels =
            CouplerDirectionLabels.linear(displayedFacing, CouplerDirectionLabels.axis(pair.axis()));
        return pair.positive(first) ? labels.positiveComponent() : labels.negativeComponent();
    }

    /**
     * Builds the maximum-speed tooltip as the direction label, a colon, the translated
     * max-velocity text and " (m/s)".
     */
    private Component maximumLabel(int row, boolean first) {
        return directionLabel(row, first).copy()
            .append(": ")
            .append(Component.translatable("screen.create_flight_control.velocity_coupler.max_velocity"))
            .append(" (m/s)");
    }

    /**
     * Hit tests run in adaptive space, and the first hovered element wins. A hovered box shows its
     * label and full text, which may be wider than the box. A hovered readout, tested against a 35
     * by 14 area at 28 + row * 40, shows the speed to three decimals.
     */
    private void queueFieldTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (scaledGraphics, scaledMouseX, scaledMouseY) -> {
            for (int axis = 0; axis < 3; axis++) {
                for (EditBox box : new EditBox[] {maxPosBox[axis], maxNegBox[axis], pBox[axis], dBox[axis]}) {
                    if (box.isMouseOver(scaledMouseX, scaledMouseY)) {
                        queueTopLayerTooltip(List.of(box.getMessage(), Component.literal(box.getValue())));
                        return;
                    }
                }
            }
            int x = scaledMouseX - leftPos;
            int y = scaledMouseY - topPos;
            for (int row = 0; row < 3; row++) {
                for (boolean first : new boolean[] {true, false}) {
                    if (isInside(x, y, 28 + row * 40, first ? 99 : 116, 35, 14)) {
                        double speed = directionalSpeed(row, first);
                        queueTopLayerTooltip(List.of(
                            directionLabel(row, first),
                            Component.translatable("goggle.create_flight_control.velocity_coupler.current_velocity")
                                .append(": ")
                                .append(menu.hasVelocityData() && Double.isFinite(speed)
                                    ? String.format(Locale.ROOT, "%.3f", speed)
                                    : "--")
                        ));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Half-open rectangle test: a point on the right or bottom edge is outside.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // presetInput is still null during init; while its popup is open, tooltips are dropped so
        // they cannot cover it.
        if (tooltip.isEmpty() || presetInput != null && presetInput.isInteracting()) return;
        setTooltipForNextRenderPass(tooltip.stream().map(Component::getVisualOrderText).toList());
    }

    private void drawCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width, int height,
                                 int color, boolean shadow) {
        // Text is only ever shrunk, never enlarged: a 300 pixel label in a 210 wide area gets
        // scale 208 / 300, about 0.69. Max(1, …) avoids dividing by zero for empty text. Vertical
        // centring assumes a 9 pixel line height at the chosen scale.
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1.0F, (width - 2f) / textWidth);
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2f, y + (height - 9f * scale) / 2f, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * An invalid draft only refreshes the button state. A valid one sends P for X, Y and Z, D for
     * X, Y and Z, then the positive and negative maximum for each axis, and closes the screen.
     */
    private void apply() {
        if (!validDraft()) {
            updateWidgetAvailability();
            return;
        }
        PacketDistributor.sendToServer(new SetVelocityCouplerConfigPayload(
            menu.getBlockPos(),
            defaultEnabled,
            magnitude(pBox[0]), magnitude(pBox[1]), magnitude(pBox[2]),
            magnitude(dBox[0]), magnitude(dBox[1]), magnitude(dBox[2]),
            magnitude(maxPosBox[0]), magnitude(maxNegBox[0]),
            magnitude(maxPosBox[1]), magnitude(maxNegBox[1]),
            magnitude(maxPosBox[2]), magnitude(maxNegBox[2])
        ));
        onClose();
    }

    /**
     * Signs typed by the player are dropped, so "-2" is sent as 2. This is only reached after
     * validDraft, so parseFinite never returns null here.
     */
    private static double magnitude(EditBox box) {
        return Math.abs(parseFinite(box.getValue()));
    }

    /**
     * False before server data arrives, or when any of the twelve boxes is missing or holds text
     * that parseFinite rejects.
     */
    private boolean validDraft() {
        if (!loadedServerData) return false;
        for (int axis = 0; axis < 3; axis++) {
            if (pBox[axis] == null
                || dBox[axis] == null
                || maxPosBox[axis] == null
                || maxNegBox[axis] == null
                || parseFinite(maxPosBox[axis].getValue()) == null
                || parseFinite(maxNegBox[axis].getValue()) == null
                || parseFinite(pBox[axis].getValue()) == null
                || parseFinite(dBox[axis].getValue()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until init has created the confirm button. Editing, presets and the flip button
     * depend only on loaded data, while confirm also needs a valid draft.
     */
    private void updateWidgetAvailability() {
        if (confirmButton == null) return;
        for (int axis = 0; axis < 3; axis++) {
            maxPosBox[axis].setEditable(loadedServerData);
            maxNegBox[axis].setEditable(loadedServerData);
            pBox[axis].setEditable(loadedServerData);
            dBox[axis].setEditable(loadedServerData);
        }
        presetInput.active = loadedServerData;
        flipDefaultButton.active = loadedServerData;
        confirmButton.active = validDraft();
    }

    private void loadValuesFromMenuIfReady() {
        // Runs at most once per screen. Each value is written with Double.toString, so a gain of 5
        // appears as "5.0", and each write fires the box responders.
        if (loadedServerData || !menu.hasServerData()) return;
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        maxPosBox[0].setValue(Double.toString(menu.getMaxVxPos()));
        maxNegBox[0].setValue(Double.toString(menu.getMaxVxNeg()));
        maxPosBox[1].setValue(Double.toString(menu.getMaxVyPos()));
        maxNegBox[1].setValue(Double.toString(menu.getMaxVyNeg()));
        maxPosBox[2].setValue(Double.toString(menu.getMaxVzPos()));
        maxNegBox[2].setValue(Double.toString(menu.getMaxVzNeg()));
        pBox[0].setValue(Double.toString(menu.getKpX()));
        pBox[1].setValue(Double.toString(menu.getKpY()));
        pBox[2].setValue(Double.toString(menu.getKpZ()));
        dBox[0].setValue(Double.toString(menu.getKdX()));
        dBox[1].setValue(Double.toString(menu.getKdY()));
        dBox[2].setValue(Double.toString(menu.getKdZ()));
        // The facing may only be known once server data arrives, so the layout, tooltip, preset
        // and availability states are rebuilt after filling the boxes.
        layoutAxisFields();
        refreshDefaultState();
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    private void applyGainPreset(int preset) {
        // Ignores calls before data loads and any index outside the table, such as -1.
        if (!loadedServerData || preset < 0 || preset >= PRESET_KP.length) return;
        for (int axis = 0; axis < 3; axis++) {
            pBox[axis].setValue(Double.toString(PRESET_KP[preset]));
            dBox[axis].setValue("0");
        }
        refreshGainPresetState();
    }

    private void refreshGainPresetState() {
        if (presetInput == null) return;
        // -1 means no preset matches and the slider shows the custom state.
        int selected = -1;
        for (int preset = 0; preset < PRESET_KP.length; preset++) {
            boolean matches = true;
            for (int axis = 0; axis < 3; axis++) {
                Double kp = pBox[axis] != null ? parseFinite(pBox[axis].getValue()) : null;
                Double kd = dBox[axis] != null ? parseFinite(dBox[axis].getValue()) : null;
                // Compares absolute values exactly, so "-1" with D "0" selects preset 1, while
                // "1.0001" matches nothing. An empty or unparsable box fails every preset.
                matches &= kp != null
                    && kd != null
                    && Math.abs(kp) == PRESET_KP[preset]
                    && Math.abs(kd) == 0
                    ;
            }
            if (matches) {
                selected = preset;
            }
        }
        presetInput.setSelected(selected);
    }

    private void refreshDefaultState() {
        flipDefaultButton.setToolTip(defaultEnabledMessage());
    }

    private Component defaultEnabledMessage() {
        return Component.translatable(defaultEnabled
            ? "screen.create_flight_control.velocity_coupler.default.on"
            : "screen.create_flight_control.velocity_coupler.default.off");
    }

    /**
     * An empty string passes, which lets the player clear a box completely.
     */
    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for unparsable text, NaN or infinity; "1e400" parses to infinity and is
     * rejected.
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
     * Draws an unbordered box with its text centred, by shifting the pose and shifting the mouse
     * position back by the same amount. For a height of 16, the vertical offset is (16 - 8) / 2 =
     * 4.
     */
    private static final class CenteredEditBox extends EditBox {
        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height) {
            super(font, x, y, width, height, Component.empty());
            textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int xOffset = horizontalTextOffset();
            int yOffset = Math.max(0, (getHeight() - 8) / 2);
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0);
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Clicks are shifted by the same offsets as rendering, so the cursor lands where the
            // text is actually drawn.
            super.onClick(mouseX - horizontalTextOffset(), mouseY - Math.max(0, (getHeight() - 8) / 2));
        }

        private int horizontalTextOffset() {
            // Centres text shorter than the inner width: a 17 pixel value in a 29 pixel box gets
            // (29 - 17) / 2 = 6. Wider text is not shifted.
            int textWidth = textFont.width(getValue());
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }
    }

    /**
     * Sends hover tooltips through queueTopLayerTooltip instead of drawing them directly, so they
     * render in the screen's final pass and are hidden while the preset popup is open.
     */
    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        @Override
        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }
}

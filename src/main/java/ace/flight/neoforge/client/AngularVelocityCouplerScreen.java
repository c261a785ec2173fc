/*
 * Client screen for editing a coupler block's angular velocity settings. For each of three axes it
 * holds a positive and a negative maximum angular velocity in rad/s plus P and D gains, alongside
 * a default-enabled toggle and a gain preset slider. Values are copied from the menu once it
 * reports server data, and until then editing, presets, flipping and applying stay disabled. Every
 * edit re-checks whether apply is allowed, and gain edits also recompute which preset matches.
 * Rows are placed by a facing-dependent layout that is redone whenever the menu's facing changes.
 * Confirm sends all twelve values as magnitudes in one payload and closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AngularVelocityCouplerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;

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

public class AngularVelocityCouplerScreen extends AdaptiveContainerScreen<AngularVelocityCouplerMenu> {
    /**
     * Proportional gains of the three presets, indexed in the slider's option order (slow, medium,
     * fast); a preset means every axis has this P and a D of zero.
     */
    private static final double[] PRESET_KP = {0.2, 1.0, 5.0};
    /**
     * Column x offsets for the first maximum, second maximum, P and D boxes, and y offsets for the
     * three layout rows, all relative to leftPos and topPos.
     */
    private static final int[] FIELD_X = {22, 72, 125, 174}, ROW_Y = {23, 49, 75};
    private static final int FIELD_WIDTH = 29, FIELD_HEIGHT = 16, TITLE_COLOR = 0x592424, VALUE_COLOR = 0xFFFFFF;

    /**
     * Indexed by body axis 0 to 2, not by displayed row; layoutAxisFields decides which row and
     * column each box occupies.
     */
    private final EditBox[] maxPosBox = new EditBox[3], maxNegBox = new EditBox[3], pBox = new EditBox[3], dBox = new EditBox[3];
    private BrassPresetSlider presetInput;
    private IconButton flipDefaultButton, confirmButton;
    /**
     * Facing the rows were last laid out for, compared each tick with the menu's; when null, plain
     * axis labels and static glyphs are used.
     */
    private BodyForwardFacing displayedFacing;
    /**
     * loadedServerData latches true on the first tick the menu has server data and gates editing,
     * presets, the flip button and applying.
     */
    private boolean defaultEnabled = true, loadedServerData;

    public AngularVelocityCouplerScreen(AngularVelocityCouplerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 226;
        this.imageHeight = 165;
        this.titleLabelX = 3;
        this.titleLabelY = 3;
    }

    /**
     * Left empty so opening the screen does not focus any text box.
     */
    @Override
    protected void setInitialFocus() {}

    @Override
    protected void init() {
        // Keep typed values when the screen is re-initialised (e.g. after a resize)
        String[][] preservedValues = null;
        // pBox[0] is only non-null after an earlier init, so this branch captures the previous
        // boxes' text before new boxes replace them.
        if (pBox[0] != null) {
            preservedValues = new String[3][4];
            for (int axis = 0; axis < 3; axis++) {
                preservedValues[axis] = new String[] {maxPosBox[axis].getValue(), maxNegBox[axis].getValue(),
                        pBox[axis].getValue(), dBox[axis].getValue()};
            }
        }
        super.init();
        // Cleared so the null guards in refreshGainPresetState and updateWidgetAvailability skip
        // any responder call made before the new widgets exist.
        presetInput = null;
        confirmButton = null;
        for (int axis = 0; axis < 3; axis++) {
            // Boxes start at the panel origin and are moved by layoutAxisFields; only P and D
            // boxes are gain fields whose edits re-check the preset.
            maxPosBox[axis] = createValueBox(false);
            maxNegBox[axis] = createValueBox(false);
            pBox[axis] = createValueBox(true);
            dBox[axis] = createValueBox(true);
        }

        // Picking an option calls applyGainPreset with its index, which lines up with PRESET_KP;
        // hint tooltips go through queueTopLayerTooltip.
        presetInput = new BrassPresetSlider(leftPos + 166, topPos + 107,
            AngularVelocityCouplerGuiTextures.TEXTURE, AngularVelocityCouplerGuiTextures.PRESET_ATLAS,
            Component.translatable("screen.create_flight_control.common.acceleration"),
            List.of(
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.slow"), 234, 170),
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.medium"), 234, 185),
                new BrassPresetSlider.Option(Component.translatable("screen.create_flight_control.common.preset.fast"), 234, 200)),
            Component.translatable("screen.create_flight_control.common.preset.custom"),
            Component.translatable("screen.create_flight_control.common.preset.hold_hint"),
            button -> Component.translatable("screen.create_flight_control.common.preset.release_hint",
                Component.translatable(button == 1 ? "key.mouse.right" : "key.mouse.left")),
            Component.translatable("screen.create_flight_control.common.preset.keyboard_hint"),
            this::applyGainPreset, this::queueTopLayerTooltip);
        flipDefaultButton = new DeferredTooltipIconButton(leftPos + 164, topPos + 141, AllIcons.I_FLIP);
        // Flipping only changes the local draft and tooltip; the server sees the new state only
        // when apply sends it.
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
        // Restoring after every widget exists lets the responders fired by setValue refresh preset
        // and availability against the new widgets.
        if (preservedValues != null) {
            for (int axis = 0; axis < 3; axis++) {
                maxPosBox[axis].setValue(preservedValues[axis][0]);
                maxNegBox[axis].setValue(preservedValues[axis][1]);
                pBox[axis].setValue(preservedValues[axis][2]);
                dBox[axis].setValue(preservedValues[axis][3]);
            }
        }
        // Layout runs first, then the server load (which lays out again if it loads); the final
        // refreshes sync preset selection, flip tooltip and editability for both first open and
        // re-init.
        layoutAxisFields();
        loadValuesFromMenuIfReady();
        refreshGainPresetState();
        refreshDefaultState();
        updateWidgetAvailability();
    }

    private EditBox createValueBox(boolean gain) {
        EditBox box = new CenteredEditBox(font, leftPos, topPos, FIELD_WIDTH, FIELD_HEIGHT);
        box.setBordered(false);
        box.setMaxLength(24);
        // The filter rejects keystrokes with characters other than digits, dot, signs and e/E, but
        // strings like "1-." still pass, so parseFinite remains the real validity check.
        box.setFilter(AngularVelocityCouplerScreen::isNumberCandidate);
        box.setTextColor(0xFFE8E8E8);
        box.setTextColorUneditable(0xFF909090);
        // Any change re-evaluates whether apply is allowed; gain boxes also recompute the matching
        // preset.
        box.setResponder(value -> {
            if (gain) refreshGainPresetState();
            updateWidgetAvailability();
        });
        addRenderableWidget(box);
        return box;
    }

    private void layoutAxisFields() {
        displayedFacing = menu.getBodyForwardFacing();
        for (int row = 0; row < 3; row++) {
            // The AxisPair gives the body axis shown on this row and whether its positive maximum
            // takes the first column; if firstPositive is false, maxNeg sits at x 22 and maxPos at
            // x 72.
            AngularVelocityCouplerGuiLayout.AxisPair pair = AngularVelocityCouplerGuiLayout.forRow(displayedFacing, row);
            int axis = pair.axis();
            EditBox first = pair.firstPositive() ? maxPosBox[axis] : maxNegBox[axis];
            EditBox second = pair.firstPositive() ? maxNegBox[axis] : maxPosBox[axis];
            EditBox[] fields = {first, second, pBox[axis], dBox[axis]};
            for (int column = 0; column < fields.length; column++) {
                fields[column].setPosition(leftPos + FIELD_X[column], topPos + ROW_Y[row]);
            }
            // These messages serve as the heading of the field's hover tooltip in
            // queueFieldTooltip.
            first.setMessage(maximumLabel(row, true));
            second.setMessage(maximumLabel(row, false));
            Component directions = Component.translatable("screen.create_flight_control.coupler.direction_pair",
                    directionLabel(row, true), directionLabel(row, false));
            pBox[axis].setMessage(directions.copy().append(" P"));
            dBox[axis].setMessage(directions.copy().append(" D"));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        presetInput.tick();
        // Keeps polling until the menu's server data arrives; afterwards this returns at once.
        loadValuesFromMenuIfReady();
        // Polling here lets rows and labels follow a facing change while the screen stays open.
        if (displayedFacing != menu.getBodyForwardFacing()) layoutAxisFields();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the preset slider is held, clicks are swallowed so nothing else reacts.
        if (presetInput.isInteracting()) return true;
        // Clicking anywhere outside the focused box drops its focus; the hit test uses the
        // converted coordinates the widgets are placed in.
        if (getFocused() instanceof EditBox focused && !focused.isMouseOver(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY))) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void layoutPresetPopup() {
        // Popup bounds are the screen minus an 8-pixel margin, converted like mouse coordinates;
        // it is laid out again before each event and render so it follows the screen size.
        presetInput.layoutPopup(font, adaptiveMouseX(8), adaptiveMouseY(8),
                adaptiveMouseX(width - 8), adaptiveMouseY(height - 8));
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release goes to the held slider; once it stops interacting, the dragging flag is cleared
        // so later drags reach normal widgets.
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            boolean consumed = presetInput.mouseReleased(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button);
            if (!presetInput.isInteracting()) setDragging(false);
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
        // Scrolling is swallowed while the slider is held, like clicks.
        if (presetInput.isInteracting()) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys go to the held slider first, with the same dragging reset as mouse release.
        if (presetInput.isInteracting()) {
            boolean consumed = presetInput.keyPressed(keyCode, scanCode, modifiers);
            if (!presetInput.isInteracting()) setDragging(false);
            return consumed;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // While the slider is held its popup replaces every tooltip; queueTopLayerTooltip refuses
        // tooltips then as well.
        if (presetInput.isInteracting()) {
            layoutPresetPopup();
            renderInAdaptiveSpace(graphics, mouseX, mouseY,
                    (childGraphics, logicalMouseX, logicalMouseY) -> presetInput.renderPopup(childGraphics, logicalMouseX, partialTick));
        } else {
            renderTooltip(graphics, mouseX, mouseY);
            // Adds field and readout tooltips after the container's own hover tooltip.
            queueFieldTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        AngularVelocityCouplerGuiTextures.renderBackground(graphics, leftPos, topPos, defaultEnabled);
        // Static per-row glyphs for fields and readouts are drawn only when no facing is known.
        if (displayedFacing == null) {
            for (int row = 0; row < 3; row++) {
                for (boolean first : new boolean[] {true, false}) {
                    AngularVelocityCouplerGuiTextures.renderAxisGlyph(graphics, leftPos + (first ? 10 : 60),
                            topPos + ROW_Y[row] + 2, row, first, true);
                    AngularVelocityCouplerGuiLayout.ReadoutCell cell = AngularVelocityCouplerGuiLayout.readoutCell(row, first);
                    AngularVelocityCouplerGuiTextures.renderTelemetryAxisGlyph(graphics, leftPos + 31 + cell.column() * 40,
                            topPos + (cell.top() ? 101 : 118), row, first, cell.top());
                }
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            for (EditBox box : new EditBox[] {maxPosBox[axis], maxNegBox[axis], pBox[axis], dBox[axis]}) {
                // A red outline marks each box that does not parse to a finite number, but only
                // after server values have loaded, so the empty starting boxes are not flagged.
                if (loadedServerData && parseFinite(box.getValue()) == null) {
                    graphics.renderOutline(box.getX() - 1, box.getY() - 1, FIELD_WIDTH + 4, FIELD_HEIGHT + 2, 0xFFFF5555);
                }
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawCenteredFit(graphics, title, 3, 1, 210, 14, TITLE_COLOR, false);
        for (int row = 0; row < 3; row++) {
            for (boolean first : new boolean[] {true, false}) {
                double speed = directionalSpeed(row, first);
                // Two decimals, or "--" before velocity data arrives or for a non-finite speed;
                // 0.12345 reads 0.12 here and 0.123 in the tooltip.
                Component value = Component.literal(!menu.hasVelocityData() || !Double.isFinite(speed)
                        ? "--" : String.format(Locale.ROOT, "%.2f", speed));
                AngularVelocityCouplerGuiLayout.ReadoutCell cell = AngularVelocityCouplerGuiLayout.readoutCell(row, first);
                drawCenteredFit(graphics, value, 40 + cell.column() * 40, cell.top() ? 100 : 117, 22, 12, VALUE_COLOR, true);
            }
        }
        drawCenteredFit(graphics, defaultEnabledMessage(), 31, 142, 131, 16, TITLE_COLOR, false);
    }

    /**
     * Picks the body angular velocity component for the row's axis (0 x, 1 y, 2 z) and lets the
     * AxisPair turn it into the speed for the requested direction.
     */
    private double directionalSpeed(int row, boolean first) {
        AngularVelocityCouplerGuiLayout.AxisPair pair = AngularVelocityCouplerGuiLayout.forRow(displayedFacing, row);
        double bodyComponent = switch (pair.axis()) {
            case 1 -> menu.getCurrentWy();
            case 2 -> menu.getCurrentWz();
            default -> menu.getCurrentWx();
        };
        return pair.speed(first, bodyComponent);
    }

    private Component directionLabel(int row, boolean first) {
        AngularVelocityCouplerGuiLayout.AxisPair pair = AngularVelocityCouplerGuiLayout.forRow(displayedFacing, row);
        // With no facing the label is built from the axis index, such as "+X" or "-Z".
        if (displayedFacing == null) return Component.literal((pair.positive(first) ? "+" : "-") + "XYZ".charAt(pair.axis()));
        CouplerDirectionLabels.DirectionPair labels = CouplerDirectionLabels.angular(
                displayedFacing, CouplerDirectionLabels.axis(pair.axis()));
        return pair.positive(first) ? labels.positiveComponent() : labels.negativeComponent();
    }

    /**
     * With no facing this reads like "+X: " followed by the translated max label and " (rad/s)".
     */
    private Component maximumLabel(int row, boolean first) {
        return directionLabel(row, first).copy()
                .append(": ")
                .append(Component.translatable("screen.create_flight_control.angular_velocity_coupler.max_angular_velocity"))
                .append(" (rad/s)");
    }

    private void queueFieldTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hit tests run in the converted space so they match widget positions; fields win over
        // readouts, and the first hit returns, so at most one tooltip is queued.
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (childGraphics, logicalMouseX, logicalMouseY) -> {
            for (int axis = 0; axis < 3; axis++) {
                for (EditBox box : new EditBox[] {maxPosBox[axis], maxNegBox[axis], pBox[axis], dBox[axis]}) {
                    if (box.isMouseOver(logicalMouseX, logicalMouseY)) {
                        queueTopLayerTooltip(List.of(box.getMessage(), Component.literal(box.getValue())));
                        return;
                    }
                }
            }
            // Readout hit boxes are relative to the panel: column 1's bottom cell spans x 68 to
            // 102 and y 116 to 129.
            int x = logicalMouseX - leftPos;
            int y = logicalMouseY - topPos;
            for (int row = 0; row < 3; row++) {
                for (boolean first : new boolean[] {true, false}) {
                    AngularVelocityCouplerGuiLayout.ReadoutCell cell = AngularVelocityCouplerGuiLayout.readoutCell(row, first);
                    if (isInside(x, y, 28 + cell.column() * 40, cell.top() ? 99 : 116, 35, 14)) {
                        double speed = directionalSpeed(row, first);
                        queueTopLayerTooltip(List.of(directionLabel(row, first),
                                Component.translatable("screen.create_flight_control.angular_velocity_coupler.current_angular_velocity")
                                        .append(": ")
                                        .append(!menu.hasVelocityData() || !Double.isFinite(speed)
                                                ? "--" : String.format(Locale.ROOT, "%.3f", speed))));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Half-open bounds, so the pixel at x + width is outside.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // Ignores empty lists and everything while the slider is held; the null check covers calls
        // before init has built the slider.
        if (tooltip.isEmpty() || presetInput != null && presetInput.isInteracting()) return;
        setTooltipForNextRenderPass(tooltip.stream().map(Component::getVisualOrderText).toList());
    }

    private void drawCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width, int height,
                                  int color, boolean shadow) {
        // Scales text down to fit width minus 2 but never up; max(1) avoids dividing by zero.
        // Width 22 with 40-pixel text gives scale 0.5, centred using the scaled line height.
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1F, (width - 2F) / textWidth);
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2F, y + (height - font.lineHeight * scale) / 2F, 0F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    private void apply() {
        // An invalid draft only refreshes availability and sends nothing.
        if (!validDraft()) {
            updateWidgetAvailability();
            return;
        }
        // Order is enabled flag, P x/y/z, D x/y/z, then positive and negative maxima per axis;
        // magnitudes drop any typed sign, so -2.5 is sent as 2.5.
        PacketDistributor.sendToServer(new SetAngularVelocityCouplerConfigPayload(menu.getBlockPos(), defaultEnabled,
                magnitude(pBox[0]), magnitude(pBox[1]), magnitude(pBox[2]),
                magnitude(dBox[0]), magnitude(dBox[1]), magnitude(dBox[2]),
                magnitude(maxPosBox[0]), magnitude(maxNegBox[0]),
                magnitude(maxPosBox[1]), magnitude(maxNegBox[1]),
                magnitude(maxPosBox[2]), magnitude(maxNegBox[2])));
        onClose();
    }

    /**
     * Called only after validDraft has passed, so parseFinite returns a value here and unboxing
     * succeeds.
     */
    private static double magnitude(EditBox box) {
        return Math.abs(parseFinite(box.getValue()));
    }

    private boolean validDraft() {
        // False until server data loads, or if any box is missing or fails parseFinite; empty
        // text, "-" and "1e" all fail.
        if (!loadedServerData) return false;
        for (int axis = 0; axis < 3; axis++) {
            if (pBox[axis] == null || dBox[axis] == null || maxPosBox[axis] == null || maxNegBox[axis] == null
                    || parseFinite(maxPosBox[axis].getValue()) == null
                    || parseFinite(maxNegBox[axis].getValue()) == null
                    || parseFinite(pBox[axis].getValue()) == null
                    || parseFinite(dBox[axis].getValue()) == null) {
                return false;
            }
        }
        return true;
    }

    private void updateWidgetAvailability() {
        // confirmButton is the last widget init creates, so null means the widget set is not yet
        // complete.
        if (confirmButton == null) return;
        for (int axis = 0; axis < 3; axis++) {
            maxPosBox[axis].setEditable(loadedServerData);
            maxNegBox[axis].setEditable(loadedServerData);
            pBox[axis].setEditable(loadedServerData);
            dBox[axis].setEditable(loadedServerData);
        }
        presetInput.active = loadedServerData;
        flipDefaultButton.active = loadedServerData;
        // Confirm needs a fully valid draft; the other widgets only need loaded data.
        confirmButton.active = validDraft();
    }

    private void loadValuesFromMenuIfReady() {
        // One-shot, so later menu updates never overwrite the user's edits.
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        // Double.toString yields text like "1.0" or "1.0E-4", which both the filter and
        // parseFinite accept.
        maxPosBox[0].setValue(Double.toString(menu.getMaxWxPos()));
        maxNegBox[0].setValue(Double.toString(menu.getMaxWxNeg()));
        maxPosBox[1].setValue(Double.toString(menu.getMaxWyPos()));
        maxNegBox[1].setValue(Double.toString(menu.getMaxWyNeg()));
        maxPosBox[2].setValue(Double.toString(menu.getMaxWzPos()));
        maxNegBox[2].setValue(Double.toString(menu.getMaxWzNeg()));
        pBox[0].setValue(Double.toString(menu.getKpX()));
        pBox[1].setValue(Double.toString(menu.getKpY()));
        pBox[2].setValue(Double.toString(menu.getKpZ()));
        dBox[0].setValue(Double.toString(menu.getKdX()));
        dBox[1].setValue(Double.toString(menu.getKdY()));
        dBox[2].setValue(Double.toString(menu.getKdZ()));
        // Values and defaultEnabled just changed, so layout, tooltip, preset and availability are
        // all refreshed.
        layoutAxisFields();
        refreshDefaultState();
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    private void applyGainPreset(int preset) {
        // Ignored before data loads or for an index outside PRESET_KP, such as -1.
        if (!loadedServerData || preset < 0 || preset >= PRESET_KP.length) return;
        for (int axis = 0; axis < 3; axis++) {
            // Each setValue also fires the box responders, so availability updates along the way.
            pBox[axis].setValue(Double.toString(PRESET_KP[preset]));
            dBox[axis].setValue("0");
        }
        refreshGainPresetState();
    }

    /**
     * A preset is selected only when every axis has |P| equal to its value and |D| zero; P 1.0,
     * -1.0, 1.0 with D 0 selects index 1, any other mix leaves -1.
     */
    private void refreshGainPresetState() {
        if (presetInput == null) return;
        int selected = -1;
        for (int preset = 0; preset < PRESET_KP.length; preset++) {
            boolean matches = true;
            for (int axis = 0; axis < 3; axis++) {
                Double kp = pBox[axis] != null ? parseFinite(pBox[axis].getValue()) : null;
                Double kd = dBox[axis] != null ? parseFinite(dBox[axis].getValue()) : null;
                matches &= kp != null && kd != null
                    && Math.abs(kp) == PRESET_KP[preset]
                    && Math.abs(kd) == 0.0;
            }
            if (matches) selected = preset;
        }
        presetInput.setSelected(selected);
    }

    private void refreshDefaultState() {
        // Only the tooltip changes here; the background reads defaultEnabled when it is drawn.
        flipDefaultButton.setToolTip(defaultEnabledMessage());
    }

    private Component defaultEnabledMessage() {
        return Component.translatable(defaultEnabled
            ? "screen.create_flight_control.angular_velocity_coupler.default.on"
            : "screen.create_flight_control.angular_velocity_coupler.default.off");
    }

    /**
     * The empty string passes, so a box can be cleared while typing.
     */
    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            // NaN and infinities count as invalid, the same as unparseable text.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Draws text centred in the box by shifting the pose; clicks are shifted by the same offsets
     * so cursor placement matches the drawn text.
     */
    private static final class CenteredEditBox extends EditBox {
        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height) {
            super(font, x, y, width, height, Component.empty());
            this.textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int xOffset = horizontalTextOffset();
            // Vertical centring assumes 8-pixel glyphs: a 16-pixel box gives 4.
            int yOffset = Math.max(0, (getHeight() - 8) / 2);
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0F);
                // The mouse is shifted opposite to the translation so hover checks inside the base
                // widget line up.
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            super.onClick(mouseX - horizontalTextOffset(),
                          mouseY - Math.max(0, (getHeight() - 8) / 2));
        }

        private int horizontalTextOffset() {
            int textWidth = textFont.width(getValue());
            // With the unbordered inner width of 29, text 11 pixels wide is offset by 9; text at
            // least as wide as the box gets no offset.
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }

    }

    /**
     * Non-static so its tooltips go through the screen's queueTopLayerTooltip instead of being
     * drawn inline.
     */
    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        @Override
        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Queued only while hovered; the screen drops it while the slider is held.
            if (isHovered()) queueTopLayerTooltip(getToolTip());
        }
    }
}

/*
 * Draws a two-handle slider that picks an integer range lower..upper inside min..max, keeping at
 * least minGap between the handles, plus a toggle button that flips whether the inside or the
 * outside of the range counts as enabled. Every change to lower, upper or inverted goes through
 * the private setValues, which clamps, keeps the gap and calls onChanged only when a value really
 * changed and notification was asked for. Mouse presses choose a handle, drags move it through
 * xToValue, and scrolling nudges the nearest handle by one. Rendering and hit testing share the
 * same geometry helpers, so moving any part of the layout means changing those helpers. An
 * optional white marker can show a further value on the track.
 */
package ace.flight.neoforge.client.widget;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class RangeThresholdWidget extends AbstractWidget {
    /**
     * The height given to the constructor is raised to at least this.
     */
    private static final int MIN_HEIGHT = 44;
    private static final int EDGE = 6;
    private static final int TRACK_HEIGHT = 8;
    private static final int HANDLE_W = 5;
    private static final int HANDLE_H = 14;
    /**
     * Widens each handle's hit box by this many pixels on every side, and gives the track this
     * much extra clickable height above and below.
     */
    private static final int HANDLE_HIT_PADDING = 4;
    private static final int INVERT_BUTTON_HEIGHT = 18;
    private static final int MIN_TRACK_WIDTH = 32;
    private static final int COLOR_BACKGROUND = 0xd0181818;
    private static final int COLOR_BORDER = 0xff555555;
    private static final int COLOR_BORDER_ACTIVE = 0xffdddddd;
    private static final int COLOR_TRACK_DISABLED = 0xff5a2525;
    private static final int COLOR_TRACK_ENABLED = 0xff238a4d;
    private static final int COLOR_TRACK_INACTIVE = 0xff3a3a3a;
    private static final int COLOR_HANDLE_LOWER = 0xffffaa00;
    private static final int COLOR_HANDLE_UPPER = 0xff55ffff;
    private static final int COLOR_TEXT = 0xffededed;
    private static final int COLOR_TEXT_MUTED = 0xffaaaaaa;

    /**
     * Snapshot handed to onChanged and returned by values().
     */
    public record Values(int lower, int upper, boolean inverted) {
    }

    private enum Handle {
        NONE,
        LOWER,
        UPPER
    }

    private final int min;
    private final int max;
    private final int minGap;
    private final Component lowerLabel;
    private final Component upperLabel;
    private final Component invertButtonLabel;
    private final Function<Integer, Component> valueFormatter;
    private final Consumer<Values> onChanged;

    private int lower;
    private int upper;
    private boolean inverted;
    private Integer markerValue = null;
    private Component markerLabel = Component.empty();

    /**
     * Set by mouseClicked and cleared on left-button release. While it is not NONE, mouseDragged
     * moves that handle, and renderHandle gives it a white outline.
     */
    private Handle draggedHandle = Handle.NONE;

    public RangeThresholdWidget(
            int x,
            int y,
            int width,
            int height,
            int min,
            int max,
            int minGap,
            int lower,
            int upper,
            boolean inverted,
            Component title,
            Component lowerLabel,
            Component upperLabel,
            Function<Integer, Component> valueFormatter,
            Consumer<Values> onChanged
    ) {
        // Delegates with "!" as the invert button label.
        this(
                x,
                y,
                width,
                height,
                min,
                max,
                minGap,
                lower,
                upper,
                inverted,
                title,
                lowerLabel,
                upperLabel,
                Component.literal("!"),
                valueFormatter,
                onChanged
        );
    }

    public RangeThresholdWidget(
            int x,
            int y,
            int width,
            int height,
            int min,
            int max,
            int minGap,
            int lower,
            int upper,
            boolean inverted,
            Component title,
            Component lowerLabel,
            Component upperLabel,
            Component invertButtonLabel,
            Function<Integer, Component> valueFormatter,
            Consumer<Values> onChanged
    ) {
        // A height of 30, for example, becomes 44.
        super(x, y, width, Math.max(MIN_HEIGHT, height), title);
        if (max <= min) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        this.min = min;
        this.max = max;
        // Keeps minGap in 1..(max - min): with min 0 and max 10, a minGap of 20 becomes 10 and a
        // minGap of 0 becomes 1. The check above ensures max - min is at least 1.
        this.minGap = Math.max(1, Math.min(minGap, max - min));
        this.lowerLabel = Objects.requireNonNull(lowerLabel, "lowerLabel");
        this.upperLabel = Objects.requireNonNull(upperLabel, "upperLabel");
        this.invertButtonLabel = Objects.requireNonNull(invertButtonLabel, "invertButtonLabel");
        this.valueFormatter = Objects.requireNonNull(valueFormatter, "valueFormatter");
        this.onChanged = Objects.requireNonNull(onChanged, "onChanged");
        // Runs without notify, so onChanged is not called during construction.
        setValues(lower, upper, inverted, false);
    }


    public Values values() {
        return new Values(lower, upper, inverted);
    }

    public int lower() {
        return lower;
    }

    public int upper() {
        return upper;
    }

    public boolean inverted() {
        return inverted;
    }

    public boolean isValueEnabled(int value) {
        return isValueEnabled(value, lower, upper, inverted);
    }

    /**
     * Both ends are inclusive. With lower 3 and upper 7, the value 7 is enabled, but it is
     * disabled when inverted is true.
     */
    public static boolean isValueEnabled(int value, int lower, int upper, boolean inverted) {
        boolean inside = value >= lower && value <= upper;
        return inverted ? !inside : inside;
    }

    public void setValues(int lower, int upper, boolean inverted) {
        setValues(lower, upper, inverted, true);
    }

    /**
     * Applies the same clamping as setValues but never calls onChanged.
     */
    public void setValuesSilently(int lower, int upper, boolean inverted) {
        setValues(lower, upper, inverted, false);
    }

    /**
     * Keeps the current upper, though setValues may push upper higher to keep the gap.
     */
    public void setLower(int lower) {
        setValues(lower, upper, inverted, true);
    }

    public void setUpper(int upper) {
        setValues(lower, upper, inverted, true);
    }

    public void setInverted(boolean inverted) {
        setValues(lower, upper, inverted, true);
    }

    /**
     * Passing null removes the marker and its label. A null label with a value shows the marker
     * without text.
     */
    public void setMarker(Integer value, Component label) {
        if (value == null) {
            markerValue = null;
            markerLabel = Component.empty();
            return;
        }

        markerValue = Mth.clamp(value, min, max);
        markerLabel = label != null ? label : Component.empty();
    }


    /**
     * Lower wins: it is clamped to min..(max - minGap) first, then upper is raised to at least
     * lower + minGap. With min 0, max 100 and gap 10, a request of (95, 50) gives lower 90 and
     * upper 100, and a request of (5, 8) gives lower 5 and upper 15.
     */
    private void setValues(int requestedLower, int requestedUpper, boolean requestedInverted, boolean notify) {
        int nextLower = clampLower(requestedLower);
        int nextUpper = clampUpper(Math.max(requestedUpper, nextLower + minGap));

        // Fallback that moves lower down when upper ends up less than minGap above it.
        if (nextUpper - nextLower < minGap) {
            nextLower = clampLower(nextUpper - minGap);
        }

        // Compares the clamped values, so a request that clamps back to the current state, such as
        // scrolling upper past max, does not notify.
        boolean changed = nextLower != lower || nextUpper != upper || requestedInverted != inverted;
        lower = nextLower;
        upper = nextUpper;
        inverted = requestedInverted;

        if (changed && notify) {
            onChanged.accept(values());
        }
    }


    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.getInstance().font;
        int x = getX(), y = getY();

        // A disabled widget gets a more transparent background.
        graphics.fill(x, y, x + width, y + height, active ? COLOR_BACKGROUND : 0xa0181818);
        graphics.renderOutline(x, y, width, height, isHoveredOrFocused() ? COLOR_BORDER_ACTIVE : COLOR_BORDER);

        Component title = getMessage();
        if (!title.getString().isEmpty()) {
            graphics.drawString(font, title, x + EDGE, y + 4, active ? COLOR_TEXT : COLOR_TEXT_MUTED, false);
        }

        int tx = trackX(), ty = trackY();
        int tw = trackWidth();
        int lowerX = valueToX(lower);
        int upperX = valueToX(upper);

        // The whole track is painted in the disabled color first. Enabled segments then go over
        // it: between the handles normally, or the two outer pieces when inverted.
        graphics.fill(tx, ty, tx + tw, ty + TRACK_HEIGHT, active ? COLOR_TRACK_DISABLED : COLOR_TRACK_INACTIVE);

        if (inverted) {
            graphics.fill(tx, ty, lowerX, ty + TRACK_HEIGHT, COLOR_TRACK_ENABLED);
            graphics.fill(upperX, ty, tx + tw, ty + TRACK_HEIGHT, COLOR_TRACK_ENABLED);
        } else {
            graphics.fill(lowerX, ty, upperX, ty + TRACK_HEIGHT, COLOR_TRACK_ENABLED);
        }

        graphics.renderOutline(tx, ty, tw, TRACK_HEIGHT, 0xff101010);

        // Drawing order matters: the marker goes over the track, handles over the marker, and the
        // button and labels last.
        renderMarker(graphics, font);

        renderHandle(graphics, lowerX, ty, COLOR_HANDLE_LOWER, draggedHandle == Handle.LOWER);
        renderHandle(graphics, upperX, ty, COLOR_HANDLE_UPPER, draggedHandle == Handle.UPPER);

        renderInvertButton(graphics, font, mouseX, mouseY);

        renderValueLabels(graphics, font);
    }

    private void renderMarker(GuiGraphics graphics, Font font) {
        if (markerValue == null) {
            return;
        }

        int markerX = valueToX(markerValue);
        int trackBottomY = trackY() + TRACK_HEIGHT;
        int markerColor = 0xffffffff;

        // A 2-pixel-wide white line that reaches 6 pixels above and below the track.
        graphics.fill(markerX - 1, trackY() - 6, markerX + 1, trackBottomY + 6, markerColor);

        graphics.fill(markerX - 3, trackBottomY + 7, markerX + 4, trackBottomY + 10, markerColor);

        if (!markerLabel.getString().isEmpty()) {
            // The label is cut to the widget's inner width, centred on the marker, then clamped so
            // it stays inside the widget edges.
            String labelText = font.plainSubstrByWidth(markerLabel.getString(), width - EDGE * 2);
            int labelX = Mth.clamp(
                    markerX - font.width(labelText) / 2,
                    getX() + EDGE,
                    getX() + width - EDGE - font.width(labelText)
            );

            graphics.drawString(
                    font,
                    labelText,
                    labelX,
                    trackBottomY + 10 + 9,
                    markerColor,
                    false
            );
        }
    }

    private void renderHandle(GuiGraphics graphics, int cx, int trackTop, int color, boolean selected) {
        // Centres the handle on the track: (14 - 8) / 2 = 3 pixels above the track top.
        // Horizontally it spans cx - 2 to cx + 2.
        int hy = trackTop - (HANDLE_H - TRACK_HEIGHT) / 2;
        int hx = cx - HANDLE_W / 2;
        graphics.fill(hx, hy, hx + HANDLE_W, hy + HANDLE_H, color);
        graphics.renderOutline(hx, hy, HANDLE_W, HANDLE_H, selected ? 0xffffffff : 0xff111111);
    }

    private void renderInvertButton(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        int bx = invertButtonX(), by = invertButtonY();
        int bw = invertButtonWidth();
        // Hover is worked out from the mouse position using the same rectangle as
        // overInvertButton, not from the widget's own hover state.
        boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + INVERT_BUTTON_HEIGHT;

        int fillColor = inverted ? 0xff335533 : 0xff333333;
        graphics.fill(bx, by, bx + bw, by + INVERT_BUTTON_HEIGHT, fillColor);
        graphics.renderOutline(bx, by, bw, INVERT_BUTTON_HEIGHT, hovered ? 0xffffffff : 0xff777777);

        // Math.max keeps the truncation width positive. The text is centred in the button.
        String labelText = font.plainSubstrByWidth(invertButtonLabel.getString(), Math.max(1, bw - 6));
        int labelX = bx + (bw - font.width(labelText)) / 2;
        int labelY = by + 5;
        graphics.drawString(font, labelText, labelX, labelY, inverted ? 0xff88ff88 : COLOR_TEXT, false);
    }

    private void renderValueLabels(GuiGraphics graphics, Font font) {
        int labelY = trackY() + TRACK_HEIGHT + 7;
        // copy() is taken before append so the stored label components are not changed.
        Component lowText = lowerLabel.copy().append(Component.literal(": ")).append(valueFormatter.apply(lower));
        Component highText = upperLabel.copy().append(Component.literal(": ")).append(valueFormatter.apply(upper));
        // Each label gets half the track minus 4 pixels, but at least 20. Lower is left-aligned at
        // the track start and upper right-aligned at the track end.
        int textMaxWidth = Math.max(20, (trackWidth() - 4) / 2);
        String lowLabel = font.plainSubstrByWidth(lowText.getString(), textMaxWidth);
        String highLabel = font.plainSubstrByWidth(highText.getString(), textMaxWidth);

        graphics.drawString(font, lowLabel, trackX(), labelY, COLOR_HANDLE_LOWER, false);
        graphics.drawString(font, highLabel, trackX() + trackWidth() - font.width(highLabel), labelY, COLOR_HANDLE_UPPER, false);
    }


    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled.
        if (!active || !visible || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }

        // The button is tested first, so a click on it never starts a drag.
        if (overInvertButton(mouseX, mouseY)) {
            setInverted(!inverted);
            return true;
        }

        draggedHandle = handleAt(mouseX, mouseY);

        // A click on the track but off both handles jumps the nearest handle to the click position
        // at once and starts dragging it.
        if (draggedHandle == Handle.NONE && overTrack(mouseX, mouseY)) {
            draggedHandle = nearestHandle((int) Math.round(mouseX));
            updateDraggedHandle(mouseX);
        }

        // Returns true only when a drag began, so clicks on empty parts of the widget are not
        // consumed.
        return draggedHandle != Handle.NONE;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!active || !visible || button != 0 || draggedHandle == Handle.NONE) {
            return false;
        }

        updateDraggedHandle(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Does not check active, so a drag still ends if the widget was disabled mid-drag.
        if (button == 0 && draggedHandle != Handle.NONE) {
            draggedHandle = Handle.NONE;
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!active || !visible || !isMouseOver(mouseX, mouseY) || scrollY == 0.0D) {
            return false;
        }

        // Only the sign of the scroll is used: each event moves one unit, however large scrollY
        // is.
        int delta = scrollY > 0 ? 1 : -1;
        Handle nearest = nearestHandle((int) Math.round(mouseX));

        if (nearest == Handle.LOWER) {
            setLower(lower + delta);
        } else {
            setUpper(upper + delta);
        }

        return true;
    }


    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }

    /**
     * Stops the handles crossing: with upper 50 and gap 10, dragging lower to 70 calls
     * setLower(40).
     */
    private void updateDraggedHandle(double mouseX) {
        int newValue = xToValue((int) Math.round(mouseX));

        if (draggedHandle == Handle.LOWER) {
            setLower(Math.min(newValue, upper - minGap));
        } else if (draggedHandle == Handle.UPPER) {
            setUpper(Math.max(newValue, lower + minGap));
        }
    }

    /**
     * Ties go to LOWER, so when both handles sit at the same x, the lower one is picked.
     */
    private Handle nearestHandle(int mouseX) {
        int lowerX = valueToX(lower);
        int upperX = valueToX(upper);
        int lowerDistance = Math.abs(mouseX - lowerX);
        int upperDistance = Math.abs(mouseX - upperX);
        return lowerDistance <= upperDistance ? Handle.LOWER : Handle.UPPER;
    }

    private Handle handleAt(double mouseX, double mouseY) {
        int lowerX = valueToX(lower);
        int upperX = valueToX(upper);

        boolean onLower = overHandle(mouseX, mouseY, lowerX);
        boolean onUpper = overHandle(mouseX, mouseY, upperX);

        // When the padded hit boxes overlap, the closer handle wins.
        if (onLower && onUpper) {
            return nearestHandle((int) Math.round(mouseX));
        }

        if (onLower) {
            return Handle.LOWER;
        }

        return onUpper ? Handle.UPPER : Handle.NONE;
    }

    /**
     * Same rectangle as renderHandle draws, grown by HANDLE_HIT_PADDING on each side.
     */
    private boolean overHandle(double mouseX, double mouseY, int cx) {
        int hy = trackY() - (HANDLE_H - TRACK_HEIGHT) / 2;
        int handleHitX = cx - HANDLE_W / 2;

        return mouseX >= handleHitX - HANDLE_HIT_PADDING
                && mouseX < handleHitX + HANDLE_W + HANDLE_HIT_PADDING
                && mouseY >= hy - HANDLE_HIT_PADDING
                && mouseY < hy + HANDLE_H + HANDLE_HIT_PADDING;
    }

    /**
     * Horizontally the track area is exact; vertically it is padded by HANDLE_HIT_PADDING.
     */
    private boolean overTrack(double mouseX, double mouseY) {
        int tx = trackX();
        int ty = trackY();
        int tw = trackWidth();

        return mouseX >= tx
                && mouseX < tx + tw
                && mouseY >= ty - HANDLE_HIT_PADDING
                && mouseY < ty + TRACK_HEIGHT + HANDLE_HIT_PADDING;
    }

    private boolean overInvertButton(double mouseX, double mouseY) {
        int bx = invertButtonX(), by = invertButtonY();
        return mouseX >= bx
                && mouseX < bx + invertButtonWidth()
                && mouseY >= by
                && mouseY < by + INVERT_BUTTON_HEIGHT;
    }

    private int clampLower(int value) {
        return Mth.clamp(value, min, max - minGap);
    }

    private int clampUpper(int value) {
        return Mth.clamp(value, min + minGap, max);
    }

    /**
     * Linear mapping. With min 0, max 100, trackX 10 and trackWidth 200, the value 25 maps to 10 +
     * round(0.25 * 200) = 60.
     */
    private int valueToX(int value) {
        int clamped = Mth.clamp(value, min, max);
        double t = (double) (clamped - min) / (max - min);
        return trackX() + (int) Math.round(t * trackWidth());
    }

    /**
     * Inverse of valueToX: x 60 gives 25 in the example above. Positions outside the track clamp
     * to min or max.
     */
    private int xToValue(int x) {
        int clampedX = Mth.clamp(x, trackX(), trackX() + trackWidth());
        double t = (double) (clampedX - trackX()) / trackWidth();
        int raw = (int) Math.round(min + t * (max - min));
        return Mth.clamp(raw, min, max);
    }

    private int trackX() {
        return getX() + EDGE;
    }

    private int trackY() {
        return getY() + 20;
    }

    private int trackWidth() {
        // Subtracts three EDGE gaps (left, between track and button, right) and the button width,
        // with a 32-pixel minimum. With width 200 and an 18-pixel button, that is 200 - 18 - 18 =
        // 164.
        return Math.max(MIN_TRACK_WIDTH, width - EDGE * 3 - invertButtonWidth());
    }

    private int invertButtonX() {
        return getX() + width - EDGE - invertButtonWidth();
    }

    private int invertButtonY() {
        // Sits 8 pixels above the track row, which starts at getY() + 20.
        return getY() + 12;
    }

    private int invertButtonWidth() {
        var font = Minecraft.getInstance().font;
        // The label width plus 8 pixels, but at least 18, so a one-character label gives a roughly
        // square button. The font is read again on every call.
        return Math.max(INVERT_BUTTON_HEIGHT, font.width(invertButtonLabel) + 8);
    }
}

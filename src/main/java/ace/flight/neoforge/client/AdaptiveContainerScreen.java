/*
 * Maps a container screen's fixed logical canvas onto the window space it actually has. init() and
 * scrolling recompute a scale and a screen offset, render() and tooltips draw inside a pose
 * transform built from them, and every mouse handler inverts the same mapping before delegating to
 * vanilla. Protected label helpers shrink, wrap or cut text while rendering and record hints that
 * render() then shows as full-text tooltips under the cursor. Scroll position lives across
 * re-inits but is clamped to each new range.
 */
package ace.flight.neoforge.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Small responsive layer for vanilla-style container screens.
 *
 * The screens keep their original menu coordinates as a logical canvas, but
 * translate/scale the rendering and mouse input when the canvas does not fit
 * the window, and allow vertical scrolling when it is still too tall.
 */
public abstract class AdaptiveContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Screen pixels kept free on each side of the canvas before scaling or scrolling kicks in.
     */
    private static final int SCREEN_MARGIN = 8;
    private static final float MIN_READABLE_SCALE = 0.75f;
    /**
     * Lowest scale allowed, even if the canvas then stays wider than the window.
     */
    private static final float ABSOLUTE_MIN_SCALE = 0.45f;
    /**
     * Logical pixels moved per unit of wheel scroll.
     */
    private static final double SCROLL_STEP = 28.0;

    @FunctionalInterface
    protected interface AdaptiveRenderCall {
        void render(GuiGraphics graphics, int mouseX, int mouseY);
    }

    /**
     * Screen pixels per logical pixel; 1.0 means drawn at native size.
     */
    private float adaptiveScale = 1.0f;
    /**
     * Snapshot of leftPos/topPos, the logical point that is mapped to physicalLeft/physicalTop on
     * screen.
     */
    private int logicalLeft;
    private int logicalTop;
    private float physicalLeft;
    private float physicalTop;
    /**
     * Scroll offset in logical pixels, kept within 0 to maxAdaptiveScrollY.
     */
    private double adaptiveScrollY;
    private double maxAdaptiveScrollY;
    /**
     * True only while super.render runs inside the transform, so renderTooltip can tell the pose
     * is already set up.
     */
    private boolean renderingInAdaptiveSpace;

    private record LabelHint(Component text, int x, int y, int width, int height) {
    }

    /**
     * Rebuilt every frame: cleared at the start of render() and filled by the label helpers during
     * it.
     */
    private final List<LabelHint> labelHints = new ArrayList<>();

    protected AdaptiveContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        refreshAdaptiveLayout();
    }

    /**
     * Example: a 176x166 canvas in a 200x150 window gives availableW 184, so widthFit 1.045 clamps
     * to 1.0. availableH 134 leaves 32 logical pixels of overflow, physicalLeft is 12 and
     * physicalTop is 8 minus the scroll. At window width 100, availableW 84 gives scale 0.477; at
     * width 80 the fit of 0.364 is raised to 0.45.
     */
    private void refreshAdaptiveLayout() {
        // Must run after super.init() so leftPos/topPos already hold vanilla's centred position.
        logicalLeft = leftPos;
        logicalTop = topPos;

        float availableW = Math.max(1, width - SCREEN_MARGIN * 2);
        float availableH = Math.max(1, height - SCREEN_MARGIN * 2);
        float widthFit = availableW / Math.max(1, imageWidth);

        adaptiveScale = MthClamp(widthFit, ABSOLUTE_MIN_SCALE, 1.0f);
        if (adaptiveScale < MIN_READABLE_SCALE && widthFit >= MIN_READABLE_SCALE) {
            adaptiveScale = MIN_READABLE_SCALE;
        }

        double contentH = imageHeight * adaptiveScale;
        // The overflow is measured in screen pixels and then divided back into logical pixels.
        // Example: scale 0.5, imageHeight 166 and availableH 60 give 23 screen pixels, or 46
        // logical.
        maxAdaptiveScrollY = Math.max(0, (contentH - availableH) / adaptiveScale);
        // Re-clamps a scroll kept from before a resize to the new range.
        adaptiveScrollY = MthClamp(adaptiveScrollY, 0.0, maxAdaptiveScrollY);

        physicalLeft = (width - imageWidth * adaptiveScale) * 0.5f;
        // With overflow, the canvas top sits at the margin and is shifted up by the scroll;
        // otherwise it is centred vertically.
        if (maxAdaptiveScrollY > 0) {
            physicalTop = SCREEN_MARGIN - (float) (adaptiveScrollY * adaptiveScale);
        } else {
            physicalTop = (height - imageHeight * adaptiveScale) * 0.5f;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        labelHints.clear();
        // The mouse passed to super.render is already in logical coordinates, so hover checks in
        // vanilla match the scaled slots.
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (g, logicalMouseX, logicalMouseY) -> {
            renderingInAdaptiveSpace = true;
            try {
                super.render(g, logicalMouseX, logicalMouseY, partialTick);
            } finally {
                renderingInAdaptiveSpace = false;
            }
        });

        // For labels shortened or scaled by the label helpers, show the full text as a hint.
        int localX = adaptiveMouseX(mouseX) - leftPos;
        int localY = adaptiveMouseY(mouseY) - topPos;
        for (LabelHint hint : labelHints) {
            if (localX < hint.x || localX >= hint.x + hint.width
                    || localY < hint.y || localY >= hint.y + hint.height) {
                continue;
            }
            // Drawn outside the transform at raw mouse coordinates, so the tooltip stays at native
            // size. Only the first matching hint is shown, wrapped to at most 340 pixels or the
            // window width minus 16.
            graphics.renderTooltip(font, font.split(hint.text, Math.max(1, Math.min(340, width - 16))), mouseX, mouseY);
            break;
        }
    }

    protected final void drawBoundedLabel(GuiGraphics graphics, Component text, int x, int y, int availableWidth, int color) {
        if (font.width(text) <= availableWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        // Keeps the longest prefix that leaves room for the ellipsis, never negative. If the
        // ellipsis is 5 wide and 50 is available, up to 45 pixels of text remain.
        String shortened = font.plainSubstrByWidth(text.getString(), Math.max(0, availableWidth - font.width("…"))) + "…";
        graphics.drawString(font, shortened, x, y, color, false);
        labelHints.add(new LabelHint(text, x, y, availableWidth, font.lineHeight));
    }

    /** Draws a label wrapped to at most maxLines lines, ending the last line with an ellipsis if text is cut. */
    protected final void drawWrappedLabel(GuiGraphics graphics, Component text, int x, int y,
                                          int availableWidth, int maxLines, int color) {
        // Lines are spaced a fixed 10 pixels apart, not font.lineHeight, and the hint height uses
        // the same spacing.
        List<FormattedCharSequence> lines = font.split(text, availableWidth);
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            if (i == count - 1 && lines.size() > maxLines) {
                // Flattens the line to plain code points, so styling on the cut line is lost
                // before it is trimmed to fit the ellipsis.
                StringBuilder visible = new StringBuilder();
                lines.get(i).accept((index, style, codePoint) -> {
                    visible.appendCodePoint(codePoint);
                    return true;
                });
                String line = font.plainSubstrByWidth(visible.toString(), Math.max(0, availableWidth - font.width("…")));
                graphics.drawString(font, line, x, y + i * 10, color, false);
                graphics.drawString(font, "…", x + font.width(line), y + i * 10, color, false);
            } else {
                graphics.drawString(font, lines.get(i), x, y + i * 10, color, false);
            }
        }
        if (lines.size() > maxLines) {
            // With maxLines 0 nothing is drawn and the hint's height is 0, so it can never be hit.
            labelHints.add(new LabelHint(text, x, y, availableWidth, count * 10));
        }
    }

    /** Draws a label with a uniform pose scale when the text is too wide for the available width. */
    protected final void drawFittedLabel(GuiGraphics graphics, Component text, int x, int y,
                                         int availableWidth, int color) {
        // Caps at 1, so text is only ever shrunk, and a zero-width text is treated as width 1 to
        // avoid dividing by zero.
        float scale = Math.min(1.0f, (float) availableWidth / Math.max(1, font.width(text)));
        graphics.pose().pushPose();
        // Centres the shrunk text within the normal line height. Example: lineHeight 9 and scale
        // 0.5 shift it down 2.25 pixels.
        graphics.pose().translate(x, y + (font.lineHeight - font.lineHeight * scale) / 2.0f, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
        if (scale < 1.0f) {
            labelHints.add(new LabelHint(text, x, y, availableWidth, font.lineHeight));
        }
    }

    /** Splits labels such as "Up/Down" after the slash into two lines when they are too wide. */
    protected final void drawCouplerAxisLabel(GuiGraphics graphics, Component text, int x, int rowY,
                                              int availableWidth, int rowHeight, int color) {
        String label = text.getString();
        int separator = label.indexOf('/');
        // Text that already fits, or has no slash, stays on one fitted line centred in the row.
        if (font.width(text) <= availableWidth || separator < 0) {
            drawFittedLabel(graphics, text, x, rowY + (rowHeight - font.lineHeight) / 2, availableWidth, color);
            return;
        }

        // Centres a pair of lines in the row. The first part keeps the slash, so "Up/Down" becomes
        // "Up/" over "Down", and each part is still shrunk if needed; styling is lost in this
        // case.
        int y = rowY + (rowHeight - font.lineHeight * 2) / 2;
        drawFittedLabel(graphics, net.minecraft.network.chat.Component.literal(label.substring(0, separator + 1)),
                x, y, availableWidth, color);
        drawFittedLabel(graphics, net.minecraft.network.chat.Component.literal(label.substring(separator + 1)),
                x, y + font.lineHeight, availableWidth, color);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Applying the transform again inside the wrapped super.render would scale twice; without
        // any transform the plain call is enough.
        if (renderingInAdaptiveSpace || !needsAdaptiveTransform()) {
            super.renderTooltip(graphics, mouseX, mouseY);
            return;
        }

        renderInAdaptiveSpace(graphics, mouseX, mouseY, (g, logicalMouseX, logicalMouseY) ->
                super.renderTooltip(g, logicalMouseX, logicalMouseY));
    }

    protected final void renderInAdaptiveSpace(GuiGraphics graphics, int mouseX, int mouseY, AdaptiveRenderCall renderCall) {
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        // The mouse is still mapped here, which without a transform only floors it, so callers
        // always get integer logical coordinates.
        if (!needsAdaptiveTransform()) {
            renderCall.render(graphics, logicalMouseX, logicalMouseY);
            return;
        }

        // popPose sits in finally so the pose stack stays balanced even if the render call throws.
        graphics.pose().pushPose();
        applyAdaptiveTransform(graphics);
        try {
            renderCall.render(graphics, logicalMouseX, logicalMouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Applied to a point from the last step up: shift it by -logicalLeft, scale it, then offset by
     * physicalLeft, so logicalLeft lands on physicalLeft.
     */
    private void applyAdaptiveTransform(GuiGraphics graphics) {
        graphics.pose().translate(physicalLeft, physicalTop, 0.0f);
        graphics.pose().scale(adaptiveScale, adaptiveScale, 1.0f);
        graphics.pose().translate(-logicalLeft, -logicalTop, 0.0f);
    }

    protected final int adaptiveMouseX(double mouseX) {
        if (!needsAdaptiveTransform()) {
            return (int) Math.floor(mouseX);
        }
        // Inverse of applyAdaptiveTransform. Example: scale 0.5, physicalLeft 20 and logicalLeft
        // 40 map screen x 30 to logical 40 + 10/0.5 = 60.
        return (int) Math.floor(logicalLeft + (mouseX - physicalLeft) / adaptiveScale);
    }

    protected final int adaptiveMouseY(double mouseY) {
        if (!needsAdaptiveTransform()) {
            return (int) Math.floor(mouseY);
        }
        return (int) Math.floor(logicalTop + (mouseY - physicalTop) / adaptiveScale);
    }

    /**
     * Enables a scissor rectangle given in logical container-canvas coordinates,
     * converting it to screen coordinates under the adaptive transform.
     */
    protected final void enableLogicalScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        if (!needsAdaptiveTransform()) {
            graphics.enableScissor(x1, y1, x2, y2);
            return;
        }

        // Starts are floored and ends ceiled, so the screen rectangle always covers the whole
        // scaled logical one.
        int sx1 = (int) Math.floor(physicalLeft + (x1 - logicalLeft) * adaptiveScale);
        int sy1 = (int) Math.floor(physicalTop + (y1 - logicalTop) * adaptiveScale);
        int sx2 = (int) Math.ceil(physicalLeft + (x2 - logicalLeft) * adaptiveScale);
        int sy2 = (int) Math.ceil(physicalTop + (y2 - logicalTop) * adaptiveScale);
        graphics.enableScissor(sx1, sy1, sx2, sy2);
    }

    protected final void disableLogicalScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    private boolean needsAdaptiveTransform() {
        // The tolerance lets a scale clamped to 1.0 skip the transform; any vertical overflow
        // still needs one, even at full scale, for the scroll offset.
        return adaptiveScale < 0.999f || maxAdaptiveScrollY > 0.0;
    }

    protected final boolean hasAdaptiveVerticalOverflow() {
        return maxAdaptiveScrollY > 0.0;
    }

    /**
     * Returns false when nothing moved, so callers know the event was not used.
     */
    protected final boolean scrollAdaptiveVertical(double scrollY) {
        if (maxAdaptiveScrollY <= 0.0 || scrollY == 0.0) {
            return false;
        }
        // A positive scrollY lowers the offset. Example: max 32 from 0: scrollY -1 gives 28,
        // another gives 56, clamped to 32, and a third returns false.
        double next = MthClamp(adaptiveScrollY - scrollY * SCROLL_STEP, 0.0, maxAdaptiveScrollY);
        if (next == adaptiveScrollY) {
            return false;
        }
        adaptiveScrollY = next;
        // Rebuilds the layout so physicalTop picks up the new offset.
        refreshAdaptiveLayout();
        return true;
    }

    private static float MthClamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double MthClamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Vanilla slot and widget hit tests receive logical coordinates, floored to whole pixels.
        return super.mouseClicked(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Screen drag deltas become logical deltas, so at scale 0.5 a 10-pixel drag moves 20
        // logical pixels.
        double scaledDragX = needsAdaptiveTransform() ? dragX / adaptiveScale : dragX;
        double scaledDragY = needsAdaptiveTransform() ? dragY / adaptiveScale : dragY;
        return super.mouseDragged(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), button, scaledDragX, scaledDragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Widgets under the cursor get the scroll first; only unused scrolls move the canvas.
        if (super.mouseScrolled(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), scrollX, scrollY)) {
            return true;
        }
        return scrollAdaptiveVertical(scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY));
    }
}

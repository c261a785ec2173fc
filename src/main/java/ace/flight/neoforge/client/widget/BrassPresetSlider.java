/*
 * Compact brass slider that shows the current preset icon and opens a wider popup rail in two
 * ways: after a mouse button is held on it for HOLD_TICKS ticks, or on Enter/Space while focused.
 * In the popup, pointer movement or arrow keys move a preview across the options. Releasing the
 * held button, or Enter/Space in keyboard mode, hands the preview to onSelect, and Escape cancels.
 * The owner must call tick every tick and renderPopup after other widgets. It should also call
 * layoutPopup once the popup has opened, because the popup position depends on the anchor that
 * open records. The mouse handlers and renderWidget update the shared pointer and the hold or
 * popup flags, and cancel resets them.
 */
package ace.flight.neoforge.client.widget;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Brass slider that opens a preset rail popup after a brief hold or on
 * Enter/Space.
 */
public final class BrassPresetSlider extends AbstractWidget {
    /**
     * Number of tick calls with the button still down and the pointer still over the widget before
     * the popup opens.
     */
    private static final int HOLD_TICKS = 5;
    private static final int POPUP_HEIGHT = 60;
    /**
     * Rail offset inside the popup; layoutPopup puts the popup this far above the widget so the
     * rail overlays the widget row.
     */
    private static final int RAIL_TOP = 15;
    private static final int ICON_WIDTH = 18;
    private static final int ICON_HEIGHT = 14;
    /**
     * Texture sheet dimensions passed to every blit for UV scaling.
     */
    private static final int SHEET_SIZE = 256;

    /**
     * A preset's label and the top-left UV of its 18x14 icon.
     */
    public record Option(Component label, int u, int v) {
    }

    public record Atlas(int frameU, int frameV, int insetU, int insetV, int customU, int customV) {
    }

    private final ResourceLocation texture;
    private final Atlas atlas;
    private final List<Option> options;
    private final IntConsumer onSelect;
    private final Consumer<List<Component>> tooltip;
    private final Component customLabel;
    private final Component holdHint;
    private final IntFunction<Component> releaseHint;
    private final Component keyboardHint;

    /**
     * Index into options, or -1 to show the custom icon and label.
     */
    private int selected = -1;
    private int preview;
    /**
     * Option and pointer x captured at open; previewAt measures pointer movement relative to this
     * pair.
     */
    private int anchorOption;
    private double anchorPointerX;
    /**
     * Button that started the hold, or -1; mouseReleased acts only on this button, and a popup
     * opened by key has -1, so no release matches it.
     */
    private int heldButton = -1;
    private int heldTicks;
    /**
     * Ticks since opening; drives the four-tick grow-in.
     */
    private int openTicks;
    private boolean open;
    private boolean keyboard;
    private double pointerX;
    private double pointerY;

    private int popupX;
    private int popupY;
    /**
     * Used until the font-measuring layoutPopup replaces it.
     */
    private int popupWidth = 174;
    private int viewportMinX;
    private int viewportMinY;
    private int viewportMaxX;
    private int viewportMaxY;

    public BrassPresetSlider(int x, int y, ResourceLocation texture, Component title, List<Option> options,
            Component customLabel, Component holdHint, IntFunction<Component> releaseHint,
            Component keyboardHint, IntConsumer onSelect, Consumer<List<Component>> tooltip) {
        this(x, y, texture, new Atlas(212, 237, 219, 226, 130, 24), title, options,
                customLabel, holdHint, releaseHint, keyboardHint, onSelect, tooltip);
    }

    public BrassPresetSlider(int x, int y, ResourceLocation texture, Atlas atlas, Component title,
            List<Option> options, Component customLabel, Component holdHint,
            IntFunction<Component> releaseHint, Component keyboardHint, IntConsumer onSelect,
            Consumer<List<Component>> tooltip) {
        // Fixed 39x14 size, matching frame: two 3-pixel caps around three 11-pixel inset tiles.
        super(x, y, 39, 14, title);
        // open and iconOffset index into options, so an empty list is refused.
        if (options.isEmpty()) {
            throw new IllegalArgumentException("At least one preset is required");
        }
        this.texture = texture;
        this.atlas = atlas;
        this.options = List.copyOf(options);
        this.customLabel = customLabel;
        this.holdHint = holdHint;
        this.releaseHint = releaseHint;
        this.keyboardHint = keyboardHint;
        this.onSelect = onSelect;
        this.tooltip = tooltip;
    }

    public void setSelected(int selected) {
        // Any index outside the list, including negatives, becomes -1.
        this.selected = selected >= 0 && selected < options.size() ? selected : -1;
    }

    public boolean isInteracting() {
        return heldButton != -1 || open;
    }

    /**
     * Leaves selected and preview untouched; confirm reads preview before calling this.
     */
    public void cancel() {
        heldButton = -1;
        heldTicks = 0;
        open = false;
        keyboard = false;
    }

    public void tick() {
        if (!active || !visible) {
            cancel();
            return;
        }
        if (open) {
            openTicks++;
            return;
        }
        if (heldButton == -1) {
            return;
        }
        // Moving off the widget during the hold ends it. The pointer used here is the last one
        // recorded by renderWidget or mouse events.
        if (!isMouseOver(pointerX, pointerY)) {
            cancel();
            return;
        }
        if (++heldTicks >= HOLD_TICKS) {
            open(false);
        }
    }

    private void open(boolean keyboard) {
        open = true;
        this.keyboard = keyboard;
        openTicks = 0;
        // With nothing selected, the preview starts at the middle option: 5 options gives 2, 4
        // gives 2.
        preview = selected < 0 ? options.size() / 2 : selected;
        anchorOption = preview;
        // A keyboard open has no meaningful pointer, so the anchor is the centre of that option's
        // icon on the widget itself.
        anchorPointerX = keyboard ? getX() + optionCenterOffset(preview) : pointerX;
    }

    public void layoutPopup(Font font, int minX, int minY, int maxX, int maxY) {
        int width = Math.max(font.width(getMessage()), font.width(popupHint()));
        for (Option option : options) {
            width = Math.max(width, font.width(option.label()));
        }
        int availableWidth = maxX - minX;
        // Width is the widest text plus 10, clamped between 49 and the viewport width. If the
        // viewport is narrower than 49, the range becomes [available, 49]: with 30 available, the
        // width lands between 30 and 49.
        popupWidth = Mth.clamp(width + 10, Math.min(49, availableWidth), Math.max(49, availableWidth));
        layoutPopup(minX, minY, maxX, maxY);
    }

    /**
     * Positions the rail horizontally and around the brass row vertically while
     * retaining the width selected explicitly or measured by {@link #layoutPopup(Font, int, int, int, int)}.
     */
    public void layoutPopup(int minX, int minY, int maxX, int maxY) {
        viewportMinX = minX;
        viewportMinY = minY;
        viewportMaxX = maxX;
        viewportMaxY = maxY;
        // Left edge of a widget-sized rail that puts the anchored option under the anchor x.
        int anchor = (int) Math.round(anchorPointerX) - optionCenterOffset(anchorOption);
        // The rail is centred in the popup, so subtracting half the extra width gives the popup's
        // left edge. Example with three options: pointer 100, centre offset 19, so anchor 81; with
        // popupWidth 174 the extra is (174-39)/2=67, giving 14 before clamping. The clamp falls
        // back to minX when the popup is wider than the viewport.
        popupX = Mth.clamp(anchor - (popupWidth - width) / 2, minX, Math.max(minX, maxX - popupWidth));
        popupY = Mth.clamp(getY() - RAIL_TOP, minY, Math.max(minY, maxY - POPUP_HEIGHT));
    }

    private Component popupHint() {
        return keyboard ? keyboardHint : releaseHint.apply(heldButton);
    }

    private int iconOffset(int option) {
        // On a 39-wide rail the travel is 19. Icons sit at offsets 1, 10 and 20 for three options,
        // and a single option sits at 10 (integer division).
        int travel = width - ICON_WIDTH - 2;
        return 1 + (options.size() == 1 ? travel / 2 : travel * option / (options.size() - 1));
    }

    private int optionCenterOffset(int option) {
        return iconOffset(option) + ICON_WIDTH / 2;
    }

    int optionCenterX(int option) {
        return popupX + (popupWidth - width) / 2 + optionCenterOffset(option);
    }

    private void previewAt(double pointerX) {
        // Movement from the anchor pointer is added to the anchored option's centre, so clamping
        // the popup does not shift the preview. The nearest centre wins, and ties go to the lower
        // index. Example: centre offsets 10, 19, 28; starting on option 1, moving 10 pixels right
        // gives 29, which picks option 2.
        double virtualPointerX = pointerX - anchorPointerX + optionCenterX(anchorOption);
        double best = Double.MAX_VALUE;
        for (int option = 0; option < options.size(); option++) {
            double distance = Math.abs(virtualPointerX - optionCenterX(option));
            if (distance < best) {
                best = distance;
                preview = option;
            }
        }
    }

    private void confirm() {
        // Captured before cancel; selected changes only through setSelected.
        int value = preview;
        cancel();
        onSelect.accept(value);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Recording the pointer every frame lets tick see whether a held press is still over the
        // widget.
        pointerX = mouseX;
        pointerY = mouseY;
        frame(graphics, getX(), getY(), width);
        if (selected >= 0) {
            icon(graphics, options.get(selected), getX() + iconOffset(selected), getY());
        } else {
            blit(graphics, getX() + 11, getY(), atlas.customU(), atlas.customV(), 15, ICON_HEIGHT);
        }
        if (!active) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x66000000);
        }
        // Outline and tooltip appear only when idle, not while holding or with the popup open.
        if (isHoveredOrFocused() && active && !isInteracting()) {
            graphics.renderOutline(getX(), getY(), width, height, 0xFFFBDC7D);
            tooltip.accept(List.of(getMessage(),
                    selected < 0 ? customLabel : options.get(selected).label(),
                    holdHint, keyboardHint));
        }
    }

    public void renderPopup(GuiGraphics graphics, int mouseX, float partialTick) {
        if (!open) {
            return;
        }
        if (!keyboard) {
            previewAt(mouseX);
        }
        Font font = Minecraft.getInstance().font;
        // Grow-in fraction over four ticks: 2 ticks plus 0.5 partial gives 0.625; the 0.01 floor
        // keeps the sheet visible on the first frame.
        float progress = Mth.clamp((openTicks + partialTick) / 4.0F, 0.01F, 1.0F);
        graphics.pose().pushPose();
        // Depth 400 lifts the dimming and popup above ordinary screen content.
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        graphics.fill(viewportMinX, viewportMinY, viewportMaxX, viewportMaxY,
                ((int) (208.0F * progress)) << 24);
        graphics.pose().translate(popupX, popupY, 0.0F);

        // The sheet widens from the centre; the floor of 1 keeps its width positive.
        int sheetWidth = Math.max(1, (int) (popupWidth * progress));
        int sheetX = (popupWidth - sheetWidth) / 2;
        UIRenderHelper.drawStretched(graphics, sheetX, 0, sheetWidth, POPUP_HEIGHT, 0,
                AllGuiTextures.VALUE_SETTINGS_OUTER_BG);

        int railX = (popupWidth - width) / 2;
        frame(graphics, railX, RAIL_TOP, width);
        icon(graphics, options.get(preview), railX + iconOffset(preview), RAIL_TOP);

        // Labels wait until the sheet is within 10 pixels of full width.
        if (sheetWidth >= popupWidth - 10) {
            fitCenteredLabel(graphics, font, getMessage(), 3, 0xDDDDDD);
            fitCenteredLabel(graphics, font, options.get(preview).label(), 34, 0xFBDC7D);
            fitCenteredLabel(graphics, font, popupHint(), 47, 0xDDDDDD);
        }
        graphics.pose().popPose();
    }

    private void fitCenteredLabel(GuiGraphics graphics, Font font, Component label,
            int y, int color) {
        // Floor of 1 avoids dividing by zero for an empty label.
        int labelWidth = Math.max(1, font.width(label));
        float preferredScale = ((float) (popupWidth - 10)) / labelWidth;
        // Shrinks but never enlarges: a 200-pixel label in a 174-wide popup scales to 164/200 =
        // 0.82.
        float scale = Math.min(1.0F, preferredScale);
        graphics.pose().pushPose();
        graphics.pose().translate(popupWidth / 2.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, label, -labelWidth / 2, 0, color, false);
        graphics.pose().popPose();
    }

    private void frame(GuiGraphics graphics, int x, int y, int frameWidth) {
        for (int i = 0; i < 3; i++) {
            blit(graphics, x + 3 + i * 11, y + 3, atlas.insetU(), atlas.insetV(), 11, 8);
        }
        blit(graphics, x, y, atlas.frameU(), atlas.frameV(), 3, ICON_HEIGHT);
        // Stretches the 33-pixel middle strip to frameWidth - 6; at the widget's own width of 39
        // it draws unscaled.
        graphics.blit(texture, x + 3, y, frameWidth - 6, ICON_HEIGHT,
                atlas.frameU() + 3, atlas.frameV(), 33, ICON_HEIGHT, SHEET_SIZE, SHEET_SIZE);
        blit(graphics, x + frameWidth - 3, y, atlas.frameU() + 36, atlas.frameV(), 3, ICON_HEIGHT);
    }

    private void icon(GuiGraphics graphics, Option option, int x, int y) {
        blit(graphics, x, y, option.u(), option.v(), ICON_WIDTH, ICON_HEIGHT);
    }

    private void blit(GuiGraphics graphics, int x, int y, int u, int v, int width, int height) {
        graphics.blit(texture, x, y, u, v, width, height, SHEET_SIZE, SHEET_SIZE);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While holding or open, every click is consumed so nothing behind reacts.
        if (isInteracting()) {
            return true;
        }
        // Only left (0) or right (1) starts a hold; the popup itself opens later in tick.
        if (!active || !visible || !isMouseOver(mouseX, mouseY) || (button != 0 && button != 1)) {
            return false;
        }
        pointerX = mouseX;
        pointerY = mouseY;
        heldButton = button;
        heldTicks = 0;
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!isInteracting()) {
            return false;
        }
        pointerX = mouseX;
        pointerY = mouseY;
        if (open && !keyboard) {
            previewAt(mouseX);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isInteracting()) {
            return false;
        }
        // Other buttons are swallowed while the interaction continues.
        if (button != heldButton) {
            return true;
        }
        // Releasing on an open popup confirms the option under the pointer; a release before the
        // popup opened, a short click, just cancels.
        if (open && active && visible) {
            previewAt(mouseX);
            confirm();
        } else {
            cancel();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolls are swallowed over the widget or during interaction so they do not reach content
        // behind.
        return isInteracting() || visible && isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (isInteracting()) {
            // GLFW key codes: 256 Escape, 257 Enter, 32 Space, 263/265 Left/Up, 262/264
            // Right/Down. Escape cancels in either mode. The other keys act only in keyboard mode,
            // but all keys are consumed.
            if (key == 256) {
                cancel();
            } else if (keyboard && (key == 257 || key == 32)) {
                confirm();
            } else if (keyboard && (key == 263 || key == 265)) {
                // Clamped at both ends; no wrap-around.
                preview = Math.max(0, preview - 1);
            } else if (keyboard && (key == 262 || key == 264)) {
                preview = Math.min(options.size() - 1, preview + 1);
            }
            return true;
        }
        if (active && visible && isFocused() && (key == 257 || key == 32)) {
            open(true);
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // While open, narration reports the preview rather than the stored selection.
        Component value = open ? options.get(preview).label()
                : selected < 0 ? customLabel : options.get(selected).label();
        output.add(NarratedElementType.TITLE, getMessage().copy().append(": ").append(value));
        output.add(NarratedElementType.USAGE, keyboardHint);
    }
}

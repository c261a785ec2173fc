/*
 * Lets the player pick two position records stored on a held calculator item and compute their
 * difference, in world or relative mode as set by a checkbox. The constructor captures the hotbar
 * slot and calculator identity, and heldStack re-checks both on every tick so the screen closes
 * once that exact item is no longer held. Records are re-read from the stack each tick; when they
 * change, selections are repaired, the result is cleared and the widgets are rebuilt. Everything
 * is drawn on a fixed 680x260 canvas that is scaled down to fit the window, so mouse input is
 * mapped back to canvas units before widgets see it.
 */
package ace.flight.neoforge.client;

import ace.flight.calculator.CalculatorRecord;
import ace.flight.item.CalculatorItem;
import ace.flight.network.DeleteCalculatorRecordPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class CalculatorScreen extends Screen {
    /**
     * Canvas size in unscaled units; every widget position and fill coordinate below is in this
     * space.
     */
    private static final int W = 680;
    private static final int H = 260;
    /**
     * Top of the first list row, the row pitch, and how many rows are visible at once;
     * buildWidgets and render must use the same three values so delete buttons line up with drawn
     * rows.
     */
    private static final int ROW_Y = 61;
    private static final int ROW_H = 23;
    private static final int ROWS = 7;
    private final InteractionHand hand;
    /**
     * Hotbar slot selected when the screen opened, or -1 without a player; for a main-hand screen,
     * a later slot change counts as losing the item.
     */
    private final int openedSlot;
    /**
     * Null when there was no player, in which case delete requests are never sent.
     */
    private final UUID calculatorId;
    private List<CalculatorRecord> records = List.of();
    /**
     * Selections are kept by record id rather than by index, so they survive reordering;
     * reconcileSelections replaces ids that are no longer in the list.
     */
    private UUID firstId;
    private UUID secondId;
    /**
     * Index of the first visible row, kept within 0..max(0, size - ROWS).
     */
    private int scroll;
    private boolean relative;
    /**
     * Null until calculate succeeds, and reset whenever a selection, the mode or the record list
     * changes.
     */
    private Vector3d result;
    private Component status = Component.empty();
    /**
     * Uniform canvas scale and its screen offset, set in init and used by every coordinate
     * conversion.
     */
    private float scale;
    private float left;
    private float top;
    /**
     * Assigned by buildWidgets; updateControls dereferences them, so it may only run after they
     * are created.
     */
    private CalcButton first;
    private CalcButton second;
    private CalcButton calculate;
    private CalcButton checkbox;

    public CalculatorScreen(InteractionHand hand) {
        super(text("title"));
        this.hand = hand;
        LocalPlayer player = Minecraft.getInstance().player;
        openedSlot = player == null ? -1 : player.getInventory().selected;
        calculatorId = player == null ? null : CalculatorItem.identity(player.getItemInHand(hand));
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.create_flight_control.calculator." + key, args);
    }

    private ItemStack heldStack() {
        if (minecraft == null || minecraft.player == null) return ItemStack.EMPTY;
        // For the main hand, switching hotbar slots counts as no longer holding the calculator,
        // before the stack itself is looked at.
        if (hand == InteractionHand.MAIN_HAND && minecraft.player.getInventory().selected != openedSlot) return ItemStack.EMPTY;
        ItemStack stack = minecraft.player.getItemInHand(hand);
        // A different calculator in the same hand fails the identity check, so the screen closes
        // instead of showing another item's records.
        return stack.getItem() instanceof CalculatorItem && Objects.equals(calculatorId, CalculatorItem.identity(stack))
                ? stack : ItemStack.EMPTY;
    }

    @Override protected void init() {
        // The scale never exceeds 1 and shrinks to fit with a 12-pixel margin; e.g. a 500x300
        // window gives min(1, 488/680 ≈ 0.718, 288/260 ≈ 1.108) = 0.718, so left = (500 - 488) / 2
        // = 6. Math.max(1, ...) keeps tiny windows from producing a zero or negative scale.
        scale = Math.min(1.0F, Math.min(Math.max(1, width - 12) / (float) W, Math.max(1, height - 12) / (float) H));
        left = (width - W * scale) / 2.0F;
        top = (height - H * scale) / 2.0F;
        // init runs on open and on every resize, so records and widgets are reloaded each time
        // while selections and scroll carry over.
        records = CalculatorItem.records(heldStack()); reconcileSelections(); buildWidgets();
    }

    private CalculatorRecord selected(UUID id) {
        // Linear search by id; a null id or an id no longer present yields null.
        return records.stream().filter(record -> record.id().equals(id)).findFirst().orElse(null);
    }

    private void reconcileSelections() {
        // A missing first selection falls back to record 0, and a missing second one falls back to
        // record 1, or to record 0 again when only one record exists.
        if (selected(firstId) == null) firstId = records.isEmpty() ? null : records.getFirst().id();
        if (selected(secondId) == null) secondId = records.isEmpty() ? null : records.get(Math.min(1, records.size() - 1)).id();
        // E.g. 10 records allow scroll up to 3; with 5 records max(0, -2) = 0 resets scroll to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, records.size() - ROWS)));
    }

    private void buildWidgets() {
        // Rebuilt from scratch because each delete button is bound to the record that was visible
        // when it was built.
        clearWidgets();
        addRenderableWidget(new CalcButton(652, 8, 18, Component.literal("\u00D7"), this::onClose)).help = List.of(text("close"));
        first = addRenderableWidget(new Selector(284, 79, true));
        second = addRenderableWidget(new Selector(374, 79, false));
        checkbox = addRenderableWidget(new CalcButton(374, 110, 144, text("relative"), () -> { relative = !relative; invalidateResult(); }));
        checkbox.check = true;
        checkbox.help = List.of(text("relative_help"));
        calculate = addRenderableWidget(new CalcButton(526, 110, 134, text("calculate"), this::calculate));
        // Only the visible window of records gets delete buttons, and rows past the end of the
        // list get none.
        for (int row = 0; row < ROWS && row + scroll < records.size(); row++) {
            CalculatorRecord record = records.get(row + scroll);
            CalcButton delete = addRenderableWidget(new CalcButton(242, ROW_Y + row * ROW_H, 18, Component.literal("\u00D7"), () -> {
                // Only sends a request to the server; the local list changes when tick sees the
                // stack's records differ. The heldStack check blocks a request for an item that is
                // no longer held.
                if (calculatorId != null && !heldStack().isEmpty()) PacketDistributor.sendToServer(new DeleteCalculatorRecordPayload(hand, calculatorId, record.id()));
            }));
            delete.help = List.of(text("delete", record.number()));
            // The message holds the translated label for narration, while iconOnly makes the
            // button draw only its glyph.
            delete.setMessage(text("delete", record.number())); delete.iconOnly = true;
        }
        updateControls();
    }

    private void updateControls() {
        CalculatorRecord firstRecord = selected(firstId), secondRecord = selected(secondId);
        first.setMessage(firstRecord == null ? text("none") : text("craft", firstRecord.number()));
        second.setMessage(secondRecord == null ? text("none") : text("craft", secondRecord.number()));
        // Disabling the selectors when there are no records also makes their wheel and key
        // handlers do nothing.
        first.active = second.active = !records.isEmpty();
        first.help = selectionHelp(firstRecord); second.help = selectionHelp(secondRecord);
        // Calculation needs two records from the same dimension.
        calculate.active = firstRecord != null && secondRecord != null && firstRecord.dimension().equals(secondRecord.dimension());
        checkbox.setMessage(text("relative"));
        // This runs after invalidateResult in cycle and tick, so the warning replaces the cleared
        // status until the selection changes.
        if (firstRecord != null && secondRecord != null && !firstRecord.dimension().equals(secondRecord.dimension()))
            status = text("different_dimensions");
    }

    private List<Component> selectionHelp(CalculatorRecord record) {
        // The scroll hint always comes first, even when nothing is selected.
        List<Component> help = new ArrayList<>(); help.add(text("scroll_hint"));
        if (record != null) help.addAll(recordHelp(record));
        return help;
    }

    private List<Component> recordHelp(CalculatorRecord record) {
        // Quaternion parts are rounded to three decimals through number, while X, Y and Z use
        // Java's default double-to-string form.
        return List.of(text("craft", record.number()), Component.literal("X: " + record.x() + "  Y: " + record.y() + "  Z: " + record.z()),
                Component.literal("Q (X Y Z W): " + number(record.qx()) + "  " + number(record.qy()) + "  " + number(record.qz()) + "  " + number(record.qw())),
                Component.literal(record.dimension()), Component.literal(record.structureId().toString()));
    }

    private void cycle(boolean isFirst, int step) {
        if (records.isEmpty()) return;
        CalculatorRecord current = selected(isFirst ? firstId : secondId);
        // indexOf returns -1 for a missing selection, so a forward step lands on index 0; floorMod
        // wraps in both directions, e.g. step -1 from index 0 with 4 records gives 3.
        int index = Math.floorMod(records.indexOf(current) + step, records.size());
        if (isFirst) firstId = records.get(index).id(); else secondId = records.get(index).id();
        // The result is cleared before updateControls, so a dimension warning set there is not
        // wiped out.
        invalidateResult(); updateControls();
    }

    private void invalidateResult() {
        result = null; status = Component.empty();
    }

    private void calculate() {
        CalculatorRecord firstRecord = selected(firstId), secondRecord = selected(secondId);
        if (firstRecord == null || secondRecord == null) return;
        try {
            // subtract may throw IllegalArgumentException; it is shown as an invalid-result status
            // instead of escaping the button press.
            result = firstRecord.subtract(secondRecord, relative);
            status = text(relative ? "body_result" : "world_result");
        } catch (IllegalArgumentException failure) {
            result = null; status = text("invalid_result");
        }
    }

    @Override public void tick() {
        // heldStack already returns empty when there is no player, so the player checks after it
        // never see a null player.
        if (heldStack().isEmpty() || minecraft.player == null || !minecraft.player.isAlive()) { onClose(); return; }
        List<CalculatorRecord> latest = CalculatorItem.records(heldStack());
        // The equality check stops an unchanged list from rebuilding widgets every tick; a change
        // drops the result because its inputs may be gone.
        if (!latest.equals(records)) { records = latest; reconcileSelections(); invalidateResult(); buildWidgets(); }
    }

    /**
     * Left empty so that a background call made inside the scaled pose draws nothing; render calls
     * the superclass version directly, before the transform.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Canvas coordinates drive hit tests and widget hover, while tooltips are placed at the
        // raw screen position.
        super.renderBackground(g, mouseX, mouseY, partialTick); int mx = logicalX(mouseX), my = logicalY(mouseY);
        // After translate and scale, all drawing until popPose is in canvas units.
        g.pose().pushPose(); g.pose().translate(left, top, 0); g.pose().scale(scale, scale, 1);
        panel(g, 0, 0, W, H, -7633798); panel(g, 5, 5, 670, 24, -10462379);
        g.drawString(font, title, 13, 13, -858155, false); panel(g, 10, 36, 256, 198, -13027789); panel(g, 276, 36, 394, 198, -13027789);
        g.drawString(font, text("records", records.size()), 18, 44, -1780294, false); g.drawString(font, text("module"), 284, 44, -1780294, false);
        g.drawString(font, text("body1"), 284, 65, -3686739, false); g.drawString(font, text("body2"), 374, 65, -3686739, false);
        g.drawCenteredString(font, "\u2212", 365, 85, -1780294); g.drawCenteredString(font, "=", 455, 85, -1780294);
        if (records.isEmpty()) g.drawWordWrap(font, text("empty"), 18, 68, 236, -5528682);
        for (int row = 0; row < ROWS && row + scroll < records.size(); row++) {
            CalculatorRecord r = records.get(row + scroll); int y = ROW_Y + row * ROW_H; g.fill(16, y, 240, y + 19, -11909568);
            drawFit(g, text("craft", r.number()).getString(), 20, y + 6, 50, -1187122);
            double[] coordinates = { r.x(), r.y(), r.z() };
            // compactNumber switches to scientific notation when the fixed-point text is wider
            // than the 52-unit column.
            for (int axis = 0; axis < 3; axis++) g.drawString(font, compactNumber(coordinates[axis], 52), 74 + axis * 54, y + 6, -1187122, false);
        }
        // The scrollbar appears only when the list overflows; the thumb is proportional but at
        // least 12 tall. E.g. 14 records give max(12, 157 * 7 / 14) = 78, and at the last scroll
        // position, 7, the thumb top is 61 + (157 - 78) * 7 / 7 = 140.
        if (records.size() > ROWS) { g.fill(262, ROW_Y, 264, 218, -14146012); int track = 157, thumb = Math.max(12, track * ROWS / records.size()); int y = ROW_Y + (track - thumb) * scroll / (records.size() - ROWS); g.fill(262, y, 264, y + thumb, -2574216); }
        String[] axes = { "X", "Y", "Z" }; double[] values = result == null ? null : new double[] { result.x, result.y, result.z };
        // Each result cell shows a placeholder glyph until a result exists.
        for (int i = 0; i < 3; i++) { int x = 468 + i * 64; g.drawCenteredString(font, axes[i], x + 31, 65, -3686739); panel(g, x, 79, 61, 20, -14276057); drawFit(g, values == null ? "\u2014" : compactNumber(values[i], 53), x + 4, 85, 53, -4333644); }
        g.drawWordWrap(font, text(relative ? "relative_formula" : "world_formula"), 284, 148, 374, -4344926); g.drawWordWrap(font, status, 284, 190, 374, -1981042); g.drawString(font, text("snapshot_hint"), 14, 244, -14277857, false);
        // Widgets render inside the transform with canvas mouse coordinates, and the pose is
        // popped before tooltips so they draw at screen scale.
        super.render(g, mx, my, partialTick); g.pose().popPose();
        // Button help takes priority and returns early, so at most one tooltip shows per frame.
        for (var child : children()) if (child instanceof CalcButton button && button.isMouseOver(mx, my) && !button.help.isEmpty()) { g.renderComponentTooltip(font, button.help, mouseX, mouseY); return; }
        // Row index comes from canvas y, e.g. my = 90 with scroll 2 gives 2 + 29 / 23 = 3; the
        // bounds check skips empty rows below the last record.
        if (mx >= 16 && mx < 240 && my >= ROW_Y && my < ROW_Y + ROWS * ROW_H) { int index = scroll + (my - ROW_Y) / ROW_H; if (index < records.size()) g.renderComponentTooltip(font, recordHelp(records.get(index)), mouseX, mouseY); }
        else if (result != null && mx >= 468 && mx < 660 && my >= 79 && my < 99) g.renderComponentTooltip(font, List.of(Component.literal("X: " + result.x), Component.literal("Y: " + result.y), Component.literal("Z: " + result.z)), mouseX, mouseY);
    }

    /**
     * Magnitudes under 0.0005 print as 0.000, which avoids a negative zero for tiny negative
     * values; Locale.ROOT keeps the decimal point the same whatever the player's locale.
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.3f", Math.abs(value) < 0.0005 ? 0.0 : value); }
    /**
     * Decimal text is kept when it fits; otherwise one-decimal scientific notation is used.
     */
    private String compactNumber(double value, int availableWidth) { String decimal = number(value); return font.width(decimal) <= availableWidth ? decimal : String.format(Locale.ROOT, "%.1e", value); }
    /**
     * Reserves the ellipsis's own width before cutting, so the truncated text plus the ellipsis
     * still fits in width.
     */
    private void drawFit(GuiGraphics g, String value, int x, int y, int width, int color) { String shown = font.width(value) <= width ? value : font.plainSubstrByWidth(value, width - font.width("\u2026")) + "\u2026"; g.drawString(font, shown, x, y, color, false); }
    /**
     * Draws an outer border fill, an inner body in the given colour, then one-pixel highlight
     * lines along the top and left edges.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h, int color) { g.fill(x, y, x + w, y + h, -14080477); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color); g.fill(x + 1, y + 1, x + w - 1, y + 2, -5528938); g.fill(x + 1, y + 1, x + 2, y + h - 1, -5528938); }
    // Screen coordinates to the unscaled panel layout.
    private int logicalX(double x) { return (int) Math.floor((x - left) / scale); }
    /**
     * Uses floor rather than an int cast, so points just left of or above the canvas map to
     * negative values instead of 0.
     */
    private int logicalY(double y) { return (int) Math.floor((y - top) / scale); }
    /**
     * Mouse events are converted before delegating, so widget hit tests compare against canvas
     * positions.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return super.mouseClicked(logicalX(mouseX), logicalY(mouseY), button); }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { return super.mouseReleased(logicalX(mouseX), logicalY(mouseY), button); }
    @Override public void mouseMoved(double mouseX, double mouseY) { super.mouseMoved(logicalX(mouseX), logicalY(mouseY)); }
    /**
     * Drag deltas are also divided by the scale, to match the converted positions.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return super.mouseDragged(logicalX(mouseX), logicalY(mouseY), button, dragX / scale, dragY / scale); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int mx = logicalX(mouseX), my = logicalY(mouseY);
        // The wheel over the list panel moves exactly one row per event whatever its magnitude,
        // and positive scrollY moves toward the top. Widgets are rebuilt because the delete
        // buttons follow the visible rows.
        if (mx >= 10 && mx < 266 && my >= ROW_Y && my < 234 && scrollY != 0) { scroll = Math.max(0, Math.min(Math.max(0, records.size() - ROWS), scroll - (int) Math.signum(scrollY))); buildWidgets(); return true; }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }
    /**
     * Does not pause the game while open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Fixed-height 18 button that runs its action on press and can draw as a checkbox or as a
     * glyph-only button; help holds the lines of its tooltip.
     */
    private class CalcButton extends AbstractButton {
        private final Runnable action; List<Component> help = List.of(); boolean check; boolean iconOnly;
        CalcButton(int x, int y, int width, Component message, Runnable action) { super(x, y, width, 18, message); this.action = action; }
        @Override public void onPress() { action.run(); }
        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Body and text colours depend on whether the button is active and hovered or focused.
            int color = !active ? -11449017 : isHoveredOrFocused() ? -6121082 : -8818073, ink = active ? -988968 : -6712956;
            // Checkbox state is read from the screen's relative field rather than from the button,
            // so check is only meaningful on the relative toggle.
            if (check) { panel(g, getX(), getY() + 2, 14, 14, relative ? -10456241 : -14145756); if (relative) g.drawString(font, "\u2713", getX() + 3, getY() + 5, -2755145, false); drawFit(g, getMessage().getString(), getX() + 19, getY() + 5, width - 19, ink); }
            else { panel(g, getX(), getY(), width, height, color); if (isHovered() && Minecraft.getInstance().mouseHandler.isLeftPressed()) g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, -10725553); drawFit(g, iconOnly ? "\u00D7" : getMessage().getString(), getX() + 4, getY() + 5, width - 8, ink); }
            if (isFocused()) g.renderOutline(getX(), getY(), width, height, -1586553);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) {
            // A checkbox is narrated as checked or unchecked together with its label.
            if (check) output.add(NarratedElementType.TITLE, text(relative ? "checked" : "unchecked", getMessage()));
            else defaultButtonNarrationText(output);
        }
    }
    /**
     * Record picker that steps forward on press; the wheel and two keys step in either direction.
     */
    private final class Selector extends CalcButton {
        private final boolean isFirst;
        Selector(int x, int y, boolean isFirst) { super(x, y, 72, Component.empty(), () -> cycle(isFirst, 1)); this.isFirst = isFirst; }
        /**
         * Returns false when inactive or on zero scroll, so the event passes on to the screen's
         * own handling; positive scrollY steps backward.
         */
        @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { if (!active || scrollY == 0) return false; cycle(isFirst, scrollY > 0 ? -1 : 1); return true; }
        /**
         * Key 263 steps back and key 262 steps forward; any other key falls through to normal
         * button handling.
         */
        @Override public boolean keyPressed(int key, int scanCode, int modifiers) { if (active && (key == 263 || key == 262)) { cycle(isFirst, key == 263 ? -1 : 1); return true; } return super.keyPressed(key, scanCode, modifiers); }
    }
}

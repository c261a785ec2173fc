/*
 * Shows a panel for managing the selection groups stored on the tool gun held in a given hand:
 * starting or editing a group, finishing it, loading a group by clicking its row, and deleting it.
 * Each group action first changes the local ItemStack through FlightControlToolGunItem, then
 * refreshes ToolGunLinkVisualization from that stack, then sends a ToolGunSelectionActionPayload
 * with an action code and group index to the server. Button states and labels are recomputed from
 * the stack on init, every tick and after each row click. The list shows five rows at a time,
 * starting from a scroll index.
 */
package ace.flight.neoforge.client;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.network.ToolGunSelectionActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class FlightControlToolGunSelectionScreen extends Screen {
    /**
     * Panel size in GUI pixels; init centres it on the screen.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 220;
    /**
     * Vertical pitch of a group row. The last 3 pixels are a gap, so each row box is 21 pixels
     * tall.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Width of the delete box at the right end of each row.
     */
    private static final int DELETE_WIDTH = 22;

    /**
     * Hand whose item is read on every access; the stack is fetched again each time rather than
     * kept.
     */
    private final InteractionHand hand;
    private int left;
    private int top;
    /**
     * Index of the group shown in the top row.
     */
    private int scroll;
    private Button newButton;
    private Button finishButton;

    public FlightControlToolGunSelectionScreen(InteractionHand hand) {
        super(Component.translatable("screen.create_flight_control.tool_gun.title"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Centres the panel: on a 480x270 screen this gives left 80 and top 25.
        left = (width - PANEL_WIDTH) / 2;
        top = (height - PANEL_HEIGHT) / 2;

        // Three 94-pixel buttons at x offsets 12, 113 and 214 leave 7-pixel gaps and end 12 pixels
        // short of the panel's right edge.
        int buttonY = top + 26;
        int buttonWidth = 94;
        newButton = Button.builder(Component.translatable("screen.create_flight_control.tool_gun.new_group"), button -> {
            ItemStack stack = toolGunStack();
            boolean started = false;
            if (!stack.isEmpty()) {
                // With a group loaded, the button edits that group instead of starting a new one.
                // Editing starts, and action 4 is sent, only if beginEditingSelectionGroup reports
                // success; the level may be passed as null.
                int loaded = FlightControlToolGunItem.getLoadedSelectionGroupIndex(stack);
                if (loaded >= 0) {
                    if (FlightControlToolGunItem.beginEditingSelectionGroup(stack, loaded, minecraft == null ? null : minecraft.level)) {
                        ToolGunLinkVisualization.syncSelectionStateFromStack(stack);
                        send(4, loaded);
                        started = true;
                    }
                } else {
                    // With no loaded group, a fresh selection is started and action 0 is sent with
                    // no index.
                    FlightControlToolGunItem.beginSelectionGroup(stack);
                    ToolGunLinkVisualization.syncSelectionStateFromStack(stack);
                    send(0, -1);
                    started = true;
                }
            }
            // The screen closes only when a selection actually started, so a failed edit leaves it
            // open.
            if (started) {
                onClose();
            }
        }).bounds(left + 12, buttonY, buttonWidth, 20).build();

        finishButton = Button.builder(Component.translatable("screen.create_flight_control.tool_gun.finish_group"), button -> {
            ItemStack stack = toolGunStack();
            if (!stack.isEmpty()) {
                // Finishing keeps the screen open and resets scroll to 0 so the list shows from
                // the top. Action 1 is sent with no index.
                FlightControlToolGunItem.finishSelectionGroup(stack, minecraft == null ? null : minecraft.level);
                ToolGunLinkVisualization.syncSelectionStateFromStack(stack);
                send(1, -1);
                scroll = 0;
            }
        }).bounds(left + 113, buttonY, buttonWidth, 20).build();

        Button exitButton = Button.builder(Component.translatable("screen.create_flight_control.tool_gun.exit"), button -> onClose())
                .bounds(left + 214, buttonY, buttonWidth, 20)
                .build();

        addRenderableWidget(newButton);
        addRenderableWidget(finishButton);
        addRenderableWidget(exitButton);
        // Sets the initial enabled state and labels once the buttons exist.
        updateButtonStates();
    }

    @Override
    public void tick() {
        super.tick();
        // Re-evaluated every tick because the stack is read afresh and can change while the screen
        // is open.
        updateButtonStates();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // The panel, its outline and the title are drawn in the background pass, so the widgets
        // drawn later sit on top.
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xE0202020);
        graphics.renderOutline(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFFB0B0B0);
        graphics.drawString(font, title, left + 12, top + 10, 0xFFFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and buttons; the label, status and rows are drawn
        // after them.
        super.render(graphics, mouseX, mouseY, partialTick);

        ItemStack stack = toolGunStack();
        boolean selecting = !stack.isEmpty() && FlightControlToolGunItem.isSelectionGroupMode(stack);
        int editing = stack.isEmpty() ? -1 : FlightControlToolGunItem.getEditingSelectionGroupIndex(stack);
        int labelY = top + 58;
        graphics.drawString(font, Component.translatable("screen.create_flight_control.tool_gun.groups"), left + 12, labelY, 0xFFFFFFFF, false);
        if (selecting) {
            int selectionCount = FlightControlToolGunItem.getCurrentSelectionPositions(stack).size();
            // The status shows the selected position count. While editing it also shows the group
            // number, 1-based, so index 0 reads as group 1.
            Component status = editing >= 0
                    ? Component.translatable("screen.create_flight_control.tool_gun.editing_status", editing + 1, selectionCount)
                    : Component.translatable("screen.create_flight_control.tool_gun.selecting_status", selectionCount);
            graphics.drawString(font, status.copy().withStyle(ChatFormatting.YELLOW), left + 76, labelY, 0xFFFFFF55, false);
        }

        renderRows(graphics, stack, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks (button 0) can hit a row, and a click that hits a row is consumed
        // before the buttons see it.
        if (button == 0 && handleRowClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ItemStack stack = toolGunStack();
        // With 8 groups and 5 visible rows, scroll can reach 3. With 5 or fewer groups there is
        // nothing to scroll and the event passes on.
        int maxScroll = Math.max(0, FlightControlToolGunItem.getSelectionGroups(stack).size() - visibleRows());
        if (maxScroll > 0) {
            // Wheel up (positive scrollY) moves one row toward the top and wheel down one row
            // further; the result is clamped to 0..maxScroll.
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void renderRows(GuiGraphics graphics, ItemStack stack, int mouseX, int mouseY) {
        // Rows sit below the label at top + 76, 296 pixels wide; up to 5 are drawn from the scroll
        // index on.
        List<FlightControlToolGunItem.SelectionGroup> groups = FlightControlToolGunItem.getSelectionGroups(stack);
        int loaded = FlightControlToolGunItem.getLoadedSelectionGroupIndex(stack);
        int editing = FlightControlToolGunItem.getEditingSelectionGroupIndex(stack);
        int rowLeft = left + 12;
        int rowTop = top + 76;
        int rowWidth = PANEL_WIDTH - 24;
        int rows = visibleRows();

        if (groups.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.create_flight_control.tool_gun.no_groups"), rowLeft, rowTop + 6, 0xFF888888, false);
            return;
        }

        for (int visible = 0; visible < rows; visible++) {
            int index = visible + scroll;
            if (index >= groups.size()) {
                break;
            }

            int y = rowTop + visible * ROW_HEIGHT;
            boolean hovered = mouseX >= rowLeft && mouseX < rowLeft + rowWidth
                    && mouseY >= y && mouseY < y + ROW_HEIGHT - 3;
            boolean selected = index == loaded;
            boolean editingRow = index == editing;
            // Background priority: the row being edited wins over the loaded row, which wins over
            // hover.
            int bg = editingRow ? 0x80665522 : selected ? 0x805555AA : hovered ? 0x50333333 : 0x30222222;
            graphics.fill(rowLeft, y, rowLeft + rowWidth, y + ROW_HEIGHT - 3, bg);
            graphics.renderOutline(rowLeft, y, rowWidth, ROW_HEIGHT - 3, editingRow ? 0xFFFFCC66 : selected ? 0xFFAAAADD : 0xFF555555);
            graphics.drawString(font, rowText(index, groups.get(index)), rowLeft + 6, y + 7, selected || editingRow ? 0xFFFFFFFF : 0xFFE0E0E0, false);

            // The delete box ends 4 pixels inside the row's right edge; handleRowClick uses the
            // same x range for its hit test.
            int deleteLeft = rowLeft + rowWidth - DELETE_WIDTH - 4;
            graphics.fill(deleteLeft, y + 3, deleteLeft + DELETE_WIDTH, y + ROW_HEIGHT - 6, 0x80552222);
            graphics.renderOutline(deleteLeft, y + 3, DELETE_WIDTH, ROW_HEIGHT - 9, 0xFFAA5555);
            graphics.drawCenteredString(font, Component.translatable("screen.create_flight_control.tool_gun.delete"), deleteLeft + DELETE_WIDTH / 2, y + 7, 0xFFFFCCCC);
        }
    }

    private boolean handleRowClick(double mouseX, double mouseY) {
        // Uses the same row geometry as renderRows, so a click maps to the row drawn under it.
        ItemStack stack = toolGunStack();
        if (stack.isEmpty()) {
            return false;
        }
        // Rows cannot be loaded or deleted while a selection is in progress.
        if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
            return false;
        }

        List<FlightControlToolGunItem.SelectionGroup> groups = FlightControlToolGunItem.getSelectionGroups(stack);
        int rowLeft = left + 12;
        int rowTop = top + 76;
        int rowWidth = PANEL_WIDTH - 24;
        int rows = visibleRows();

        for (int visible = 0; visible < rows; visible++) {
            int index = visible + scroll;
            if (index >= groups.size()) {
                break;
            }

            int y = rowTop + visible * ROW_HEIGHT;
            // The hit area leaves out the 3-pixel gap below each row box.
            if (mouseX < rowLeft || mouseX >= rowLeft + rowWidth || mouseY < y || mouseY >= y + ROW_HEIGHT - 3) {
                continue;
            }

            int deleteLeft = rowLeft + rowWidth - DELETE_WIDTH - 4;
            if (mouseX >= deleteLeft && mouseX < deleteLeft + DELETE_WIDTH) {
                // Deleting sends action 3 and re-clamps scroll. With 6 groups at scroll 1,
                // deleting leaves 5, and min(1, 5 - 5) sets scroll to 0.
                FlightControlToolGunItem.deleteSelectionGroup(stack, index);
                ToolGunLinkVisualization.syncSelectionStateFromStack(stack);
                send(3, index);
                scroll = Math.max(0, Math.min(scroll, FlightControlToolGunItem.getSelectionGroups(stack).size() - visibleRows()));
            } else {
                // A click elsewhere on the row toggles it as the loaded group and sends action 2.
                // updateButtonStates then relabels the New button from the loaded index.
                FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, index, minecraft == null ? null : minecraft.level);
                ToolGunLinkVisualization.syncSelectionStateFromStack(stack);
                send(2, index);
            }
            updateButtonStates();
            return true;
        }
        return false;
    }

    private Component rowText(int index, FlightControlToolGunItem.SelectionGroup group) {
        // The sublevel id "static" is shown as a translated name; any other id is printed as it
        // is.
        String sublevel = "static".equals(group.sublevelId())
                ? Component.translatable("screen.create_flight_control.tool_gun.static_sublevel").getString()
                : group.sublevelId();
        List<String> parts = new ArrayList<>();
        // Only non-zero counts are listed, and a group with neither engines nor controllers shows
        // the empty label. Index 0 with 2 engines gives "#1", the sublevel, then the engines text,
        // separated by two spaces.
        if (group.engineCount() > 0) {
            parts.add(Component.translatable("screen.create_flight_control.tool_gun.engines", group.engineCount()).getString());
        }
        if (group.controllerCount() > 0) {
            parts.add(Component.translatable("screen.create_flight_control.tool_gun.controllers", group.controllerCount()).getString());
        }
        if (parts.isEmpty()) {
            parts.add(Component.translatable("screen.create_flight_control.tool_gun.empty_count").getString());
        }
        return Component.literal("#" + (index + 1) + "  " + sublevel + "  " + String.join("  ", parts));
    }

    private int visibleRows() {
        // Fixed at 5: five rows of 24 pixels from top + 76 end at top + 196, inside the 220-pixel
        // panel.
        return 5;
    }

    private void updateButtonStates() {
        ItemStack stack = toolGunStack();
        boolean selecting = !stack.isEmpty() && FlightControlToolGunItem.isSelectionGroupMode(stack);
        int loaded = stack.isEmpty() ? -1 : FlightControlToolGunItem.getLoadedSelectionGroupIndex(stack);
        int editing = stack.isEmpty() ? -1 : FlightControlToolGunItem.getEditingSelectionGroupIndex(stack);
        if (newButton != null) {
            // New/Edit is disabled during a selection and Finish/Save is enabled only then, so
            // exactly one of the two is usable at a time.
            newButton.active = !selecting;
            newButton.setMessage(Component.translatable(loaded >= 0
                    ? "screen.create_flight_control.tool_gun.edit_group"
                    : "screen.create_flight_control.tool_gun.new_group"));
        }
        if (finishButton != null) {
            finishButton.active = selecting;
            finishButton.setMessage(Component.translatable(editing >= 0
                    ? "screen.create_flight_control.tool_gun.save_group"
                    : "screen.create_flight_control.tool_gun.finish_group"));
        }
    }

    private ItemStack toolGunStack() {
        Minecraft mc = Minecraft.getInstance();
        // Returns EMPTY when there is no player or the hand no longer holds the tool gun, which
        // makes the button actions and row clicks do nothing.
        if (mc.player == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = mc.player.getItemInHand(hand);
        return stack.getItem() instanceof FlightControlToolGunItem ? stack : ItemStack.EMPTY;
    }

    // action: numeric code of the selection action, handled by the server side of ToolGunSelectionActionPayload
    private static void send(int action, int index) {
        // The caller has already changed the local stack before this is sent.
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(action, index));
    }
}

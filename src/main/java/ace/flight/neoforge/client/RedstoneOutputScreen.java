/*
 * Shows an editable list of redstone output channels drawn from the menu's current snapshot, along
 * with the selected channel's source, the frequency slots and the player inventory. Each edit
 * button sends an action code and a row to the server, then marks the screen pending, which
 * disables editing until the menu's view version changes. containerTick detects that change,
 * clears pending, scrolls the selected channel into view and rebuilds every button. Buttons are
 * re-created from the snapshot whenever scroll, pending or the snapshot changes, and tooltips are
 * drawn in adaptive space.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.redstone.RedstoneOutputNeoForge;
import ace.flight.network.EditRedstoneOutputPayload;
import ace.flight.redstone.output.RedstoneOutputChannel;
import ace.flight.redstone.output.RedstoneOutputEditorSnapshot;
import ace.flight.redstone.output.RedstoneOutputMenu;
import ace.flight.redstone.output.RedstoneOutputPort;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the client mod bus so that register runs when menu screens are registered.
 */
@EventBusSubscriber(modid = "create_flight_control", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RedstoneOutputScreen extends AdaptiveContainerScreen<RedstoneOutputMenu> {
    /**
     * Number of channel rows shown at once; it is also the paging step and the unit that scroll
     * snaps to.
     */
    private static final int VISIBLE_ROWS = 4;
    /**
     * scroll is the index of the first visible channel; seenVersion starts at -1, so the first
     * tick whose menu version differs from -1 triggers a rebuild.
     */
    private int scroll, seenVersion = -1;
    /**
     * True from sending an edit until the next view version arrives; it blocks further sends and
     * disables the edit buttons.
     */
    private boolean pending;
    /**
     * Kept apart from the widget list so render can find the hovered button for its tooltip; it is
     * cleared alongside clearWidgets on every rebuild.
     */
    private final List<IconButton> iconButtons = new ArrayList<>();

    public RedstoneOutputScreen(RedstoneOutputMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 320;
        imageHeight = 352;
    }

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(RedstoneOutputNeoForge.MENU.get(),
                (menu, playerInventory, title) -> new RedstoneOutputScreen(menu, playerInventory, title));
    }

    @Override
    protected void init() {
        super.init();
        rebuildControls();
    }

    private Component text(String key) {
        return Component.translatable("screen.create_flight_control.redstone_output." + key);
    }

    /**
     * Only one edit can be in flight, so clicks while pending are dropped; the rebuild right after
     * sending shows the edit buttons disabled at once.
     */
    private void action(int action, int row) {
        if (pending) return;
        pending = true;
        PacketDistributor.sendToServer(new EditRedstoneOutputPayload(menu.containerId,
                menu.snapshot().session(), action, row));
        rebuildControls();
    }

    /**
     * Offsets are relative to the panel origin; the tooltip text doubles as the button message.
     */
    private void button(int x, int y, AllIcons icon, Component tooltip, boolean active, Runnable callback) {
        IconButton button = new IconButton(leftPos + x, topPos + y, icon);
        button.setToolTip(tooltip);
        button.setMessage(tooltip);
        iconButtons.add(button);
        button.withCallback(callback);
        button.active = active;
        addRenderableWidget(button);
    }

    /**
     * Discards every widget and re-creates the set from the current snapshot, so any change to
     * scroll, pending or the snapshot needs this call.
     */
    private void rebuildControls() {
        clearWidgets();
        iconButtons.clear();
        RedstoneOutputEditorSnapshot view = menu.snapshot();
        // Keeps a full page visible where possible: with 6 channels scroll is capped at 2, and
        // with 3 channels at 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, view.channels().size() - VISIBLE_ROWS));
        // Paging and cancel ignore this flag; every other control needs no edit in flight and no
        // conflict.
        boolean editable = !pending && !view.conflict();
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < view.channels().size(); i++) {
            int row = scroll + i;
            // Each button's y of 32 + i * 26 sits inside the row that renderBg draws at 28 + i *
            // 26; row is captured per iteration, so each button targets its own channel.
            button(16, 32 + i * 26, AllIcons.I_CONFIG_OPEN, text("edit"), editable, () -> action(6, row));
        }
        // Adding is disabled once 32 channels exist, matching the counter drawn in renderBg; row
        // -1 means no particular row.
        button(12, 138, AllIcons.I_ADD, text("add"), editable && view.channels().size() < 32, () -> action(0, -1));
        // The lambda captures this snapshot, so it targets the row that was selected when the
        // buttons were built.
        button(36, 138, AllIcons.I_TRASH, text("delete"), editable && view.selected() >= 0,
                () -> action(1, view.selected()));
        // Paging sends nothing; it moves a whole page and rebuilds, and the rebuild's clamp
        // corrects overshoot, e.g. 10 channels with scroll 4 go to 8, showing rows 8 and 9.
        button(266, 138, AllIcons.I_CONFIG_PREV, text("previous_page"), scroll > 0, () -> {
            scroll = Math.max(0, scroll - VISIBLE_ROWS);
            rebuildControls();
        });
        button(290, 138, AllIcons.I_CONFIG_NEXT, text("next_page"), scroll + VISIBLE_ROWS < view.channels().size(), () -> {
            scroll += VISIBLE_ROWS;
            rebuildControls();
        });
        // Source and enable controls exist only while a channel is selected; cycling the source
        // needs at least two ports.
        if (view.selected() >= 0) {
            button(12, 163, AllIcons.I_CONFIG_PREV, text("previous_source"), editable && view.ports().size() > 1,
                    () -> action(2, view.selected()));
            button(290, 163, AllIcons.I_CONFIG_NEXT, text("next_source"), editable && view.ports().size() > 1,
                    () -> action(3, view.selected()));
            // selected must index into channels() here.
            RedstoneOutputChannel channel = view.channels().get(view.selected());
            button(220, 189, channel.enabled() ? AllIcons.I_ACTIVE : AllIcons.I_DISABLE,
                    text(channel.enabled() ? "enabled" : "disabled"), editable, () -> action(4, view.selected()));
        }
        // Cancel stays active even while pending or in conflict and closes without sending
        // anything.
        button(266, 324, AllIcons.I_CONFIG_DISCARD, text("cancel"), true, this::onClose);
        button(290, 324, AllIcons.I_CONFIRM, text("apply"), editable, () -> action(5, -1));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A new view version means a fresh snapshot arrived; if the selection lies outside the
        // window, scroll jumps to its page, e.g. selected 6 gives scroll 4.
        if (seenVersion != menu.viewVersion()) {
            seenVersion = menu.viewVersion();
            pending = false;
            int selected = menu.snapshot().selected();
            if (selected >= 0 && (selected < scroll || selected >= scroll + VISIBLE_ROWS)) {
                scroll = selected / VISIBLE_ROWS * VISIBLE_ROWS;
            }
            rebuildControls();
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF332721);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFB8AAA0);
        // This list panel rectangle is the same area that mouseScrolled reacts to.
        graphics.fill(x + 7, y + 23, x + 313, y + 134, 0xFF35211D);
        graphics.drawCenteredString(font, title, x + imageWidth / 2, y + 8, 0xFFECD5A5);
        RedstoneOutputEditorSnapshot view = menu.snapshot();
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < view.channels().size(); i++) {
            int index = scroll + i;
            int rowY = y + 28 + i * 26;
            RedstoneOutputChannel channel = view.channels().get(index);
            // The selected channel's row is drawn in a different fill colour from the others.
            graphics.fill(x + 11, rowY, x + 309, rowY + 24, index == view.selected() ? 0xFF705333 : 0xFF4D3930);
            Component label = sourceLabel(channel);
            // Labels are clipped to 167 pixels so they stop short of the two item icons drawn at
            // the right of the row.
            graphics.drawString(font, font.plainSubstrByWidth(label.getString(), 167),
                    x + 40, rowY + 8, channel.enabled() ? 0xFFF7E5C4 : 0xFFAAA09A, false);
            graphics.renderItem(channel.first(), x + 244, rowY + 4);
            graphics.renderItem(channel.second(), x + 266, rowY + 4);
        }
        if (view.channels().isEmpty()) {
            graphics.drawCenteredString(font, text("empty"), x + imageWidth / 2, y + 73, 0xFFE5D2BC);
        }
        // Shows the channel count against the cap of 32 that the add button enforces.
        graphics.drawString(font, view.channels().size() + " / 32", x + 64, y + 144, 0xFF38251D, false);
        if (view.selected() >= 0) {
            graphics.drawCenteredString(font, font.plainSubstrByWidth(sourceLabel(view.channels().get(view.selected())).getString(), 244),
                    x + imageWidth / 2, y + 168, 0xFFFFFFFF);
            graphics.drawString(font, text("frequency"), x + 12, y + 195, 0xFF38251D, false);
            // Two slot backgrounds next to the frequency label.
            for (int i = 0; i < 2; i++) {
                slotBackground(graphics, x + 139 + i * 22, y + 189);
            }
        } else {
            graphics.drawCenteredString(font, text("select"), x + imageWidth / 2, y + 186, 0xFF38251D);
        }
        graphics.drawString(font, playerInventoryTitle, x + 80, y + 216, 0xFF38251D, false);
        // Three rows of nine slot backgrounds for the main inventory, followed by the hotbar row
        // at y 285.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                slotBackground(graphics, x + 79 + col * 18, y + 227 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slotBackground(graphics, x + 79 + col * 18, y + 285);
        }
        // The status line reads conflict or draft, and render repeats the same text as a tooltip
        // over this area.
        graphics.drawString(font, font.plainSubstrByWidth(text(view.conflict() ? "conflict" : "draft").getString(), 244),
                x + 12, y + 329, view.conflict() ? 0xFF9D2020 : 0xFF38251D, false);
    }

    /**
     * Looks up the port with the channel's id in the current snapshot, falling back to the raw id
     * as literal text when no port matches.
     */
    private Component sourceLabel(RedstoneOutputChannel channel) {
        return menu.snapshot().ports().stream().filter(port -> port.id().equals(channel.portId()))
                .findFirst().map(RedstoneOutputPort::label).orElse(Component.literal(channel.portId()));
    }

    /**
     * Overlapping fills leave a light lower-right edge and a dark upper-left edge around the inner
     * square.
     */
    private static void slotBackground(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFFF5EBDD);
        graphics.fill(x, y, x + 17, y + 17, 0xFF50443D);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF887C70);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Uses the adaptive coordinates; the first hovered icon button shows its tooltip and
        // returns, otherwise the status line area gets its own.
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (tipGraphics, tipX, tipY) -> {
            for (IconButton button : iconButtons) {
                if (button.isMouseOver(tipX, tipY)) {
                    tipGraphics.renderComponentTooltip(font, button.getToolTip(), tipX, tipY);
                    return;
                }
            }
            if (tipX >= leftPos + 12 && tipX < leftPos + 256 && tipY >= topPos + 322 && tipY < topPos + 345) {
                tipGraphics.renderComponentTooltip(font,
                        List.of(text(menu.snapshot().conflict() ? "conflict" : "draft")), tipX, tipY);
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Only scrolling over the list panel is handled: each notch moves one row, upward
        // scrolling decreases scroll, and the rebuild clamps the result.
        int x = adaptiveMouseX(mouseX);
        int y = adaptiveMouseY(mouseY);
        if (x >= leftPos + 7 && x < leftPos + 313 && y >= topPos + 23
                && y < topPos + 134 && dy != 0.0) {
            scroll += dy > 0 ? -1 : 1;
            rebuildControls();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }
}

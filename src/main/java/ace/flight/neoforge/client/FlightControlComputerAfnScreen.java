/*
 * Client screen for the flight control computer's AFN settings page, with three toggles (broadcast
 * on or off, infinite or normal range, pose or position format) and a Done button. Clicks never
 * change the screen's state themselves: each toggle sends a payload carrying the container id, the
 * menu's config revision and the negation of the value the menu currently holds. The labels are
 * rebuilt from the menu on every container tick, so a toggle shows its new value only once the
 * menu reports it. The background draws the panel, two slot frames and the player inventory grid,
 * and the labels show a coloured broadcast status and, when available, the broadcast coordinates.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.network.SetFccAfnInfiniteRangePayload;
import ace.flight.network.SetFccAfnPosePayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FlightControlComputerAfnScreen extends AdaptiveContainerScreen<FlightControlComputerAfnMenu> {
    /**
     * Panel size, assigned to imageWidth and imageHeight in the constructor and reused by renderBg
     * so the fills match the layout bounds.
     */
    private static final int W = 230;
    private static final int H = 288;
    private Button enabledButton;
    private Button rangeButton;
    private Button poseButton;

    public FlightControlComputerAfnScreen(
            FlightControlComputerAfnMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        imageWidth = W;
        imageHeight = H;
        titleLabelX = 8;
        titleLabelY = 8;
        inventoryLabelX = 34;
        inventoryLabelY = 165;
    }

    @Override
    protected void init() {
        super.init();
        // Each button gets its current label at creation, and the click handlers read the menu at
        // click time rather than capturing values here.
        enabledButton = addRenderableWidget(Button.builder(enabledLabel(), ignored -> toggleEnabled())
                .bounds(leftPos + 8, topPos + 28, 214, 18).build());
        rangeButton = addRenderableWidget(Button.builder(rangeLabel(), ignored -> toggleRange())
                .bounds(leftPos + 8, topPos + 50, 214, 18).build());
        // Done only asks the server to open the main computer menu for this container; the screen
        // does not close or switch itself here.
        addRenderableWidget(Button.builder(
                        Component.translatable(
                                "gui.create_flight_control.flight_control_computer.afn.done"),
                        ignored -> PacketDistributor.sendToServer(
                                new RequestOpenFccMainMenuPayload(menu.containerId)))
                .bounds(leftPos + 75, topPos + 266, 80, 18).build());
        // Same pattern as toggleEnabled and toggleRange, written inline: without server data the
        // click sends nothing.
        poseButton = addRenderableWidget(Button.builder(poseLabel(), ignored -> {
                    if (menu.hasServerData()) {
                        PacketDistributor.sendToServer(new SetFccAfnPosePayload(
                                menu.containerId,
                                menu.getConfigRevision(),
                                !menu.isPose()));
                    }
                }).bounds(leftPos + 8, topPos + 70, 214, 14).build());
        poseButton.setTooltip(Tooltip.create(Component.translatable(
                "gui.create_flight_control.flight_control_computer.afn.format.help")));
        // Called right away so labels and active flags match the menu before the first tick.
        refreshWidgets();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Per-tick refresh is what makes a toggle's new value appear after the menu's state
        // changes.
        refreshWidgets();
    }

    private void refreshWidgets() {
        // Returns until init has assigned the buttons.
        if (enabledButton == null || rangeButton == null) {
            return;
        }
        poseButton.setMessage(poseLabel());
        // Buttons stay inactive until the menu has server data, matching the guards in the click
        // handlers.
        poseButton.active = menu.hasServerData();
        enabledButton.setMessage(enabledLabel());
        rangeButton.setMessage(rangeLabel());
        enabledButton.active = menu.hasServerData();
        rangeButton.active = menu.hasServerData();
    }

    private Component poseLabel() {
        // Only the key suffix varies, for example isPose true gives the key ending in format.pose
        // and false the one ending in format.position.
        return Component.translatable(
                "gui.create_flight_control.flight_control_computer.afn.format."
                        + (menu.isPose() ? "pose" : "position"));
    }

    private Component enabledLabel() {
        return Component.translatable(menu.isBroadcastEnabled()
                ? "gui.create_flight_control.flight_control_computer.afn.enabled.on"
                : "gui.create_flight_control.flight_control_computer.afn.enabled.off");
    }

    private Component rangeLabel() {
        return Component.translatable(menu.isInfiniteRange()
                ? "gui.create_flight_control.flight_control_computer.afn.range.infinite"
                : "gui.create_flight_control.flight_control_computer.afn.range.normal");
    }

    private void toggleEnabled() {
        if (!menu.hasServerData()) {
            return;
        }
        // The request carries the inverted current value plus the revision read from the menu, so
        // repeated clicks before the menu updates each send the same inverted value.
        PacketDistributor.sendToServer(new SetFccAfnEnabledPayload(
                menu.containerId,
                menu.getConfigRevision(),
                !menu.isBroadcastEnabled()));
    }

    private void toggleRange() {
        if (!menu.hasServerData()) {
            return;
        }
        PacketDistributor.sendToServer(new SetFccAfnInfiniteRangePayload(
                menu.containerId,
                menu.getConfigRevision(),
                !menu.isInfiniteRange()));
    }

    @Override
    protected void renderBg(
            GuiGraphics graphics,
            float partialTick,
            int mouseX,
            int mouseY) {
        // renderBg works in absolute screen coordinates: a translucent light body, then a dark
        // 24-pixel header band behind the white title drawn at y 8.
        graphics.fill(leftPos, topPos, leftPos + W, topPos + H, 0xE8F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + W, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, W, H, 0xFF202020);
        // Separators sit just above the inventory label at y 165 and just above the Done button at
        // y 266.
        graphics.fill(
                leftPos + 4,
                topPos + 158,
                leftPos + W - 4,
                topPos + 159,
                0xFFA0A0A0);
        graphics.fill(
                leftPos + 4,
                topPos + 260,
                leftPos + W - 4,
                topPos + 261,
                0xFFA0A0A0);
        // Two frames at y 86, between the first and second frequency labels drawn at y 90.
        renderSlotFrame(graphics, 93, 86);
        renderSlotFrame(graphics, 121, 86);
        // Three rows of nine frames 18 pixels apart, for example row 2, column 8 lands at (178,
        // 213); the last row starts at 213, so the hotbar row at 237 sits 6 pixels below the grid.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                renderSlotFrame(graphics, 34 + column * 18, 177 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            renderSlotFrame(graphics, 34 + column * 18, 237);
        }
    }

    private void renderSlotFrame(GuiGraphics graphics, int x, int y) {
        int left = leftPos + x;
        int top = topPos + y;
        // An 18 by 18 dark square one pixel outside a 16 by 16 light square; for x 93 the border
        // spans leftPos + 92 to leftPos + 110.
        graphics.fill(left - 1, top - 1, left + 17, top + 17, 0xFF6B6B6B);
        graphics.fill(left, top, left + 16, top + 16, 0xFFD8D8D8);
    }

    @Override
    protected void renderLabels(
            GuiGraphics graphics,
            int mouseX,
            int mouseY) {
        // Unlike renderBg, renderLabels coordinates are relative to leftPos and topPos.
        graphics.drawString(font, title, 8, 8, 0xFFFFFF, false);
        drawClipped(graphics, "gui.create_flight_control.flight_control_computer.afn.frequency.first", 8, 90, 80, 0x404040);
        drawClipped(graphics, "gui.create_flight_control.flight_control_computer.afn.frequency.second", 142, 90, 80, 0x404040);

        // The outer translation receives the already translated status as its argument, and the
        // colour comes from the same status value.
        AfnPositionBroadcastStatus status = menu.getBroadcastStatus();
        Component statusText = Component.translatable(
                "gui.create_flight_control.flight_control_computer.afn.status",
                Component.translatable(statusKey(status)));
        drawBoundedLabel(graphics, statusText, 8, 110, 214, statusColor(status));
        if (menu.hasBroadcastPosition()) {
            drawPosition(graphics, "x", menu.getBroadcastPositionX(), 124);
            drawPosition(graphics, "y", menu.getBroadcastPositionY(), 135);
            drawPosition(graphics, "z", menu.getBroadcastPositionZ(), 146);
        } else {
            graphics.drawString(font, Component.translatable(
                    "gui.create_flight_control.flight_control_computer.afn.position.unavailable"), 8, 124, 0x808080, false);
        }
        graphics.drawString(font, playerInventoryTitle, 34, 165,
                0x404040, false);
    }

    /**
     * Wraps a translation key in a Component and passes the width limit through to
     * drawBoundedLabel.
     */
    private void drawClipped(GuiGraphics graphics, String key, int x, int y, int width, int color) {
        drawBoundedLabel(graphics, Component.translatable(key), x, y, width, color);
    }

    /**
     * Formats with Locale.ROOT so the decimal separator is a period in every user locale, for
     * example 3.14159 becomes 3.14.
     */
    private void drawPosition(GuiGraphics graphics, String axis, double value, int y) {
        drawBoundedLabel(graphics, Component.translatable(
                "gui.create_flight_control.flight_control_computer.afn.position." + axis,
                String.format(Locale.ROOT, "%.2f", value)), 8, y, 214, 0x204080);
    }

    /**
     * Maps each status to a key suffix, for example MISSING_FREQUENCY_BOARD gives the key ending
     * in status.missing_board; this switch expression has no default, so an enum constant without
     * a case here is a compile error.
     */
    private static String statusKey(AfnPositionBroadcastStatus status) {
        return "gui.create_flight_control.flight_control_computer.afn.status." + switch (status) {
            case NOT_INSTALLED -> "not_installed";
            case DISABLED -> "disabled";
            case MISSING_FREQUENCY_BOARD -> "missing_board";
            case AUTH_BOARD_UNSUPPORTED -> "auth_unsupported";
            case INVALID_FREQUENCY -> "invalid_frequency";
            case POSITION_UNAVAILABLE -> "position_unavailable";
            case POSITION_STALE -> "position_stale";
            case DIMENSION_MISMATCH -> "dimension_mismatch";
            case POSITION_OUT_OF_RANGE -> "position_out_of_range";
            case BROADCASTING -> "broadcasting";
            case ERROR -> "error";
            case AUTH_BOARD_REQUIRED -> "auth_required";
            case AUTH_BOARD_INVALID -> "auth_invalid";
            case REMOTE_DISABLED -> "remote_disabled";
            case REMOTE_STRUCTURE_UNAVAILABLE -> "remote_structure_unavailable";
            case REMOTE_REGISTRATION_FAILED -> "remote_registration_failed";
            case REMOTE_CONFIGURATION_CLEARED -> "remote_configuration_cleared";
            case BROADCASTING_INFINITE -> "broadcasting_infinite";
        };
    }

    /**
     * Green for both broadcasting states, amber for unavailable, stale, cleared and disabled, and
     * red for the remaining failures.
     */
    private static int statusColor(AfnPositionBroadcastStatus status) {
        return switch (status) {
            case BROADCASTING, BROADCASTING_INFINITE -> 0x208020;
            case POSITION_UNAVAILABLE, POSITION_STALE,
                    REMOTE_CONFIGURATION_CLEARED -> 0x806020;
            case DISABLED -> 0x806020;
            case NOT_INSTALLED, MISSING_FREQUENCY_BOARD,
                    INVALID_FREQUENCY, DIMENSION_MISMATCH,
                    POSITION_OUT_OF_RANGE, ERROR,
                    AUTH_BOARD_UNSUPPORTED, AUTH_BOARD_REQUIRED,
                    AUTH_BOARD_INVALID,
                    REMOTE_DISABLED, REMOTE_STRUCTURE_UNAVAILABLE,
                    REMOTE_REGISTRATION_FAILED -> 0xA02020;
        };
    }

    @Override
    public void render(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Item tooltips for the hovered slot are drawn after the widgets so they appear above
        // them.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}

/*
 * Draws a centred text stack near the bottom of the screen while the player holds the flight
 * control tool gun in either hand and the GUI is visible. The first line describes the gun's
 * selection state, read from the item stack, and the lines after it come from
 * ToolGunLinkVisualization for the current level. Each line is cut to fit the screen width with an
 * ellipsis and drawn over a translucent box, with the status line and the connection lines in
 * different colours.
 */
package ace.flight.neoforge.client;

import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.redstone.RedstoneControllable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

final class FlightControlToolGunHudOverlay {
    private static final int LINE_HEIGHT = 10;
    private static final int BOTTOM_MARGIN = 36;
    private static final int TEXT_COLOR = 0xFFE6F6FF;
    private static final int CONNECTION_COLOR = 0xFFB8E8FF;
    private static final int BACKGROUND_COLOR = 0x80000000;

    private FlightControlToolGunHudOverlay() {
    }

    static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No player, no level or a hidden GUI means nothing is drawn.
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }

        ItemStack stack = heldToolGunStack(mc);
        if (stack.isEmpty()) {
            return;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(statusLine(mc.level, stack));
        lines.addAll(ToolGunLinkVisualization.connectionHudLines(mc.level));
        if (lines.isEmpty()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // Keeps 8 pixels of margin on each side but never less than 40; for example a scaled width
        // of 320 allows 304.
        int maxTextWidth = Math.max(40, screenWidth - 16);
        // The stack grows upward so the last line's top stays BOTTOM_MARGIN above the screen
        // bottom; with height 240 and three lines the lines start at 184, 194 and 204.
        int y = screenHeight - BOTTOM_MARGIN - (lines.size() - 1) * LINE_HEIGHT;
        for (int i = 0; i < lines.size(); i++) {
            Component line = fitLine(font, lines.get(i), maxTextWidth);
            int textWidth = font.width(line);
            // Centring uses the width after truncation, so the box and text stay inside the
            // margins.
            int x = (screenWidth - textWidth) / 2;
            int color = i == 0 ? TEXT_COLOR : CONNECTION_COLOR;
            // The box pads 4 pixels horizontally and spans from one pixel above the text to 9
            // below its top.
            graphics.fill(x - 4, y - 1, x + textWidth + 4, y + 9, BACKGROUND_COLOR);
            graphics.drawString(font, line, x, y, color, true);
            y += LINE_HEIGHT;
        }
    }

    /**
     * Checks hands in InteractionHand order, main hand before off hand, so a gun in the main hand
     * wins; EMPTY tells render to draw nothing.
     */
    private static ItemStack heldToolGunStack(Minecraft mc) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static Component statusLine(Level level, ItemStack stack) {
        // Priority is group mode (editing before creating), then a loaded group, then single
        // selection; the editing index is shown one-based, so index 0 displays as 1.
        if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
            int editing = FlightControlToolGunItem.getEditingSelectionGroupIndex(stack);
            if (editing >= 0) {
                return Component.translatable("hud.create_flight_control.tool_gun.editing",
                        editing + 1,
                        FlightControlToolGunItem.getCurrentSelectionPositions(stack).size());
            }
            return Component.translatable("hud.create_flight_control.tool_gun.creating",
                    FlightControlToolGunItem.getCurrentSelectionPositions(stack).size());
        }

        if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
            return Component.translatable("hud.create_flight_control.tool_gun.loaded",
                    FlightControlToolGunItem.getLoadedSelectionPositions(stack).size());
        }

        // The stored group count is appended to both single-selection lines.
        int groupCount = FlightControlToolGunItem.getSelectionGroups(stack).size();
        BlockPos selected = FlightControlToolGunItem.getSelected(stack);
        if (selected == null) {
            return Component.translatable("hud.create_flight_control.tool_gun.single_none", groupCount);
        }
        return Component.translatable("hud.create_flight_control.tool_gun.single_selected",
                selectedType(level, selected), selectedName(level, selected), groupCount);
    }

    private static Component selectedType(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        // Checks run in order, so a block entity matching both the engine and controller tests is
        // reported as an engine; anything unmatched falls back to a generic block.
        if (state.getBlock() instanceof SmartVectorThrusterBlock
                || be instanceof SmartVectorThrusterBlockEntity
                || be instanceof IFCCThruster) {
            return Component.translatable("hud.create_flight_control.tool_gun.type.engine");
        }
        if (be instanceof WrenchContributor
                || be instanceof RedstoneControllable
                || be instanceof IFCCOpticalSensor) {
            return Component.translatable("hud.create_flight_control.tool_gun.type.controller");
        }
        if (be instanceof IFCCSwivelMount) {
            return Component.translatable("hud.create_flight_control.tool_gun.type.mount");
        }
        return Component.translatable("hud.create_flight_control.tool_gun.type.block");
    }

    private static Component selectedName(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock().getName();
    }

    /**
     * Measures the plain string; an overlong line is rebuilt as a literal, which drops its
     * styling, keeping as many leading characters as fit in maxWidth minus the ellipsis width, and
     * never a negative body width.
     */
    private static Component fitLine(Font font, Component component, int maxWidth) {
        String text = component.getString();
        if (font.width(text) <= maxWidth) {
            return component;
        }

        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        int bodyWidth = Math.max(0, maxWidth - ellipsisWidth);
        return Component.literal(font.plainSubstrByWidth(text, bodyWidth) + ellipsis);
    }
}

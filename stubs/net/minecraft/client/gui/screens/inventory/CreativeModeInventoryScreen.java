// Stand-in for Minecraft's CreativeModeInventoryScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(ItemPickerMenu menu, Inventory playerInventory) {
        super(menu, playerInventory, net.minecraft.network.chat.Component.empty());
    }

    /**
     * Draws nothing, unlike Minecraft, which draws the tab's background.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
        private static final int ROWS = 5;
        private int totalRows;

        public ItemPickerMenu(int totalRows) {
            super(null, 0);
            this.totalRows = totalRows;
        }

        protected int getRowIndexForScroll(float scrollAmount) {
            return Math.max((int) (scrollAmount * Math.max(0, totalRows - ROWS) + 0.5), 0);
        }

        /**
         * Computes the row and discards it, unlike Minecraft, which refills the visible slots from
         * that row.
         */
        public void scrollTo(float scrollAmount) {
            getRowIndexForScroll(scrollAmount);
        }

        @Override
        public boolean stillValid(net.minecraft.world.entity.player.Player player) {
            return true;
        }

        @Override
        public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
    }
}

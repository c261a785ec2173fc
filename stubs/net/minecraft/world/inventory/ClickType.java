// Stand-in for Minecraft's ClickType: only the members this mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
    CLONE, PICKUP, QUICK_MOVE, THROW;
}

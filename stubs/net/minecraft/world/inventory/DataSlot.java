// Stand-in for Minecraft's DataSlot: only the members this mod calls.
package net.minecraft.world.inventory;

public class DataSlot {
}

// Stand-in for Minecraft's SimpleContainerData: only the members this mod calls.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}

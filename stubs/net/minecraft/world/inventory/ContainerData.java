// Stand-in for Minecraft's ContainerData: only the members this mod calls.
package net.minecraft.world.inventory;

public class ContainerData {
}

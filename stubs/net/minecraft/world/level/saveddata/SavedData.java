// Stand-in for Minecraft's SavedData: only the members this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}

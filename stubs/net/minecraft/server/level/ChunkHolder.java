// Stand-in for Minecraft's ChunkHolder: only the members this mod calls.
package net.minecraft.server.level;

public class ChunkHolder {
}

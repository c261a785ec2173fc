// Stand-in for NeoForge's ChunkRenderTypeSet: only the members this mod calls.
package net.neoforged.neoforge.client;

public class ChunkRenderTypeSet {
}

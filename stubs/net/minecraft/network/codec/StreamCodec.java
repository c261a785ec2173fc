// Stand-in for Minecraft's StreamCodec: only the members this mod calls.
package net.minecraft.network.codec;

public interface StreamCodec<T1, T2> {
}

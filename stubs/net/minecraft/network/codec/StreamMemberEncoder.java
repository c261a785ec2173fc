// Stand-in for Minecraft's StreamMemberEncoder: only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}

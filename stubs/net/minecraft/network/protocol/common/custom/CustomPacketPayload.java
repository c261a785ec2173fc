// Stand-in for Minecraft's CustomPacketPayload: only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}

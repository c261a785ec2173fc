// Stand-in for Sable's PacketReceiveMode: only the members this mod calls.
package dev.ryanhcode.sable.network.packets;

public enum PacketReceiveMode {
    RELIABLE,
    UNRELIABLE
}

// Stand-in for Minecraft's ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

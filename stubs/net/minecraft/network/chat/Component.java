// Stand-in for Minecraft's Component: only the members this mod calls.
package net.minecraft.network.chat;

public class Component {
}

// Stand-in for Minecraft's InputType: only the members this mod calls.
package net.minecraft.client;

public class InputType {
}

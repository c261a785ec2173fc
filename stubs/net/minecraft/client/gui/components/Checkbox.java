// Stand-in for Minecraft's Checkbox: only the members this mod calls.
package net.minecraft.client.gui.components;

public class Checkbox {
}

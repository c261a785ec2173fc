// Stand-in for Minecraft's AbstractSliderButton: only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}

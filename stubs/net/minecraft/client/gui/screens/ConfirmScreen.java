// Stand-in for Minecraft's ConfirmScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}

// Stand-in for Minecraft's InputType: only the members this mod calls.
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_ARROW,
    KEYBOARD_TAB
}

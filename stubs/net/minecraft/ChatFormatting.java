// Stand-in for Minecraft's ChatFormatting: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA, BLUE, BOLD, DARK_AQUA, DARK_GRAY, DARK_PURPLE, DARK_RED, GOLD, GRAY, GREEN, LIGHT_PURPLE, RED, WHITE, YELLOW;
}

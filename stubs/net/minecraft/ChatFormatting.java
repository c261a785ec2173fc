// Stand-in for Minecraft's ChatFormatting: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF),
    BLUE(0x5555FF),
    BOLD(null),
    DARK_AQUA(0x00AAAA),
    DARK_GRAY(0x555555),
    DARK_PURPLE(0xAA00AA),
    DARK_RED(0xAA0000),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    LIGHT_PURPLE(0xFF55FF),
    RED(0xFF5555),
    WHITE(0xFFFFFF),
    YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The RGB colour, or null for a format such as bold. */
    public Integer getColor() {
        return color;
    }
}

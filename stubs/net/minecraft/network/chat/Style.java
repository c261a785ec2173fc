// Stand-in for Minecraft's Style: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false);
    private final Integer color;
    private final boolean bold;

    private Style(Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** The RGB colour, or null when the text keeps the colour it is drawn with. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold);
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.BOLD) return new Style(color, true);
        return new Style(format.getColor(), bold);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold);
    }
}

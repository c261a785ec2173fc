// Stand-in for Minecraft's Style: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false);
    private final Integer color;
    private final boolean bold;
    private final boolean strikethrough;

    private Style(Integer color, boolean bold, boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.strikethrough = strikethrough;
    }

    /** The RGB colour, or null when the text keeps the colour it is drawn with. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, strikethrough);
    }

    public Style withColor(ChatFormatting format) {
        return new Style(format.getColor(), bold, strikethrough);
    }

    public Style withStrikethrough(boolean strikethrough) {
        return new Style(color, bold, strikethrough);
    }

    public Style applyFormat(ChatFormatting format) {
        // Only BOLD counts as a style; Minecraft also applies strikethrough, italic and the rest.
        if (format == ChatFormatting.BOLD) return new Style(color, true, strikethrough);
        return withColor(format);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold
                && strikethrough == s.strikethrough;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, strikethrough);
    }
}

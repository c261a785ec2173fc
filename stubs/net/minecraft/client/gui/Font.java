// Stand-in for Minecraft's Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Every code point is taken as 6 pixels wide (5 of glyph and 1 of spacing). */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /**
     * Bold text measures as plain here; Minecraft adds a pixel per bold glyph.
     */
    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = new int[1];
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        int length = text.codePointCount(0, text.length());
        return fit >= length ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * Every line loses its styling (Style.EMPTY), unlike Minecraft's split.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, head.length());
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }
}

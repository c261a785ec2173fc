// Stand-in for Minecraft's FormattedCharSequence: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int[] codePoints = text.codePoints().toArray();
            for (int i = 0; i < codePoints.length; i++) {
                // The index counts code points here; Minecraft passes each character's position in
                // the string.
                if (!sink.accept(i, style, codePoints[i])) return false;
            }
            return true;
        };
    }

    boolean accept(FormattedCharSink sink);
}

// Stand-in for Minecraft's Component: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /**
     * The key itself serves as the format here; Minecraft first looks it up in the current
     * language.
     */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: the literal, or the translation key with its arguments filled in. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    FormattedCharSequence getVisualOrderText();
}

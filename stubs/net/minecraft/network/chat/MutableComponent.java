// Stand-in for Minecraft's MutableComponent: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) withStyle(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /** The own text of this component, without its siblings. */
    private String ownText() {
        // The key itself is used as the pattern; Minecraft first looks the key up in the current
        // language and formats the translation it finds.
        if (key == null) return literal;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c != '%' || i + 1 >= key.length()) {
                out.append(c);
                continue;
            }
            char d = key.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argText(next++));
                i++;
            } else if (Character.isDigit(d)) {
                int end = i + 1;
                while (end < key.length() && Character.isDigit(key.charAt(end))) end++;
                if (end + 1 < key.length() && key.charAt(end) == '$' && key.charAt(end + 1) == 's') {
                    out.append(argText(Integer.parseInt(key.substring(i + 1, end)) - 1));
                    i = end + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String argText(int index) {
        // A missing argument becomes empty text here; in Minecraft it makes the whole translation
        // fall back to its unformatted text.
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args.clone());
        copy.style = style;
        // Siblings are deep-copied here; Minecraft's copy puts the same sibling objects into a new
        // list.
        for (Component sibling : siblings) copy.siblings.add(sibling.copy());
        return copy;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        return sink -> {
            int[] codePoints = ownText().codePoints().toArray();
            for (int i = 0; i < codePoints.length; i++) {
                if (!sink.accept(i, style, codePoints[i])) return false;
            }
            for (Component sibling : siblings) {
                // Each sibling keeps only its own style here; Minecraft merges a sibling's style
                // over its parent's.
                if (!sibling.getVisualOrderText().accept(sink)) return false;
            }
            return true;
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent other
                && Objects.equals(literal, other.literal) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && style.equals(other.style)
                && siblings.equals(other.siblings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String contents = key == null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return contents + (siblings.isEmpty() ? "" : "+" + siblings);
    }
}

// Stand-in for Minecraft's TagParser: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

/** Reads the text form that the tags' toString writes. */
public final class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        try {
            CompoundTag tag = parser.readCompound();
            parser.skipWhitespace();
            if (parser.cursor != text.length()) throw parser.error("Unexpected trailing data");
            return tag;
        } catch (IllegalArgumentException e) {
            throw syntaxError(e.getMessage());
        }
    }

    private static CommandSyntaxException syntaxError(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + ": "
                + text.substring(Math.max(0, cursor - 10), Math.min(text.length(), cursor + 10)));
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private char peek() {
        skipWhitespace();
        if (cursor >= text.length()) throw error("Unexpected end of data");
        return text.charAt(cursor);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            cursor++;
            return tag;
        }
        while (true) {
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (peek() == ',') {
                cursor++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readValue() {
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private Tag readList() {
        expect('[');
        // Only the I; int array prefix is recognized. Minecraft's parser also reads [B; byte
        // arrays and [L; long arrays, which fail here.
        if (text.startsWith("I;", cursor)) {
            cursor += 2;
            List<Integer> values = new ArrayList<>();
            while (peek() != ']') {
                if (!(typed(readUnquoted()) instanceof NumericTag number) || number.getId() != Tag.TAG_INT) {
                    throw error("Expected int in int array");
                }
                values.add(number.getAsInt());
                if (peek() == ',') cursor++;
            }
            cursor++;
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek() == ']') {
            cursor++;
            return list;
        }
        while (true) {
            Tag element = readValue();
            try {
                list.add(element);
            } catch (UnsupportedOperationException e) {
                throw error("Mixed list element types");
            }
            if (peek() == ',') {
                cursor++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char quote = text.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any character after a backslash is taken literally. Minecraft's reader accepts only
            // an escaped backslash or the closing quote and throws on any other escape.
            if (c == '\\' && cursor < text.length()) {
                out.append(text.charAt(cursor++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipWhitespace();
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private static Tag typed(String token) {
        try {
            // No s suffix is handled, so 5s reads as a string here, where Minecraft gives a short
            // tag.
            if (token.matches("[-+]?\\d+[bB]")) return NumericTag.ofByte(Byte.parseByte(strip(token)));
            if (token.matches("[-+]?\\d+[lL]")) return NumericTag.ofLong(Long.parseLong(strip(token)));
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) {
                return NumericTag.ofFloat(Float.parseFloat(strip(token)));
            }
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]")) {
                return NumericTag.ofDouble(Double.parseDouble(strip(token)));
            }
            if (token.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return NumericTag.ofDouble(Double.parseDouble(token));
            }
            // Leading zeros such as 007 still give an int here. Minecraft's int, byte and long
            // patterns exclude them, so it reads such tokens as strings.
            if (token.matches("[-+]?\\d+")) return NumericTag.ofInt(Integer.parseInt(token));
        } catch (NumberFormatException e) {
            return StringTag.valueOf(token);
        }
        if (token.equals("true")) return NumericTag.ofByte((byte) 1);
        if (token.equals("false")) return NumericTag.ofByte((byte) 0);
        return StringTag.valueOf(token);
    }

    private static String strip(String token) {
        return token.substring(0, token.length() - 1);
    }
}

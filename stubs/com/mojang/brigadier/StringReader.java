// Stand-in for Brigadier's StringReader: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads words, booleans and numbers from a command line. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        // Brigadier's unquoted read stops at the first character outside digits, letters and _ - .
        // +, while this stub stops only at a space, so quotes and other symbols end up inside the
        // word.
        while (canRead() && peek() != ' ') {
            skip();
        }
        return string.substring(start, cursor);
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readUnquotedString();
        if (value.isEmpty()) {
            throw syntaxError("Expected bool", start);
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        cursor = start;
        throw syntaxError("Invalid bool, expected true or false but found '" + value + "'", start);
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String value = readUnquotedString();
        if (value.isEmpty()) {
            throw syntaxError("Expected double", start);
        }
        try {
            // The whole word goes to Double.parseDouble here, so NaN, Infinity or 1e3 parse in
            // this stub, while Brigadier reads only digits, dots and minus signs and would stop
            // early or fail on them.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            cursor = start;
            throw syntaxError("Invalid double '" + value + "'", start);
        }
    }

    private CommandSyntaxException syntaxError(String text, int at) {
        Message message = new LiteralMessage(text);
        return new CommandSyntaxException(new SimpleCommandExceptionType(message), message, string, at);
    }
}

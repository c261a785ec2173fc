// Stand-in for Brigadier's DoubleArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            Message message = new LiteralMessage(result < minimum
                    ? "Double must not be less than " + minimum + ", found " + result
                    : "Double must not be more than " + maximum + ", found " + result);
            // Each failure builds a fresh exception type in this stub, while Brigadier throws its
            // shared built-in too-low and too-high types.
            throw new CommandSyntaxException(new SimpleCommandExceptionType(message), message, reader.getString(), start);
        }
        return result;
    }
}

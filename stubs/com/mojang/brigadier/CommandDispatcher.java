// Stand-in for Brigadier's CommandDispatcher: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command tree. {@link #execute} walks it word by word: a literal child matches its word, an
 * argument child parses its value; the command of the last node reached runs.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        String input = reader.getString();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        reader.skipWhitespace();
        while (reader.canRead()) {
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            int start = reader.getCursor();
            // Unlike Brigadier, which explores the candidate children and keeps the best full
            // parse, this stub takes the first usable child in insertion order that matches and
            // never backtracks, so a later word that fails does not lead back to trying a sibling.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = reader.readUnquotedString();
                    if (word.equals(literal.getLiteral())) {
                        next = child;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        Object value = argument.getType().parse(reader);
                        if (!reader.canRead() || reader.peek() == ' ') {
                            arguments.put(argument.getName(), value);
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw argumentError;
                }
                throw error(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
            }
            node = next;
            reader.skipWhitespace();
        }
        if (node == root || node.getCommand() == null) {
            throw error(node == root ? "Unknown command" : "Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private static CommandSyntaxException error(String text, String input, int cursor) {
        Message message = new LiteralMessage(text);
        return new CommandSyntaxException(new SimpleCommandExceptionType(message), message, input, cursor);
    }
}

// Stand-in for Synaxis's CommandRegistry: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import com.verr1.synaxis.foundation.state.StateKey;
import com.verr1.synaxis.foundation.state.StateSchema;

/**
 * The commands a block accepts, by id, with their handlers.
 */
public final class CommandRegistry {
    private final StateSchema schema;
    private final Map<CommandKey<?>, BiConsumer<CommandContext, ?>> handlers = new LinkedHashMap<>();

    public CommandRegistry(StateSchema schema) {
        this.schema = schema;
    }

    public <T> void register(CommandKey<T> key, BiConsumer<CommandContext, T> handler) {
        handlers.put(key, handler);
    }

    /** Registers a command that sets the state field to its argument (when valid and editable). */
    public <T> void registerSetField(CommandKey<T> key, StateKey<T> field) {
        register(key, (context, value) -> {
            StateSchema.Field<T> bound = schema.field(field);
            if (bound != null && bound.isEditable()) bound.set(value);
        });
    }

    public boolean has(CommandKey<?> key) {
        return handlers.containsKey(key);
    }

    /** Runs the command's handler; reports whether the command is known. */
    @SuppressWarnings("unchecked")
    public <T> boolean execute(CommandKey<T> key, CommandContext context, T value) {
        BiConsumer<CommandContext, T> handler = (BiConsumer<CommandContext, T>) handlers.get(key);
        if (handler == null) return false;
        handler.accept(context, value);
        return true;
    }
}

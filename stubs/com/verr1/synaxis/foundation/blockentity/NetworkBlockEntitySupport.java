// Stand-in for Synaxis's NetworkBlockEntitySupport: only the members this mod calls.
package com.verr1.synaxis.foundation.blockentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.verr1.synaxis.foundation.command.CommandRegistry;
import com.verr1.synaxis.foundation.redstone.RedstoneControlProxy;
import com.verr1.synaxis.foundation.state.StateKey;
import com.verr1.synaxis.foundation.state.StateSchema;
import com.verr1.synaxis.foundation.ui.UiSchema;
import net.minecraft.server.level.ServerPlayer;

/**
 * The network side of a block entity: built from its hooks on first use, it holds the state
 * schema, commands, redstone inputs and screen, tracks which synced fields changed since the last
 * server tick, and the players with the settings screen open.
 */
public final class NetworkBlockEntitySupport {
    private final NetworkBlockEntityAccess access;
    private final Hooks hooks;
    private StateSchema schema;
    private CommandRegistry commands;
    private RedstoneControlProxy redstone;
    private UiSchema ui;
    private final Set<StateKey<?>> dirty = new LinkedHashSet<>();
    private final Map<StateKey<?>, Object> synced = new HashMap<>();
    private final Set<UUID> sessions = new LinkedHashSet<>();

    public NetworkBlockEntitySupport(NetworkBlockEntityAccess access, Hooks hooks) {
        this.access = access;
        this.hooks = hooks;
    }

    void ensure() {
        if (schema != null) return;
        StateSchema.Builder state = StateSchema.builder();
        hooks.defineState(state);
        schema = state.build();
        commands = new CommandRegistry(schema);
        hooks.defineCommands(commands);
        RedstoneControlProxy.Builder inputs = new RedstoneControlProxy.Builder();
        hooks.defineRedstone(inputs);
        redstone = inputs.build(access.getLevel(), access.getBlockPos());
        UiSchema.Builder screen = new UiSchema.Builder();
        hooks.defineUi(screen);
        ui = screen.build();
    }

    public StateSchema schema() {
        ensure();
        return schema;
    }

    public CommandRegistry commands() {
        ensure();
        return commands;
    }

    public UiSchema uiSchema() {
        ensure();
        return ui;
    }

    RedstoneControlProxy redstone() {
        ensure();
        return redstone;
    }

    void markDirty(StateKey<?> key) {
        dirty.add(key);
    }

    boolean openSession(ServerPlayer player) {
        sessions.add(player.getUUID());
        return true;
    }

    public Set<UUID> sessions() {
        return Collections.unmodifiableSet(sessions);
    }

    /** Values of synced fields as of the last server tick. */
    public Map<StateKey<?>, Object> syncedValues() {
        return Collections.unmodifiableMap(synced);
    }

    /** Takes the changed synced fields' values after the block's server tick. */
    public void afterServerTick() {
        if (schema == null) return;
        for (StateKey<?> key : schema.keys()) {
            StateSchema.Field<?> field = schema.field(key);
            if (field.syncTarget() == null && !dirty.contains(key)) continue;
            Object value = field.get();
            if (dirty.contains(key) || !Objects.equals(synced.get(key), value)) synced.put(key, value);
        }
        dirty.clear();
    }

    public void clearRuntimeLinksAndSessions() {
        sessions.clear();
        dirty.clear();
        synced.clear();
    }

    /** What a block declares: its state fields, commands, redstone inputs and screen. */
    public interface Hooks {
        void defineState(StateSchema.Builder builder);

        void defineCommands(CommandRegistry registry);

        default void defineRedstone(RedstoneControlProxy.Builder builder) {
        }

        void defineUi(UiSchema.Builder builder);
    }
}

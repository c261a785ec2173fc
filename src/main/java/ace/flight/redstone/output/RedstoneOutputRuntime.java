/*
 * Registers one transmit-only link actor per channel at a block position and keeps its strength
 * equal to its port's strength clamped to 0..15. tick must run repeatedly; actors are rebuilt from
 * the given channels only when the network or position changes, and on other ticks the channel
 * list is not read. Each tick queries each active port once, adds actors that become positive,
 * removes those that drop to zero, and updates live actors on change or every RANGE_REFRESH_TICKS.
 * disconnect removes everything and resets state, so the next tick rebuilds.
 */
package ace.flight.redstone.output;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.ToIntFunction;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

/** Keeps the link network actors in line with the channels' current strengths. */
final class RedstoneOutputRuntime {
    static final int RANGE_REFRESH_TICKS = 20;
    private final List<Actor> actors = new ArrayList<>();
    private Network network;
    private BlockPos position;
    private long lastRefresh;

    interface Network {
        void add(IRedstoneLinkable actor);
        void remove(IRedstoneLinkable actor);
        void update(IRedstoneLinkable actor);
    }

    void tick(Network nextNetwork, BlockPos pos, List<RedstoneOutputChannel> channels,
            ToIntFunction<String> source, long time) {
        if (network != nextNetwork || !pos.equals(position)) {
            disconnect();
            network = nextNetwork;
            position = pos.immutable();
            for (RedstoneOutputChannel channel : channels) actors.add(new Actor(channel, position));
            lastRefresh = time;
        }
        // Each port's source is queried at most once per tick and shared by its actors; values are
        // clamped, e.g. 20 becomes 15 and -3 becomes 0.
        HashMap<String, Integer> strengths = new HashMap<>();
        try {
            for (Actor actor : actors) {
                if (actor.channel.enabled() && actor.channel.hasFrequency())
                    strengths.computeIfAbsent(actor.channel.portId(),
                            id -> Math.clamp(source.applyAsInt(id), 0, 15));
            }
        } catch (RuntimeException e) {
            // If the source throws, all actors are removed before rethrowing, so no stale strength
            // stays registered and the next tick rebuilds.
            disconnect();
            throw e;
        }
        // Refreshes once the interval has passed or if time went backwards: with lastRefresh 100,
        // both 120 and 50 refresh, but 110 does not.
        boolean refresh = time < lastRefresh || time - lastRefresh >= RANGE_REFRESH_TICKS;
        for (Actor actor : actors) {
            // Disabled or frequency-less channels get 0, which unregisters them.
            int desired = actor.channel.enabled() && actor.channel.hasFrequency()
                    ? strengths.get(actor.channel.portId()) : 0;
            boolean changed = actor.strength != desired;
            actor.strength = desired;
            if (desired == 0 && actor.alive) {
                actor.alive = false;
                network.remove(actor);
            } else if (desired > 0 && !actor.alive) {
                actor.alive = true;
                network.add(actor);
            } else if (actor.alive && (changed || refresh)) {
                network.update(actor);
            }
        }
        if (refresh) lastRefresh = time;
    }

    void disconnect() {
        if (network != null) {
            // Collected before the flags are reset, since afterwards no actor is alive.
            List<Actor> registered = actors.stream().filter(actor -> actor.alive).toList();
            // All actors are marked dead before removal, so none is seen alive with zero strength.
            actors.forEach(actor -> { actor.alive = false; actor.strength = 0; });
            for (Actor actor : registered) network.remove(actor);
        }
        actors.clear();
        network = null;
        // A null position makes the next tick's position check fail, so actors are rebuilt.
        position = null;
    }

    /**
     * Transmits only: it never listens and ignores received strength.
     */
    private static final class Actor implements IRedstoneLinkable {
        final RedstoneOutputChannel channel;
        final BlockPos pos;
        final Couple<Frequency> key;
        int strength;
        boolean alive;

        Actor(RedstoneOutputChannel channel, BlockPos pos) {
            this.channel = channel;
            this.pos = pos;
            // The key is fixed from the channel's frequencies when the actor is built.
            key = Couple.create(Frequency.of(channel.first()), Frequency.of(channel.second()));
        }

        @Override public int getTransmittedStrength() { return alive ? strength : 0; }
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return alive; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }
}

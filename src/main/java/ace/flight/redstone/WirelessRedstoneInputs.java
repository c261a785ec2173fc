/*
 * Turns configured wireless-link frequencies into per-channel redstone input strengths, and
 * channels without a configured frequency read a physical signal instead. The public tick builds a
 * Network adapter bound to the server level. The package-private tick registers one Receiver per
 * frequency with that adapter whenever the network or position changes, then re-pushes alive
 * receivers every 20 game ticks. A receiver does not trust the announced value: it samples the
 * strongest alive, in-range transmitter on its network, measuring distance after mapping positions
 * through any containing sub-level pose. replace and disconnect drop registrations, so a later
 * tick rebuilds receivers against the new state.
 */
package ace.flight.redstone;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * Wireless redstone-link receivers, one per input, each keyed by a configured frequency.
 */
public final class WirelessRedstoneInputs {
    /**
     * One entry per input channel. Receivers are created in this order, so when receivers is
     * non-empty, receivers index i belongs to frequency i.
     */
    private List<WirelessRedstoneFrequency> frequencies;
    /**
     * add and remove register or unregister an actor, and update pushes a strength into it.
     * receivedStrength lets an implementation replace the announced value; the default returns it
     * unchanged.
     */
    interface Network { void add(IRedstoneLinkable actor); void remove(IRedstoneLinkable actor); void update(IRedstoneLinkable actor); default int receivedStrength(IRedstoneLinkable receiver, int announcedStrength) { return announcedStrength; } }
    private final List<Receiver> receivers = new ArrayList<>();
    private Network network;
    private BlockPos position;
    private ServerLevel level;
    private Network levelNetwork;
    /**
     * Game time of the last refresh pass; tick compares against it to throttle refreshes to one
     * every 20 ticks.
     */
    private long lastRefresh;

    /**
     * Every channel starts on WirelessRedstoneFrequency.EMPTY in a fixed-size immutable list, so
     * the channel count is set here and changes only through replace.
     */
    public WirelessRedstoneInputs(int channels) { frequencies = Collections.nCopies(channels, WirelessRedstoneFrequency.EMPTY); }
    public WirelessRedstoneFrequency frequency(int channel) { return frequencies.get(channel); }

    /** Replaces the frequencies, one entry per input; reconnects only when a frequency changed. */
    public boolean replace(List<WirelessRedstoneFrequency> nextFrequencies) {
        // The copy keeps later edits by the caller from reaching the stored list, and it throws on
        // null elements before any state changes.
        nextFrequencies = List.copyOf(nextFrequencies);
        // A size difference alone counts as a change. For example, 3 old entries against 4 new
        // ones is a change even if the first three match; otherwise each index is compared with
        // sameFrequency.
        boolean changed = nextFrequencies.size() != frequencies.size();
        for (int i = 0; i < Math.min(nextFrequencies.size(), frequencies.size()); i++) {
            changed |= !frequencies.get(i).sameFrequency(nextFrequencies.get(i));
        }
        if (!changed) return false;
        // Old receivers are removed under their old keys before the swap. disconnect also clears
        // level, so the next server tick builds a fresh adapter and re-registers receivers.
        disconnect();
        frequencies = nextFrequencies;
        return true;
    }

    public int strength(int channel, IntSupplier physicalFallback) {
        // An unconfigured channel reads the fallback clamped to 0..15, so 20 gives 15 and -3 gives
        // 0. A configured channel reads 0 until a tick has created receivers.
        if (!frequencies.get(channel).configured()) return Math.clamp(physicalFallback.getAsInt(), 0, 15);
        return receivers.isEmpty() ? 0 : receivers.get(channel).strength;
    }

    public void tick(ServerLevel level, BlockPos position) {
        if (this.level != level) {
            disconnect();
            this.level = level;
            // The adapter captures this level. A new instance per level change is what makes the
            // identity check in the package-private tick rebuild the receivers.
            levelNetwork = new Network() {
                // The update call right after registration makes the new receiver sample the
                // network at once rather than waiting for the 20-tick refresh.
                public void add(IRedstoneLinkable actor) { Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, actor); update(actor); }
                public void remove(IRedstoneLinkable actor) { Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, actor); }

                /** The announced value is ignored; receivedStrength samples the network directly. */
                public void update(IRedstoneLinkable actor) { actor.setReceivedStrength(0); }
                // The announced strength is ignored in favour of a direct sample of the receiver's
                // network, limited by the link range.
                public int receivedStrength(IRedstoneLinkable receiver, int announcedStrength) {
                    return sampleReceiver(receiver,
                            Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, receiver),
                            (a, b) -> withinRange(level, a, b));
                }
            };
        }
        tick(levelNetwork, position, level.getGameTime());
    }

    /**
     * Receivers are rebuilt when the network instance or the position differs; after disconnect,
     * position is null, so equals is false. Unconfigured channels still get a receiver, left dead,
     * so indexes stay aligned with channels for strength().
     */
    void tick(Network nextNetwork, BlockPos nextPosition, long gameTime) {
        if (network != nextNetwork || !nextPosition.equals(position)) {
            disconnectActors();
            network = nextNetwork;
            // An immutable copy keeps a mutable position passed in from shifting the stored
            // location later.
            position = nextPosition.immutable();
            lastRefresh = gameTime;
            for (WirelessRedstoneFrequency frequency : frequencies) {
                Receiver receiver = new Receiver(frequency, position, network);
                receivers.add(receiver);
                if (frequency.configured()) { receiver.alive = true; network.add(receiver); }
            }
        }

        // The refresh runs once at least 20 ticks have passed, or when time went backwards. With
        // lastRefresh at 100, tick 119 skips and 120 refreshes; a game time of 50 also refreshes
        // and resets the mark.
        if (gameTime < lastRefresh || gameTime - lastRefresh >= 20) {
            for (Receiver receiver : receivers) if (receiver.alive) network.update(receiver);
            lastRefresh = gameTime;
        }
    }

    /** Remove only this instance's current network links; safe to call repeatedly. */
    public void disconnect() {
        disconnectActors();
        level = null;
        levelNetwork = null;
    }

    /**
     * Returns the highest transmitted strength among alive members that pass the range test, or 0
     * for no members. Receivers themselves are members but transmit 0, so they add nothing.
     */
    static int sampleReceiver(IRedstoneLinkable receiver,
            Iterable<IRedstoneLinkable> members, BiPredicate<IRedstoneLinkable, IRedstoneLinkable> inRange) {
        int max = 0;
        for (IRedstoneLinkable transmitter : members) {
            if (transmitter.isAlive() && inRange.test(receiver, transmitter)) {
                max = Math.max(max, transmitter.getTransmittedStrength());
            }
        }
        return max;
    }

    /**
     * Identity short-circuits to true without a lookup. Otherwise squared distances are compared
     * with a strict less-than, so with a range of 10, a distance of exactly 10 is out of range.
     */
    private static boolean withinRange(ServerLevel level, IRedstoneLinkable left, IRedstoneLinkable right) {
        if (left == right) return true;
        Vector3d a = worldCenter(level, left.getLocation());
        Vector3d b = worldCenter(level, right.getLocation());
        double maximum = AllConfigs.server().logistics.linkRange.get();
        return a.distanceSquared(b) < maximum * maximum;
    }

    /**
     * The block centre is mapped through the logical pose of any containing sub-level, so both
     * ends of a range check are measured in the same frame.
     */
    private static Vector3d worldCenter(ServerLevel level, BlockPos position) {
        Vector3d center = new Vector3d(position.getX() + .5, position.getY() + .5, position.getZ() + .5);
        SubLevel subLevel = Sable.HELPER.getContaining(level, center);
        if (subLevel != null) subLevel.logicalPose().transformPosition(center);
        return center;
    }

    private void disconnectActors() {
        // Alive receivers are collected before the flags are cleared, so only receivers that were
        // added get removed. Clearing first also makes any setReceivedStrength during removal
        // yield 0.
        List<Receiver> alive = receivers.stream().filter(receiver -> receiver.alive).toList();
        receivers.forEach(receiver -> { receiver.alive = false; receiver.strength = 0; });
        if (network != null) for (Receiver receiver : alive) network.remove(receiver);
        receivers.clear();
        network = null;
        position = null;
    }

    /**
     * A listen-only link that transmits 0. Its stored strength comes from its Network's
     * receivedStrength, clamped to 0..15, and is 0 whenever it is not alive.
     */
    private static final class Receiver implements IRedstoneLinkable {
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private final BlockPos pos;
        private final Network network;
        private boolean alive;
        private int strength;

        Receiver(WirelessRedstoneFrequency config, BlockPos pos, Network network) {
            // The network key pairs the two configured items as Create frequencies, which decides
            // which link network the receiver joins.
            key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(config.first()),
                    RedstoneLinkNetworkHandler.Frequency.of(config.second()));
            this.pos = pos;
            this.network = network;
        }

        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) {
            strength = alive ? Math.clamp(network.receivedStrength(this, power), 0, 15) : 0;
        }
        @Override public boolean isListening() { return true; }
        @Override public boolean isAlive() { return alive; }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }
}

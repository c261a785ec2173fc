// Stand-in for Create AFN's AFNChannelApi: only the members this mod calls.
package com.createafn.api.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.createafn.remote.AFNRemoteWakeService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Channels between endpoints: a receiver hears the strongest attached sender with the same
 * frequency pair in its level, within range (any distance for long-signal senders).
 */
public final class AFNChannelApi {
    public static final int API_MAJOR = 1;
    public static final int API_MINOR = 6;
    public static final double RANGE = 128.0;

    private static final List<Endpoint> ENDPOINTS = new ArrayList<>();

    // AFN's frequency board item, registered when AFN loads (its API is first used as the mod is constructed).
    static {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board"),
                new Item(new Item.Properties()));
    }

    private AFNChannelApi() {
    }

    public static boolean supports(int major, int minor) {
        return major == API_MAJOR && minor <= API_MINOR;
    }

    public static boolean supports(ChannelCapability capability) {
        return capability != null;
    }

    public static boolean isFrequencyBoard(ItemStack stack) {
        return isBoard(stack, "frequency_board") || isAuthenticatedFrequencyBoard(stack);
    }

    public static boolean isAuthenticatedFrequencyBoard(ItemStack stack) {
        return isBoard(stack, "authenticated_frequency_board");
    }

    private static boolean isBoard(ItemStack stack, String path) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && id.getNamespace().equals("create_afn") && id.getPath().equals(path);
    }

    /** A pair is usable when at least one of its two frequencies is set. */
    public static boolean isUsable(ChannelFrequencyPair pair) {
        return pair != null && !(pair.first().isEmpty() && pair.second().isEmpty());
    }

    /** Channels are not owned here, so anyone may read and write any frequency. */
    public static Access accessFor(ChannelFrequencyPair pair, UUID player) {
        return new Access(true, true);
    }

    public static ChannelEndpoint createEndpoint(ServerLevel level, BlockPos pos, ChannelFrequencyPair frequencies,
            ChannelMode mode, ChannelIdentity identity) {
        if (!isUsable(frequencies)) throw new IllegalArgumentException("Unusable frequency pair");
        Endpoint endpoint = new Endpoint(level, pos, frequencies, mode, identity);
        synchronized (ENDPOINTS) {
            ENDPOINTS.add(endpoint);
        }
        return endpoint;
    }

    public record Access(boolean canRead, boolean canWrite) {
    }

    private static final class Endpoint implements ChannelEndpoint {
        private final ChannelIdentity identity;
        private ServerLevel level;
        private BlockPos pos;
        private ChannelFrequencyPair frequencies;
        private ChannelMode mode;
        private boolean attachmentRequested;
        private boolean closed;
        private boolean longSignal;
        private int strength;
        private ChannelValue value;
        private long revision;
        private long receptionVersion;
        private Optional<ChannelReception.Received> lastHeard = Optional.empty();

        Endpoint(ServerLevel level, BlockPos pos, ChannelFrequencyPair frequencies, ChannelMode mode,
                ChannelIdentity identity) {
            this.level = level;
            this.pos = pos;
            this.frequencies = frequencies;
            this.mode = mode;
            this.identity = identity;
        }

        @Override public ChannelIdentity identity() { return identity; }
        @Override public ChannelMode mode() { return mode; }
        @Override public ChannelFrequencyPair frequencies() { return frequencies; }
        @Override public boolean configured() { return isUsable(frequencies); }
        @Override public boolean attachmentRequested() { return attachmentRequested && !closed; }
        @Override public boolean attached() { return attachmentRequested && !closed && configured(); }
        @Override public boolean closed() { return closed; }

        @Override public void attach() {
            if (!closed) attachmentRequested = true;
        }

        @Override public void detach() {
            attachmentRequested = false;
        }

        @Override public void close() {
            closed = true;
            attachmentRequested = false;
            if (longSignal) AFNRemoteWakeService.unregister(level.getServer(), identity);
            synchronized (ENDPOINTS) {
                ENDPOINTS.remove(this);
            }
        }

        @Override public void setMode(ChannelMode mode) { this.mode = mode; }

        @Override public void setFrequencies(ChannelFrequencyPair frequencies) {
            if (!isUsable(frequencies)) throw new IllegalArgumentException("Unusable frequency pair");
            this.frequencies = frequencies;
        }

        @Override public void moveTo(ServerLevel level, BlockPos pos) {
            if (longSignal) AFNRemoteWakeService.unregister(this.level.getServer(), identity);
            this.level = level;
            this.pos = pos;
            if (longSignal) AFNRemoteWakeService.register(level, pos, identity);
        }

        @Override public LongSignalStatus requestLongSignal(ServerPlayer player) {
            if (player == null) return new LongSignalStatus(longSignal, longSignal, LongSignalStatus.Reason.AUTHENTICATION_REQUIRED);
            longSignal = true;
            AFNRemoteWakeService.register(level, pos, identity);
            return longSignalStatus();
        }

        @Override public LongSignalStatus restoreLongSignal() { return longSignalStatus(); }

        @Override public LongSignalStatus disableLongSignal() {
            if (longSignal) AFNRemoteWakeService.unregister(level.getServer(), identity);
            longSignal = false;
            return longSignalStatus();
        }

        @Override public LongSignalStatus longSignalStatus() {
            return longSignal ? new LongSignalStatus(true, attached(), attached() ? LongSignalStatus.Reason.NONE
                    : LongSignalStatus.Reason.PHYSICAL_UNAVAILABLE) : LongSignalStatus.NONE;
        }

        @Override public void setTransmission(int strength, ChannelValue value) {
            this.strength = Math.max(0, Math.min(15, strength));
            this.value = value;
            revision++;
        }

        @Override public void setTransmittedStrength(int strength) { setTransmission(strength, value); }
        @Override public void setTransmittedValue(ChannelValue value) { setTransmission(strength, value); }
        @Override public void clearTransmittedValue() { setTransmission(strength, null); }
        @Override public int transmittedStrength() { return strength; }
        @Override public Optional<ChannelValue> transmittedValue() { return Optional.ofNullable(value); }
        @Override public long transmissionRevision() { return revision; }

        /** The strongest attached sender on the same frequencies and level, within range. */
        @Override public ChannelReception reception() {
            Endpoint best = null;
            if (attached() && mode == ChannelMode.RECEIVE) {
                synchronized (ENDPOINTS) {
                    for (Endpoint sender : ENDPOINTS) {
                        if (sender == this || sender.mode != ChannelMode.SEND || !sender.attached()
                                || sender.level != level || !sender.frequencies.matches(frequencies)) continue;
                        if (!sender.longSignal && !longSignal && sender.pos.distSqr(pos) > RANGE * RANGE) continue;
                        if (best == null || sender.strength > best.strength) best = sender;
                    }
                }
            }
            Optional<ChannelReception.Received> heard = best == null || best.value == null
                    ? Optional.empty() : Optional.of(new ChannelReception.Received(best.strength, best.value));
            if (!heard.equals(lastHeard)) {
                lastHeard = heard;
                receptionVersion++;
            }
            return new ChannelReception(receptionVersion, best == null ? 0 : best.strength, heard);
        }
    }
}

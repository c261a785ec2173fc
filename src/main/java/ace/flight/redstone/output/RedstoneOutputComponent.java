/*
 * Holds the output channel list for a fixed set of ports and hands the runtime a per-level
 * CreateRedstoneOutputNetwork on each tick. A revision counter guards edits: replace succeeds only
 * for the current revision, and replace and load both disconnect the runtime and bump it, so an
 * editor holding an older value is refused. save and load round-trip the channels through NBT
 * tagged with a schema number. load returns false on malformed data and then leaves an empty
 * channel list.
 */
package ace.flight.redstone.output;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Owns the configured output channels and their redstone link connections. */
public final class RedstoneOutputComponent {
    private static final int SCHEMA = 1;

    public static final int MAX_CHANNELS = 32, MAX_PORTS = 32;
    private final List<RedstoneOutputPort> ports;
    private List<RedstoneOutputChannel> channels = List.of();
    /**
     * Incremented by every successful replace and by every load call, whether or not the load
     * succeeds.
     */
    private long revision;
    private final RedstoneOutputRuntime runtime;
    private ServerLevel level;
    private CreateRedstoneOutputNetwork network;

    public RedstoneOutputComponent(List<RedstoneOutputPort> ports) { this(ports, new RedstoneOutputRuntime()); }
    RedstoneOutputComponent(List<RedstoneOutputPort> ports, RedstoneOutputRuntime runtime) {
        this.runtime = runtime;
        this.ports = List.copyOf(ports);
        var ids = new HashSet<String>();
        // ids.add returns false for a repeat, so ports "a", "b", "a" throw, as does an empty list
        // or more than 32 ports.
        if (ports.isEmpty() || ports.size() > MAX_PORTS || ports.stream().anyMatch(port -> !ids.add(port.id())))
            throw new IllegalArgumentException("Expected 1..32 unique redstone output ports");
    }

    public List<RedstoneOutputPort> ports() { return ports; }
    public List<RedstoneOutputChannel> channels() { return channels; }
    public long revision() { return revision; }

    public boolean replace(long expectedRevision, List<RedstoneOutputChannel> next) {
        // A stale revision returns false without validating or touching links.
        if (revision != expectedRevision) return false;
        // Validation runs before disconnect, so an invalid list throws while the current channels
        // and links stay in place.
        var checked = validate(next);
        disconnect();
        channels = checked;
        revision++;
        return true;
    }

    private List<RedstoneOutputChannel> validate(List<RedstoneOutputChannel> raw) {
        var checked = List.copyOf(raw);
        // Each channel's portId must name a known port and there may be at most 32 channels.
        // Several channels may point at the same port.
        if (checked.size() > MAX_CHANNELS || checked.stream().anyMatch(channel ->
                ports.stream().noneMatch(port -> port.id().equals(channel.portId()))))
            throw new IllegalArgumentException("Unsupported redstone output channel");
        return checked;
    }

    public void tick(ServerLevel level, BlockPos position, ToIntFunction<String> fallback) {
        if (this.level != level) {
            disconnect();
            this.level = level;
            network = new CreateRedstoneOutputNetwork(level);
        }
        runtime.tick(network, position, channels, fallback, level.getGameTime());
    }

    public void disconnect() { runtime.disconnect(); network = null; level = null; }

    public CompoundTag save(HolderLookup.Provider registries) {
        var root = new CompoundTag();
        root.putInt("Schema", SCHEMA);
        var list = new ListTag();
        for (var channel : channels) {
            var tag = new CompoundTag();
            tag.putString("Port", channel.portId());
            tag.putBoolean("Enabled", channel.enabled());
            tag.put("First", channel.first().saveOptional(registries));
            tag.put("Second", channel.second().saveOptional(registries));
            list.add(tag);
        }
        root.put("Channels", list);
        return root;
    }

    public boolean load(CompoundTag root, HolderLookup.Provider registries) {
        // The channels are reset and the revision bumped before parsing, so a false return leaves
        // no channels and still invalidates older editor revisions. An empty root counts as a
        // successful load.
        disconnect();
        channels = List.of();
        revision++;
        if (root.isEmpty()) return true;
        if (root.getInt("Schema") != SCHEMA || !root.contains("Channels", Tag.TAG_LIST)) return false;
        var list = (ListTag) root.get("Channels");
        // At most 32 entries, and a non-empty list must hold compounds so the cast below holds.
        if (list.size() > MAX_CHANNELS || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) return false;
        List<RedstoneOutputChannel> loaded = new ArrayList<>();
        try {
            for (Tag raw : list) {
                var tag = (CompoundTag) raw;
                // Port is not checked here: a missing Port reads as an empty string, which the
                // channel constructor rejects, and that ends up as false through the catch below.
                if (!tag.contains("Enabled", Tag.TAG_BYTE) || !tag.contains("First", Tag.TAG_COMPOUND)
                        || !tag.contains("Second", Tag.TAG_COMPOUND)) return false;
                loaded.add(new RedstoneOutputChannel(tag.getString("Port"),
                        readStack(tag.getCompound("First"), registries),
                        readStack(tag.getCompound("Second"), registries), tag.getBoolean("Enabled")));
            }
            // Assigned only after every entry has parsed, so a failure partway through keeps no
            // partial list.
            channels = validate(loaded);
            return true;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * An empty compound stands for an empty stack, matching what saveOptional writes. A parse
     * failure becomes an IllegalArgumentException, which load turns into false.
     */
    private static ItemStack readStack(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.parse(registries, tag).orElseThrow(() -> new IllegalArgumentException("Invalid frequency item"));
    }
}

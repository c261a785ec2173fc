/*
 * Carries the output editor state (session, revision, ports, channels, selected index and conflict
 * flag) across a registry-aware buffer. The compact constructor copies the lists and rejects
 * out-of-range sizes or selections, and read caps the counts before looping. write and read must
 * keep the same field order.
 */
package ace.flight.redstone.output;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Bounded, revision-tagged view of the output editor. */
public record RedstoneOutputEditorSnapshot(UUID session, long revision, List<RedstoneOutputPort> ports,
        List<RedstoneOutputChannel> channels, int selected, boolean conflict) {
    public RedstoneOutputEditorSnapshot {
        ports = List.copyOf(ports);
        channels = List.copyOf(channels);
        // -1 is the only allowed selection below zero and the only one allowed with no channels.
        // With 3 channels, -1 through 2 are accepted.
        if (session == null || ports.isEmpty() || ports.size() > RedstoneOutputComponent.MAX_PORTS
                || channels.size() > RedstoneOutputComponent.MAX_CHANNELS
                || selected < -1 || selected >= channels.size()) throw new IllegalArgumentException("Invalid output editor view");
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(session); buf.writeLong(revision);
        buf.writeVarInt(ports.size());
        // The 64 and 256 string caps match the limits used by read, so a longer value fails when
        // written rather than when received.
        for (var port : ports) { buf.writeUtf(port.id(), 64); buf.writeUtf(port.translationKey(), 256); }
        buf.writeVarInt(channels.size());
        for (var channel : channels) {
            buf.writeUtf(channel.portId(), 64);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, channel.first());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, channel.second());
            buf.writeBoolean(channel.enabled());
        }
        buf.writeInt(selected);
        buf.writeBoolean(conflict);
    }

    public static RedstoneOutputEditorSnapshot read(RegistryFriendlyByteBuf buf) {
        var session = buf.readUUID(); var revision = buf.readLong();
        List<RedstoneOutputPort> ports = new ArrayList<>();
        int portCount = boundedCount(buf, RedstoneOutputComponent.MAX_PORTS);
        for (int i = 0; i < portCount; i++) ports.add(new RedstoneOutputPort(buf.readUtf(64), buf.readUtf(256)));
        List<RedstoneOutputChannel> channels = new ArrayList<>();
        int channelCount = boundedCount(buf, RedstoneOutputComponent.MAX_CHANNELS);
        for (int i = 0; i < channelCount; i++)
            channels.add(new RedstoneOutputChannel(buf.readUtf(64), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readBoolean()));
        // Java evaluates arguments left to right, so readInt and then readBoolean follow the order
        // write used.
        return new RedstoneOutputEditorSnapshot(session, revision, ports, channels, buf.readInt(), buf.readBoolean());
    }

    private static int boundedCount(RegistryFriendlyByteBuf buf, int max) {
        // A negative or over-cap count throws before any entries are read, so 33 channels is
        // refused. Each decoded channel still passes the channel constructor's port id check.
        int count = buf.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Too many output editor entries");
        return count;
    }
}

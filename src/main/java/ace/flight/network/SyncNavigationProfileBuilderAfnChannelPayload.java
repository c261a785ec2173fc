/*
 * Reports the result of capturing an AFN channel for a navigation profile builder: a container id,
 * a config revision, a replaceIndex, whether a channel was captured, the channel itself and a
 * reason string. The compact constructor checks every instance, including those built by read, so
 * bad bytes throw IllegalArgumentException during decoding. write and read share one order, in
 * which the channel appears only when captured is true. The channel's two frequency selectors and
 * its kind lookup are handed off to NavigationProfileBuilderPayloadCodec.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.NavigationProfileDefinition;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record SyncNavigationProfileBuilderAfnChannelPayload(
        int containerId,
        long configRevision,
        int replaceIndex,
        boolean captured,
        @Nullable NavigationProfileDefinition.AfnChannel channel,
        String reason
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncNavigationProfileBuilderAfnChannelPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control",
                    "sync_navigation_profile_builder_afn_channel"
            ));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationProfileBuilderAfnChannelPayload>
            STREAM_CODEC = StreamCodec.ofMember(
            SyncNavigationProfileBuilderAfnChannelPayload::write,
            SyncNavigationProfileBuilderAfnChannelPayload::read
    );

    /**
     * containerId and configRevision must not be negative, and replaceIndex must lie between -1
     * and 7. captured must be true exactly when channel is non-null, and reason must be non-null.
     * For example, a captured result with a null channel fails with
     * afn_capture_result_state_mismatch.
     */
    public SyncNavigationProfileBuilderAfnChannelPayload {
        if (containerId < 0 || configRevision < 0L || replaceIndex < -1 || replaceIndex >= 8) {
            throw new IllegalArgumentException("invalid_afn_capture_result");
        }
        if (captured != (channel != null)) {
            throw new IllegalArgumentException("afn_capture_result_state_mismatch");
        }
        reason = Objects.requireNonNull(reason, "reason");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarLong(configRevision);
        // Shifting by one maps -1..7 onto 0..8, so the index fits in one var-int byte, where a raw
        // -1 would take 5 bytes. read subtracts the one back.
        buffer.writeVarInt(replaceIndex + 1);
        buffer.writeBoolean(captured);
        if (captured) {
            writeChannel(buffer, Objects.requireNonNull(channel));
        }
        // A reason longer than 128 characters makes the write throw rather than truncate.
        buffer.writeUtf(reason, 128);
    }

    private static SyncNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        long configRevision = buffer.readVarLong();
        int replaceIndex = buffer.readVarInt() - 1;
        boolean captured = buffer.readBoolean();
        // The channel must be read before the reason because write emits it first. An uncaptured
        // result has no channel bytes at all.
        NavigationProfileDefinition.AfnChannel channel = captured ? readChannel(buffer) : null;
        return new SyncNavigationProfileBuilderAfnChannelPayload(
                containerId,
                configRevision,
                replaceIndex,
                captured,
                channel,
                buffer.readUtf(128)
        );
    }

    private static void writeChannel(RegistryFriendlyByteBuf buffer, NavigationProfileDefinition.AfnChannel channel) {
        buffer.writeUtf(channel.name(), 128);
        // The kind goes out as its ordinal, so reordering the AfnValueKind constants changes what
        // each number means on both ends.
        buffer.writeVarInt(channel.valueKind().ordinal());
        NavigationProfileBuilderPayloadCodec.writeSelector(buffer, channel.frequency().first());
        NavigationProfileBuilderPayloadCodec.writeSelector(buffer, channel.frequency().second());
    }

    private static NavigationProfileDefinition.AfnChannel readChannel(RegistryFriendlyByteBuf buffer) {
        String name = buffer.readUtf(128);
        // The kind is read into a local first because it comes before the selectors on the wire,
        // even though the AfnChannel constructor takes it last.
        NavigationProfileDefinition.AfnValueKind valueKind = NavigationProfileBuilderPayloadCodec.readEnum(
                NavigationProfileDefinition.AfnValueKind.values(),
                buffer.readVarInt(),
                "afn_capture_value_kind"
        );
        return new NavigationProfileDefinition.AfnChannel(
                name,
                new AfnFrequencyAddress(
                        NavigationProfileBuilderPayloadCodec.readSelector(buffer),
                        NavigationProfileBuilderPayloadCodec.readSelector(buffer)
                ),
                valueKind
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override
    @Nullable
    public NavigationProfileDefinition.AfnChannel channel() {
        return channel;
    }
}

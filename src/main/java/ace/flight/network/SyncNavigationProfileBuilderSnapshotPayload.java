/*
 * Sends a navigation profile builder snapshot: a container id, a Status, a config revision, the
 * draft and an optional FcMapSource. The compact constructor rejects a negative id or revision and
 * a null status or draft, and it also runs on decoded payloads. write and read share one order:
 * draft and map-source encoding are handed to NavigationProfileBuilderPayloadCodec, and the map
 * source is preceded by a presence flag.
 */
package ace.flight.network;

import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationProfileDraft;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record SyncNavigationProfileBuilderSnapshotPayload(
        int containerId,
        Status status,
        long configRevision,
        NavigationProfileDraft draft,
        @Nullable FcMapSource fcMapSource
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncNavigationProfileBuilderSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control",
                    "sync_navigation_profile_builder_snapshot"
            ));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationProfileBuilderSnapshotPayload>
            STREAM_CODEC = StreamCodec.ofMember(
            SyncNavigationProfileBuilderSnapshotPayload::write,
            SyncNavigationProfileBuilderSnapshotPayload::read
    );

    /**
     * Convenience form for snapshots without a map source. It passes null, which write turns into
     * a single false flag.
     */
    public SyncNavigationProfileBuilderSnapshotPayload(
            int containerId,
            Status status,
            long configRevision,
            NavigationProfileDraft draft
    ) {
        this(containerId, status, configRevision, draft, null);
    }

    public SyncNavigationProfileBuilderSnapshotPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
        status = Objects.requireNonNull(status, "status");
        if (configRevision < 0L) {
            throw new IllegalArgumentException("negative_config_revision");
        }
        draft = Objects.requireNonNull(draft, "draft");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        // Status travels as its ordinal, from READY as 0 through NOT_READY as 4, and read maps it
        // back through readEnum.
        buffer.writeVarInt(status.ordinal());
        // Written as a fixed 8-byte long and read back with readLong to match.
        buffer.writeLong(configRevision);
        NavigationProfileBuilderPayloadCodec.writeDraft(buffer, draft);
        buffer.writeBoolean(fcMapSource != null);
        if (fcMapSource != null) {
            NavigationProfileBuilderPayloadCodec.writeFcMapSource(buffer, fcMapSource);
        }
    }

    private static SyncNavigationProfileBuilderSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new SyncNavigationProfileBuilderSnapshotPayload(
                buffer.readVarInt(),
                NavigationProfileBuilderPayloadCodec.readEnum(
                        Status.values(),
                        buffer.readVarInt(),
                        "builder_snapshot_status"
                ),
                buffer.readLong(),
                NavigationProfileBuilderPayloadCodec.readDraft(buffer),
                buffer.readBoolean() ? NavigationProfileBuilderPayloadCodec.readFcMapSource(buffer) : null
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Constants are identified on the wire by ordinal, so new ones belong at the end. Inserting or
     * reordering constants shifts the meaning of every later value.
     */
    public enum Status {
        READY,
        APPLIED,
        STALE,
        INVALID,
        NOT_READY
    }
}

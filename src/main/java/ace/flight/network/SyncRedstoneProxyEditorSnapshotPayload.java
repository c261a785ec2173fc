/*
 * Carries a redstone proxy editor's state as a custom packet payload: status, proxy position and
 * id, a revision, up to 256 linked entries, face and channel assignments, controller bindings, and
 * two byte-sized controller counts. The compact constructor validates and copies the collections
 * for every instance, including the ones `read` creates. `write` and `read` use one fixed field
 * order, and the assignment and binding parts are delegated to `RedstoneProxyPayloadCodec` and
 * `ProxyControllerBinding`, whose write and read calls must stay paired. The two shorter
 * constructors fill the newer fields with empty lists and zeros.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.remote.ProxyControllerBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncRedstoneProxyEditorSnapshotPayload(
        int containerId,
        Status status,
        BlockPos proxyPos,
        UUID proxyId,
        long revision,
        List<LinkedEntry> linkedEntries,
        FaceAssignment[] assignments,
        List<FaceAssignment> channelAssignments,
        List<ProxyControllerBinding> controllerBindings,
        int controllerTypes,
        int connectedControllers
) implements CustomPacketPayload {
    public static final Type<SyncRedstoneProxyEditorSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_redstone_proxy_editor_snapshot")
    );

    /**
     * This package-visible cap is shared by the `LinkedEntry` check and the `writeUtf`/`readUtf`
     * calls, so an entry that can be constructed can also be written and read.
     */
    static final int MAX_DESCRIPTION_ID_LENGTH = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncRedstoneProxyEditorSnapshotPayload::write, SyncRedstoneProxyEditorSnapshotPayload::read);

    /**
     * Sent as an ordinal and decoded by `readStatus`, so the order of the constants is part of the
     * wire format.
     */
    public enum Status {
        READY,
        UPDATED,
        APPLIED,
        STALE,
        INVALID,
        NOT_READY,
        LINK_LIMIT_EXCEEDED
    }

    /**
     * The length check counts chars, just as the codec's cap does, and because `read` builds
     * entries through this constructor, decoded entries are checked too.
     */
    public record LinkedEntry(BlockPos offset, String descriptionId, boolean swivelMount) {
        public LinkedEntry {
            offset = Objects.requireNonNull(offset, "offset");
            descriptionId = Objects.requireNonNull(descriptionId, "descriptionId");
            if (descriptionId.length() > MAX_DESCRIPTION_ID_LENGTH) {
                throw new IllegalArgumentException("Proxy description ID exceeds " + MAX_DESCRIPTION_ID_LENGTH + " characters");
            }
        }
    }

    /**
     * Runs for every instance, decoded ones included; `linkedEntries` and `controllerBindings`
     * each become immutable copies limited to 256 entries.
     */
    public SyncRedstoneProxyEditorSnapshotPayload {
        status = Objects.requireNonNull(status, "status");
        proxyPos = Objects.requireNonNull(proxyPos, "proxyPos");
        proxyId = Objects.requireNonNull(proxyId, "proxyId");
        linkedEntries = List.copyOf(Objects.requireNonNull(linkedEntries, "linkedEntries"));
        if (linkedEntries.size() > 256) {
            throw new IllegalArgumentException("Too many linked proxy entries: " + linkedEntries.size());
        }
        assignments = RedstoneProxyPayloadCodec.copyAssignments(assignments);
        channelAssignments = RedstoneProxyPayloadCodec.copyChannelAssignments(channelAssignments);
        // `List.copyOf` throws `NullPointerException` for a null list or a null element, so
        // `controllerBindings` needs no separate null check.
        controllerBindings = List.copyOf(controllerBindings);
        if (controllerBindings.size() > 256) {
            throw new IllegalArgumentException("Too many bindings");
        }
    }

    /**
     * Builds a payload with no channel assignments, no bindings and zero for both controller
     * counts.
     */
    public SyncRedstoneProxyEditorSnapshotPayload(
            int containerId,
            Status status,
            BlockPos proxyPos,
            UUID proxyId,
            long revision,
            List<LinkedEntry> linkedEntries,
            FaceAssignment[] assignments
    ) {
        this(containerId, status, proxyPos, proxyId, revision, linkedEntries,
                assignments, List.of(), List.of(), 0, 0);
    }

    /**
     * Same as the constructor above, but keeps the given channel assignments.
     */
    public SyncRedstoneProxyEditorSnapshotPayload(
            int containerId,
            Status status,
            BlockPos proxyPos,
            UUID proxyId,
            long revision,
            List<LinkedEntry> linkedEntries,
            FaceAssignment[] assignments,
            List<FaceAssignment> channelAssignments
    ) {
        this(containerId, status, proxyPos, proxyId, revision, linkedEntries,
                assignments, channelAssignments, List.of(), 0, 0);
    }

    /**
     * Arrays inside records stay mutable, so the accessor returns a clone and callers cannot
     * change the payload's stored assignments.
     */
    @Override
    public FaceAssignment[] assignments() {
        return assignments.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The field order here is the wire format that `read` follows exactly.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(status.ordinal());
        buffer.writeBlockPos(proxyPos);
        buffer.writeUUID(proxyId);
        buffer.writeLong(revision);
        buffer.writeVarInt(linkedEntries.size());
        for (LinkedEntry entry : linkedEntries) {
            buffer.writeBlockPos(entry.offset());
            buffer.writeUtf(entry.descriptionId(), MAX_DESCRIPTION_ID_LENGTH);
            buffer.writeBoolean(entry.swivelMount());
        }
        RedstoneProxyPayloadCodec.writeAssignments(buffer, assignments);
        RedstoneProxyPayloadCodec.writeChannelAssignments(buffer, channelAssignments);
        ProxyControllerBinding.writeList(buffer, controllerBindings);
        // `writeByte` keeps only the low 8 bits and `readUnsignedByte` returns 0 to 255, so these
        // counts survive the round trip only within that range; for example, 300 arrives as 44.
        buffer.writeByte(controllerTypes);
        buffer.writeByte(connectedControllers);
    }

    private static SyncRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        Status status = readStatus(buffer.readVarInt());
        BlockPos proxyPos = buffer.readBlockPos();
        UUID proxyId = buffer.readUUID();
        long revision = buffer.readLong();
        int entryCount = buffer.readVarInt();
        // The count is checked before the list is sized, so a negative or oversized varint never
        // reaches `ArrayList`.
        if (entryCount < 0 || entryCount > 256) {
            throw new IllegalArgumentException("Invalid linked proxy entry count: " + entryCount);
        }
        List<LinkedEntry> linkedEntries = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            linkedEntries.add(new LinkedEntry(
                    buffer.readBlockPos(),
                    buffer.readUtf(MAX_DESCRIPTION_ID_LENGTH),
                    buffer.readBoolean()
            ));
        }
        FaceAssignment[] assignments = RedstoneProxyPayloadCodec.readAssignments(buffer);
        List<FaceAssignment> channels = RedstoneProxyPayloadCodec.readChannelAssignments(buffer);
        List<ProxyControllerBinding> bindings = ProxyControllerBinding.readList(buffer);
        // Left-to-right argument evaluation reads the two unsigned bytes as `controllerTypes` and
        // then `connectedControllers`, matching the order in which `write` sent them.
        return new SyncRedstoneProxyEditorSnapshotPayload(
                containerId, status, proxyPos, proxyId, revision, linkedEntries,
                assignments, channels, bindings, buffer.readUnsignedByte(), buffer.readUnsignedByte()
        );
    }

    /**
     * Rejects ordinals outside 0 to 6 with the offending value in the message.
     */
    private static Status readStatus(int ordinal) {
        Status[] values = Status.values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Invalid proxy editor status: " + ordinal);
        }
        return values[ordinal];
    }
}

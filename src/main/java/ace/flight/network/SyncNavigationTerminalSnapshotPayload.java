/*
 * Carries a navigation terminal's state as a custom packet payload: a status and reason, a config
 * revision, enable flags, profile, task and remote statuses with detail text, up to 8 AFN
 * channels, and an attitude status. The compact constructor validates and normalizes every
 * instance, including the ones `read` builds, so a decoded packet passes the same checks as one
 * built locally. `write` and `read` move the fields in one fixed order and encode enums as
 * ordinals, which `readEnum` bounds-checks on the way in. The nested `AfnChannel` record
 * serializes itself and is called from the channel loops in both directions.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskDiagnosticText;
import ace.flight.navigation.NavigationTaskPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncNavigationTerminalSnapshotPayload(
        int containerId,
        Status status,
        String reason,
        long configRevision,
        boolean defaultEnabled,
        boolean effectiveEnabled,
        boolean autoAfnInfiniteRange,
        NavigationProfileSlotSnapshot.Status profileStatus,
        NavigationTaskPhase taskPhase,
        NavigationTaskBlockReason blockReason,
        String taskDetail,
        boolean afnInstalled,
        boolean afnOperational,
        AfnVariableRemoteStatus remoteStatus,
        String remoteDetail,
        List<AfnChannel> afnChannels,
        NavigationAttitudeStatus attitudeStatus
) implements CustomPacketPayload {
    /**
     * Used as the `writeUtf`/`readUtf` length cap for both `reason` and `remoteDetail`, so any
     * string the writer accepts also fits the reader's limit.
     */
    private static final int MAX_REASON_BYTES = 256;

    /**
     * Convenience constructor that fills `attitudeStatus` with `NavigationAttitudeStatus.EMPTY`
     * and then runs through the same canonical validation as every other instance.
     */
    public SyncNavigationTerminalSnapshotPayload(
            int containerId,
            Status status,
            String reason,
            long configRevision,
            boolean defaultEnabled,
            boolean effectiveEnabled,
            boolean autoAfnInfiniteRange,
            NavigationProfileSlotSnapshot.Status profileStatus,
            NavigationTaskPhase taskPhase,
            NavigationTaskBlockReason blockReason,
            String taskDetail,
            boolean afnInstalled,
            boolean afnOperational,
            AfnVariableRemoteStatus remoteStatus,
            String remoteDetail,
            List<AfnChannel> afnChannels
    ) {
        this(
                containerId,
                status,
                reason,
                configRevision,
                defaultEnabled,
                effectiveEnabled,
                autoAfnInfiniteRange,
                profileStatus,
                taskPhase,
                blockReason,
                taskDetail,
                afnInstalled,
                afnOperational,
                remoteStatus,
                remoteDetail,
                afnChannels,
                NavigationAttitudeStatus.EMPTY
        );
    }

    public static final Type<SyncNavigationTerminalSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_terminal_snapshot")
    );

    /**
     * `ofMember` pairs the instance `write` with the static `read`, so the codec encodes by
     * calling the payload itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationTerminalSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncNavigationTerminalSnapshotPayload::write, SyncNavigationTerminalSnapshotPayload::read);

    /**
     * Nulls fail with `NullPointerException` and range errors fail with
     * `IllegalArgumentException`; because `read` also goes through here, a malformed packet such
     * as one with a negative container id fails while it is being decoded.
     */
    public SyncNavigationTerminalSnapshotPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
        Objects.requireNonNull(status, "status");
        reason = Objects.requireNonNull(reason, "reason");
        if (configRevision < 0L) {
            throw new IllegalArgumentException("negative_config_revision");
        }
        Objects.requireNonNull(profileStatus, "profileStatus");
        Objects.requireNonNull(attitudeStatus, "attitudeStatus");
        Objects.requireNonNull(taskPhase, "taskPhase");
        Objects.requireNonNull(blockReason, "blockReason");
        // `taskDetail` is passed to `sanitizeDetail` rather than null-checked, and whatever that
        // returns is what `write` later sends under its 1024 cap.
        taskDetail = NavigationTaskDiagnosticText.sanitizeDetail(taskDetail);
        Objects.requireNonNull(remoteStatus, "remoteStatus");
        remoteDetail = Objects.requireNonNull(remoteDetail, "remoteDetail");
        // `List.copyOf` stores an immutable copy, so later changes to the caller's list do not
        // change the payload; the limit of 8 is the same one `read` enforces.
        afnChannels = List.copyOf(Objects.requireNonNull(afnChannels, "afnChannels"));
        if (afnChannels.size() > 8) {
            throw new IllegalArgumentException("afn_channel_count_out_of_range");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This field order is the wire format, and `read` must consume the fields in exactly the same
     * sequence, so adding or moving a field means changing both methods together.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        // Enums travel as ordinals, which makes constant order part of the format; for example,
        // `STALE` is sent as 2, and reordering `Status` would change what the other side decodes.
        buffer.writeVarInt(status.ordinal());
        buffer.writeUtf(reason, MAX_REASON_BYTES);
        buffer.writeLong(configRevision);
        buffer.writeBoolean(defaultEnabled);
        buffer.writeBoolean(effectiveEnabled);
        buffer.writeBoolean(autoAfnInfiniteRange);
        buffer.writeVarInt(profileStatus.ordinal());
        buffer.writeVarInt(taskPhase.ordinal());
        buffer.writeVarInt(blockReason.ordinal());
        buffer.writeUtf(taskDetail, 1024);
        buffer.writeBoolean(afnInstalled);
        buffer.writeBoolean(afnOperational);
        buffer.writeVarInt(remoteStatus.ordinal());
        buffer.writeUtf(remoteDetail, MAX_REASON_BYTES);
        // The count is written before the channels so the reader knows how many `AfnChannel.read`
        // calls to make; the reader rejects any count above 8.
        buffer.writeVarInt(afnChannels.size());
        for (AfnChannel channel : afnChannels) {
            channel.write(buffer);
        }
        // The attitude status is flattened here, not sent as an object: the mode is capped at 32,
        // then the controller index, then the suppressed indices as a count followed by each
        // value.
        buffer.writeUtf(attitudeStatus.mode(), 32);
        buffer.writeVarInt(attitudeStatus.controllerIndex());
        buffer.writeVarInt(attitudeStatus.suppressedControllers().size());
        for (int index : attitudeStatus.suppressedControllers()) {
            buffer.writeVarInt(index);
        }
    }

    /**
     * Mirrors `write` step for step; each ordinal goes through `readEnum`, and the final
     * constructor call re-applies every invariant to the decoded values.
     */
    private static SyncNavigationTerminalSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        Status status = readEnum(Status.values(), buffer.readVarInt(), "status");
        String reason = buffer.readUtf(MAX_REASON_BYTES);
        long configRevision = buffer.readLong();
        boolean defaultEnabled = buffer.readBoolean();
        boolean effectiveEnabled = buffer.readBoolean();
        boolean autoAfnInfiniteRange = buffer.readBoolean();
        NavigationProfileSlotSnapshot.Status profileStatus =
                readEnum(NavigationProfileSlotSnapshot.Status.values(), buffer.readVarInt(), "profile_status");
        NavigationTaskPhase taskPhase = readEnum(NavigationTaskPhase.values(), buffer.readVarInt(), "task_phase");
        NavigationTaskBlockReason blockReason = readEnum(
                NavigationTaskBlockReason.values(),
                buffer.readVarInt(),
                "block_reason"
        );
        String taskDetail = buffer.readUtf(1024);
        boolean afnInstalled = buffer.readBoolean();
        boolean afnOperational = buffer.readBoolean();
        AfnVariableRemoteStatus remoteStatus =
                readEnum(AfnVariableRemoteStatus.values(), buffer.readVarInt(), "remote_status");
        String remoteDetail = buffer.readUtf(MAX_REASON_BYTES);
        int channelCount = buffer.readVarInt();
        // The count is checked before the list is sized, so the list's capacity never exceeds 8,
        // whatever varint arrives.
        if (channelCount < 0 || channelCount > 8) {
            throw new IllegalArgumentException("afn_channel_count_out_of_range");
        }
        List<AfnChannel> afnChannels = new ArrayList<>(channelCount);
        for (int index = 0; index < channelCount; index++) {
            afnChannels.add(AfnChannel.read(buffer));
        }
        String attitudeMode = buffer.readUtf(32);
        int attitudeController = buffer.readVarInt();
        int suppressedCount = buffer.readVarInt();
        // The reader accepts at most 256 suppressed controller indices; a larger or negative count
        // throws before any list is allocated.
        if (suppressedCount < 0
                || suppressedCount > 256) {
            throw new IllegalArgumentException("invalid_suppressed_count");
        }
        List<Integer> suppressed = new ArrayList<>(suppressedCount);
        for (int index = 0; index < suppressedCount; index++) {
            suppressed.add(buffer.readVarInt());
        }
        // The attitude fields read above are rebuilt into a new `NavigationAttitudeStatus` in the
        // last argument.
        return new SyncNavigationTerminalSnapshotPayload(
                containerId,
                status,
                reason,
                configRevision,
                defaultEnabled,
                effectiveEnabled,
                autoAfnInfiniteRange,
                profileStatus,
                taskPhase,
                blockReason,
                taskDetail,
                afnInstalled,
                afnOperational,
                remoteStatus,
                remoteDetail,
                afnChannels,
                new NavigationAttitudeStatus(attitudeMode, attitudeController, suppressed)
        );
    }

    /**
     * A shared bounds check for every enum decoded in this file; for a five-constant enum, ordinal
     * 5 fails, and with name `status` the message is `invalid_terminal_status`.
     */
    private static <T> T readEnum(T[] values, int ordinal, String name) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("invalid_terminal_" + name);
        }
        return values[ordinal];
    }

    /**
     * The constants' ordinals 0 to 4 are what goes on the wire.
     */
    public enum Status {
        READY,
        APPLIED,
        STALE,
        REJECTED,
        NOT_READY
    }

    /**
     * One AFN channel entry, at most 8 per payload, serialized by its own `write` and `read` from
     * inside the outer loops.
     */
    public record AfnChannel(
            UUID id,
            String name,
            NavigationProfileDefinition.AfnValueKind valueKind,
            boolean referenced,
            boolean infiniteRange,
            boolean authenticationReady
    ) {
        /**
         * Only `id`, `name` and `valueKind` can be null, so only they are checked.
         */
        public AfnChannel {
            Objects.requireNonNull(id, "id");
            name = Objects.requireNonNull(name, "name");
            Objects.requireNonNull(valueKind, "valueKind");
        }

        /**
         * Writes the UUID, the name capped at 128, the value-kind ordinal and then the three
         * flags, in the order `read` expects.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(id);
            buffer.writeUtf(name, 128);
            buffer.writeVarInt(valueKind.ordinal());
            buffer.writeBoolean(referenced);
            buffer.writeBoolean(infiniteRange);
            buffer.writeBoolean(authenticationReady);
        }

        /**
         * Relies on Java evaluating constructor arguments left to right, so the buffer is read in
         * the same order `write` wrote it.
         */
        private static AfnChannel read(RegistryFriendlyByteBuf buffer) {
            return new AfnChannel(
                    buffer.readUUID(),
                    buffer.readUtf(128),
                    readEnum(
                            NavigationProfileDefinition.AfnValueKind.values(),
                            buffer.readVarInt(),
                            "afn_value_kind"
                    ),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }
    }
}

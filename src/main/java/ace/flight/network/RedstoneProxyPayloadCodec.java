/*
 * Converts redstone proxy face assignments to and from a RegistryFriendlyByteBuf in two layouts.
 * The first is a fixed-length array with one slot per ProxyFace constant. The second is a
 * varint-prefixed channel list capped at 256 entries. Every entry is a presence boolean, followed
 * when true by a block offset and an action id of at most 128 characters. An absent entry decodes
 * to FaceAssignment.EMPTY. The array layout carries no length prefix, so both ends must agree on
 * the ProxyFace count.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class RedstoneProxyPayloadCodec {
    /**
     * Slot count for the array layout; adding or removing a ProxyFace constant changes the wire
     * shape on both ends at once.
     */
    static final int ASSIGNMENT_COUNT = ProxyFace.values().length;
    /**
     * Bound given to both writeUtf and readUtf, so an action id longer than this fails on either
     * side.
     */
    static final int MAX_ACTION_ID_LENGTH = 128;

    private RedstoneProxyPayloadCodec() {
    }

    /**
     * Rejects a null array or a wrong length, then fills null slots with EMPTY; for example {a,
     * null, b, ...} becomes {a, EMPTY, b, ...}, so callers and writers never meet null entries.
     */
    static FaceAssignment[] copyAssignments(FaceAssignment[] source) {
        Objects.requireNonNull(source, "assignments");
        if (source.length != ASSIGNMENT_COUNT) {
            throw new IllegalArgumentException(
                "Expected " + ASSIGNMENT_COUNT + " proxy face assignments, got " + source.length);
        }
        FaceAssignment[] copy = new FaceAssignment[ASSIGNMENT_COUNT];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = source[i] != null ? source[i] : FaceAssignment.EMPTY;
        }
        return copy;
    }

    static void writeAssignments(RegistryFriendlyByteBuf buffer, FaceAssignment[] assignments) {
        // Normalising first means a wrong-length array throws before any byte reaches the buffer,
        // leaving it untouched.
        FaceAssignment[] fixed = copyAssignments(assignments);
        for (FaceAssignment assignment : fixed) {
            if (assignment.hasAssignment()) {
                buffer.writeBoolean(true);
                buffer.writeBlockPos(assignment.targetOffset());
                buffer.writeUtf(assignment.actionId(), MAX_ACTION_ID_LENGTH);
            } else {
                buffer.writeBoolean(false);
            }
        }
    }

    static FaceAssignment[] readAssignments(RegistryFriendlyByteBuf buffer) {
        FaceAssignment[] assignments = new FaceAssignment[ASSIGNMENT_COUNT];
        for (int i = 0; i < assignments.length; i++) {
            // Reads exactly ASSIGNMENT_COUNT entries with fields in the same order
            // writeAssignments emits them; a presence flag of false consumes nothing more.
            assignments[i] = buffer.readBoolean()
                ? new FaceAssignment(buffer.readBlockPos(), buffer.readUtf(MAX_ACTION_ID_LENGTH))
                : FaceAssignment.EMPTY;
        }
        return assignments;
    }

    static List<FaceAssignment> copyChannelAssignments(List<FaceAssignment> assignments) {
        // Uses the same 256 ceiling that readChannelAssignments enforces, so any list accepted
        // here can also be decoded; List.copyOf returns an unmodifiable copy and throws on null
        // elements.
        if (assignments.size() > 256) {
            throw new IllegalArgumentException("Too many proxy channel inputs");
        }
        return List.copyOf(assignments);
    }

    static void writeChannelAssignments(RegistryFriendlyByteBuf buffer, List<FaceAssignment> assignments) {
        // The varint count lets the reader size the list; three entries write 3, then three
        // flag-and-payload records.
        buffer.writeVarInt(assignments.size());
        for (FaceAssignment assignment : assignments) {
            buffer.writeBoolean(assignment.hasAssignment());
            if (assignment.hasAssignment()) {
                buffer.writeBlockPos(assignment.targetOffset());
                buffer.writeUtf(assignment.actionId(), MAX_ACTION_ID_LENGTH);
            }
        }
    }

    static List<FaceAssignment> readChannelAssignments(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Checking the prefix before allocating keeps a corrupt count from sizing the ArrayList or
        // looping past 256.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid proxy channel input count: " + count);
        }
        ArrayList<FaceAssignment> assignments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            assignments.add(buffer.readBoolean()
                ? new FaceAssignment(buffer.readBlockPos(), buffer.readUtf(MAX_ACTION_ID_LENGTH))
                : FaceAssignment.EMPTY);
        }
        return List.copyOf(assignments);
    }
}

/*
 * Validates and serializes one controller binding: an input type, a key name, a toggle flag and
 * the face assignment it drives. The constructor turns a null action id into an empty string and
 * rejects keys that RemoteInput.accepts refuses. save and load carry a binding in NBT, and
 * writeList and readList carry a list of them in network buffers. Both read paths rebuild bindings
 * through the constructor, so malformed data surfaces as IllegalArgumentException.
 */
package ace.flight.remote;

import ace.flight.redstone.FaceAssignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record ProxyControllerBinding(int type, String key, boolean toggle, FaceAssignment assignment) {
    /**
     * Upper bound on bindings per list, checked on both network paths and when a block entity
     * loads.
     */
    public static final int MAX = 256;

    public ProxyControllerBinding(int type, String key, boolean toggle, FaceAssignment assignment) {
        key = Objects.requireNonNull(key);
        assignment = Objects.requireNonNull(assignment);
        // Rebuilds the assignment so a null action id becomes "", which lets later code call
        // length() and isEmpty() on it.
        assignment = new FaceAssignment(assignment.targetOffset(),
                assignment.actionId() == null ? "" : assignment.actionId());
        if (!RemoteInput.accepts(type, key) || assignment.actionId().length() > 96) {
            throw new IllegalArgumentException("Invalid controller binding");
        }
        this.type = type;
        this.key = key;
        this.toggle = toggle;
        this.assignment = assignment;
    }

    public ProxyControllerBinding withAssignment(FaceAssignment value) {
        return new ProxyControllerBinding(type, key, toggle, value);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Type", type);
        tag.putString("Key", key);
        tag.putBoolean("Toggle", toggle);
        // Target and action are written only when assigned; load treats an absent or empty
        // actionId as FaceAssignment.EMPTY, so unassigned bindings round-trip without coordinates.
        if (assignment.hasAssignment()) {
            tag.putInt("tx", assignment.targetOffset().getX());
            tag.putInt("ty", assignment.targetOffset().getY());
            tag.putInt("tz", assignment.targetOffset().getZ());
            tag.putString("actionId", assignment.actionId());
        }
        return tag;
    }

    public static ProxyControllerBinding load(CompoundTag tag) {
        FaceAssignment assignment = tag.getString("actionId").isEmpty() ? FaceAssignment.EMPTY
                : new FaceAssignment(new BlockPos(tag.getInt("tx"), tag.getInt("ty"), tag.getInt("tz")),
                        tag.getString("actionId"));
        return new ProxyControllerBinding(tag.getInt("Type"), tag.getString("Key"),
                tag.getBoolean("Toggle"), assignment);
    }

    public static void writeList(RegistryFriendlyByteBuf buf, List<ProxyControllerBinding> bindings) {
        if (bindings.size() > MAX) {
            throw new IllegalArgumentException("Too many bindings");
        }
        buf.writeVarInt(bindings.size());
        for (ProxyControllerBinding binding : bindings) {
            // One byte suffices because the constructor accepts only type 0 or 1; readList reads
            // it back unsigned.
            buf.writeByte(binding.type);
            buf.writeUtf(binding.key, 96);
            buf.writeBoolean(binding.toggle);
            // A presence flag precedes the position so a null target offset survives the trip;
            // readList reads in exactly this order.
            buf.writeBoolean(binding.assignment.targetOffset() != null);
            if (binding.assignment.targetOffset() != null) {
                buf.writeBlockPos(binding.assignment.targetOffset());
            }
            buf.writeUtf(binding.assignment.actionId(), 96);
        }
    }

    public static List<ProxyControllerBinding> readList(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX) {
            throw new IllegalArgumentException("Invalid binding count");
        }
        var result = new ArrayList<ProxyControllerBinding>(count);
        for (int i = 0; i < count; i++) {
            int type = buf.readUnsignedByte();
            String key = buf.readUtf(96);
            boolean toggle = buf.readBoolean();
            BlockPos target = buf.readBoolean() ? buf.readBlockPos() : null;
            // Each decoded entry goes through the validating constructor, so one bad key or
            // over-long action id aborts the whole read.
            result.add(new ProxyControllerBinding(type, key, toggle,
                    new FaceAssignment(target, buf.readUtf(96))));
        }
        return List.copyOf(result);
    }
}

// Stand-in for Minecraft's NbtIo: the binary form of tags that FriendlyByteBuf writes and reads.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes the tag's id and then its payload, the unnamed form that travels on the network. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    /** Reads what writeAnyTag wrote; an id of 0 (no tag) reads as null. */
    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        return id == 0 ? null : readPayload(id, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case NumericTag number -> {
                switch (number.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte(number.getAsByte());
                    case Tag.TAG_INT -> out.writeInt(number.getAsInt());
                    case Tag.TAG_LONG -> out.writeLong(number.getAsLong());
                    case Tag.TAG_FLOAT -> out.writeFloat(number.getAsFloat());
                    default -> out.writeDouble(number.getAsDouble());
                }
            }
            case StringTag string -> out.writeUTF(string.getAsString());
            case IntArrayTag array -> {
                out.writeInt(array.getAsIntArray().length);
                for (int value : array.getAsIntArray()) out.writeInt(value);
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) writePayload(element, out);
            }
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unknown tag " + tag.getClass());
        }
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        // Only nesting depth is limited here. Minecraft also charges each read against an
        // NbtAccounter byte quota (2097152 bytes for FriendlyByteBuf.readNbt) and throws once that
        // quota runs out, so oversized lists, strings or arrays that it rejects are accepted by
        // this stub.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (id) {
            case Tag.TAG_BYTE:
                return NumericTag.ofByte(in.readByte());
            case Tag.TAG_INT:
                return NumericTag.ofInt(in.readInt());
            case Tag.TAG_LONG:
                return NumericTag.ofLong(in.readLong());
            case Tag.TAG_FLOAT:
                return NumericTag.ofFloat(in.readFloat());
            case Tag.TAG_DOUBLE:
                return NumericTag.ofDouble(in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte type = in.readByte(); type != 0; type = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(type, in, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag id " + id);
        }
    }
}

// Stand-in for Minecraft's CompoundTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, while Minecraft's CompoundTag keeps them in a hash map with
     * no set order.
     */
    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new LinkedHashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    @Override
    public String getAsString() {
        return toString();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, NumericTag.ofByte((byte) (value ? 1 : 0)));
    }

    public void putByte(String key, byte value) {
        tags.put(key, NumericTag.ofByte(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, NumericTag.ofInt(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, NumericTag.ofLong(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, NumericTag.ofFloat(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, NumericTag.ofDouble(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {
                (int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4 under " + key);
        }
        int[] ints = array.getAsIntArray();
        return new UUID((long) ints[0] << 32 | (ints[1] & 0xFFFFFFFFL),
                (long) ints[2] << 32 | (ints[3] & 0xFFFFFFFFL));
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag number ? number : null;
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public byte getByte(String key) {
        NumericTag number = numeric(key);
        return number == null ? 0 : number.getAsByte();
    }

    public int getInt(String key) {
        NumericTag number = numeric(key);
        return number == null ? 0 : number.getAsInt();
    }

    public long getLong(String key) {
        NumericTag number = numeric(key);
        return number == null ? 0L : number.getAsLong();
    }

    public float getFloat(String key) {
        NumericTag number = numeric(key);
        return number == null ? 0.0F : number.getAsFloat();
    }

    public double getDouble(String key) {
        NumericTag number = numeric(key);
        return number == null ? 0.0 : number.getAsDouble();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.getElementType() == elementType) return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CompoundTag other && tags.equals(other.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    static String key(String key) {
        return key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(key(entry.getKey())).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}

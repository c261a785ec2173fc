// Stand-in for Minecraft's NumericTag: the byte, int, long, float and double tags of a compound.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    static NumericTag ofByte(byte value) {
        return new NumericTag(TAG_BYTE, value);
    }

    static NumericTag ofInt(int value) {
        return new NumericTag(TAG_INT, value);
    }

    static NumericTag ofLong(long value) {
        return new NumericTag(TAG_LONG, value);
    }

    static NumericTag ofFloat(float value) {
        return new NumericTag(TAG_FLOAT, value);
    }

    static NumericTag ofDouble(double value) {
        return new NumericTag(TAG_DOUBLE, value);
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    /**
     * This truncates float and double values toward zero, while Minecraft's FloatTag and DoubleTag
     * floor them, so -1.5 gives -1 here and -2 there.
     */
    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public float getAsFloat() {
        return value.floatValue();
    }

    public double getAsDouble() {
        return value.doubleValue();
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
}

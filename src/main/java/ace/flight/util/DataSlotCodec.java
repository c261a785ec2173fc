/*
 * Splits ints, floats and doubles into 16-bit words and rebuilds them, so each value can pass
 * through several small integer slots; callers encode every part index below the slot count and
 * hand the parts back in that order.
 */
package ace.flight.util;

public final class DataSlotCodec {
    public static final int INT_SLOT_COUNT = 2;
    public static final int FLOAT_SLOT_COUNT = 2;
    public static final int DOUBLE_SLOT_COUNT = 4;
    private static final int WORD_BITS = 16;
    private static final int WORD_MASK = 0xFFFF;

    private DataSlotCodec() {
    }

    public static int encodeIntPart(int value, int partIndex) {
        checkPartIndex(partIndex, INT_SLOT_COUNT);
        // The unsigned shift then mask keeps each word in 0..65535; for 0x12345678, part 0 is
        // 0x5678 and part 1 is 0x1234.
        return (value >>> (partIndex * WORD_BITS)) & WORD_MASK;
    }

    public static int decodeInt(int part0, int part1) {
        return (part0 & WORD_MASK) | ((part1 & WORD_MASK) << WORD_BITS);
    }

    public static int encodeFloatPart(float value, int partIndex) {
        checkPartIndex(partIndex, FLOAT_SLOT_COUNT);
        // Raw bits keep NaN payloads as they are, so decodeFloat returns the exact same bit
        // pattern.
        int bits = Float.floatToRawIntBits(value);
        return encodeIntPart(bits, partIndex);
    }

    public static float decodeFloat(int part0, int part1) {
        return Float.intBitsToFloat(decodeInt(part0, part1));
    }

    public static int encodeDoublePart(double value, int partIndex) {
        checkPartIndex(partIndex, DOUBLE_SLOT_COUNT);
        long bits = Double.doubleToRawLongBits(value);
        return (int) ((bits >>> (partIndex * WORD_BITS)) & WORD_MASK);
    }

    public static double decodeDouble(int part0, int part1, int part2, int part3) {
        // Masking as long before shifting stops sign extension and lets the upper words reach bits
        // 32..63.
        long bits = (part0 & (long) WORD_MASK)
                | ((part1 & (long) WORD_MASK) << WORD_BITS)
                | ((part2 & (long) WORD_MASK) << (WORD_BITS * 2))
                | ((part3 & (long) WORD_MASK) << (WORD_BITS * 3));
        return Double.longBitsToDouble(bits);
    }

    private static void checkPartIndex(int partIndex, int partCount) {
        if (partIndex < 0 || partIndex >= partCount) {
            throw new IndexOutOfBoundsException("partIndex " + partIndex + " outside 0.." + (partCount - 1));
        }
    }
}

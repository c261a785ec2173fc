/*
 * Stores a seat offset as three integer NBT entries and reads it back, returning null unless all
 * three are present as integers.
 */
package ace.flight.control;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** Reads and writes the bound mouse-flight seat offset in NBT. */
public final class MouseFlightSeatBinding {
    public static final String X = "mouseSeatOffsetX";
    public static final String Y = "mouseSeatOffsetY";
    public static final String Z = "mouseSeatOffsetZ";

    private MouseFlightSeatBinding() {
    }

    @Nullable
    public static BlockPos read(CompoundTag tag) {
        // A tag holding only some of the keys, or a key of another type, counts as unbound.
        if (!tag.contains(X, Tag.TAG_INT) || !tag.contains(Y, Tag.TAG_INT) || !tag.contains(Z, Tag.TAG_INT)) return null;
        return new BlockPos(tag.getInt(X), tag.getInt(Y), tag.getInt(Z));
    }

    public static void write(CompoundTag tag, @Nullable BlockPos offset) {
        // Clearing first means passing null unbinds, and no stale coordinate survives a rewrite.
        tag.remove(X);
        tag.remove(Y);
        tag.remove(Z);
        if (offset == null) return;
        tag.putInt(X, offset.getX());
        tag.putInt(Y, offset.getY());
        tag.putInt(Z, offset.getZ());
    }

    public static boolean matches(
        @Nullable BlockPos bound,
        @Nullable BlockPos ridden,
        boolean seatStillPresent,
        boolean sameStructure
    ) {
        // A binding counts only when both positions exist, are equal, and the caller confirms the
        // seat remains on the same structure.
        return bound != null && ridden != null && seatStillPresent && sameStructure && bound.equals(ridden);
    }
}

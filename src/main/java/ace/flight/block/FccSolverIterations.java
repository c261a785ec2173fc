/*
 * Limits the solver iteration count to the preset values. Any other value falls back to DEFAULT
 * when read or written, so saved tags only ever hold a preset.
 */
package ace.flight.block;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class FccSolverIterations {

    public static final int DEFAULT = 30;
    public static final List<Integer> PRESETS = List.of(30, 60, 120);

    private static final String KEY = "solverIterations";

    private FccSolverIterations() {}

    public static boolean valid(int value) {
        return PRESETS.contains(value);
    }

    public static int normalize(int value) {
        return valid(value) ? value : DEFAULT;
    }

    public static int read(CompoundTag tag) {
        // A missing or non-int entry gives DEFAULT. A stored int outside the presets is normalized
        // too, so 45 reads as 30.
        return tag.contains(KEY, Tag.TAG_INT)
                ? normalize(tag.getInt(KEY))
                : DEFAULT;
    }

    public static void write(CompoundTag tag, int value) {
        // Values are normalized before saving, so writing 45 stores 30.
        tag.putInt(KEY, normalize(value));
    }
}

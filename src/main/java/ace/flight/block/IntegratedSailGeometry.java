/*
 * Holds the sail's default shape and loads saved shapes through AdjustableBlockShape.load, passing
 * that default as the fallback.
 */
package ace.flight.block;

import ace.flight.shape.AdjustableBlockShape;

import net.minecraft.nbt.CompoundTag;

public final class IntegratedSailGeometry {
    public static final AdjustableBlockShape DEFAULT =
            new AdjustableBlockShape(6, 10, 16, 16, false);

    public static AdjustableBlockShape load(CompoundTag tag) {
        return AdjustableBlockShape.load(tag, DEFAULT);
    }

    private IntegratedSailGeometry() {}
}

// Stand-in for Synaxis's RedstoneSideMask: only the members this mod calls.
package com.verr1.synaxis.foundation.redstone;

import net.minecraft.core.Direction;

/**
 * A set of block sides as six bits, one per direction.
 */
public record RedstoneSideMask(int bits) {
    public static RedstoneSideMask of(Direction... sides) {
        int bits = 0;
        for (Direction side : sides) bits |= 1 << side.get3DDataValue();
        return new RedstoneSideMask(bits);
    }

    public boolean contains(Direction side) {
        return (bits & (1 << side.get3DDataValue())) != 0;
    }
}

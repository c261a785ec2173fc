// Stand-in for Sable's BlockEntityPropeller: only the members this mod calls.
package dev.ryanhcode.sable.api.block.propeller;

import net.minecraft.core.Direction;

/**
 * A block entity that pushes along its block direction.
 */
public interface BlockEntityPropeller {
    Direction getBlockDirection();

    double getThrust();

    default double getScaledThrust() {
        return getThrust();
    }

    boolean isActive();
}

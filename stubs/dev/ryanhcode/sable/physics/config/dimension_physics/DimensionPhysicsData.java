// Stand-in for Sable's DimensionPhysicsData: only the members this mod calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Physics settings of a dimension: gravity, a linear drag on every body and the air pressure,
 * 1 at sea level and falling off exponentially with height.
 */
public final class DimensionPhysicsData {
    private static final Vector3dc GRAVITY = new Vector3d(0.0, -9.81, 0.0);
    private static final double UNIVERSAL_DRAG = 0.0;
    private static final double PRESSURE_SCALE_HEIGHT = 256.0;

    private DimensionPhysicsData() {
    }

    public static Vector3dc getGravity(Level level) {
        return GRAVITY;
    }

    public static double getUniversalDrag(Level level) {
        return UNIVERSAL_DRAG;
    }

    public static double getAirPressure(Level level, Vector3dc position) {
        return Math.exp(-(position.y() - level.getSeaLevel()) / PRESSURE_SCALE_HEIGHT);
    }
}

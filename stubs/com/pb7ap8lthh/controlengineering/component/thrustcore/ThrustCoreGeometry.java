// Stand-in for ControlEngineering's ThrustCoreGeometry: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

/**
 * Vectors and bases of a thrust core: a command is split into thrust along the nozzle axis and
 * the two sideways (horizontal, vertical) components.
 */
public final class ThrustCoreGeometry {
    private ThrustCoreGeometry() {
    }

    /** Splits a vector given as (horizontal, vertical, thrust) components into a command. */
    public static Command decompose(Vector components) {
        return new Command(components.z(), components.x(), components.y());
    }

    public record Vector(double x, double y, double z) {
        public double dot(Vector other) {
            return x * other.x + y * other.y + z * other.z;
        }

        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** The thrust axis and the two sideways axes of a core, unit vectors. */
    public record Basis(Vector thrust, Vector horizontal, Vector vertical) {
    }

    /** Thrust along the axis and the two sideways components. */
    public record Command(double thrust, double horizontal, double vertical) {
    }
}

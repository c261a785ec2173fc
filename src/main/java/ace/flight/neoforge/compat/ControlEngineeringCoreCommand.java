/*
 * Carries one thrust-core force command from a producer to a reader keyed by simulation tick.
 * force stores a validated copy of the requested vector as pending. commit publishes pending as an
 * immutable snapshot stamped with a generation, body and geometry, but only while active with a
 * positive finite alpha and a non-null body. sample reads the volatile snapshot without locking
 * and returns zeros unless it still matches.
 */
package ace.flight.neoforge.compat;

import java.util.Arrays;
import java.util.Objects;

public final class ControlEngineeringCoreCommand {
    private record Command(double x, double y, double z, long tick, Object body, Object geometry) {}

    private volatile Command published;
    private boolean active;
    private double[] pending = new double[3];

    public synchronized void active(boolean value) {
        active = value;
        if(!value)
            clear();
    }

    public synchronized double[] force(double[] value) {
        // The hypot test also rejects finite components whose magnitude overflows. For example,
        // three components of 1e308 each fail here and give a zero vector.
        pending = value != null && value.length >= 3 && Double.isFinite(value[0]) && Double.isFinite(value[1]) &&
                Double.isFinite(value[2]) && Double.isFinite(Math.hypot(value[0], Math.hypot(value[1], value[2])))
                ? Arrays.copyOf(value, 3)
                : new double[3];
        return Arrays.copyOf(pending, 3);
    }

    public synchronized void commit(float physicsAlpha, long generation, Object body, Object geometry) {
        published = active && Float.isFinite(physicsAlpha) && physicsAlpha > 0.0F && body != null
                ? new Command(pending[0], pending[1], pending[2], generation, body, geometry)
                : null;
    }

    public double[] sample(long simulationTick, Object body, Object geometry) {
        Command command = published;
        // The command stays valid for three ticks. For generation 10, ticks 10, 11 and 12 return
        // the force, while ticks 9 and 13 return zeros, as does a different body or geometry.
        return command != null && simulationTick >= command.tick && simulationTick - command.tick <= 2L &&
                Objects.equals(command.body, body) && Objects.equals(command.geometry, geometry)
                ? new double[] {command.x, command.y, command.z} : new double[3];
    }

    public synchronized void clear() {
        published = null;
        active = false;
        pending = new double[3];
    }
}

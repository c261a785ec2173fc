/*
 * Accumulates per-window motion statistics over substeps: the largest position and velocity jumps
 * between samples, the largest wall-clock gap, and the speed range. nextWindow resets these but
 * keeps the last sample, so a new window's first sample is still compared with it. clear drops
 * that sample too.
 */
package ace.flight.physics;

import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MotionStepWindow {
    private Vector3d position, velocity;
    private long lastNanos;
    private int steps;
    private double maxPositionDelta, maxVelocityDelta, maxWallGapMs, minSpeed = Double.POSITIVE_INFINITY, maxSpeed;

    public void sample(Vector3dc p, Vector3dc v, long now) {
        if (position != null) {
            maxPositionDelta = Math.max(maxPositionDelta, position.distance(p));
            maxVelocityDelta = Math.max(maxVelocityDelta, velocity.distance(v));
            maxWallGapMs = Math.max(maxWallGapMs, (now - lastNanos) / 1.0e6);
        } else { position = new Vector3d(); velocity = new Vector3d(); }
        position.set(p); velocity.set(v); lastNanos = now; steps++;
        minSpeed = Math.min(minSpeed, v.length()); maxSpeed = Math.max(maxSpeed, v.length());
    }

    public Map<String, Object> report() {
        return Map.of("substeps", steps, "maxPositionDelta", maxPositionDelta,
                "maxRawVelocityDelta", maxVelocityDelta, "maxWallGapMs", maxWallGapMs,
                "minRawSpeed", steps == 0 ? -1.0 : minSpeed, "maxRawSpeed", maxSpeed,
                "phase", "pre_allocation_barrier; velocity_includes_sable_gravity_phase");
    }

    public void nextWindow() {
        steps = 0; maxPositionDelta = 0; maxVelocityDelta = 0; maxWallGapMs = 0;
        minSpeed = Double.POSITIVE_INFINITY; maxSpeed = 0;
    }

    public void clear() {
        nextWindow(); position = null; velocity = null; lastNanos = 0;
    }
}

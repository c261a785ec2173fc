/*
 * Pairs a throttle lease, delegated to GadgetsThrusterCommand, with a local force direction, all
 * under this object's lock. nozzleThrottle scales the lease output by the cosine of the angle
 * between the local force and a given direction, clamped to between 0 and 1. For local (2,0,0) and
 * direction (1,1,0), the alignment is about 0.707, so a throttle of 0.5 gives about 0.354.
 * Opposite or perpendicular directions give 0.
 */
package ace.flight.neoforge.compat;

import java.util.Arrays;

public final class GadgetsRcsCommand {
    private final GadgetsThrusterCommand lease = new GadgetsThrusterCommand();
    private double[] localForce = new double[3];

    public synchronized void setForce(double[] value) {
        localForce = finiteVector(value) ? Arrays.copyOf(value, 3) : new double[3];
    }

    public synchronized void setActive(boolean value) {
        // Deactivating also zeroes the stored force, so a later activation starts with no
        // direction until setForce is called.
        lease.setActive(value);
        if(!value)
            localForce = new double[3];
    }

    public synchronized void setThrottle(float value, long now) {
        lease.setThrottle(value, now);
    }

    public synchronized void clear() {
        lease.clear();
        localForce = new double[3];
    }

    public synchronized double[] force() {
        // Returns a copy so callers cannot change the stored force.
        return Arrays.copyOf(localForce, localForce.length);
    }

    public synchronized float throttle(long now) {
        return lease.output(now, 1.0F);
    }

    public synchronized boolean isActive(long now) {
        return lease.isActive(now);
    }

    public synchronized float nozzleThrottle(double[] unitForce, long now) {
        float throttle = lease.output(now, 1.0F);
        // A zero or negative throttle, or a non-finite direction, gives 0 without computing the
        // alignment.
        if(throttle <= 0.0F || !finiteVector(unitForce))
            return 0.0F;
        double ownLength = scale(localForce);
        double partnerLength = scale(unitForce);
        // The scale is zero only for an all-zero vector, which has no direction, so the result is
        // 0.
        if(ownLength == 0.0D || partnerLength == 0.0D)
            return 0.0F;
        // Pre-scale by the largest component so the normalisation below cannot overflow
        double ax = localForce[0] / ownLength;
        double ay = localForce[1] / ownLength;
        double az = localForce[2] / ownLength;
        double bx = unitForce[0] / partnerLength;
        double by = unitForce[1] / partnerLength;
        double bz = unitForce[2] / partnerLength;
        double alignment = (ax * bx + ay * by + az * bz) /
                (Math.sqrt(ax * ax + ay * ay + az * az) * Math.sqrt(bx * bx + by * by + bz * bz));
        return (float) Math.clamp(alignment * throttle, 0.0D, 1.0D);
    }

    private static boolean finiteVector(double[] value) {
        return value != null && value.length >= 3 && Double.isFinite(value[0]) && Double.isFinite(value[1]) &&
                Double.isFinite(value[2]);
    }

    /**
     * Largest absolute component; dividing by it brings every component into the range -1 to 1
     * before squaring.
     */
    private static double scale(double[] value) {
        return Math.max(Math.abs(value[0]), Math.max(Math.abs(value[1]), Math.abs(value[2])));
    }
}

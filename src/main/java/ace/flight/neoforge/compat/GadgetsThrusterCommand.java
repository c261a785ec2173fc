/*
 * Holds one thruster's throttle command under a lease: it counts only while active and renewed
 * within the last two ticks. All access is synchronized, so it can be written and read from
 * different threads.
 */
package ace.flight.neoforge.compat;

public final class GadgetsThrusterCommand {
    private boolean active;
    private float throttle;
    /**
     * `Long.MIN_VALUE` means never renewed.
     */
    private long renewed = Long.MIN_VALUE;

    public synchronized void setActive(boolean value) {
        active = value;
        if (!value) {
            clear();
        }
    }

    public synchronized void setThrottle(float value, long tickNow) {
        // Non-finite input becomes 0, and everything else is clamped to [0, 1].
        throttle = Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
        renewed = tickNow;
    }

    /**
     * Scales the throttle by capacity clamped to [0, 1]. It is zero when the lease has lapsed or
     * capacity is not finite.
     */
    public synchronized float output(long tickNow, float capacity) {
        return isActive(tickNow) && Float.isFinite(capacity)
                ? throttle * Math.clamp(capacity, 0.0F, 1.0F)
                : 0.0F;
    }

    /**
     * Renewed at tick 100, the command is active at ticks 100 to 102 and inactive at 103. An
     * earlier tick than the renewal also counts as inactive.
     */
    public synchronized boolean isActive(long tickNow) {
        return active
                && renewed != Long.MIN_VALUE
                && tickNow >= renewed
                && tickNow - renewed <= 2L;
    }

    public synchronized void clear() {
        active = false;
        throttle = 0.0F;
        renewed = Long.MIN_VALUE;
    }
}

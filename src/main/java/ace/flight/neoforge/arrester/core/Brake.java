/*
 * Turns successive wire-length samples into payout, payout speed and a braking force, keeping the
 * starting and longest lengths between calls, so samples must arrive in time order; length gives a
 * sample as the path from both wire ends through the hook.
 */
package ace.flight.neoforge.arrester.core;

public final class Brake {
    private double previousLength, maximumLength, initialLength;
    public record Settings(double initial, double gradient, double damping, double maxForce, double maxPayout, double fadeSpeed) {
        public Settings { for (double v : new double[] { initial, gradient, damping, maxForce, maxPayout, fadeSpeed }) if (!Double.isFinite(v) || v < 0) throw new IllegalArgumentException("brake setting"); if (maxPayout == 0 || fadeSpeed == 0) throw new IllegalArgumentException("positive limit required"); }
    }
    public Brake(double initialLength) { if (!Double.isFinite(initialLength) || initialLength < 0) throw new IllegalArgumentException("length"); previousLength = maximumLength = this.initialLength = initialLength; }
    public record Result(double force, double payout, double payoutSpeed, boolean exhausted) {}
    public Result step(double length, double fly, double mass, double dt, Settings s) {
        if (!Double.isFinite(length) || length < 0 || !Double.isFinite(fly) || !Double.isFinite(mass) || mass <= 0 || !Double.isFinite(dt) || dt <= 0) throw new IllegalArgumentException("invalid sample");
        // Only growth past the longest length so far counts, so a shortening wire gives zero speed
        // and zero force; once payout reaches maxPayout the result is exhausted and carries no
        // force.
        double payoutSpeed = Math.max(0, (length - Math.max(previousLength, maximumLength)) / dt); previousLength = length; maximumLength = Math.max(maximumLength, length); double payout = maximumLength - initialLength; boolean exhausted = payout >= s.maxPayout; if (exhausted || fly <= 0 || payoutSpeed <= 0) return new Result(0, payout, payoutSpeed, exhausted);
        // Smoothstep fade: speed 0.25 with fadeSpeed 0.5 gives ratio 0.5 and fade 0.5; the last
        // cap keeps one step's impulse under 90% of mass times fly.
        double ratio = Math.min(1, payoutSpeed / s.fadeSpeed), fade = ratio * ratio * (3 - 2 * ratio), force = Math.min(s.maxForce, (s.initial + s.gradient * payout) * fade + s.damping * payoutSpeed); return new Result(Math.min(force, 0.9 * mass * fly / dt), payout, payoutSpeed, false);
    }
    public static double length(V3 a, V3 b, V3 hook) { return a.sub(hook).length() + b.sub(hook).length(); }
}

/*
 * Moves a released wire point home over DURATION, 2.95 s: it first drops along the normal onto the
 * plane through rootA, accelerating quadratically, then slides with smoothstep easing to its
 * nearest point on the segment between the roots, staying on the permitted side; ready reports the
 * end.
 */
package ace.flight.neoforge.arrester.core;

public final class WireRecovery {
    public static final double DROP_SECONDS = 0.45;
    public static final double RETRACT_SECONDS = 2.5;
    public static final double DURATION = DROP_SECONDS + RETRACT_SECONDS;

    private WireRecovery() {}

    public static boolean ready(double elapsedSeconds) { return elapsedSeconds >= DURATION; }

    public static V3 point(V3 released, V3 rootA, V3 rootB, V3 inwardNormal, double elapsedSeconds) {
        released = WireHeight.clamp(released, rootA, inwardNormal);
        V3 contact = released.sub(inwardNormal.mul(released.sub(rootA).dot(inwardNormal)));
        if (elapsedSeconds < DROP_SECONDS) {
            double drop = Math.clamp(elapsedSeconds / DROP_SECONDS, 0, 1);
            return released.lerp(contact, drop * drop);
        }

        V3 axis = rootB.sub(rootA);
        // Roots closer than 1e-6 apart use the midpoint; otherwise the projection is clamped onto
        // the segment.
        double s = axis.dot(axis) > 1.0e-12 ? Math.clamp(contact.sub(rootA).dot(axis) / axis.dot(axis), 0, 1) : .5;
        V3 target = rootA.add(axis.mul(s));
        double phase = Math.clamp((elapsedSeconds - DROP_SECONDS) / RETRACT_SECONDS, 0, 1);
        double eased = phase * phase * (3 - 2 * phase);
        return WireHeight.clamp(contact.lerp(target, eased), rootA, inwardNormal);
    }
}

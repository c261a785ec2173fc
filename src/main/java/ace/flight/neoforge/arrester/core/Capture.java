/*
 * Tests whether two moving segments come within a radius during one interval. distance gives the
 * closest gap between two segments from clamped parameters, and swept moves both segments linearly
 * from start to end pose, advancing time by the gap over the largest endpoint travel so no step
 * passes the moment contact could begin.
 */
package ace.flight.neoforge.arrester.core;

public final class Capture {
    private Capture() {}
    public record Segment(V3 a, V3 b) {
        public Segment lerp(Segment o, double t) { return new Segment(a.lerp(o.a, t), b.lerp(o.b, t)); }
    }
    public static double distance(Segment p, Segment q) {
        V3 u = p.b.sub(p.a), v = q.b.sub(q.a), w = p.a.sub(q.a);
        double a = u.dot(u), e = v.dot(v), f = v.dot(w), s, t;
        if (a < 1.0e-14 && e < 1.0e-14) return w.length();
        if (a < 1.0e-14) { s = 0; t = clamp(f / e); }
        else { double c = u.dot(w); if (e < 1.0e-14) { t = 0; s = clamp(-c / a); }
            else { double b = u.dot(v), d = a * e - b * b; s = d > 1.0e-14 ? clamp((b * f - c * e) / d) : 0; t = (b * s + f) / e; if (t < 0) { t = 0; s = clamp(-c / a); } else if (t > 1) { t = 1; s = clamp((b - c) / a); } } }
        return p.a.add(u.mul(s)).sub(q.a.add(v.mul(t))).length();
    }
    public static boolean swept(Segment a0, Segment a1, Segment b0, Segment b1, double radius) {
        if (!Double.isFinite(radius) || radius <= 0.0) throw new IllegalArgumentException("radius");
        double motion = Math.max(a1.a.sub(a0.a).length(), a1.b.sub(a0.b).length()) + Math.max(b1.a.sub(b0.a).length(), b1.b.sub(b0.b).length()), t = 0;
        for (int i = 0; i < 512; i++) {
            double d = distance(a0.lerp(a1, t), b0.lerp(b1, t)) - radius;
            if (d <= 1.0e-7) return true;
            if (motion < 1.0e-12 || t >= 1) return false;
            double next = t + d / motion;
            if (next > 1) return distance(a1, b1) <= radius + 1.0e-7;
            // Gap 0.5 with motion 2 advances t by 0.2375; 512 steps without a verdict count as
            // contact.
            t += Math.max(d / motion * 0.95, 1.0e-9);
        }
        return true;
    }
    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}

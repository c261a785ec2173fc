package ace.flight.neoforge.arrester.core;

/** Small immutable 3-vector of the arrester gear. */
public record V3(double x, double y, double z) {
    public static final V3 ZERO = new V3(0, 0, 0);

    public V3 add(V3 o) { return new V3(x + o.x, y + o.y, z + o.z); }
    public V3 sub(V3 o) { return new V3(x - o.x, y - o.y, z - o.z); }
    public V3 mul(double s) { return new V3(x * s, y * s, z * s); }
    public double dot(V3 o) { return x * o.x + y * o.y + z * o.z; }
    /**
     * Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1).
     */
    public V3 cross(V3 o) { return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double length() { return Math.sqrt(dot(this)); }
    /** Unit vector in this direction; a zero vector stays zero. */
    public V3 unit() { double l = length(); return l > 0 ? mul(1 / l) : ZERO; }
    /**
     * t is not clamped: 0 gives this, 1 gives o, and values outside 0..1 extrapolate.
     */
    public V3 lerp(V3 o, double t) { return new V3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }
}

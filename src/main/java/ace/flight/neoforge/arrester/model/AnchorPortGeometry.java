package ace.flight.neoforge.arrester.model;

import ace.flight.neoforge.arrester.core.V3;

/** Where the cable leaves a wire anchor: the side of its face that points toward the partner. */
public final class AnchorPortGeometry {
    private AnchorPortGeometry() {}

    /**
     * The grid axis in the face plane (normal n) along which the partner lies farthest, as a unit
     * vector; zero when the partner lies straight along the normal.
     */
    public static V3 side(V3 n, V3 toPartner) {
        // Removes the part along the normal; this is a true projection only when n is a unit
        // vector.
        V3 p = toPartner.sub(n.mul(toPartner.dot(n)));
        double ax = Math.abs(p.x()), ay = Math.abs(p.y()), az = Math.abs(p.z());
        if (Math.max(ax, Math.max(ay, az)) < 1.0e-9) return V3.ZERO;
        // Ties go to x, then y, so a diagonal partner always picks the same side.
        if (ax >= ay && ax >= az) return new V3(Math.signum(p.x()), 0, 0);
        if (ay >= az) return new V3(0, Math.signum(p.y()), 0);
        return new V3(0, 0, Math.signum(p.z()));
    }
}

package ace.flight.neoforge.arrester.model;

import ace.flight.neoforge.arrester.core.V3;

/**
 * Hook-local space of the tail hook mesh: x runs along the rod, y toward "down" (perpendicular to
 * the rod, toward the ground), z along the side axis. The rod part stretches with the hook length;
 * the head part sits at the rod's end.
 */
public final class TailHookModelGeometry {
    public static final int ROD = 0, HEAD = 1;

    private TailHookModelGeometry() {}

    /** World down with its component along the rod removed, as a unit vector. */
    public static V3 down(V3 direction) {
        // Subtracting direction times -direction.y removes the rod-wise part of (0,-1,0), assuming
        // direction is a unit vector. A vertical rod gives zero, since unit() keeps zero vectors.
        return new V3(0, -1, 0).sub(direction.mul(-direction.y())).unit();
    }

    public static V3 local(int part, double x, double y, double z, double length) {
        // Rod x scales with the hook length. Head x is an offset past the rod's end, so the head
        // keeps its size.
        return new V3(part == ROD ? x * length : length + x, y, z);
    }

    public static V3 place(V3 local, V3 root, V3 direction, V3 down, V3 side) {
        return root.add(direction.mul(local.x())).add(down.mul(local.y())).add(side.mul(local.z()));
    }
}

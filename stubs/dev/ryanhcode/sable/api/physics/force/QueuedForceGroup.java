// Stand-in for Sable's QueuedForceGroup: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

public class QueuedForceGroup {
    public static class PointForce {
    }
}

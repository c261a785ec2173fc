// Stand-in for Sable's MassTracker: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.mass;

public class MassTracker {
}

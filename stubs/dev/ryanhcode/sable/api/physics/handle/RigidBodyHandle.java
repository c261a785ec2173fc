// Stand-in for Sable's RigidBodyHandle: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.handle;

public class RigidBodyHandle {
}

// Stand-in for Sable's PhysicsPipeline: only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipeline {
}

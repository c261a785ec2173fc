// Stand-in for Sable's PhysicsPipelineBody: only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipelineBody {
}

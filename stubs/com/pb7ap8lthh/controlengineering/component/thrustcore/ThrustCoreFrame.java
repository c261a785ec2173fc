// Stand-in for ControlEngineering's ThrustCoreFrame: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

/**
 * One tick of a thrust core: the command components and the offsets of this core and of its
 * companion (the paired core) from the block.
 */
public record ThrustCoreFrame(double thrust, double horizontal, double vertical, ThrustCoreGeometry.Vector selfOffset,
        ThrustCoreGeometry.Vector companionOffset) {
}

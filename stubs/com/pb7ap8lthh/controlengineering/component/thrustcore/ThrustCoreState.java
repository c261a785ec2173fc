// Stand-in for ControlEngineering's ThrustCoreState: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

/**
 * The current frame of a thrust core, replaced as a whole when its inputs change.
 */
public class ThrustCoreState {
    private volatile ThrustCoreFrame frame = new ThrustCoreFrame(0.0, 0.0, 0.0, new ThrustCoreGeometry.Vector(0.0, 0.0, 0.0),
            new ThrustCoreGeometry.Vector(0.0, 0.0, 0.0));

    public ThrustCoreFrame snapshot() {
        return frame;
    }

    public void set(ThrustCoreFrame frame) {
        this.frame = frame;
    }
}

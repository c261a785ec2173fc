// Stand-in for ControlEngineering's ThrustCoreFrame: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

public class ThrustCoreFrame {
}

// Stand-in for ControlEngineering's ThrustCoreState: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

public class ThrustCoreState {
}

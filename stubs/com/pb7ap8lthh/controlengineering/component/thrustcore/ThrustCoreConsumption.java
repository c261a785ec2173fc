// Stand-in for ControlEngineering's ThrustCoreConsumption: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

public class ThrustCoreConsumption {
    public static class Runtime {
    }
}

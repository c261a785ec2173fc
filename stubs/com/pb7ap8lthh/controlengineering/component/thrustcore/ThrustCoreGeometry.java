// Stand-in for ControlEngineering's ThrustCoreGeometry: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

public class ThrustCoreGeometry {
    public static class Basis {
    }
    public static class Command {
    }
    public static class Vector {
    }
}

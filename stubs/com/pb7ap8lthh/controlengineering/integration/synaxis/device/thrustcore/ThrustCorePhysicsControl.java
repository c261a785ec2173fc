// Stand-in for ControlEngineering's ThrustCorePhysicsControl: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore;

public class ThrustCorePhysicsControl {
}

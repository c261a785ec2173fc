// Stand-in for ControlEngineering's AbstractThrustCoreBlockEntity: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.blockentity.thrustcore;

public class AbstractThrustCoreBlockEntity {
}

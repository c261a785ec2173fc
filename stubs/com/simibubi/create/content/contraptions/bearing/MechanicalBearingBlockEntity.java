// Stand-in for Create's MechanicalBearingBlockEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions.bearing;

public class MechanicalBearingBlockEntity {
}

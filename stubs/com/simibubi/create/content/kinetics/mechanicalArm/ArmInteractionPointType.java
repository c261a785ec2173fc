// Stand-in for Create's ArmInteractionPointType: only the members this mod calls.
package com.simibubi.create.content.kinetics.mechanicalArm;

public class ArmInteractionPointType {
}

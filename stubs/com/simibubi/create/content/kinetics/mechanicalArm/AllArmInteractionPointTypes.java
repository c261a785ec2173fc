// Stand-in for Create's AllArmInteractionPointTypes: only the members this mod calls.
package com.simibubi.create.content.kinetics.mechanicalArm;

public class AllArmInteractionPointTypes {
    public static class DepotType {
    }
}

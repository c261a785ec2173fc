// Stand-in for Create's CogwheelBlockItem: only the members this mod calls.
package com.simibubi.create.content.kinetics.simpleRelays;

public class CogwheelBlockItem {
}

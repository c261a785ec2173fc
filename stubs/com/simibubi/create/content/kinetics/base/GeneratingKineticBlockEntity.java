// Stand-in for Create's GeneratingKineticBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class GeneratingKineticBlockEntity {
}

// Stand-in for Create's KineticBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class KineticBlockEntity {
}

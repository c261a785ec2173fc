// Stand-in for Create's KineticBlockEntityRenderer: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class KineticBlockEntityRenderer<T> {
}

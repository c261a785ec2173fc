// Stand-in for Create's ShaftRenderer: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class ShaftRenderer<T> {
}

// Stand-in for Create's SingleAxisRotatingVisual: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class SingleAxisRotatingVisual<T> {
}

// Stand-in for Create's IRotate: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public interface IRotate {
}

// Stand-in for Create's FluidTankBlockEntity: only the members this mod calls.
package com.simibubi.create.content.fluids.tank;

public class FluidTankBlockEntity {
}

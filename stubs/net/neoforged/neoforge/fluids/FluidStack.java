// Stand-in for NeoForge's FluidStack: only the members this mod calls.
package net.neoforged.neoforge.fluids;

public class FluidStack {
}

// Stand-in for NeoForge's IFluidHandler: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
    public enum FluidAction {
        EXECUTE, SIMULATE;
    }
}

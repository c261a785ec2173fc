// Stand-in for NeoForge's IFluidHandler: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from the resource; returns the amount that was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains the resource's fluid, up to its amount; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains any fluid, up to maxDrain; returns what was (or would be) drained. */
    FluidStack drain(int maxDrain, FluidAction action);
}

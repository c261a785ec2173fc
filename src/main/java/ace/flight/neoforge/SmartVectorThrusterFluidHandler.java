/*
 * Adapts a thruster's fuel tank to NeoForge's fluid handler as a single insert-only tank. Reads
 * and fills go to getFuelTankOwner, so the tank being read or filled may belong to another
 * thruster. Both drain methods always return an empty stack. Fills are accepted only for fluids
 * the fuel table marks valid. The stored fluid is kept as a string id and turned back into a
 * FluidStack when it is queried.
 */
package ace.flight.neoforge;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.fuel.SmartVectorThrusterFuels;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class SmartVectorThrusterFluidHandler implements IFluidHandler {
    private final SmartVectorThrusterBlockEntity be;

    public SmartVectorThrusterFluidHandler(SmartVectorThrusterBlockEntity be) {
        this.be = be;
    }

    @Override
    public int getTanks() {
        // With one tank, the tank index passed to the other methods is ignored.
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        SmartVectorThrusterBlockEntity tankOwner = be.getFuelTankOwner();

        String storedFluidId = tankOwner.getStoredFluidIdForDisplay();
        int amount = tankOwner.getFuelAmountMbForDisplay();
        // An empty stack is returned when the amount is not positive, the id is missing or cannot
        // be parsed, or the id names no fluid or the empty fluid.
        if (amount <= 0 || storedFluidId == null) {
            return FluidStack.EMPTY;
        }

        ResourceLocation id = ResourceLocation.tryParse(storedFluidId);
        if (id == null) {
            return FluidStack.EMPTY;
        }

        Fluid fluid = BuiltInRegistries.FLUID.get(id);
        if (fluid == null || fluid == Fluids.EMPTY) {
            return FluidStack.EMPTY;
        }

        // A new stack is built on every call, so changing it does not touch the stored fuel.
        return new FluidStack(fluid, amount);
    }

    @Override
    public int getTankCapacity(int tank) {
        return be.getFuelTankOwner().getFuelCapacityMbForDisplay();
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        // Empty stacks are rejected before any registry lookup.
        if (stack.isEmpty()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        return SmartVectorThrusterFuels.isValidFuel(id);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return 0;
        }

        ResourceLocation id = BuiltInRegistries.FLUID.getKey(resource.getFluid());
        if (!SmartVectorThrusterFuels.isValidFuel(id)) {
            return 0;
        }

        SmartVectorThrusterBlockEntity tankOwner = be.getFuelTankOwner();
        String fluidId = id.toString();
        // The simulated amount is what the owner tank can take of this fluid. On execute, that
        // same amount is passed to fillFluid and its return value is reported.
        int toFill = tankOwner.fillFluidSimulate(fluidId, resource.getAmount());
        if (toFill <= 0) {
            return 0;
        }

        if (action.execute()) {
            return tankOwner.fillFluid(fluidId, toFill);
        }

        return toFill;
    }

    /**
     * Fuel cannot leave through this handler: both drain forms return an empty stack.
     */
    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return FluidStack.EMPTY;
    }
}

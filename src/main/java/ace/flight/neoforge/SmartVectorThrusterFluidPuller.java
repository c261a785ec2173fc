/*
 * Moves up to 100 mB of fuel per server tick from the thruster's linked tank into the thruster. It
 * stops early when there is no link, no free space, no fluid handler at the linked position,
 * nothing to drain, a fluid that is not a valid fuel, or no room for that fluid. Otherwise it
 * simulates the drain, simulates the fill, then drains and fills for real.
 */
package ace.flight.neoforge;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.fuel.SmartVectorThrusterFuels;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class SmartVectorThrusterFluidPuller {
    private static final int MAX_PULL_PER_TICK = 100;

    private SmartVectorThrusterFluidPuller() {
    }

    public static void tick(SmartVectorThrusterBlockEntity be) {
        Level level = be.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }

        if (be.offsetToLinkedTank == null) {
            return;
        }

        int space = be.getFuelCapacityMbForDisplay() - be.getFuelAmountMbForDisplay();
        if (space <= 0) {
            return;
        }

        BlockPos tankPos = be.getLinkedTankPos();
        if (tankPos == null) {
            return;
        }

        // A null side asks the block for its side-independent handler.
        IFluidHandler source = level.getCapability(Capabilities.FluidHandler.BLOCK, tankPos, null);
        if (source == null) {
            return;
        }

        // For example, capacity 1000 with 950 stored gives space 50, so 50 is requested rather
        // than 100.
        int request = Math.min(MAX_PULL_PER_TICK, space);

        FluidStack simDrain = source.drain(request, IFluidHandler.FluidAction.SIMULATE);
        if (simDrain.isEmpty()) {
            return;
        }

        ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(simDrain.getFluid());
        if (!SmartVectorThrusterFuels.isValidFuel(fluidId)) {
            return;
        }

        // The fill is checked with the drained fluid's id, so fillFluidSimulate decides how much
        // of that specific fluid fits before anything leaves the source.
        int simFilled = be.fillFluidSimulate(fluidId.toString(), simDrain.getAmount());
        if (simFilled <= 0) {
            return;
        }

        FluidStack actualDrain = source.drain(simFilled, IFluidHandler.FluidAction.EXECUTE);
        if (actualDrain.isEmpty()) {
            return;
        }

        // The fill uses the amount actually drained, which can be less than simFilled.
        be.fillFluid(fluidId.toString(), actualDrain.getAmount());
    }
}

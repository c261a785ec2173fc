// Stand-in for Minecraft's FlowingFluid: only the members this mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    /** The full source state of this fluid; the stand-in has no falling variant. */
    public FluidState getSource(boolean falling) {
        return defaultFluidState();
    }
}

// Stand-in for Minecraft's FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    /**
     * True even for Fluids.EMPTY, unlike Minecraft.
     */
    public boolean isSource() {
        return source;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}

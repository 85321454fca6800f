// Stand-in for Minecraft's Fluid: a kind of fluid, source or flowing, done plainly.
package net.minecraft.world.level.material;

public class Fluid {
    private final boolean source;
    private Fluid flowing = this;

    public Fluid(boolean source) { this.source = source; }

    // Ties a source fluid to its flowing form.
    static void pair(Fluid still, Fluid flowing) { still.flowing = flowing; }

    public boolean isSource() { return source; }
    public Fluid getFlowing() { return flowing; }
    public FluidState defaultFluidState() { return new FluidState(this, this == Fluids.EMPTY ? 0 : 8); }
}

// Stand-in for Minecraft's Fluids: the vanilla fluids, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false));
    public static final Fluid WATER = register("water", new Fluid(true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false));
    public static final Fluid LAVA = register("lava", new Fluid(true));

    static {
        Fluid.pair(WATER, FLOWING_WATER);
        Fluid.pair(LAVA, FLOWING_LAVA);
    }

    private Fluids() {}

    private static Fluid register(String name, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid); }
}

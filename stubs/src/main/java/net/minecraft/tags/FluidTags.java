// Stand-in for Minecraft's FluidTags: water and lava, each with its flowing form.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava"));

    static {
        // The tag contents are fixed here at class load, while Minecraft fills tags from data
        // packs.
        WATER.bind(Fluids.WATER, Fluids.FLOWING_WATER);
        LAVA.bind(Fluids.LAVA, Fluids.FLOWING_LAVA);
    }

    private FluidTags() {}
}

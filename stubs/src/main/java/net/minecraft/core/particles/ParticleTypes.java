// Stand-in for Minecraft's ParticleTypes: the vanilla particles this mod names, registered plainly.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Types here carry no codecs for their options, unlike the game's, which need codecs to read and
 * send those options.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType COMPOSTER = register("composter", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType FISHING = register("fishing", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));

    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}

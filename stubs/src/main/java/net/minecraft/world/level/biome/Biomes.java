// Stand-in for Minecraft's Biomes: the biome keys in use, each with a plain Biome value.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only these three keys get holders; holder gives null for any other, while the game takes biome
 * holders from its registry.
 */
public final class Biomes {
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new HashMap<>();
    public static final ResourceKey<Biome> PLAINS = register("plains", new Biome(0.8F, true));
    public static final ResourceKey<Biome> RIVER = register("river", new Biome(0.5F, true));
    public static final ResourceKey<Biome> FROZEN_RIVER = register("frozen_river", new Biome(0.0F, true));

    private Biomes() {}

    private static ResourceKey<Biome> register(String name, Biome biome) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        HOLDERS.put(key, new Holder.Reference<>(key, biome));
        return key;
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        return HOLDERS.get(key);
    }
}

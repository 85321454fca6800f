// Stand-in for Minecraft's DamageTypeTags: the damage type tags this mod names, with fixed members.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_PROJECTILE = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_projectile"));
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_explosion"));

    static {
        // Each tag has one member here, while Minecraft's projectile and explosion tags each list
        // several damage types.
        IS_PROJECTILE.bind(type(DamageTypes.ARROW));
        IS_EXPLOSION.bind(type(DamageTypes.EXPLOSION));
    }

    private DamageTypeTags() {}

    private static DamageType type(ResourceKey<DamageType> key) { return BuiltInRegistries.DAMAGE_TYPE.getValue(key); }
}

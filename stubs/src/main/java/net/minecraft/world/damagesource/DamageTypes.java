// Stand-in for Minecraft's DamageTypes: the damage type keys used here, registered in BuiltInRegistries.DAMAGE_TYPE.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> FALL = register("fall");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    public static final ResourceKey<DamageType> ARROW = register("arrow");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");

    private DamageTypes() {}

    /**
     * Types are registered as built-ins here, while Minecraft loads damage types from data packs
     * with scaling and exhaustion.
     */
    private static ResourceKey<DamageType> register(String name) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, key, new DamageType(name));
        return key;
    }
}

// Stand-in for Minecraft's DamageSources: makes damage sources of the registered damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(BuiltInRegistries.DAMAGE_TYPE.get(key).orElseThrow(), direct, causing);
    }

    public DamageSource generic() { return source(DamageTypes.GENERIC, null, null); }
    public DamageSource fall() { return source(DamageTypes.FALL, null, null); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource noAggroMobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK_NO_AGGRO, mob, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }
}

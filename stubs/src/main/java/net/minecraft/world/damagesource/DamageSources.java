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

    private static DamageSource source(ResourceKey<DamageType> key, Entity causing) {
        return new DamageSource(BuiltInRegistries.DAMAGE_TYPE.get(key).orElseThrow(), causing);
    }

    public DamageSource fall() { return source(DamageTypes.FALL, null); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    /**
     * The arrow is ignored here, while Minecraft makes it the direct entity and the owner the
     * cause.
     */
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, owner); }
}

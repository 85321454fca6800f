/*
 * Two companion perk effects: a glow mark on a hostile target, and a small heal for the companion
 * and its nearby owner, each gated by fox.hasPerk.
 */
package dev.corey.deviations.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

final class RangerTalentEffects {
    private RangerTalentEffects() {}

    static void mark(DeviationEntity fox, LivingEntity target) {
        if (!fox.hasPerk(4, 0) || !target.isAlive()
                || !RangerWork.hostileTo(target, fox, fox.ownerPlayer())) return;
        // 160 ticks is eight seconds of glowing at amplifier 0.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0), fox);
    }

    static void rally(DeviationEntity fox) {
        if (!fox.hasPerk(5, 1) || !fox.isAlive() || fox.isRemoved()) return;
        fox.heal(2.0F);
        var owner = fox.ownerPlayer();
        // 64.0 is squared distance, so the owner must be within eight blocks, in the same level.
        if (owner != null && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator()
                && owner.level() == fox.level() && owner.distanceToSqr(fox) <= 64.0) owner.heal(2.0F);
    }
}

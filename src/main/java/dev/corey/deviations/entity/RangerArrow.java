/*
 * A non-pickup arrow that can hit only living entities hostile to its living fox owner. It expires
 * after 100 ticks. setOwner copies the fox's talent-1 rank as the pierce level. On a hit, talent
 * 18 can briefly raise damage against full-health targets. A hit that lowers health rewards the
 * fox with experience and applies weakness, a mark, slowness and knockback, or rallies the fox on
 * a kill.
 */
package dev.corey.deviations.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Arrow fired by a ranger fox; its pierce level follows the owner's talent rank and it cannot be picked up.
 */
public final class RangerArrow extends Arrow {
    private byte piercingRank;
    /**
     * Kept in step with the base damage so a temporary boost can be undone.
     */
    private double normalDamage = 2.0D;

    @Override public void setBaseDamage(double damage) {
        // onHitEntity calls super.setBaseDamage directly, so its boost never overwrites
        // normalDamage.
        super.setBaseDamage(damage);
        normalDamage = damage;
    }

    public RangerArrow(EntityType<? extends RangerArrow> type, Level level) {
        super(type, level);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override public void setOwner(Entity owner) {
        super.setOwner(owner);
        // Non-ranger or non-fox owners give rank 0.
        piercingRank = (byte)(owner instanceof DeviationEntity fox && fox.isRanger()
                ? fox.talentRank(1) : 0);
    }

    public byte getPierceLevel() { return piercingRank; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putInt("HearthPiercingRank", piercingRank);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Restores normalDamage from the "damage" entry, defaulting to 2.0 like the field.
        normalDamage = in.getDoubleOr("damage", 2.0D);
        // The loaded rank is clamped to 0..2.
        piercingRank = (byte)Math.clamp(in.getIntOr("HearthPiercingRank", 0), 0, 2);
    }

    @Override protected boolean canHitEntity(Entity entity) {
        // With any owner other than a living fox, the arrow cannot hit anything.
        return super.canHitEntity(entity) && entity instanceof LivingEntity living
                && this.getOwner() instanceof DeviationEntity fox
                && fox.isAlive() && !fox.isRemoved()
                && RangerWork.hostileTo(living, fox, fox.ownerPlayer());
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        Entity owner = this.getOwner();
        Entity target = hit.getEntity();
        boolean eligible = !this.level().isClientSide() && owner instanceof DeviationEntity fox
                && fox.isRanger() && fox.isAlive() && !fox.isRemoved()
                && target instanceof LivingEntity living
                && RangerWork.hostileTo(living, fox, fox.ownerPlayer());
        // Health plus absorption before the hit; a drop afterward shows that damage landed.
        float before = target instanceof LivingEntity living
                ? living.getHealth() + living.getAbsorptionAmount() : 0.0F;
        double ordinaryDamage = normalDamage;
        // With talent 18, a full-health target takes 25% more; for example, 2.0 becomes 2.5.
        if (eligible && owner instanceof DeviationEntity fox && fox.hasTalent(18)
                && target instanceof LivingEntity living && living.getHealth() >= living.getMaxHealth()) {
            super.setBaseDamage(ordinaryDamage * 1.25D);
        }
        // The finally block restores the ordinary damage even if the hit throws.
        try {
            super.onHitEntity(hit);
        } finally {
            super.setBaseDamage(ordinaryDamage);
        }
        if (eligible && owner instanceof DeviationEntity fox && target instanceof LivingEntity living
                && living.getHealth() + living.getAbsorptionAmount() < before) {
            // 5 experience for a damaging hit, or 20 in total on a kill.
            fox.awardExperience(5 + (living.isAlive() ? 0 : 15));
            if (living.isAlive()) {
                if (fox.hasTalent(7)
                        && !(living instanceof Creeper)) {
                    // Weakness lasts rank × 40 ticks; for example, rank 2 gives 80. Creepers are
                    // excluded.
                    living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                            fox.talentRank(7) * 40, 0), fox);
                }
                RangerTalentEffects.mark(fox, living);
                // Perk (4,1) takes precedence, giving level 2 slowness for 60 ticks; otherwise
                // perk (1,0) gives level 1 for 40 ticks.
                if (fox.hasPerk(4, 1)) {
                    living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), fox);
                } else if (fox.hasPerk(1, 0)) {
                    living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), fox);
                }
                if (fox.hasPerk(2, 0)) {
                    double towardFoxX = fox.getX() - living.getX();
                    double towardFoxZ = fox.getZ() - living.getZ();
                    // Knockback is skipped when the fox and target are within about 0.003 blocks
                    // horizontally (1.0E-5 squared), where the direction would be undefined.
                    if (towardFoxX * towardFoxX + towardFoxZ * towardFoxZ >= 1.0E-5D) {
                        float damageDealt = before - living.getHealth() - living.getAbsorptionAmount();
                        living.knockback(0.35D, towardFoxX, towardFoxZ,
                                damageSources().arrow(this, fox), damageDealt);
                    }
                }
            } else {
                // A target killed by this hit rallies the fox instead.
                RangerTalentEffects.rally(fox);
            }
        }
    }

    @Override public void tick() {
        super.tick();
        // Removed on the server after 100 ticks, whether it has landed or not.
        if (!level().isClientSide() && tickCount > 100) discard();
    }
}

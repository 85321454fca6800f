/*
 * Makes common hostile mobs target owned companions. `attach` checks each entity it is given and,
 * for the listed hostile families, adds one `FolkTarget` goal to the mob's target selector. That
 * goal holds back while the mob already has a living target, and for spiders while the light is
 * bright.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.mixin.MobGoalsAccessor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

public final class CompanionHostiles {
    private CompanionHostiles() {
    }

    /**
     * Only mobs that are hostile, neither neutral nor ownable, and from one of the listed families
     * go further.
     */
    public static void attach(Entity entity) {
        if (!(entity instanceof Mob mob)
                || !(mob instanceof Enemy)
                || mob instanceof NeutralMob
                || mob instanceof OwnableEntity) {
            return;
        }
        if (!(mob instanceof Zombie)
                && !(mob instanceof AbstractSkeleton)
                && !(mob instanceof Spider)
                && !(mob instanceof Creeper)
                && !(mob instanceof AbstractIllager)
                && !(mob instanceof Witch)
                && !(mob instanceof Slime)
                && !(mob instanceof Silverfish)
                && !(mob instanceof Endermite)
                && !(mob instanceof Ravager)) {
            return;
        }
        // The target selector is read through the mixin accessor, since it is not otherwise
        // reachable here.
        GoalSelector goals = ((MobGoalsAccessor) mob).hearthFolkTargets();
        // Calling `attach` again on the same mob adds no second goal.
        if (goals.getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof FolkTarget)) {
            return;
        }
        // The goal is added at priority 3.
        goals.addGoal(3, new FolkTarget(mob));
    }

    static final class FolkTarget extends NearestAttackableTargetGoal<DeviationEntity> {
        FolkTarget(Mob mob) {
            // The goal checks every 10 ticks on average and needs sight but not a reachable path;
            // it picks only owned, living companions the mob is not allied to.
            super(mob, DeviationEntity.class, 10, true, false,
                    (candidate, level) -> candidate instanceof DeviationEntity folk
                            && folk.ownerId() != null
                            && folk.isAlive()
                            && !mob.isAlliedTo(folk));
        }

        @Override
        public boolean canUse() {
            // A mob with a living target keeps it instead of switching to a companion.
            if (mob.getTarget() != null && mob.getTarget().isAlive()) {
                return false;
            }
            // Spiders do not start on companions when the light value is 0.5 or more.
            if (mob instanceof Spider
                    && mob.getLightLevelDependentMagicValue() >= 0.5f) {
                return false;
            }
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // A spider drops the target once the light value reaches 0.5; other mobs follow the
            // base rule only.
            return (!(mob instanceof Spider)
                    || !(mob.getLightLevelDependentMagicValue() >= 0.5f))
                    && super.canContinueToUse();
        }
    }
}

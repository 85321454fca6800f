// Stand-in for Minecraft's NearestAttackableTargetGoal: picks the nearest matching living entity as the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.BiPredicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected final boolean mustSee, mustReach;
    private final BiPredicate<LivingEntity, ServerLevel> selector;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       BiPredicate<LivingEntity, ServerLevel> selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        // mustReach is stored, but no check here reads it; Minecraft's goal then also requires a
        // path to the candidate.
        this.mustReach = mustReach;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    private boolean suitable(LivingEntity candidate, ServerLevel level) {
        return candidate != mob && candidate.isAlive() && !candidate.isSpectator()
                && mob.distanceToSqr(candidate) <= getFollowDistance() * getFollowDistance()
                && (selector == null || selector.test(candidate, level)) && (!mustSee || mob.hasLineOfSight(candidate));
    }

    @Override
    public boolean canUse() {
        // Minecraft reduces randomInterval with reducedTickDelay when the goal is built; this stub
        // rolls against the raw value.
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double range = getFollowDistance();
        target = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), e -> suitable(e, level))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        // Minecraft keeps a target it cannot see for a short memory time; with mustSee set, this
        // stub drops it on the first tick without line of sight.
        return current != null && mob.level() instanceof ServerLevel level && suitable(current, level);
    }

    @Override public void start() { mob.setTarget(target); }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}

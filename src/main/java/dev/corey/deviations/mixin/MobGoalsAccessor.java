/*
 * Provides a generated getter for Mob's private targetSelector field, giving other code access to
 * a mob's target goals.
 */
package dev.corey.deviations.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobGoalsAccessor {
    @Accessor("targetSelector")
    GoalSelector hearthFolkTargets();
}

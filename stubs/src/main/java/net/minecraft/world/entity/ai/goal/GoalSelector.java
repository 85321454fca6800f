// Stand-in for Minecraft's GoalSelector: runs goals by priority, one goal per control flag at a time.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void tick() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        // Minecraft's GoalSelector walks goals in the order they were added and has disabled
        // flags; this stub sorts by priority and stops goals only through canContinueToUse.
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal goal : goals) if (goal.isRunning() && !goal.getGoal().canContinueToUse()) goal.stop();
        lockedFlags.values().removeIf(goal -> !goal.isRunning());
        for (WrappedGoal goal : goals) {
            if (goal.isRunning() || !free(goal) || !goal.getGoal().canUse()) continue;
            for (Goal.Flag flag : goal.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder.isRunning()) holder.stop();
                lockedFlags.put(flag, goal);
            }
            goal.start();
        }
        for (WrappedGoal goal : goals) if (goal.isRunning()) goal.getGoal().tick();
    }

    private boolean free(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && (!holder.getGoal().isInterruptable() || holder.getPriority() <= goal.getPriority())) return false;
        }
        return true;
    }
}

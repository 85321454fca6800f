// Stand-in for Minecraft's WrappedGoal: a goal with its priority and whether it is running.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }

    public void start() {
        running = true;
        goal.start();
    }

    public void stop() {
        running = false;
        goal.stop();
    }
}

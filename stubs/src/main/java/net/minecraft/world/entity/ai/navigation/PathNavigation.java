// Stand-in for Minecraft's PathNavigation: asks a PathFinder for a path and walks it node by node through the move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int STUCK_CHECK_INTERVAL = 100;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private float requiredPathLength = 16.0F;
    private int tick, lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(mob.getAttributeBaseValue(Attributes.FOLLOW_RANGE) * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    public void setRequiredPathLength(float length) { requiredPathLength = length; }
    public void setSpeedModifier(double speedModifier) { this.speedModifier = speedModifier; }
    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }

    public Path createPath(BlockPos target, int accuracy) { return createPath(Set.of(target), 8, accuracy); }
    public Path createPath(Set<BlockPos> targets, int accuracy) { return createPath(targets, 8, accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, accuracy); }

    /**
     * Minecraft's version also returns null when the mob is below the build height or cannot
     * update its path, and reuses the current path when it already leads to a target; this stub
     * searches each time the set is not empty.
     */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, int accuracy) {
        if (targets.isEmpty()) return null;
        float range = Math.max((float) mob.getAttributeValue(Attributes.FOLLOW_RANGE), requiredPathLength);
        BlockPos start = mob.blockPosition();
        int radius = (int) (range + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(level, start.offset(-radius, -radius, -radius), start.offset(radius, radius, radius));
        return pathFinder.findPath(region, mob, targets, range, accuracy, 1.0F);
    }

    public boolean moveTo(Path path, double speedModifier) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        if (!path.sameAs(this.path)) this.path = path;
        if (isDone()) return false;
        this.speedModifier = speedModifier;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
        return true;
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    protected void followThePath() {
        Vec3 pos = mob.position();
        float reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        Vec3 next = path.getNextEntityPos(mob);
        if (Math.abs(pos.x - next.x) < reach && Math.abs(pos.z - next.z) < reach && Math.abs(pos.y - next.y) < 1.0) path.advance();
        if (tick - lastStuckCheck > STUCK_CHECK_INTERVAL) {
            // Minecraft scales this stuck distance with the mob's speed rather than using the
            // fixed 0.25 squared distance here.
            if (pos.distanceToSqr(lastStuckCheckPos) < 0.25 && speedModifier > 0.0) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }
}

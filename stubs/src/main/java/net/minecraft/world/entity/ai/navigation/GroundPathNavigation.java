// Stand-in for Minecraft's GroundPathNavigation: path navigation for walking mobs over a WalkNodeEvaluator.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    private boolean canPathToTargetsBelowSurface;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /**
     * Minecraft's ground navigation also updates the path while the mob rides another entity; this
     * stub checks only ground, water and lava.
     */
    @Override
    protected boolean canUpdatePath() { return mob.onGround() || mob.isInWater() || mob.isInLava(); }

    public void setCanPathToTargetsBelowSurface(boolean value) { canPathToTargetsBelowSurface = value; }

    @Override
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos pos = target;
        while (pos.getY() > Level.MIN_Y && level.getBlockState(pos.below()).isAir()) pos = pos.below();
        if (!canPathToTargetsBelowSurface)
            while (pos.getY() < Level.MAX_Y && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) pos = pos.above();
        return createPath(Set.of(pos), 8, accuracy);
    }
}

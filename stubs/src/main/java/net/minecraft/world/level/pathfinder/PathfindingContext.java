// Stand-in for Minecraft's PathfindingContext: the world a path search reads, giving each cell's raw path type.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;

public class PathfindingContext {
    private final CollisionGetter level;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
    }

    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(x, y, z));
    }

    public CollisionGetter level() { return level; }
}

/*
 * A walking path evaluator for companions that widens the region it reads to an entrance-aware
 * view. It treats containment blocks as blocked and drops neighbour nodes that would run into
 * other companions. prepare must run before neighbour queries, and done clears the companion
 * snapshot afterwards. freshType builds a throwaway instance to classify a single block without
 * crowd avoidance.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlock;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

class EntranceEvaluator extends WalkNodeEvaluator {
    private boolean avoidCompanions = true;
    private CompanionBodyAvoidance crowd = CompanionBodyAvoidance.EMPTY;

    /**
     * Returns BLOCKED if any chunk touching the 5x5 area around pos is unloaded, instead of
     * building a region over missing chunks. For example, x=15 spans chunk columns 0 and 1.
     */
    static PathType freshType(ServerLevel level, DeviationEntity mob, BlockPos pos) {
        for (int chunkX = (pos.getX() - 2) >> 4; chunkX <= (pos.getX() + 2) >> 4; chunkX++) {
            for (int chunkZ = (pos.getZ() - 2) >> 4; chunkZ <= (pos.getZ() + 2) >> 4; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) return PathType.BLOCKED;
            }
        }
        var evaluator = new EntranceEvaluator();
        // A one-block query needs no crowd snapshot. The finally block makes sure done runs even
        // if the lookup throws.
        evaluator.avoidCompanions = false;
        evaluator.setCanPassDoors(true);
        evaluator.setCanOpenDoors(false);
        evaluator.prepare(new PathNavigationRegion(level, pos.offset(-2, -2, -2), pos.offset(2, 2, 2)), mob);
        try {
            return evaluator.getCachedPathType(pos.getX(), pos.getY(), pos.getZ());
        } finally {
            evaluator.done();
        }
    }

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        PathNavigationRegion view = region;
        if (mob instanceof DeviationEntity companion && mob.level() instanceof ServerLevel server) {
            // The view reaches follow range plus 16 blocks in every direction, so a follow range
            // of 16 gives a radius of 32.
            int radius = (int) Math.ceil(mob.getAttributeValue(Attributes.FOLLOW_RANGE)) + 16;
            var center = mob.blockPosition();
            view = new CompanionEntrances.EntranceRegion(
                server, companion, region,
                center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius));
        }
        super.prepare(view, mob);
        // The snapshot is taken once per prepare, so companions that move during the search are
        // not followed.
        crowd = avoidCompanions ? CompanionBodyAvoidance.snapshot(mob) : CompanionBodyAvoidance.EMPTY;
        PathNavigationRegion preview = view;
        // Containment blocks are treated as impassable; path types are cached per position
        currentContext = new PathfindingContext(preview, mob) {
            private final Long2ObjectOpenHashMap<PathType> types = new Long2ObjectOpenHashMap<>();

            @Override
            public PathType getPathTypeFromState(int x, int y, int z) {
                var pos = new BlockPos(x, y, z);
                // Keyed by the packed position. The cache lives with this context, so it starts
                // empty on each prepare.
                var cached = types.get(pos.asLong());
                if (cached != null) return cached;
                var type = preview.getBlockState(pos).getBlock() instanceof ContainmentBlock
                    ? PathType.BLOCKED
                    : EntranceEvaluator.getPathTypeFromState(preview, pos);
                types.put(pos.asLong(), type);
                return type;
            }
        };
    }

    @Override
    public int getNeighbors(Node[] result, Node current) {
        int count = super.getNeighbors(result, current);
        // With no crowd, the base neighbours are returned unfiltered.
        if (crowd.empty()) return count;
        int accepted = 0;
        double floor = getFloorLevel(current.asBlockPos());
        for (int i = 0; i < count; i++) {
            Node next = result[i];
            if (crowd.clear(current, floor, next, getFloorLevel(next.asBlockPos()))) {
                // Compacts accepted nodes to the front of the array in their original order, so
                // the returned count marks the valid prefix.
                result[accepted++] = next;
            }
        }
        return accepted;
    }

    @Override
    public void done() {
        crowd = CompanionBodyAvoidance.EMPTY;
        super.done();
    }
}

/*
 * Builds the ranger's path finder on an EntranceEvaluator whose neighbour list is filtered in
 * place, so each path step is a plain, zero-cost walking step. The same evaluator is stored as
 * nodeEvaluator, so navigation and the path finder share one filter.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlock;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;

/** Navigation that only keeps plain walkable, cost-free steps of at most one block rise. */
final class RangerNavigation extends CompanionNavigation {
    RangerNavigation(Mob mob, Level level) { super(mob, level); }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        var stairs = new EntranceEvaluator() {
            @Override public int getNeighbors(Node[] neighbors, Node node) {
                // Kept neighbours are packed to the front of the array, and kept is returned as
                // the new count.
                int n = super.getNeighbors(neighbors, node), kept = 0;
                // Floor height of the current node, compared with each neighbour's floor.
                double floor = getFloorLevel(node.asBlockPos());
                for (int i = 0; i < n; i++) {
                    Node neighbour = neighbors[i];
                    PathType type = neighbour.type;
                    // Accepts the node types that RangerHighGround.safePath allows, with no cost
                    // penalty, a floor change of at most 1.1 (so 1.5 is refused), no
                    // ContainmentBlock, and restTransitionSupported passing.
                    if ((type == PathType.WALKABLE
                            || type == PathType.WALKABLE_DOOR
                            || type == PathType.DOOR_OPEN
                            || type == PathType.WATER_BORDER
                            || type == PathType.RAIL
                            || type == PathType.ON_TOP_OF_TRAPDOOR)
                            && neighbour.costMalus == 0.0f
                            && !(Math.abs(getFloorLevel(neighbour.asBlockPos()) - floor) > 1.1)
                            && !(currentContext.level().getBlockState(neighbour.asBlockPos())
                                    .getBlock() instanceof ContainmentBlock)
                            && RangerNavigation.this.restTransitionSupported(node, neighbour))
                        neighbors[kept++] = neighbour;
                }
                return kept;
            }
        };
        stairs.setCanPassDoors(true);
        // Doors may be passed but never opened.
        stairs.setCanOpenDoors(false);
        // Stored so the navigation's own evaluator is this filtered one.
        this.nodeEvaluator = stairs;
        return new PathFinder(stairs, maxVisitedNodes);
    }
}

/*
 * Ground navigation for DeviationEntity companions that filters path nodes and builds two special
 * kinds of path. createTravelPath raises the required path length to at least 96 for a single
 * search. createRestPath also turns on a per-search cache that rejects steps onto unsafe ground.
 * The evaluator built in createPathFinder consults that cache through restTransitionSupported, so
 * ordinary searches, which run with no cache, accept every footing.
 */
package dev.corey.deviations.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

class CompanionNavigation extends GroundPathNavigation {
    CompanionNavigation(Mob mob, Level level) { super(mob, level); }
    /** Current required path length, restored after a temporary travel override. */
    private float requiredLength = 16.0F;

    /**
     * Mirrors the value locally so createTravelPath can restore whatever length was in force
     * before its override.
     */
    @Override public void setRequiredPathLength(float length) {
        requiredLength = length;
        super.setRequiredPathLength(length);
    }

    /**
     * Footing verdicts keyed by block position during one rest search, or null when no rest search
     * is running.
     */
    private Map<BlockPos, Boolean> restFooting;

    /**
     * Saves and restores any outer cache in finally, so a nested or failing call leaves the
     * previous state in place; the path goes to prepareRestDeparture before being returned.
     */
    Path createRestPath(BlockPos destination) {
        var previous = restFooting;
        try {
            restFooting = new HashMap<>();
            Path path = createTravelPath(destination);
            if (mob instanceof DeviationEntity folk && level instanceof ServerLevel server) {
                folk.safetyRoutes().prepareRestDeparture(server, path);
            }
            return path;
        } finally {
            restFooting = previous;
        }
    }

    private boolean restNodeSupported(Node node) {
        if (restFooting == null || !(mob instanceof DeviationEntity folk) || !(level instanceof ServerLevel server)) {
            return true;
        }
        // Each position is checked once per search: it needs a ground point that safePoint accepts
        // with its extra flag set.
        return restFooting.computeIfAbsent(node.asBlockPos(), pos -> {
            Vec3 point = folk.safetyRoutes().groundPoint(server, pos);
            return point != null && folk.safetyRoutes().safePoint(server, point, true);
        });
    }

    protected final boolean restTransitionSupported(Node from, Node to) {
        return restNodeSupported(to) && restCornerSupported(from, to);
    }

    private boolean restCornerSupported(Node from, Node to) {
        // Straight moves need no corner check; for a diagonal move both cells beside the corner
        // must be supported, each at the starting or the ending height.
        if (restFooting == null || from.x == to.x || from.z == to.z) return true;
        return restSideSupported(from.x, to.z, from.y, to.y)
            && restSideSupported(to.x, from.z, from.y, to.y);
    }

    private boolean restSideSupported(int x, int z, int firstY, int secondY) {
        return restNodeSupported(new Node(x, firstY, z))
            || (firstY != secondY && restNodeSupported(new Node(x, secondY, z)));
    }

    Path createTravelPath(BlockPos destination) {
        float previous = requiredLength;
        try {
            // The finally block restores the previous length even when path creation throws.
            setRequiredPathLength(Math.max(previous, 96.0F));
            return createPath(destination, 0);
        } finally { setRequiredPathLength(previous); }
    }

    // Keeps only walkable neighbours within a step's height, and checks rest footing while a rest path is built.
    @Override protected PathFinder createPathFinder(int visitedNodes) {
        EntranceEvaluator evaluator = new EntranceEvaluator() {
            @Override public int getNeighbors(Node[] result, Node current) {
                int count = super.getNeighbors(result, current);
                int accepted = 0;
                double floor = getFloorLevel(current.asBlockPos());
                for (int i = 0; i < count; i++) {
                    Node next = result[i]; PathType type = next.type;
                    if ((type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR
                            || type == PathType.DOOR_OPEN || type == PathType.WATER_BORDER
                            || type == PathType.RAIL || type == PathType.ON_TOP_OF_TRAPDOOR)
                            && !(Math.abs(getFloorLevel(next.asBlockPos()) - floor) > 1.25)
                            && restTransitionSupported(current, next)) {
                        // Accepted nodes are packed into the front of result in place, and the
                        // returned count tells the pathfinder how many entries to read.
                        result[accepted++] = next;
                    }
                }
                return accepted;
            }
        };
        // Doors can be passed through but not opened.
        evaluator.setCanPassDoors(true);
        evaluator.setCanOpenDoors(false);
        // Stored in the base navigation as well, so it and the new PathFinder share this one
        // evaluator.
        nodeEvaluator = evaluator;
        return new PathFinder(evaluator, visitedNodes);
    }
}

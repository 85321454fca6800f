// Stand-in for Minecraft's PathFinder: a plain A* search over the node evaluator's neighbours.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            return start == null || targets.isEmpty() ? null : search(start, targets, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, Set<BlockPos> targets, float maxRange, int accuracy, int limit) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.g = 0;
        start.h = estimate(start, targets);
        start.f = start.h;
        open.add(start);
        Node closest = start;
        int visited = 0;
        while (!open.isEmpty() && visited < limit) {
            Node current = open.poll();
            if (current.closed) continue;
            current.closed = true;
            visited++;
            for (BlockPos target : targets) if (current.distanceTo(target) <= accuracy) return build(current, target, true);
            if (current.h < closest.h || current.h == closest.h && current.g < closest.g) closest = current;
            int count = nodeEvaluator.getNeighbors(neighbors, current);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                if (next.closed || next.distanceTo(start) >= maxRange) continue;
                float g = current.g + current.distanceTo(next) + next.costMalus;
                boolean unseen = next != start && next.cameFrom == null;
                if (unseen || g < next.g) {
                    next.cameFrom = current;
                    next.g = g;
                    next.h = estimate(next, targets);
                    next.f = g + next.h;
                    open.add(next);
                }
            }
        }
        BlockPos nearest = null;
        for (BlockPos target : targets) if (nearest == null || closest.distanceTo(target) < closest.distanceTo(nearest)) nearest = target;
        return build(closest, nearest, false);
    }

    private static float estimate(Node node, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos target : targets) best = Math.min(best, node.distanceTo(target));
        return best;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = node.cameFrom) nodes.addFirst(node);
        return new Path(nodes, target, reached);
    }
}

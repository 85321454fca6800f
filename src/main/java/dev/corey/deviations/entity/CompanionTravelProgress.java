/*
 * Tracks whether travel toward a goal is making progress. It remembers up to 128 recently visited
 * half-block cells and the closest squared distance reached so far. The caller passes the current
 * destination to observe, and consume returns and clears whether anything advanced since the last
 * call.
 */
package dev.corey.deviations.entity;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Tracks distinct visited cells and the closest distance to a goal to tell whether travel is making progress. */
final class CompanionTravelProgress {
    private final LinkedHashSet<BlockPos> visited = new LinkedHashSet<>();
    private Vec3 goal;
    private double closest;
    private boolean advanced;

    /**
     * Cells are half a block wide, so (1.3, 0, 0.7) maps to (2, 0, 1).
     */
    private static BlockPos cell(Vec3 p) { return BlockPos.containing(p.scale(2.0)); }

    void clear() { visited.clear(); goal = null; advanced = false; }

    void reset(DeviationEntity folk, Vec3 destination) {
        clear(); goal = destination; closest = folk.distanceToSqr(destination); visited.add(cell(folk.position()));
    }

    void observe(DeviationEntity folk, Vec3 destination) {
        // A destination that moved more than 0.01 blocks, or the first call after clear, restarts
        // tracking without counting as progress.
        if (goal == null || goal.distanceToSqr(destination) > 1.0E-4) { reset(folk, destination); return; }
        if (visited.add(cell(folk.position()))) {
            advanced = true;
            while (visited.size() > 128) visited.removeFirst();
        }
        double distance = folk.distanceToSqr(destination);
        // Getting closer counts only when the squared distance drops by more than 0.04.
        if (distance < closest - 0.04) { closest = distance; advanced = true; }
    }

    boolean consume() {
        boolean useful = advanced; advanced = false; return useful;
    }
}

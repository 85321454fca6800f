/*
 * Keeps an insertion-ordered, duplicate-free queue of at most 128 block positions to mine next.
 * Neighbours of a mined block are added through remember. The set can be saved with snapshot and
 * refilled with restore, and poll removes the candidate nearest the worker.
 */
package dev.corey.deviations.entity;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Bounded memory of nearby blocks to mine next. */
public final class MiningContinuation {
    public static final int MAX_PENDING = 128;

    private final Set<BlockPos> pending = new LinkedHashSet<>();

    public boolean empty() {
        return pending.isEmpty();
    }

    public int size() {
        return pending.size();
    }

    public void clear() {
        pending.clear();
    }

    public List<BlockPos> snapshot(int limit) {
        return pending.stream().limit(Math.clamp(limit, 0, MAX_PENDING)).toList();
    }

    /**
     * The limit applies before filtering, so limit 10 with three ineligible hints among the first
     * ten restores seven.
     */
    public void restore(List<BlockPos> hints, int limit, Predicate<BlockPos> eligible) {
        clear();
        hints.stream().limit(Math.clamp(limit, 0, MAX_PENDING))
                .filter(eligible).forEach(this::rememberTarget);
    }

    public void rememberTarget(BlockPos target) {
        if (target != null && pending.size() < MAX_PENDING) {
            pending.add(target.immutable());
        }
    }

    /** Remembers the eligible neighbours of a mined block, including diagonals when asked. */
    public void remember(BlockPos mined, boolean diagonal, Predicate<BlockPos> eligible) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    int distance = Math.abs(x) + Math.abs(y) + Math.abs(z);
                    // Without diagonals only the six face neighbours qualify; with them all 26
                    // surrounding cells do.
                    if (distance == 0 || (!diagonal && distance != 1)) {
                        continue;
                    }
                    BlockPos candidate = mined.offset(x, y, z);
                    if (pending.size() < MAX_PENDING && eligible.test(candidate)) {
                        pending.add(candidate.immutable());
                    }
                }
            }
        }
    }

    public BlockPos poll(Vec3 worker) {
        // Each block of height difference adds 4 to the squared distance, so a target two levels
        // above or below scores 8 worse than its distance alone. Returns null when nothing is
        // pending.
        BlockPos closest = pending.stream().min(Comparator.comparingDouble(p ->
                Vec3.atCenterOf(p).distanceToSqr(worker) + Math.abs(p.getY() - worker.y) * 4.0))
                .orElse(null);
        if (closest != null) {
            pending.remove(closest);
        }
        return closest;
    }
}

package dev.corey.deviations.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Spiral search outward from the home in square rings, each ring covering a fixed vertical band
 * around the home. Candidates are released in small nearest-first batches, so the search stays
 * time-sliced while nearer blocks are normally chosen first.
 */
public final class MiningSearch {
    public static final int CHECKS_PER_TICK = 1024;
    public static final int MINING_ABOVE_HOME = 5;

    /**
     * Cells in each horizontal square from minY to maxY inclusive; the default band of -4 to 5
     * gives 10 layers.
     */
    private final BlockPos home;
    private final int radius;
    private final int minY;
    private final int height;
    private final Comparator<BlockPos> distance;
    private final List<BlockPos> nearest;
    private final Deque<BlockPos> ready = new ArrayDeque<>();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    private int ring;
    private int cursor; // encodes the position on ring; each horizontal square contributes its full set of height layers

    public MiningSearch(BlockPos home, int radius, Vec3 worker) {
        // Uses the default band of 4 below to 5 above home, with the radius taken as given rather
        // than sanitized.
        this(home, radius, worker, -4, MINING_ABOVE_HOME);
    }

    public static MiningSearch forMining(BlockPos home, int radius, Vec3 worker) {
        int range = MiningTarget.sanitizeRadius(radius);
        // Mining reaches as deep below home as the sanitized radius reaches sideways.
        return new MiningSearch(home, range, worker, -range, MINING_ABOVE_HOME);
    }

    public static MiningSearch forForestry(BlockPos home, int radius, Vec3 worker) {
        return new MiningSearch(home, ForestryTarget.sanitizeRadius(radius), worker, -4, 8);
    }

    private MiningSearch(BlockPos home, int radius, Vec3 worker, int minY, int maxY) {
        this.home = home.immutable();
        this.radius = radius;
        this.minY = minY;
        height = maxY - minY + 1;
        // Squared distance from each block's center to the worker position given at construction,
        // so batches stay ordered by that point even if the worker moves.
        this.distance = Comparator.comparingDouble(p -> {
            double dx = p.getX() + 0.5 - worker.x;
            double dy = p.getY() + 0.5 - worker.y;
            double dz = p.getZ() + 0.5 - worker.z;
            return dx * dx + dy * dy + dz * dz;
        });
        this.nearest = new ArrayList<>(16);
    }

    public boolean finished() {
        return ring > radius && ready.isEmpty();
    }

    public BlockPos poll() {
        return ready.pollFirst();
    }

    /** Reorders only already-vetted nearby targets; it never expands the bounded search radius. */
    public void prioritize(ToDoubleFunction<BlockPos> score) {
        if (ready.size() < 2) {
            return;
        }

        // The sort is stable, so targets with equal scores keep their nearest-first order.
        List<BlockPos> sorted = ready.stream()
                .sorted(Comparator.comparingDouble(score))
                .toList();
        ready.clear();
        ready.addAll(sorted);
    }

    public boolean hasCandidates() {
        return !ready.isEmpty();
    }

    public void advance(Predicate<BlockPos> eligible) {
        advance(eligible, CHECKS_PER_TICK);
    }

    /**
     * Tests up to {@code budget} spiral coordinates. The caller can lower the work per call while
     * still ending with exactly the same bounded shell; it cannot raise the safety limit.
     */
    public void advance(Predicate<BlockPos> eligible, int budget) {
        // Searching pauses until the released batch has been polled, so the queue holds at most
        // one batch.
        if (hasCandidates() || finished()) {
            return;
        }

        // A budget of zero or less still tests one coordinate, and a larger one is capped at 1024.
        int actualBudget = Math.clamp(budget, 1, CHECKS_PER_TICK);
        for (int checked = 0; checked < actualBudget && ring <= radius; checked++) {
            // The cursor runs layers first: cursor = edge * height + layer.
            int edge = cursor / height;
            int y = minY + cursor % height;
            int x = 0;
            int z = 0;

            if (ring > 0) {
                // The four sides each walk 2 * ring cells, for 8 * ring cells per ring with no
                // corner visited twice.
                if (edge < 2 * ring) {
                    x = -ring + edge;
                    z = -ring;
                } else if (edge < 4 * ring) {
                    x = ring;
                    z = -ring + edge - 2 * ring;
                } else if (edge < 6 * ring) {
                    x = ring - (edge - 4 * ring);
                    z = ring;
                } else {
                    x = -ring;
                    z = ring - (edge - 6 * ring);
                }
            }

            BlockPos pos = probe.set(home.getX() + x, home.getY() + y, home.getZ() + z);
            // Cells beyond the circular radius still use budget but are never tested; with radius
            // 4, the corner (4, 4) gives 32 > 16 and is skipped.
            if (x * x + z * z <= radius * radius && eligible.test(pos)) {
                // The probe is mutable and reused, so a stored copy is needed.
                nearest.add(pos.immutable());
            }

            cursor++;
            // The center is a single column; every other ring has 8 * ring columns of full height.
            int expectedSize = (ring == 0 ? 1 : 8 * ring) * height;
            boolean ringComplete = cursor == expectedSize;
            if (ringComplete) {
                ring++;
                cursor = 0;
            }

            // Release a nearest-first batch once 16 candidates are collected or a ring ends with any found.
            if (nearest.size() == 16 || (ringComplete && !nearest.isEmpty())) {
                nearest.sort(distance);
                ready.addAll(nearest);
                nearest.clear();
                // Stops this call's work once a batch has been released.
                return;
            }
        }
    }
}

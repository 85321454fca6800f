/*
 * Counts consecutive completions of the same block type close together, each within 1200 ticks of
 * the last, and turns the chain into a mining bonus.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tracks a short chain of consecutive nearby mining of the same block for a bonus. */
public final class MiningRhythm {
    private BlockPos last;
    private Block block;
    private long completedAt;
    private int chain;

    public void clear() {
        last = null;
        block = null;
        chain = 0;
    }

    private boolean linked(BlockPos pos, BlockState state, long time) {
        // distSqr up to 3 allows any of the 26 touching cells, corner diagonals included.
        return last != null && state.getBlock() == block && pos.distSqr(last) > 0.0
                && pos.distSqr(last) <= 3.0 && time >= completedAt && time - completedAt <= 1200L;
    }

    public int bonus(BlockPos pos, BlockState state, long time) {
        // A fresh chain gives 10 on the second block, 20 on the third, then stays at 30.
        return linked(pos, state, time) ? Math.min(30, chain * 10) : 0;
    }

    public void record(BlockPos pos, BlockState state, long time) {
        chain = linked(pos, state, time) ? Math.min(3, chain + 1) : 1;
        last = pos.immutable();
        block = state.getBlock();
        completedAt = time;
    }
}

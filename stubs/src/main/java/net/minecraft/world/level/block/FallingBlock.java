// Stand-in for Minecraft's FallingBlock: sand-like blocks that drop straight down to the first support.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, which spawns a falling block entity and also checks when the block is placed,
 * this stub moves the block directly and checks only after a neighbor changes.
 */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        ticks.scheduleTick(pos, this, 2);
        return state;
    }

    // Moves the block into the lowest free cell below it in one step.
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos landing = pos;
        while (!level.isOutsideBuildHeight(landing.below()) && isFree(level.getBlockState(landing.below()))) landing = landing.below();
        if (landing.equals(pos)) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        level.setBlock(landing, state, UPDATE_ALL);
    }

    private static boolean isFree(BlockState state) { return state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty(); }
}

// Stand-in for Minecraft's LevelAccessor: a world that can be read, written and given block ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();
}

// Stand-in for Minecraft's LevelReader: a readable world with loaded-area checks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends CollisionGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    boolean isClientSide();
}

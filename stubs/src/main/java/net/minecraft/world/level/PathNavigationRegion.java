// Stand-in for Minecraft's PathNavigationRegion: a box of loaded chunks a path search reads, done plainly over the level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Reads blocks from the box of chunks fetched at construction; outside it getChunkForCollisions
 * gives null and getBlockState gives air, where the game's class hands back an empty chunk
 * instead.
 */
public class PathNavigationRegion implements CollisionGetter {
    protected final int centerX, centerZ;
    protected final BlockGetter[][] chunks;
    protected final Level level;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.centerX = from.getX() >> 4;
        this.centerZ = from.getZ() >> 4;
        int endX = to.getX() >> 4, endZ = to.getZ() >> 4;
        chunks = new BlockGetter[endX - centerX + 1][endZ - centerZ + 1];
        for (int x = centerX; x <= endX; x++)
            for (int z = centerZ; z <= endZ; z++) chunks[x - centerX][z - centerZ] = level.getChunkForCollisions(x, z);
    }

    private BlockGetter getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    private BlockGetter getChunk(int chunkX, int chunkZ) {
        int x = chunkX - centerX, z = chunkZ - centerZ;
        return x >= 0 && x < chunks.length && z >= 0 && z < chunks[x].length ? chunks[x][z] : null;
    }

    @Override public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) { return getChunk(chunkX, chunkZ); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockGetter chunk = getChunk(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockGetter chunk = getChunk(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }
}

/*
 * Every 20th tick count, staggered by entity id, a companion that is not resting and has an owner
 * scans a 5×5×3 box around its feet for open doors and gates. Each one it can reach is handed to
 * CompanionDoorClosures.observeOpen for closing later. An entrance qualifies if its base is within
 * 2.5 blocks and CompanionEntrances.usable accepts it for the owner. Every chunk under the sight
 * line must also be loaded, and a collider ray from the eyes to 0.8 above the base must reach it
 * unobstructed.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CompanionEntranceTidy {
    private CompanionEntranceTidy() {
    }

    static void tick(ServerLevel level, DeviationEntity mob) {
        if (mob.isResting() || (mob.tickCount + mob.getId()) % 20 != 0) return;
        Player owner = CompanionEntrances.owner(level, mob);
        if (owner == null) return;
        BlockPos feet = mob.blockPosition();
        // Fetched lazily, so the saved data is looked up only once something qualifies.
        CompanionDoorClosures closures = null;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Consecutive probes in one column that resolve to the same base are handled once.
                BlockPos previous = null;
                for (int y = -1; y <= 1; y++) {
                    BlockPos probe = feet.offset(x, y, z);
                    if (!level.hasChunkAt(probe)) continue;
                    BlockState state = level.getBlockState(probe);
                    if (!CompanionEntrances.open(state)) continue;
                    BlockPos base = CompanionEntrances.base(state, probe);
                    if (base.equals(previous)) continue;
                    previous = base;
                    // 6.25 is 2.5 squared, measured to the centre of the base block.
                    if (mob.distanceToSqr(base.getCenter()) > 6.25 ||
                            !CompanionEntrances.usable(level, owner, base, level.getBlockState(base))) continue;
                    Vec3 eye = mob.getEyePosition();
                    Vec3 target = base.getBottomCenter().add(0.0, 0.8, 0.0);
                    if (!loadedRay(level, eye, target)) continue;
                    BlockHitResult hit = level.clip(
                            new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)
                    );
                    // The ray counts as clear if it misses, stops at the base, or, for a door,
                    // stops at the block above the base.
                    if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(base) &&
                            (!(state.getBlock() instanceof DoorBlock) || !hit.getBlockPos().equals(base.above()))) {
                        continue;
                    }
                    if (closures == null) closures = CompanionDoorClosures.get(level);
                    closures.observeOpen(base, level.getBlockState(base), level.getGameTime());
                }
            }
        }
    }

    /**
     * Checks every chunk in the rectangle spanned by the endpoints before level.clip runs; >> 4
     * converts block to chunk coordinates, so x from 31 to 33 covers chunks 1 and 2.
     */
    private static boolean loadedRay(ServerLevel level, Vec3 start, Vec3 end) {
        BlockPos from = BlockPos.containing(start);
        BlockPos to = BlockPos.containing(end);
        for (int x = Math.min(from.getX(), to.getX()) >> 4; x <= Math.max(from.getX(), to.getX()) >> 4; x++) {
            for (int z = Math.min(from.getZ(), to.getZ()) >> 4; z <= Math.max(from.getZ(), to.getZ()) >> 4; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }
}

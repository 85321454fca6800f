/*
 * Gives companions a view of the world in which doors and fence gates their owner may use are
 * already open, for route checks, and opens real doors on the path as the companion walks.
 * `routeState` and `routeEmpty` test single blocks through `preview`, while `routeClear` tests a
 * whole box through an `EntranceRegion` that swaps every block read for its previewed state.
 * `tick` runs each game tick: pending entrance travel and `CompanionEntranceTidy` run before the
 * path is read, and doors near the next nodes are then opened or marked through the level's
 * `CompanionDoorClosures` record. Every opening check goes through `owner` and `usable`, so
 * nothing opens without a living owner who may build.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CompanionEntrances {
    private CompanionEntrances() {
    }

    /**
     * Returns the block as the companion plans around it: a usable closed door or gate comes back
     * in its open state.
     */
    public static BlockState routeState(ServerLevel level, DeviationEntity mob, BlockPos pos) {
        return preview(level, owner(level, mob), pos, level.getBlockState(pos));
    }

    /**
     * A block counts as passable when its previewed shape has no collision, or when it is a door
     * that is open in the preview and usable by the owner; a fence gate passes only through the
     * first test.
     */
    public static boolean routeEmpty(ServerLevel level, DeviationEntity mob, BlockPos pos) {
        BlockState state = routeState(level, mob, pos);
        return state.getCollisionShape(level, pos).isEmpty() || state.getBlock() instanceof DoorBlock
                && open(state) && usable(level, owner(level, mob), pos, state);
    }

    /**
     * Answers false outside the world border, true at once when nothing collides, and otherwise
     * checks again with previewed entrances.
     */
    public static boolean routeClear(ServerLevel level, DeviationEntity mob, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        if (level.noCollision(mob, box)) {
            return true;
        }
        // The search area is the box grown by one block on each side, so blocks whose shapes reach
        // into the box are also read.
        BlockPos min = BlockPos.containing(box.minX - 1, box.minY - 1, box.minZ - 1);
        BlockPos max = BlockPos.containing(box.maxX + 1, box.maxY + 1, box.maxZ + 1);
        // Block coordinates shifted right by 4 give chunk coordinates, so any unloaded chunk under
        // the grown area makes the box count as blocked.
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        // With no original region, the region spans min to max and reads the live level, so a
        // closed but usable gate inside the box adds no collision.
        PathNavigationRegion region = new EntranceRegion(level, mob, null, min, max);
        for (VoxelShape shape : region.getBlockCollisions(mob, box)) {
            if (!shape.isEmpty()) {
                return false;
            }
        }
        return level.getEntityCollisions(mob, box).isEmpty();
    }

    /**
     * Opening waits until the companion is alive, has AI, has an unfinished path and has an owner
     * who passes `owner`.
     */
    public static void tick(ServerLevel level, DeviationEntity mob) {
        // A true result from the entrance travel state ends this tick before any door work.
        if (mob.entranceTravel.tick(level)) {
            return;
        }
        if (!mob.isAlive() || mob.isNoAi()) {
            return;
        }
        CompanionEntranceTidy.tick(level, mob);
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) {
            return;
        }
        Player player = owner(level, mob);
        if (player == null) {
            return;
        }

        // Looks at no more than three nodes from the next one; with next index 5 and 7 nodes, only
        // nodes 5 and 6 are checked.
        for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3); i++) {
            BlockPos pos = path.getNode(i).asBlockPos();
            // A squared distance of 4.0 means only nodes within two blocks of the companion are
            // acted on.
            if (Vec3.atBottomCenterOf(pos).distanceToSqr(mob.position()) > 4.0) {
                continue;
            }
            // Checks the node and the block above it, so a door is found whichever half the path
            // crosses.
            for (int y = 0; y <= 1; y++) {
                BlockPos probe = pos.above(y);
                if (!level.hasChunkAt(probe)) {
                    continue;
                }
                BlockState state = level.getBlockState(probe);
                BlockPos base = base(state, probe);
                if (!usable(level, player, probe, state)) {
                    continue;
                }
                CompanionDoorClosures closures = CompanionDoorClosures.get(level);
                // An already open entrance only has its time refreshed; a closed one is opened
                // only when the closure record accepts it through `track`, and the open call acts
                // on the lower half.
                if (open(state)) {
                    closures.touch(base, level.getGameTime());
                } else if (closures.track(base, state, level.getGameTime())) {
                    CompanionDoorClosures.setOpen(level, mob, base, level.getBlockState(base), true);
                }
            }
        }
    }

    /**
     * Gives null for a missing, dead or spectating owner, or one who may not build, which turns
     * off every preview and opening.
     */
    static Player owner(ServerLevel level, DeviationEntity mob) {
        Player player = mob.ownerId() == null ? null : level.getPlayerByUUID(mob.ownerId());
        return player == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() ? null : player;
    }

    /**
     * Doors are keyed by their lower half, so either half maps to the same position.
     */
    static BlockPos base(BlockState state, BlockPos pos) {
        return state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /**
     * A door qualifies only if it opens by hand, is unpowered, has both halves loaded, lets the
     * owner interact at both, and has the same block at both positions; a gate only needs to be
     * unpowered.
     */
    static boolean usable(ServerLevel level, Player owner, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof DoorBlock) && !(state.getBlock() instanceof FenceGateBlock)) {
            return false;
        }
        if (owner == null || !level.hasChunkAt(pos) || !level.mayInteract(owner, pos)) {
            return false;
        }
        if (state.getBlock() instanceof DoorBlock door) {
            BlockPos base = base(state, pos);
            BlockPos upper = base.above();
            return door.type().canOpenByHand() && !state.getValue(DoorBlock.POWERED)
                    && level.hasChunkAt(upper)
                    && level.mayInteract(owner, base)
                    && level.mayInteract(owner, upper)
                    && level.getBlockState(base).is(state.getBlock())
                    && level.getBlockState(upper).is(state.getBlock());
        }
        return state.getBlock() instanceof FenceGateBlock
                && !state.getValue(FenceGateBlock.POWERED);
    }

    /**
     * Leaves anything not usable unchanged, so the preview never alters other blocks.
     */
    static BlockState preview(ServerLevel level, Player owner, BlockPos pos, BlockState state) {
        if (!usable(level, owner, pos, state)) {
            return state;
        }
        return state.getBlock() instanceof DoorBlock
                ? state.setValue(DoorBlock.OPEN, true)
                : state.setValue(FenceGateBlock.OPEN, true);
    }

    /**
     * Gives false for any block that is neither a door nor a fence gate.
     */
    static boolean open(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                ? state.getValue(DoorBlock.OPEN)
                : state.getBlock() instanceof FenceGateBlock && state.getValue(FenceGateBlock.OPEN);
    }

    /**
     * A navigation region whose block reads return previewed states, so collision queries see
     * usable entrances as open.
     */
    static final class EntranceRegion extends PathNavigationRegion {
        private final ServerLevel server;
        private final Player owner;
        private final PathNavigationRegion original;

        EntranceRegion(ServerLevel level, DeviationEntity mob,
                PathNavigationRegion original, BlockPos min, BlockPos max) {
            // When wrapping an existing region, the region is built only around the companion's
            // own block, and block reads are passed on to the wrapped region.
            super(level, original == null ? min : mob.blockPosition(),
                    original == null ? max : mob.blockPosition());
            this.server = level;
            this.owner = owner(level, mob);
            this.original = original;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Unloaded positions read as bedrock, so they always block.
            if (!server.hasChunkAt(pos)) {
                return Blocks.BEDROCK.defaultBlockState();
            }
            return preview(server, owner, pos, original == null ? super.getBlockState(pos) : original.getBlockState(pos));
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return server.hasChunkAt(pos) ? server.getBlockEntity(pos) : null;
        }

        /**
         * Returning this region for every chunk makes collision lookups use the overridden
         * `getBlockState` instead of the raw chunk.
         */
        @Override
        public BlockGetter getChunkForCollisions(int x, int z) {
            return this;
        }
    }
}

/*
 * Checks whether a miner can walk to a block and back home by running the vanilla path finder over
 * a cached region around the home. Each public call builds a set of destinations, either one block
 * or the standable spots beside home, and passes them to find. find runs a StairEvaluator over an
 * ExcavationRegion. The region can treat one block as already dug, so canMine previews the world
 * as it would be after mining the target.
 */
package dev.corey.deviations.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;

/** Vanilla path finding over a preview region, used to check that a miner can still walk back home. */
public final class MiningStairRoute {
    /**
     * Caps the nodes the path finder may visit in one search, which bounds the work of each call.
     */
    public static final int MAX_VISITED_NODES = 4096;

    private MiningStairRoute() {
    }

    /**
     * Start is null, so the path begins at the miner's own position, and no block is previewed as
     * dug.
     */
    public static Path approach(ServerLevel level, DeviationEntity miner, BlockPos destination) {
        return find(level, miner, null, null, Set.of(destination));
    }

    public static Path home(ServerLevel level, DeviationEntity miner) {
        return find(level, miner, null, null, homeSpots(level, miner));
    }

    /**
     * Returns false when the stand is missing, when the target is the floor under the stand or
     * under home, or when digging would expose fluid, an unloaded chunk or a falling block above.
     */
    public static boolean canMine(ServerLevel level, DeviationEntity miner, BlockPos target, BlockPos stand) {
        if (stand == null || target.equals(stand.below()) || target.equals(miner.home().below())) {
            return false;
        }
        // Refuse targets next to fluids or unloaded chunks.
        for (Direction side : Direction.values()) {
            BlockPos neighbor = target.relative(side);
            if (!level.hasChunkAt(neighbor) || !level.getFluidState(neighbor).isEmpty()) {
                return false;
            }
        }
        if (level.getBlockState(target.above()).getBlock() instanceof FallingBlock) {
            return false;
        }

        // The escape path is searched from the stand spot to any home spot, in a preview where the
        // target is air. An empty exit set makes find return null, and the target is refused.
        Set<BlockPos> exits = homeSpots(level, miner);
        ExcavationRegion preview = region(level, miner, target);
        Path escape = find(preview, miner, stand, exits);
        if (escape == null || !escape.canReach()) {
            return false;
        }
        // Digging below the stand can drop the miner into the hole, so the new cell needs a sturdy
        // floor and its own route home.
        if (target.getY() < stand.getY()) {
            if (!preview.getBlockState(target.below()).isFaceSturdy(preview, target.below(), Direction.UP)) {
                return false;
            }
            Path landingExit = find(preview, miner, target, exits);
            if (landingExit == null || !landingExit.canReach()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects up to twelve spots: each horizontal side of home, one block below, level and one
     * above. A spot is kept only if it is loaded, stands on a sturdy top face and has two free,
     * fluid-free cells for the body.
     */
    private static Set<BlockPos> homeSpots(ServerLevel level, DeviationEntity miner) {
        Set<BlockPos> result = new HashSet<>();
        BlockPos home = miner.home();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int height = -1; height <= 1; height++) {
                BlockPos pos = home.relative(side).above(height);
                if (level.hasChunkAt(pos)
                        && level.hasChunkAt(pos.below()) && level.hasChunkAt(pos.above())
                        && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                        && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                        && level.getFluidState(pos).isEmpty()
                        && level.getFluidState(pos.above()).isEmpty()) {
                    result.add(pos);
                }
            }
        }
        return result;
    }

    private static Path find(ServerLevel level, DeviationEntity miner, BlockPos start,
                             BlockPos removed, Set<BlockPos> destinations) {
        if (destinations.isEmpty()) {
            return null;
        }
        return find(region(level, miner, removed), miner, start, destinations);
    }

    private static Path find(ExcavationRegion preview, DeviationEntity miner, BlockPos start,
                             Set<BlockPos> destinations) {
        if (destinations.isEmpty()) {
            return null;
        }
        StairEvaluator evaluator = new StairEvaluator(start);
        evaluator.setCanPassDoors(true);
        evaluator.setCanOpenDoors(false);
        evaluator.setCanFloat(false);
        // Max range scales with the mining radius; for radius 8 it is 8 * 4 + 16 = 48 blocks.
        PathFinder finder = new PathFinder(evaluator, MAX_VISITED_NODES);
        return finder.findPath(preview, miner, destinations,
                miner.miningRadius() * 4.0F + 16.0F, 0, 1.0F);
    }

    /**
     * The preview box reaches eight blocks past the mining radius horizontally and downward, and
     * eight blocks above home.
     */
    private static ExcavationRegion region(ServerLevel level, DeviationEntity miner, BlockPos removed) {
        return new ExcavationRegion(level, miner.home(), miner.miningRadius() + 8, removed);
    }

    private static final class StairEvaluator extends EntranceEvaluator {
        private final BlockPos start;

        private StairEvaluator(BlockPos start) {
            this.start = start;
        }

        @Override
        public Node getStart() {
            // A given start lets the search begin from a stand spot or a target instead of the
            // miner's position.
            return start == null ? super.getStart() : getStartNode(start);
        }

        @Override
        public int getNeighbors(Node[] result, Node current) {
            int count = super.getNeighbors(result, current);
            int accepted = 0;
            // Floor heights are compared as doubles. From a floor of 64.0, a neighbor floor of
            // 65.5 differs by 1.5 and is dropped, while 65.0 is kept; the 0.001 slack absorbs
            // rounding.
            double floor = getFloorLevel(current.asBlockPos());
            for (int i = 0; i < count; i++) {
                Node next = result[i];
                // Keep only free walkable cells whose floor differs from the current one by at most a block.
                if ((next.type == PathType.WALKABLE || next.type == PathType.WALKABLE_DOOR
                        || next.type == PathType.DOOR_OPEN || next.type == PathType.WATER_BORDER
                        || next.type == PathType.RAIL
                        || next.type == PathType.ON_TOP_OF_TRAPDOOR)
                        && (next.costMalus == 0.0F || next.type == PathType.WATER_BORDER)
                        && !(Math.abs(getFloorLevel(next.asBlockPos()) - floor) > 1.001)) {
                    result[accepted++] = next;
                }
            }
            return accepted;
        }
    }

    private static final class ExcavationRegion extends PathNavigationRegion {
        private final BlockPos center;
        private final BlockPos removed;
        private final int radius;

        private ExcavationRegion(ServerLevel level, BlockPos center, int radius, BlockPos removed) {
            super(level, center.offset(-radius, -radius, -radius), center.offset(radius, 8, radius));
            this.center = center;
            this.radius = radius;
            this.removed = removed;
        }

        /**
         * Cells outside the box, outside build height or in chunks the region did not cache count
         * as unavailable.
         */
        private boolean available(BlockPos pos) {
            if (Math.abs(pos.getX() - center.getX()) > radius
                    || Math.abs(pos.getZ() - center.getZ()) > radius
                    || pos.getY() < center.getY() - radius || pos.getY() > center.getY() + 8
                    || level.isOutsideBuildHeight(pos)) {
                return false;
            }

            // Shifting by 4 gives the chunk coordinate. It is taken relative to the region's first
            // cached chunk so it can index the chunks array.
            int x = (pos.getX() >> 4) - centerX;
            int z = (pos.getZ() >> 4) - centerZ;
            return x >= 0 && z >= 0 && x < chunks.length && z < chunks[x].length
                    && chunks[x][z] != null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            if (!available(pos)) {
                // Unavailable cells read as bedrock, a solid block, so paths cannot leave the
                // previewed area.
                return Blocks.BEDROCK.defaultBlockState();
            }
            // Only the removed block is treated as air.
            return pos.equals(removed) ? Blocks.AIR.defaultBlockState() : super.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluid comes from the overridden block state, so the removed cell and unavailable
            // cells read as fluid-free.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return available(pos) && !pos.equals(removed) ? super.getBlockEntity(pos) : null;
        }

        @Override
        public BlockGetter getChunkForCollisions(int x, int z) {
            // Returning the region itself sends collision lookups through the overridden
            // getBlockState, so the dug cell and the bedrock walls also shape collisions.
            return this;
        }
    }
}

/*
 * Lets a fisher standing on a fence-type first path node step straight down onto the next node's
 * shore by advancing the path past that first node. prepare() acts only on a fresh, reachable path
 * of at least two nodes whose first node is the mob's own block, with the mob on the ground. It
 * then samples the hop from the current position toward the shore. Each sample needs supported
 * ground no higher than the start and at most 1.25 below it, a clear body box, loaded chunks, and
 * no fluid or harmful blocks. Any failed check returns and leaves the path untouched.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BrookBankDeparture {
    private BrookBankDeparture() {
    }

    static void prepare(ServerLevel level, DeviationEntity brook, Path path) {
        if (!brook.isFisher() || !brook.onGround() || path == null || !path.canReach()
                || path.getNextNodeIndex() != 0 || path.getNodeCount() < 2
                || path.getNode(0).type != PathType.FENCE
                || !path.getNode(0).asBlockPos().equals(brook.blockPosition())) return;
        CompanionOrders routes = brook.safetyRoutes();
        Vec3 origin = brook.position();
        if (!routes.safePoint(level, origin)) return;
        Vec3 shore = routes.groundPoint(level, path.getNode(1).asBlockPos());
        // The shore may sit at most 1.0E-2 above the start and at most 1.25 below it. It must also
        // lie within 1.5 blocks horizontally, since 2.25 is 1.5 squared.
        if (shore == null || !routes.safePoint(level, shore, true)
                || shore.y > origin.y + 1.0E-2 || origin.y - shore.y > 1.25
                || origin.multiply(1, 0, 1).distanceToSqr(shore.multiply(1, 0, 1)) > 2.25) return;
        // Eight samples from one-eighth of the way to the shore itself. Each keeps the start
        // height so the body box sweeps along a level line.
        for (int step = 1; step <= 8; step++) {
            Vec3 horizontal = origin.lerp(shore, step / 8.0);
            Vec3 route = new Vec3(horizontal.x, origin.y, horizontal.z);
            // Follow the sloping approach one block at a time so a short descent is not rejected
            // merely because the shore is lower than the planned segment's chord.
            Vec3 bridge = null;
            for (int drop = 0; drop <= 2; drop++) {
                // Probes the route block and up to two blocks below it. The 1.0E-2 lift keeps a
                // point lying exactly on a block top from resolving to the block underneath. The
                // first candidate within the height limits whose point is supported becomes the
                // bridge.
                Vec3 candidate = routes.groundPoint(level, BlockPos.containing(route.add(0, 1.0E-2 - drop, 0)));
                if (candidate == null || candidate.y > origin.y + 1.0E-2
                        || origin.y - candidate.y > 1.25) continue;
                Vec3 support = new Vec3(horizontal.x, candidate.y, horizontal.z);
                if (routes.supportedPoint(level, support)) { bridge = candidate; break; }
            }
            if (bridge == null) return;
            AABB body = brook.getBoundingBox().move(route.subtract(origin));
            if (!CompanionEntrances.routeClear(level, brook, body)) return;
            // Taking 1.0E-7 off the max corner stops a box that ends exactly on a block boundary
            // from also covering the next block.
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
                    BlockPos.containing(body.maxX - 1.0E-7, body.maxY - 1.0E-7, body.maxZ - 1.0E-7))) {
                if (!level.hasChunkAt(pos)) return;
                BlockState state = level.getBlockState(pos);
                if (!state.getFluidState().isEmpty() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                        || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                        || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POWDER_SNOW)) return;
            }
        }
        // All eight samples passed, so the mob heads for the shore node instead of the fence node
        // it stands on.
        path.advance();
    }
}

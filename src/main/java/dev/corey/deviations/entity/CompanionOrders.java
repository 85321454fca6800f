/*
 * Drives a companion's movement for follow and stay orders, and for walking to a campfire seat.
 * The per-tick methods tickFollow and tickStay first check that the companion can move and stop it
 * when it is already close enough. Otherwise tickPath limits how often paths are rebuilt, and
 * startPath tries a few candidate targets. Every path, step and destination passes through
 * safePath and safePoint, which reject unloaded chunks, points outside the world border, fluids, a
 * fixed list of harmful blocks and points that do not rest on a floor's top face. clearMotion
 * resets the navigation and follow state but leaves the stay anchor, which captureStay or
 * restoreStay must set before tickStay can hold it.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.RestMatBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CompanionOrders {
    /**
     * tickPath reloads the cooldown to REPATH_TICKS - 1 and counts it down, so with 10 a new path
     * is attempted on one call in every ten.
     */
    private static final int REPATH_TICKS = 10;

    private final DeviationEntity companion;
    /**
     * Stay anchor; null while waiting for a landing or after restoring an invalid position.
     */
    private Vec3 stayPosition;
    /**
     * While true, tickStay keeps the companion still until it is on the ground, then records that
     * position as the anchor.
     */
    private boolean captureOnLanding;
    /**
     * A companion that is already following stops only within 2 blocks, while an idle one stays
     * put within 3 blocks, so it does not start and stop repeatedly at the edge.
     */
    private boolean following;
    private int repathCooldown;
    /**
     * Index in the latest candidate list where startPath begins its attempts.
     */
    private int candidateCursor;
    /**
     * Owner block that the current candidates were built for; a move of more than 2 blocks
     * (squared distance above 4) from it resets the cursor and cooldown.
     */
    private BlockPos followGoal;

    public CompanionOrders(DeviationEntity companion) {
        this.companion = companion;
    }

    public Vec3 stayPosition() {
        return stayPosition;
    }

    /**
     * The ground point must lie within 0.01 of the seat block's bottom, so a raised floor such as
     * a rest mat, whose point sits 5/32 higher, is refused.
     */
    public boolean safeCampfireSeat(ServerLevel level, BlockPos seat) {
        var point = groundPoint(level, seat);
        return point != null && Math.abs(point.y - seat.getY()) < 0.01 && safePoint(level, point);
    }

    /**
     * Returns true once movement has started and false with nothing changed. Within 1 block, when
     * four interpolated points are safe, it steers straight at speed 0.65. Otherwise it needs a
     * reachable and safe path, followed at 0.85.
     */
    public boolean walkToCampfireSeat(ServerLevel level, BlockPos seat) {
        if (!canMove(level) || !safeCampfireSeat(level, seat)) return false;
        var point = Vec3.atBottomCenterOf(seat);
        if (companion.distanceToSqr(point) < 1.0 && safeSmallStep(level, point)) {
            CompanionArrival.steer(companion, point, 0.65);
            return true;
        }
        var path = companion.getNavigation().createPath(seat, 0);
        if (path == null || !path.canReach() || !safePath(level, path)) return false;
        companion.getNavigation().moveTo(path, 0.85);
        return true;
    }

    /**
     * An airborne companion gets no anchor yet; tickStay records one after it lands.
     */
    public void captureStay() {
        clearMotion();
        captureOnLanding = !companion.onGround();
        stayPosition = captureOnLanding ? null : copy(companion.position());
    }

    /**
     * An invalid or null position falls back to capturing the anchor on landing.
     */
    public void restoreStay(Vec3 position) {
        clearMotion();
        stayPosition = validPosition(position) ? copy(position) : null;
        captureOnLanding = stayPosition == null;
    }

    /**
     * The move control is reset only when it has a target or a speed, by aiming at the current
     * position with speed 0.
     */
    public void clearMotion() {
        companion.getNavigation().stop();
        var moves = companion.getMoveControl();
        if (moves.hasWanted() || moves.getSpeedModifier() != 0) {
            moves.setWantedPosition(companion.getX(), companion.getY(), companion.getZ(), 0);
        }
        repathCooldown = 0;
        following = false;
        followGoal = null;
        candidateCursor = 0;
    }

    public void tickFollow(ServerLevel level, Player owner) {
        // Any failed check halts the companion, including an owner standing in an unloaded chunk
        // or in another level.
        if (!canMove(level) || owner == null || !owner.isAlive() || owner.isRemoved() || owner.isSpectator()
                || owner.level() != level || !companion.isOwnedBy(owner)
                || !level.hasChunkAt(owner.blockPosition())) {
            clearMotion();
            return;
        }
        double tether = companion.distanceToSqr(owner);
        // Squared 4 means 2 blocks and squared 9 means 3 blocks, and both need line of sight. A
        // gap of 2.5 blocks (6.25) stops an idle companion but not one that is following.
        if ((tether <= 4.0 || (!following && tether <= 9.0)) && companion.hasLineOfSight(owner)) {
            clearMotion();
            return;
        }

        // Once the companion has noticed the player, keep that attention even
        // while navigation is waiting for its repath cooldown.
        following = true;
        // The companion only turns to look at an owner within 16 blocks (squared 256).
        if (tether < 256.0) companion.getLookControl().setLookAt(owner, 30, 30);

        var ownerGoal = owner.blockPosition();
        if (followGoal == null || followGoal.distSqr(ownerGoal) > 4.0) {
            followGoal = ownerGoal.immutable();
            candidateCursor = 0;
            repathCooldown = 0;
        }
        // During the cooldown the existing path keeps running unchanged.
        if (!tickPath(level)) return;
        var current = companion.getNavigation().getPath();
        // The current path is kept when its end lies within 2 blocks of the owner and can see the
        // owner's eyes.
        if (current != null && !current.isDone() && current.canReach()) {
            var target = groundPoint(level, current.getTarget());
            if (target != null && target.distanceToSqr(owner.position()) <= 4.0 && followSight(level, target, owner)) return;
        }

        var center = owner.blockPosition();
        var candidates = new ArrayList<BlockPos>();
        // Scans a 5x5x5 cube around the owner, skipping the owner's own column. It keeps ground
        // points within 2 blocks of the owner that are safe and can see the owner's eyes.
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx == 0 && dz == 0) continue;
            var pos = center.offset(dx, dy, dz);
            var point = groundPoint(level, pos);
            if (point != null && point.distanceToSqr(owner.position()) <= 4.0 && safePoint(level, point) && followSight(level, point, owner)) candidates.add(pos);
        }
        // Nearest candidates come first. groundPoint cannot return null here because each
        // candidate passed that check earlier in this tick.
        candidates.sort(Comparator.comparingDouble(pos -> companion.distanceToSqr(groundPoint(level, pos))));
        startPath(level, candidates, 1.15);
    }

    private boolean followSight(ServerLevel level, Vec3 foot, Player owner) {
        // The sight line starts at the companion's eye height above the given foot point. It tests
        // block collision shapes only and ignores fluids.
        var from = foot.add(0, companion.getEyeHeight(), 0);
        var to = owner.getEyePosition();
        // An unloaded chunk anywhere along the segment's box counts as no sight.
        if (!loadedBox(level, new AABB(from, to))) return false;
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, companion)).getType() == HitResult.Type.MISS;
    }

    public void tickStay(ServerLevel level) {
        if (!canMove(level)) {
            clearMotion();
            return;
        }
        // While waiting for a landing, the companion is held still until onGround becomes true.
        if (captureOnLanding) {
            if (!companion.onGround()) {
                clearMotion();
                return;
            }
            stayPosition = copy(companion.position());
            captureOnLanding = false;
        }
        // An anchor that has turned unsafe, for example a block above it catching fire, halts the
        // companion instead of moving it.
        if (!validPosition(stayPosition) || !safePoint(level, stayPosition)) {
            clearMotion();
            return;
        }
        double distance = companion.distanceToSqr(stayPosition);
        // 0.0064 is 0.08 blocks squared, which counts as arrived.
        if (distance <= 0.0064) {
            clearMotion();
            return;
        }
        // Within 0.8 blocks and less than 0.2 of height difference, when all four quarter-step
        // points are safe, it steers directly at speed 0.5 instead of building a path.
        if (distance < 0.64 && Math.abs(companion.getY() - stayPosition.y) < 0.2
                && safeSmallStep(level, stayPosition)) {
            CompanionArrival.steer(companion, stayPosition, 0.5);
            return;
        }
        if (!tickPath(level)) return;
        // The 0.01 lift makes a foot resting fractionally below a block top, such as y 64.995, map
        // to block 65, where it stands.
        startPath(level, List.of(BlockPos.containing(stayPosition.add(0, 0.01, 0))), 1.0);
    }

    private boolean canMove(ServerLevel level) {
        return companion.level() == level && companion.isAlive() && !companion.isRemoved() && !companion.isNoAi();
    }

    /**
     * Each call first cancels a running path that no longer passes safePath. It then returns false
     * while the cooldown counts down, and true when a repath is due.
     */
    private boolean tickPath(ServerLevel level) {
        var current = companion.getNavigation().getPath();
        if (current != null && !current.isDone() && !safePath(level, current)) {
            companion.getNavigation().stop();
            companion.getMoveControl().setWantedPosition(companion.getX(), companion.getY(), companion.getZ(), 0);
        }
        if (repathCooldown > 0) {
            repathCooldown--;
            return false;
        }
        repathCooldown = REPATH_TICKS - 1;
        return true;
    }

    /**
     * Tries at most three candidates from the cursor, wrapping around. On success the cursor stays
     * on that target. Example: with 5 candidates and cursor 0 it tries 0, 1 and 2; if all fail the
     * cursor becomes 3, and next time it tries 3, 4 and 0. An empty list makes zero attempts and
     * just halts.
     */
    private void startPath(ServerLevel level, List<BlockPos> candidates, double speed) {
        int attempts = Math.min(3, candidates.size());
        for (int i = 0; i < attempts; i++) {
            int index = Math.floorMod(candidateCursor + i, candidates.size());
            var target = candidates.get(index);
            var path = companion.getNavigation() instanceof CompanionNavigation nav
                    ? nav.createTravelPath(target) : companion.getNavigation().createPath(target, 0);
            if (path != null && path.canReach() && safePath(level, path)) {
                candidateCursor = index;
                companion.getNavigation().moveTo(path, speed);
                return;
            }
        }

        // Unreachable destinations are skipped; the next attempt starts at the following candidates.
        candidateCursor += attempts;
        companion.getNavigation().stop();
        companion.getMoveControl().setWantedPosition(companion.getX(), companion.getY(), companion.getZ(), 0);
    }

    /**
     * Checks the nodes from the next one to the end. Each node needs a safe type, a safe ground
     * point and a height change of at most 1.25 from the previous point; the first node is
     * compared with the companion's own height.
     */
    boolean safePath(ServerLevel level, Path path) {
        BrookBankDeparture.prepare(level, companion, path);
        double previousY = companion.getY();
        for (int index = path.getNextNodeIndex(); index < path.getNodeCount(); index++) {
            var node = path.getNode(index);
            boolean sameFootprint = index == path.getNextNodeIndex() && node.asBlockPos().equals(companion.blockPosition());
            // A first node on the companion's own block that is flagged only for a nearby fire or
            // damage hazard is allowed when the current position is safe, so the companion can
            // walk away from it.
            boolean leavingWarning = sameFootprint
                    && (node.type == PathType.FIRE_IN_NEIGHBOR || node.type == PathType.DAMAGING_IN_NEIGHBOR)
                    && safePoint(level, companion.position());
            // A BLOCKED node is accepted when a fresh evaluation of that block now gives a safe
            // type.
            boolean staleBlocked = node.type == PathType.BLOCKED
                    && safeType(EntranceEvaluator.freshType(level, companion, node.asBlockPos()));
            if (!safeType(node.type) && !leavingWarning && !staleBlocked) return false;
            var point = groundPoint(level, node.asBlockPos());
            if (point == null || !safePoint(level, point, true)
                    || point.y - previousY < -1.25
                    || point.y - previousY > 1.25) return false;
            previousY = point.y;
        }
        return true;
    }

    /**
     * Skips the starting node when it is not a safe point but the straight move down to the
     * next node is supported, clear and free of fluids and hazards.
     */
    void prepareRestDeparture(ServerLevel level, Path path) {
        // Applies only at the start of a reachable path with at least two nodes, while the
        // companion is on the ground.
        if (!companion.onGround() || path == null || !path.canReach()
                || path.getNextNodeIndex() != 0 || path.getNodeCount() < 2) return;
        var start = companion.position();
        var originFoot = path.getNode(0).asBlockPos();
        var footprint = companion.getBoundingBox();
        // Node 0 must overlap the companion's horizontal footprint and lie within 1.25 of its
        // height.
        if (originFoot.getX() + 1 <= footprint.minX || originFoot.getX() >= footprint.maxX
                || originFoot.getZ() + 1 <= footprint.minZ || originFoot.getZ() >= footprint.maxZ
                || Math.abs(originFoot.getY() - start.y) > 1.25) return;

        var origin = groundPoint(level, originFoot);
        // An origin that is already safe needs no skipping.
        if (origin != null && safePoint(level, origin, true)) return;
        var destination = groundPoint(level, path.getNode(1).asBlockPos());
        if (destination == null || !safePoint(level, destination, true)) return;
        // The destination may be at most 0.01 higher than the start and at most 1.25 lower, and
        // horizontally within 2.25 blocks.
        if (destination.y > start.y + 0.01
                || start.y - destination.y > 1.25) return;
        var planar = start.multiply(1, 0, 1).distanceToSqr(destination.multiply(1, 0, 1));
        if (planar > 2.25 * 2.25) return;

        // Thirteen samples at twelfths of the way, including both ends.
        for (int step = 0; step <= 12; step++) {
            var sample = start.lerp(destination, step / 12.0);

            // Sample the body at the starting height and find the highest floor beneath it.
            var high = new Vec3(sample.x, start.y, sample.z);
            var body = companion.getBoundingBox().move(high.subtract(start));
            if (!loadedBox(level, body) || !level.getWorldBorder().isWithinBounds(body)) return;
            double support = Double.NEGATIVE_INFINITY;
            // Scans the blocks from 1.3 below the start height to just under it. The 1.0E-7 insets
            // stop faces that merely touch from counting.
            var min = BlockPos.containing(body.minX + 1.0E-7, start.y - 1.3, body.minZ + 1.0E-7);
            var max = BlockPos.containing(body.maxX - 1.0E-7, start.y - 0.001, body.maxZ - 1.0E-7);
            for (var pos : BlockPos.betweenClosed(min, max)) {
                if (!level.hasChunkAt(pos)) return;
                for (var block : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                    double top = pos.getY() + block.maxY;
                    // A collision box supports the body only when its top lies between 1.25 below
                    // and 0.01 above the start and it horizontally overlaps the body.
                    if (top > start.y + 0.01 || start.y - top > 1.25
                            || pos.getX() + block.maxX <= body.minX + 1.0E-7
                            || pos.getX() + block.minX >= body.maxX - 1.0E-7
                            || pos.getZ() + block.maxZ <= body.minZ + 1.0E-7
                            || pos.getZ() + block.minZ >= body.maxZ - 1.0E-7) continue;
                    support = Math.max(support, top);
                }
            }
            // Every sample needs support, and at the first sample it must match the start height
            // within 0.06.
            if (!Double.isFinite(support)
                    || step == 0 && Math.abs(support - start.y) > 0.06) return;

            // The body swept down to its floor must be clear along the route.
            var settlement = body.expandTowards(0, support - start.y, 0);
            if (!CompanionEntrances.routeClear(level, companion, settlement)) return;

            // Every block in the swept body must be free of fluids and hazards.
            for (var pos : BlockPos.betweenClosed(
                    BlockPos.containing(settlement.minX + 1.0E-7, settlement.minY - 0.05, settlement.minZ + 1.0E-7),
                    BlockPos.containing(settlement.maxX - 1.0E-7, settlement.maxY - 1.0E-7,
                            settlement.maxZ - 1.0E-7))) {
                if (!level.hasChunkAt(pos)) return;
                var state = level.getBlockState(pos);
                if (!state.getFluidState().isEmpty() || dangerous(state)) return;
            }
        }
        // Skips node 0 so the path begins at the next node.
        path.advance();
    }

    private static boolean safeType(PathType type) {
        return type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR
                || type == PathType.DOOR_OPEN || type == PathType.WATER_BORDER
                || type == PathType.RAIL || type == PathType.ON_TOP_OF_TRAPDOOR;
    }

    /**
     * Returns null when the chunk at the feet, below or above is unloaded. A rest mat that can
     * survive gives a point 5/32 above its block's bottom; any other block needs a non-empty
     * collision shape below and uses the walk evaluator's floor level at the block centre.
     */
    Vec3 groundPoint(ServerLevel level, BlockPos feet) {
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below()) || !level.hasChunkAt(feet.above())) return null;
        if (level.getBlockState(feet).getBlock() instanceof RestMatBlock) {
            if (!level.getBlockState(feet).canSurvive(level, feet)) return null;
            return Vec3.atBottomCenterOf(feet).add(0, 5.0 / 32.0, 0);
        }
        var floor = level.getBlockState(feet.below()).getCollisionShape(level, feet.below());
        if (floor.isEmpty()) return null;
        return new Vec3(feet.getX() + 0.5, WalkNodeEvaluator.getFloorLevel(level, feet), feet.getZ() + 0.5);
    }

    boolean safePoint(ServerLevel level, Vec3 point) { return safePoint(level, point, false); }

    boolean safePoint(ServerLevel level, Vec3 point, boolean preserveDepartedCollision) {
        return safePoint(level, point, preserveDepartedCollision, true);
    }

    /** Validate environment and ground support without the body collision test. */
    boolean supportedPoint(ServerLevel level, Vec3 point) {
        return safePoint(level, point, false, false);
    }

    /**
     * Moves the companion's current box to the point and then checks chunks, the border, fluids,
     * hazards, floor support and, optionally, body clearance.
     */
    private boolean safePoint(ServerLevel level, Vec3 point, boolean preserveDepartedCollision,
                              boolean requirePassableBody) {
        if (!validPosition(point)) return false;
        var delta = point.subtract(companion.position());
        var box = companion.getBoundingBox().move(delta);
        if (!loadedBox(level, box) || !level.getWorldBorder().isWithinBounds(box)) return false;
        // The feet block is taken 0.01 above the point and the floor block 0.05 below it.
        var feet = BlockPos.containing(point.add(0, 0.01, 0));
        // Probe the block just below the point as the floor.
        var floor = BlockPos.containing(point.add(0, -0.05, 0));
        if (!level.hasChunkAt(floor) || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(feet.above()).isEmpty() || !level.getFluidState(floor).isEmpty()) return false;
        if (dangerous(level.getBlockState(feet)) || dangerous(level.getBlockState(feet.above()))
                || dangerous(level.getBlockState(floor))) return false;

        // The point itself must rest on a top face of the floor's collision shape.
        var floorShape = level.getBlockState(floor).getCollisionShape(level, floor);
        // Uses coordinates local to the floor block. A point at y 64.5 above a bottom slab at y 64
        // has localY 0.5, which matches the slab's maxY of 0.5.
        double localX = point.x - floor.getX(), localY = point.y - floor.getY(), localZ = point.z - floor.getZ();
        boolean supported = false;
        for (var support : floorShape.toAabbs()) {
            if (localX >= support.minX && localX <= support.maxX
                    && localZ >= support.minZ && localZ <= support.maxZ
                    && Math.abs(localY - support.maxY) < 0.06) {
                supported = true;
                break;
            }
        }
        // supportedPoint skips the body test. Otherwise routeClear is used when
        // preserveDepartedCollision is set, and plain noCollision when it is not.
        return supported && (!requirePassableBody
                || (preserveDepartedCollision
                ? CompanionEntrances.routeClear(level, companion, box) : level.noCollision(companion, box)));
    }

    /**
     * Samples a quarter, half, three quarters and the full way, but not the start.
     */
    boolean safeSmallStep(ServerLevel level, Vec3 destination) {
        var start = companion.position();
        for (int i = 1; i <= 4; i++) {
            if (!safePoint(level, start.lerp(destination, i / 4.0))) return false;
        }
        return true;
    }

    private static boolean loadedBox(ServerLevel level, AABB box) {
        // Converts block coordinates to chunk coordinates with floorDiv by 16 and requires every
        // chunk column the box spans to be loaded.
        for (int cx = Math.floorDiv((int) Math.floor(box.minX), 16), endX = Math.floorDiv((int) Math.floor(box.maxX), 16); cx <= endX; cx++) {
            for (int cz = Math.floorDiv((int) Math.floor(box.minZ), 16), endZ = Math.floorDiv((int) Math.floor(box.maxZ), 16); cz <= endZ; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    private static boolean dangerous(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.LAVA)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POWDER_SNOW);
    }

    private static boolean validPosition(Vec3 point) {
        // Only x and z are bounded to 3.0E7; y only needs to be finite.
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z) && Math.abs(point.x) <= 3.0E7
                && Math.abs(point.z) <= 3.0E7;
    }

    private static Vec3 copy(Vec3 point) {
        // Each stored anchor is its own new vector built from the three components.
        return new Vec3(point.x, point.y, point.z);
    }
}

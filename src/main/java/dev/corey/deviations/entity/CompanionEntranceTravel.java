/*
 * Watches the companion's current navigation path for a door or fence gate among the next four
 * nodes and decides each tick whether to pass or wait. hold zeroes navigation speed and horizontal
 * motion, remembering the earlier speed; releaseMotion restores it only if the held path is still
 * active. tick records a status code with an expiry (until) and claims passage through
 * EntranceTraffic, releasing that claim whenever the entrance is abandoned. blocked gives up after
 * 20 ticks of waiting by stopping navigation. tick returns true whenever it takes a waiting
 * branch.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CompanionEntranceTravel {
    private final DeviationEntity mob;
    /**
     * Path active when the hold began, compared by identity in releaseMotion and tick.
     */
    private Path heldPath;
    /**
     * Last path seen by tick; an identity change resets stall tracking.
     */
    private Path trackedPath;
    private BlockPos entrance;
    private Vec3 lastPosition;
    /**
     * Last wait code, kept until game time reaches until or a successful pass clears it.
     */
    private int status;
    /**
     * Consecutive tick calls with almost no movement while cleared to pass; 40 trigger blocked.
     */
    private int stalled;
    private long until;
    /**
     * Game time at which blocked stops waiting; 0 means no timer is running.
     */
    private long retryAt;
    /**
     * Speed saved by hold, falling back to 1.15 when the move control reports zero or less.
     */
    private double speed = 1.15;
    private boolean holding;

    CompanionEntranceTravel(DeviationEntity mob) {
        this.mob = mob;
    }

    int status() {
        return status;
    }

    boolean holding() {
        return holding;
    }

    /**
     * Full reset of motion, claim, codes and timers; trackedPath and lastPosition are kept.
     */
    void clear(ServerLevel level) {
        releaseMotion();
        EntranceTraffic.release(level, mob.getUUID());
        stalled = 0;
        status = 0;
        entrance = null;
        until = 0L;
        retryAt = 0L;
    }

    private void releaseMotion() {
        if (holding && mob.getNavigation().getPath() == heldPath) {
            mob.getNavigation().setSpeedModifier(speed);
        }
        holding = false;
        heldPath = null;
    }

    /**
     * Only the first call of a hold saves speed and path, so repeated calls never overwrite the
     * saved speed with the 0 set below.
     */
    private void hold(Path path) {
        if (!holding) {
            speed = mob.getMoveControl().getSpeedModifier();
            if (speed <= 0.0) speed = 1.15;
            heldPath = path;
        }
        holding = true;
        mob.getNavigation().setSpeedModifier(0.0);
        freeze();
    }

    void freeze() {
        if (holding) {
            // Vertical velocity is kept so the mob can still fall; the move target becomes its own
            // position at speed 0.
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.0, 1.0, 0.0));
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
        }
    }

    /**
     * Sets code with a 60-tick expiry and starts a 20-tick retry timer if none is running. At 500
     * it sets retryAt 520, holds through 519, then at 520 releases, stops navigation and clears
     * the timer. The next call therefore starts a fresh 20 ticks.
     */
    private void blocked(ServerLevel level, Path path, int code) {
        status = code;
        until = level.getGameTime() + 60L;
        if (retryAt == 0L) retryAt = level.getGameTime() + 20L;
        hold(path);
        if (level.getGameTime() < retryAt) return;
        releaseMotion();
        mob.getNavigation().stop();
        EntranceTraffic.release(level, mob.getUUID());
        retryAt = 0L;
        stalled = 0;
    }

    boolean tick(ServerLevel level) {
        long now = level.getGameTime();
        Path path = mob.getNavigation().getPath();
        if (!mob.isAlive() || mob.isNoAi() || mob.isResting() || path == null || path.isDone()) {
            // Even without a path, staying within 3 blocks of a remembered entrance whose route
            // routeEmpty reports as not empty sets code 29 for 60 ticks before releasing.
            if (mob.isAlive() && !mob.isNoAi() && entrance != null &&
                    mob.distanceToSqr(entrance.getBottomCenter()) <= 9.0 && level.hasChunkAt(entrance) &&
                    !CompanionEntrances.routeEmpty(level, mob, entrance)) {
                status = 29;
                until = now + 60L;
            }
            releaseMotion();
            EntranceTraffic.release(level, mob.getUUID());
            entrance = null;
            stalled = 0;
            retryAt = 0L;
            if (now >= until) status = 0;
            // Every tenth tick count, an idle companion checks for a closed entrance between it
            // and its owner.
            if (mob.isAlive() && !mob.isNoAi() && !mob.isResting() && mob.tickCount % 10 == 0) noticeClosedEntrance(level);
            return false;
        }
        // Navigation replaced the held path, so the old hold and claim no longer apply.
        if (holding && heldPath != path) {
            releaseMotion();
            EntranceTraffic.release(level, mob.getUUID());
            entrance = null;
            stalled = 0;
            retryAt = 0L;
            status = 0;
        }
        if (trackedPath != path) {
            // A remembered entrance survives a path change only if the new path's next four nodes
            // pass over it.
            if (entrance != null && !routeUses(path, entrance)) entrance = null;
            stalled = 0;
            lastPosition = null;
            trackedPath = path;
        }
        BlockPos candidate = null;
        BlockState state = null;
        // Checks the next four nodes within 3 blocks of the mob, each node block and the one
        // above; the first door or gate found is resolved to its base and that base's state.
        for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 4); i++) {
            BlockPos pos = path.getNode(i).asBlockPos();
            if (pos.getBottomCenter().distanceToSqr(mob.position()) > 9.0) continue;
            for (int y = 0; y <= 1; y++) {
                BlockPos probe = pos.above(y);
                if (!level.hasChunkAt(probe)) continue;
                BlockState probeState = level.getBlockState(probe);
                if (probeState.getBlock() instanceof DoorBlock || probeState.getBlock() instanceof FenceGateBlock) {
                    candidate = CompanionEntrances.base(probeState, probe);
                    state = level.getBlockState(candidate);
                    break;
                }
            }
            if (candidate != null) break;
        }
        // The entrance dropped out of the path window while the mob is still within 3 blocks and
        // routeEmpty is false, so it keeps waiting.
        if (candidate == null && entrance != null && mob.distanceToSqr(entrance.getBottomCenter()) <= 9.0 &&
                !CompanionEntrances.routeEmpty(level, mob, entrance)) {
            blocked(level, path, 29);
            return true;
        }
        if (candidate == null) {
            releaseMotion();
            EntranceTraffic.release(level, mob.getUUID());
            entrance = null;
            stalled = 0;
            retryAt = 0L;
            if (now >= until) status = 0;
            return false;
        }
        // A new entrance restarts stall tracking and the retry timer.
        if (!candidate.equals(entrance)) {
            entrance = candidate;
            lastPosition = mob.position();
            stalled = 0;
            retryAt = 0L;
        }
        // Only a closed entrance the owner cannot use blocks; an open one is passable even when
        // not usable.
        if (!CompanionEntrances.usable(level, CompanionEntrances.owner(level, mob), candidate, state) &&
                !CompanionEntrances.open(state)) {
            blocked(level, path, 29);
            return true;
        }
        double side = EntranceTraffic.side(state, candidate, mob);
        // Copies for the lambda. A hostile counts if visibleBeyond sees it and its offset from the
        // block centre along the facing axis, times side, is below -0.1. With side 1, a mob 0.8
        // blocks on the negative side gives -0.8 and counts.
        BlockState doorState = state;
        BlockPos doorPos = candidate;
        // Hostiles visible on the far side of the entrance make the companion wait.
        boolean hostile = level.getEntitiesOfClass(
                Mob.class,
                new AABB(candidate).inflate(3.0),
                e -> RangerWork.hostileTo(e, mob, mob.ownerPlayer()) && visibleBeyond(level, doorPos, doorState, e) &&
                        ((doorState.getValue(HorizontalDirectionalBlock.FACING).getAxis() == Direction.Axis.X
                                ? e.getX() - doorPos.getX() - 0.5
                                : e.getZ() - doorPos.getZ() - 0.5) * side) < -0.1
        ).size() > 0;
        if (hostile) {
            blocked(level, path, 30);
            return true;
        }
        // A running code-29 retry timer keeps the mob waiting until those 20 ticks finish, even if
        // nothing blocks now.
        if (status == 29 && retryAt > 0L) {
            blocked(level, path, 29);
            return true;
        }
        // Another claimant holds the entrance: wait with code 28 for 20 ticks, without the retry
        // timer, so this wait never stops the path itself.
        if (!EntranceTraffic.claim(level, candidate, state, mob)) {
            status = 28;
            until = now + 20L;
            retryAt = 0L;
            hold(path);
            return true;
        }
        releaseMotion();
        status = 0;
        retryAt = 0L;
        // 0.0004 is 0.02 squared, so moving under 0.02 blocks since the previous call counts as
        // stalled.
        if (lastPosition != null && lastPosition.distanceToSqr(mob.position()) < 0.0004) stalled++;
        else stalled = 0;
        lastPosition = mob.position();
        if (stalled >= 40) {
            blocked(level, path, 29);
            return true;
        }
        return false;
    }

    /**
     * Matches a node in the same x and z column, within one block vertically, among the next four
     * nodes.
     */
    private boolean routeUses(Path path, BlockPos pos) {
        for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 4); i++) {
            Node node = path.getNode(i);
            if (node.x == pos.getX() && node.z == pos.getZ() && Math.abs(node.y - pos.getY()) <= 1) return true;
        }
        return false;
    }

    /**
     * Applies only to an unpaused FOLLOW companion more than 3 blocks from a living owner. It
     * scans the 5×5 foot-level layer for a closed door or gate with the owner on the opposite
     * side, using the same sign test as the hostile check, that the owner cannot use. The first
     * match sets code 29 for 40 ticks.
     */
    private void noticeClosedEntrance(ServerLevel level) {
        Player player = mob.ownerPlayer();
        if (mob.isPaused() || mob.order() != CompanionOrder.FOLLOW || player == null || !player.isAlive() ||
                mob.distanceToSqr(player) <= 9.0) return;
        BlockPos feet = mob.blockPosition();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos pos = feet.offset(x, 0, z);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (!(state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock) ||
                        CompanionEntrances.open(state)) continue;
                Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
                double there = facing.getAxis() == Direction.Axis.X
                        ? player.getX() - pos.getX() - 0.5
                        : player.getZ() - pos.getZ() - 0.5;
                if (EntranceTraffic.side(state, pos, mob) * there < -0.1 &&
                        !CompanionEntrances.usable(level, CompanionEntrances.owner(level, mob), pos, state)) {
                    status = 29;
                    until = level.getGameTime() + 40L;
                    return;
                }
            }
        }
    }

    /**
     * Casts a collider ray to the enemy's eyes from 0.8 above the base, pushed 0.65 blocks along
     * the facing axis toward the enemy's side, with an offset of 0 taking the positive side. A
     * miss means a clear line of sight.
     */
    private boolean visibleBeyond(ServerLevel level, BlockPos pos, BlockState state, Mob enemy) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        double offset = facing.getAxis() == Direction.Axis.X
                ? enemy.getX() - pos.getX() - 0.5
                : enemy.getZ() - pos.getZ() - 0.5;
        Vec3 normal = facing.getAxis() == Direction.Axis.X ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        Vec3 start = pos.getBottomCenter().add(0.0, 0.8, 0.0).add(normal.scale(Math.copySign(0.65, offset)));
        return level.clip(new ClipContext(
                start,
                enemy.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mob
        )).getType() == HitResult.Type.MISS;
    }
}

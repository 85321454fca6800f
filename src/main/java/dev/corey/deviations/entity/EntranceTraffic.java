/*
 * Coordinates companions through facing entrances using a per-level table of turns keyed by
 * position. The table sits in a WeakHashMap, so a level's table can be collected with the level.
 * claim is called repeatedly: it prunes stale turns and waiters, revokes a holder that left,
 * crossed, timed out or stopped beside the entrance, and hands the turn to the earliest waiter.
 * release removes a companion from every queue.
 */
package dev.corey.deviations.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class EntranceTraffic {
    private static final Map<ServerLevel, LinkedHashMap<BlockPos, Turn>> LEVELS = new WeakHashMap<>();

    private static final class Turn {
        UUID holder;
        double side;
        long expires;
        final LinkedHashMap<UUID, Long> waiting = new LinkedHashMap<>();
    }

    /**
     * Signed offset of the companion from the block centre along the facing axis. Its sign tells
     * which side of the entrance the companion is on.
     */
    static double side(BlockState state, BlockPos pos, DeviationEntity mob) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        return facing.getAxis() == Direction.Axis.X
            ? mob.getX() - pos.getX() - .5
            : mob.getZ() - pos.getZ() - .5;
    }

    // Grants one companion at a time the right to pass an entrance; others queue in arrival order
    static boolean claim(ServerLevel level, BlockPos pos, BlockState state, DeviationEntity mob) {
        long now = level.getGameTime();
        var turns = LEVELS.computeIfAbsent(level, key -> new LinkedHashMap<>());
        // A turn is dropped only after it has expired and no waiter has checked in during the last
        // 20 ticks. At most 128 positions are tracked per level, and new ones past that are
        // refused.
        turns.entrySet().removeIf(entry ->
            entry.getValue().expires < now && entry.getValue().waiting.values().stream().noneMatch(tick -> tick >= now - 20L));
        if (!turns.containsKey(pos) && turns.size() >= 128) return false;
        var turn = turns.computeIfAbsent(pos, key -> new Turn());
        // Waiters that have not called claim within 20 ticks, or that are missing, dead or without
        // AI, leave the queue.
        turn.waiting.entrySet().removeIf(entry ->
            entry.getValue() < now - 20L || !(level.getEntity(entry.getKey()) instanceof DeviationEntity c)
                || !c.isAlive() || c.isNoAi());
        if (turn.holder != null) {
            Entity current = level.getEntity(turn.holder);
            // The holder loses the turn if it is missing, out of time, more than 4 blocks away,
            // more than 0.9 past the centre on the side opposite its recorded side, or idle more
            // than 1.2 blocks from the centre.
            if (!(current instanceof DeviationEntity c) || !c.isAlive() || c.isNoAi()
                || now >= turn.expires || c.distanceToSqr(Vec3.atBottomCenterOf(pos)) > 16
                || side(state, pos, c) * turn.side < -.9
                || c.getNavigation().isDone()
                && Math.abs(side(state, pos, c)) > 1.2) {
                turn.holder = null;
            }
        }
        if (turn.holder != null && turn.holder.equals(mob.getUUID())) return true;
        // A queue holds at most 16 companions, and a newcomer beyond that is refused without being
        // queued.
        if (!turn.waiting.containsKey(mob.getUUID()) && turn.waiting.size() >= 16) return false;
        turn.waiting.put(mob.getUUID(), now);
        // Re-putting an existing key keeps its place in the LinkedHashMap, so the timestamp
        // refreshes without losing queue order.
        if (turn.holder != null || !turn.waiting.keySet().iterator().next().equals(mob.getUUID())) return false;
        turn.waiting.remove(mob.getUUID());
        turn.holder = mob.getUUID();
        turn.expires = now + 80L;
        double side = side(state, pos, mob);
        // Within 0.1 of the centre, the side is taken from the path's end node, or set to 1
        // without a path, so turn.side still ends as +1 or -1.
        if (Math.abs(side) < .1) {
            var path = mob.getNavigation().getPath();
            var end = path == null ? null : path.getEndNode();
            side = end == null ? 1 : state.getValue(HorizontalDirectionalBlock.FACING).getAxis() == Direction.Axis.X
                ? pos.getX() - end.x : pos.getZ() - end.z;
        }
        turn.side = Math.copySign(1, side);
        return true;
    }

    static void release(ServerLevel level, UUID id) {
        var turns = LEVELS.get(level);
        if (turns == null) return;
        for (var turn : turns.values()) {
            turn.waiting.remove(id);
            if (id.equals(turn.holder)) {
                turn.holder = null;
                // The 20-tick expiry lets the empty turn stay briefly before the pruning in claim
                // can remove it.
                turn.expires = level.getGameTime() + 20L;
            }
        }
    }
}

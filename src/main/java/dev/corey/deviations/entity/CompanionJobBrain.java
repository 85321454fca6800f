/*
 * Keeps a companion's work-target bookkeeping. It hands out short leases on block positions,
 * shared by every companion in a level. It remembers targets it gave up on, with a snapshot of the
 * nearby blocks, and watches travel toward a work destination or home for lack of progress.
 * Callers check and take a target through available and claim, call travel each tick while moving,
 * and end the attempt with arrived, fail or release. Lease maps are static per level, so all
 * instances see each other's claims, and a short-lived notice code readable through status records
 * why the last attempt stopped.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class CompanionJobBrain {
    /**
     * A claim on one position by one worker, valid until the given game time.
     */
    private record Lease(UUID worker, long until) {}
    /**
     * A target that failed, blocked until the given game time unless a recorded block state
     * changes; checked holds when the terrain was last compared and starts at MIN_VALUE to force
     * the first comparison.
     */
    private static final class Failure {
        final long until;
        final Map<BlockPos, BlockState> terrain;
        long checked = Long.MIN_VALUE;
        Failure(long until, Map<BlockPos, BlockState> terrain) {
            this.until = until;
            this.terrain = terrain;
        }
    }
    private static final Map<ServerLevel, Long> CLEANED = new WeakHashMap<>();
    /**
     * Per-level lease maps shared by all instances; weak keys let an unloaded level drop its map,
     * and CLEANED holds each level's last prune time.
     */
    private static final Map<ServerLevel, Map<BlockPos, Lease>> LEASES = new WeakHashMap<>();
    private final DeviationEntity folk;
    /**
     * Insertion-ordered so the oldest failure is evicted first when the cap is reached.
     */
    private final LinkedHashMap<BlockPos, Failure> failures = new LinkedHashMap<>();
    private BlockPos claimed;
    private BlockPos goal;
    private Vec3 checkpoint;
    private long sampled;
    private long noticeUntil;
    private int stalls;
    private int notice;
    private int emptySearches;
    /**
     * Separate trackers for work travel and the home return, so resetting one leaves the other
     * untouched.
     */
    private final CompanionTravelProgress workProgress = new CompanionTravelProgress();
    private final CompanionTravelProgress returnProgress = new CompanionTravelProgress();
    private BlockPos returnHome;
    private Vec3 returnCheckpoint;
    private long returnSample;
    private int returnCursor;

    /**
     * Successive calls return 20, 40, 80, then 100 ticks each time, because the counter stops at 3
     * and 20 << 3 = 160 is capped at 100. A successful claim or reset sets the counter back to 0.
     */
    public int emptySearchDelay() {
        int delay = Math.min(100, 20 << emptySearches);
        emptySearches = Math.min(3, emptySearches + 1);
        return delay;
    }
    public CompanionJobBrain(DeviationEntity folk) { this.folk = folk; }

    /**
     * Prunes dead or expired leases at most once every 20 ticks per level; the default of -100
     * makes the first call for a level prune at once.
     */
    private Map<BlockPos, Lease> leases(ServerLevel level) {
        var map = LEASES.computeIfAbsent(level, k -> new HashMap<>());
        if (level.getGameTime() - CLEANED.getOrDefault(level, -100L) >= 20L) {
            map.entrySet().removeIf(e -> !live(level, e.getValue()));
            CLEANED.put(level, level.getGameTime());
        }
        return map;
    }

    /**
     * A lease counts only while unexpired and while its worker is a living, present
     * DeviationEntity with AI on, not paused or resting, and ordered to WORK; any other worker
     * state frees the position early.
     */
    private static boolean live(ServerLevel level, Lease lease) {
        Entity worker = level.getEntity(lease.worker());
        return lease.until() > level.getGameTime() && worker instanceof DeviationEntity f
                && f.isAlive() && !f.isRemoved() && !f.isNoAi() && !f.isPaused() && !f.isResting() && f.order() == CompanionOrder.WORK;
    }

    /**
     * Refuses a null position, one in an unloaded chunk, one still inside a failure window with
     * unchanged terrain, or one under another worker's live lease; this entity's own lease never
     * blocks it.
     */
    public boolean available(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.hasChunkAt(pos)) return false;
        var f = failures.get(pos);
        if (f != null) {
            boolean changed = false;
            // Terrain is compared at most once per 20 ticks, so between checks changed stays false
            // and the failure keeps blocking; only loaded snapshot positions are compared.
            if (f.checked == Long.MIN_VALUE || level.getGameTime() - f.checked >= 20L) {
                f.checked = level.getGameTime();
                changed = f.terrain.entrySet().stream().anyMatch(e -> level.hasChunkAt(e.getKey()) && !level.getBlockState(e.getKey()).equals(e.getValue()));
            }
            if (level.getGameTime() < f.until && !changed) {
                notice(32); return false;
            }
            // Reached once the window has expired or the surroundings changed, so the target
            // becomes eligible again.
            failures.remove(pos);
        }
        var lease = leases(level).get(pos);
        if (lease != null && !lease.worker().equals(folk.getUUID()) && live(level, lease)) {
            notice(33); return false;
        }
        return true;
    }

    public boolean claim(ServerLevel level, BlockPos pos) {
        if (!available(level, pos)) return false;
        // Switching to a different target drops the old lease and travel state first; reclaiming
        // the same target keeps them.
        if (!pos.equals(claimed)) { release(); notice = 0; }
        Map<BlockPos, Lease> map = leases(level);
        // The shared map is capped at 2048 entries: new positions are refused when it is full,
        // while an existing entry can still be renewed.
        if (map.size() >= 2048 && !map.containsKey(pos)) return false;
        emptySearches = 0;
        claimed = pos.immutable();
        // Each claim renews the lease to 100 ticks ahead, and travel claims on every call, so a
        // lease lapses only once the worker stops calling.
        map.put(claimed, new Lease(folk.getUUID(), level.getGameTime() + 100L));
        return true;
    }

    public void release() {
        if (claimed != null && folk.level() instanceof ServerLevel level) {
            // Reads the map directly instead of through leases, and removes the entry only if this
            // entity owns it, so another worker's claim survives.
            var map = LEASES.get(level);
            if (map != null) {
                var l = map.get(claimed);
                if (l != null && l.worker().equals(folk.getUUID())) map.remove(claimed);
            }
        }
        claimed = null; goal = null; checkpoint = null; stalls = 0; workProgress.clear();
    }

    public void reset() {
        // Unlike release, also forgets failures, the search backoff and all home-return tracking.
        release(); emptySearches = 0; failures.clear(); notice = 0; returnHome = null; returnCheckpoint = null; returnCursor = 0; returnProgress.clear();
    }

    /**
     * Records the target as failed for 400 ticks, with the block states to watch: 3x3x3 cubes
     * around the target, the current goal and this entity, plus a column of three blocks at each
     * of the next 24 path nodes.
     */
    public void fail(ServerLevel level, BlockPos target) {
        if (target == null) return;
        var terrain = new LinkedHashMap<BlockPos, BlockState>();
        snapshot(level, target, terrain);
        if (goal != null) snapshot(level, goal, terrain);
        var path = folk.getNavigation().getPath();
        if (path != null) for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 24); i++) {
            BlockPos p = path.getNode(i).asBlockPos();
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos q = p.above(dy);
                if (level.hasChunkAt(q)) terrain.put(q.immutable(), level.getBlockState(q));
            }
        }
        snapshot(level, folk.blockPosition(), terrain);
        // Evicts in first-insertion order down to 96 failures; re-failing a known target replaces
        // its record but keeps its place in that order.
        failures.put(target.immutable(), new Failure(level.getGameTime() + 400L, terrain));
        while (failures.size() > 96) failures.remove(failures.keySet().iterator().next());
        release();
        folk.getNavigation().stop();
        // Setting the wanted position to the current spot with speed 0 halts leftover movement
        // after the path is cleared.
        folk.getMoveControl().setWantedPosition(folk.getX(), folk.getY(), folk.getZ(), 0);
        notice(32);
    }

    private static void snapshot(ServerLevel level, BlockPos center, Map<BlockPos, BlockState> out) {
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
            if (level.hasChunkAt(p)) out.put(p.immutable(), level.getBlockState(p));
        }
    }

    /** 0 moving · 1 stalled · 2 blocked */
    public int travel(ServerLevel level, BlockPos target, BlockPos destination, boolean queued) {
        // A target that can't be claimed reports 2 at once, and a new destination starts a fresh
        // 40-tick sampling window and reports 0.
        if (!claim(level, target)) return 2;
        if (!Objects.equals(goal, destination)) {
            goal = destination.immutable();
            checkpoint = folk.position();
            sampled = level.getGameTime();
            workProgress.reset(folk, Vec3.atBottomCenterOf(destination));
            return 0;
        }
        // While queued or off the ground the window restarts, so waiting or falling never counts
        // as a stall.
        if (queued || !folk.onGround()) {
            checkpoint = folk.position();
            sampled = level.getGameTime();
            workProgress.reset(folk, Vec3.atBottomCenterOf(destination));
            return 0;
        }
        workProgress.observe(folk, Vec3.atBottomCenterOf(destination));
        // Progress is judged every 40 ticks; each window without progress stops navigation and
        // returns 1, and the third in a row calls fail and returns 2, so a stuck worker on the
        // ground gives up after about 120 ticks.
        if (level.getGameTime() - sampled < 40L) return 0;
        sampled = level.getGameTime();
        checkpoint = folk.position();
        if (workProgress.consume()) { stalls = 0; return 0; }
        if (++stalls >= 3) { fail(level, target); return 2; }
        folk.getNavigation().stop();
        notice(34);
        return 1;
    }

    public void homeArrived() { returnHome = null; returnCheckpoint = null; returnCursor = 0; returnSample = 0; returnProgress.clear(); }

    public void arrived() { goal = null; checkpoint = null; stalls = 0; notice = 0; workProgress.clear(); homeArrived(); }

    /**
     * True after at least one stalled window; progress, release or arrival clear it.
     */
    public boolean needsApproach() { return stalls > 0; }

    /**
     * The code stays visible through status for 80 ticks, after which status reports 0.
     */
    public void notice(int code) {
        notice = code;
        noticeUntil = folk.level().getGameTime() + 80L;
    }

    public int status() { return folk.level().getGameTime() < noticeUntil ? notice : 0; }

    /**
     * Due once there is cargo and either the load reaches the threshold or energy is 12 or less;
     * the threshold is 64 for a miner with talent 4 and 32 otherwise, so 40 items trigger delivery
     * only for others.
     */
    public boolean shouldDeliver() {
        return folk.cargoCount() > 0 && (folk.cargoCount() >= (folk.isMiner() && folk.hasTalent(4) ? 64 : 32) || folk.getEnergy() <= 12);
    }

    /**
     * Aims for a standing spot within squared distance 7 of the home's centre, about 2.6 blocks,
     * and counts as arrived only when on the ground in that range at a safe point. Each 40-tick
     * window without progress advances returnCursor, which rotates which ranked spots are tried.
     */
    public void navigateHome(ServerLevel level, double speed) {
        BlockPos home = folk.home();
        if (home == null || !level.hasChunkAt(home)) return;
        if (folk.onGround() && folk.distanceToSqr(Vec3.atCenterOf(home)) <= 7.0 && folk.safetyRoutes().safePoint(level, folk.position())) {
            homeArrived(); folk.safetyRoutes().clearMotion(); return;
        }
        if (!home.equals(returnHome)) {
            returnHome = home; returnCheckpoint = folk.position(); returnSample = level.getGameTime(); returnCursor = 0;
            returnProgress.reset(folk, Vec3.atCenterOf(home));
        }
        // Waiting at the entrance or being airborne restarts the window instead of counting as a
        // stall.
        if (folk.waitingAtEntrance() || !folk.onGround()) {
            returnSample = level.getGameTime();
            returnProgress.reset(folk, Vec3.atCenterOf(home));
        } else returnProgress.observe(folk, Vec3.atCenterOf(home));
        if (level.getGameTime() - returnSample >= 40L) {
            if (!returnProgress.consume()) { returnCursor++; folk.getNavigation().stop(); notice(38); }
            else returnCursor = 0;
            returnCheckpoint = folk.position();
            returnSample = level.getGameTime();
        }
        var current = folk.getNavigation().getPath();
        // A safe path that already ends near home is kept with only its speed updated, avoiding a
        // new path every tick.
        if (current != null && !current.isDone() && folk.safeJobPath(level, current)) {
            Vec3 end = folk.jobGroundPoint(level, current.getTarget());
            if (end != null && end.distanceToSqr(Vec3.atCenterOf(home)) <= 7.0) {
                folk.getNavigation().setSpeedModifier(speed);
                return;
            }
        }
        // Candidates are the 125 positions within 2 blocks of home on each axis whose ground point
        // lies within that same squared distance of 7.
        var spots = new ArrayList<BlockPos>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -2; y <= 2; y++) {
            var p = home.offset(x, y, z); Vec3 point = folk.jobGroundPoint(level, p);
            if (point != null && point.distanceToSqr(Vec3.atCenterOf(home)) <= 7.0) spots.add(p);
        }
        spots.sort(Comparator.comparingDouble(this::routeScore));
        // Tries up to three spots starting at returnCursor, wrapping with floorMod: with five
        // spots and a cursor of 4 the tries are indices 4, 0 and 1. The first path passing
        // safeJobPath is taken.
        for (int i = 0; i < Math.min(3, spots.size()); i++) {
            BlockPos spot = spots.get(Math.floorMod(returnCursor + i, spots.size()));
            Path path = folk.getNavigation() instanceof CompanionNavigation navigation
                    ? navigation.createTravelPath(spot) : folk.getNavigation().createPath(spot, 0);
            if (folk.safeJobPath(level, path)) { folk.getNavigation().moveTo(path, speed); return; }
        }
        // When none is safe the cursor skips past the three tried spots and the entity holds
        // still.
        returnCursor += 3;
        folk.getNavigation().stop();
        folk.getMoveControl().setWantedPosition(folk.getX(), folk.getY(), folk.getZ(), 0);
        notice(38);
    }

    /**
     * Adds 4 per block of height difference to the squared distance, favouring level spots: from a
     * block's centre, a spot 3 blocks away on the same level scores 9, one 2 blocks straight above
     * scores 4 + 8 = 12.
     */
    public double routeScore(BlockPos p) {
        return folk.distanceToSqr(Vec3.atBottomCenterOf(p)) + Math.abs(p.getY() - folk.getY()) * 4;
    }
}

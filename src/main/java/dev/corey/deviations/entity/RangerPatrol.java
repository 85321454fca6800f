/*
 * Drives a ranger fox around a looping list of up to eight player-marked stops near its home,
 * pausing at each one before moving on. Route edits all drop in-progress travel state through
 * interrupt. Each server tick, tick chooses the current stop and skips stops that are temporarily
 * blocked. It then checks safety, measures progress in 40-tick windows, and either steers the fox
 * straight in, keeps a valid navigation path, or plans a new path that the fox must first turn to
 * face. Only the route, the index and the enabled flag are saved.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Owns a ranger's bounded ordered route and safe movement state. */
public final class RangerPatrol {
    public static final int MAX_STOPS = 8;
    public static final int RANGE = 32;
    private final DeviationEntity fox;
    private final ArrayList<BlockPos> stops = new ArrayList<>();
    /**
     * Game time until which each stop index is skipped; it is indexed like stops, whose size never
     * exceeds MAX_STOPS.
     */
    private final long[] blockedUntil = new long[MAX_STOPS];
    private boolean enabled;
    private int index;
    private int watchTicks;
    private int stalls;
    /**
     * Status code reported by activity; tick and interrupt set it to 80, 81 or 82.
     */
    private int status = 80;
    private long sampled;
    private long nextPathAt;
    private Vec3 checkpoint;
    private final CompanionTravelProgress travel = new CompanionTravelProgress();
    /**
     * A newly planned path, held back until the fox has turned toward its first node.
     */
    private Path pendingRoute;

    public RangerPatrol(DeviationEntity fox) { this.fox = fox; }
    public List<BlockPos> stops() { return List.copyOf(stops); }
    public boolean enabled() { return enabled; }
    public boolean active() {
        return enabled && fox.order() == CompanionOrder.WORK
                && fox.secondaryMode() != SecondaryWorkMode.SECONDARY;
    }
    public int index() { return index; }
    public int activity() {
        // Fewer than two stops always reports 83, whatever status holds.
        return stops.size() < 2 ? 83 : status;
    }
    public BlockPos nextStop() {
        // floorMod keeps a stale index within bounds; an empty route yields BlockPos.ZERO.
        return stops.isEmpty() ? BlockPos.ZERO : stops.get(Math.floorMod(index, stops.size()));
    }
    public boolean inRange(BlockPos p) {
        // A home is required. The stop must be within 16 blocks vertically and within 32 blocks
        // straight-line: 30 across and 10 up (distSqr 1000) passes, while 20 up fails.
        return fox.home() != null && Math.abs((long) p.getY() - fox.home().getY()) <= RANGE / 2L
                && p.distSqr(fox.home()) <= RANGE * (double) RANGE;
    }

    public String addStop(Player owner) {
        // Checks run in order, and the first one that fails returns its message without changing
        // the route.
        if (!(fox.level() instanceof ServerLevel level) || !fox.canManage(owner) || !owner.onGround())
            return "Stand on safe solid ground to mark a stop.";
        if (stops.size() >= MAX_STOPS) return "This patrol already has eight stops.";
        BlockPos pos = owner.blockPosition();
        Vec3 point = fox.jobGroundPoint(level, pos);
        if (!inRange(pos)) return "Keep patrol stops within 32 blocks of the Bondstone.";
        // The owner must stand within 0.35 blocks of the computed ground point, which rejects
        // marking from a position above it.
        if (point == null || !fox.safetyRoutes().safePoint(level, point)
                || Math.abs(owner.getY() - point.y) > 0.35) return "Choose a dry, clear, supported patrol stop.";
        if (stops.contains(pos)) return "That patrol stop is already marked.";
        stops.add(pos.immutable());
        interrupt();
        return "Patrol stop " + stops.size() + " marked at " + pos.getX() + ", "
                + pos.getY() + ", " + pos.getZ() + ".";
    }

    public void enable(boolean value) {
        // Enabling with fewer than two stops leaves the patrol off; every toggle also clears the
        // block timers and current motion.
        enabled = value && stops.size() >= 2;
        Arrays.fill(blockedUntil, 0);
        interrupt();
        fox.safetyRoutes().clearMotion();
    }

    public void removeLast() {
        if (!stops.isEmpty()) stops.removeLast();
        // The index wraps onto the shorter list: with three stops, index 2 becomes 0 after one is
        // removed.
        index = stops.isEmpty() ? 0 : Math.floorMod(index, stops.size());
        if (stops.size() < 2) enabled = false;
        Arrays.fill(blockedUntil, 0);
        interrupt();
        fox.safetyRoutes().clearMotion();
    }

    public void clearRoute() {
        stops.clear();
        index = 0;
        enabled = false;
        Arrays.fill(blockedUntil, 0);
        interrupt();
        fox.safetyRoutes().clearMotion();
    }

    /**
     * Resets progress and any pending path but keeps the index, so the fox resumes toward the same
     * stop.
     */
    public void interrupt() {
        stalls = 0;
        watchTicks = 0;
        checkpoint = null;
        pendingRoute = null;
        travel.clear();
        status = 80;
    }

    private void next() {
        // Reached only after tick has confirmed at least two stops, so the modulo never divides by
        // zero.
        index = (index + 1) % stops.size();
        stalls = 0;
        watchTicks = 0;
        checkpoint = null;
        pendingRoute = null;
        travel.clear();
    }

    private void blocked(ServerLevel level) {
        // The stop is skipped for 100 ticks, then the patrol advances and reports 82.
        blockedUntil[index] = level.getGameTime() + 100;
        fox.safetyRoutes().clearMotion();
        next();
        status = 82;
    }

    public void tick(ServerLevel level) {
        if (!active() || !fox.isAlive() || fox.isNoAi() || fox.isPaused() || fox.isResting()
                || fox.getEnergy() <= 0) return;
        if (stops.size() < 2) {
            status = 83;
            fox.safetyRoutes().clearMotion();
            return;
        }
        // Each stop is passed over at most once; if every stop is blocked, the loop ends on a
        // blocked index and the check below idles the fox.
        for (int i = 0; i < stops.size() && blockedUntil[index] > level.getGameTime(); i++) next();
        if (blockedUntil[index] > level.getGameTime()) {
            status = 82;
            fox.safetyRoutes().clearMotion();
            return;
        }
        BlockPos destination = nextStop();
        if (!inRange(destination) || !level.hasChunkAt(destination)) {
            blocked(level);
            return;
        }
        Vec3 point = fox.jobGroundPoint(level, destination);
        if (point == null || !fox.safetyRoutes().safePoint(level, point)) {
            blocked(level);
            return;
        }
        // 0.16 is 0.4 squared. Standing on the ground within 0.4 blocks counts as arrival, and
        // after 30 such ticks the fox moves on.
        if (fox.onGround() && fox.distanceToSqr(point) <= 0.16) {
            fox.safetyRoutes().clearMotion();
            status = 81;
            if (++watchTicks >= 30) next();
            return;
        }
        status = 80;
        // While airborne or waiting at an entrance, sampling restarts so these ticks cannot count
        // as stalls.
        if (fox.waitingAtEntrance() || !fox.onGround()) {
            checkpoint = fox.position();
            sampled = level.getGameTime();
            travel.reset(fox, point);
            return;
        }
        if (checkpoint == null) {
            checkpoint = fox.position();
            sampled = level.getGameTime();
            travel.reset(fox, point);
        } else travel.observe(fox, point);
        // Every 40 ticks the travel tracker reports whether progress was made; three windows in a
        // row without progress (about 120 ticks) block the stop.
        if (level.getGameTime() - sampled >= 40L) {
            if (!travel.consume()) stalls++;
            else stalls = 0;
            checkpoint = fox.position();
            sampled = level.getGameTime();
            if (stalls >= 3) {
                blocked(level);
                return;
            }
        }
        if (pendingRoute != null) {
            if (!pendingRoute.getTarget().equals(destination) || !fox.safeJobPath(level, pendingRoute)) {
                pendingRoute = null;
            } else {
                // Nodes already within 0.4 blocks are skipped, so the turn aims at the first node
                // still ahead.
                while (!pendingRoute.isDone() && fox.distanceToSqr(pendingRoute.getNextEntityPos(fox)) < 0.16)
                    pendingRoute.advance();
                if (pendingRoute.isDone()) {
                    pendingRoute = null;
                    return;
                }
                Vec3 first = pendingRoute.getNextEntityPos(fox);
                // atan2 gives the heading in the x-z plane; subtracting 90 turns it into Minecraft
                // yaw.
                float wanted = (float) Math.toDegrees(Math.atan2(first.z - fox.getZ(), first.x - fox.getX())) - 90.0f;
                fox.safetyRoutes().clearMotion();
                // Turning is capped at 9 degrees per tick, and the path goes to navigation only
                // once the remaining error is at most 30 degrees, so a half-turn takes about 17
                // ticks.
                float yaw = Mth.approachDegrees(fox.getYRot(), wanted, 9.0f);
                fox.setYRot(yaw);
                fox.setYBodyRot(yaw);
                fox.setYHeadRot(yaw);
                if (Math.abs(Mth.wrapDegrees(wanted - yaw)) > 30.0f) return;
                fox.getNavigation().moveTo(pendingRoute, 1.0);
                pendingRoute = null;
                return;
            }
        }
        // Within 1.5 blocks (2.25 squared), the fox steers straight in, but only if four evenly
        // spaced points on the line all pass safePoint.
        if (fox.distanceToSqr(point) < 2.25) {
            boolean safe = true;
            for (int i = 1; i <= 4; ++i) safe &= fox.safetyRoutes().safePoint(
                    level, fox.position().lerp(point, i / 4.0));
            if (safe) {
                CompanionArrival.steer(fox, point, 0.60);
                return;
            }
        }
        Path route = fox.getNavigation().getPath();
        // An unfinished, safe navigation path to this stop is kept; any other unfinished path is
        // cleared before replanning.
        if (route != null && !route.isDone() && route.getTarget().equals(destination)
                && fox.safeJobPath(level, route)) return;
        if (route != null && !route.isDone()) fox.safetyRoutes().clearMotion();
        if (level.getGameTime() < nextPathAt) return;
        // Replanning is throttled to once every 20 ticks, and an unsafe new path blocks the stop
        // instead of being retried.
        nextPathAt = level.getGameTime() + 20L;
        Path path = fox.getNavigation() instanceof CompanionNavigation navigation
                ? navigation.createTravelPath(destination)
                : fox.getNavigation().createPath(destination, 0);
        if (fox.safeJobPath(level, path)) pendingRoute = path;
        else blocked(level);
    }

    public void save(ValueOutput out) {
        out.store("Stops", BlockPos.CODEC.listOf(), stops);
        out.putBoolean("Enabled", enabled);
        out.putInt("Next", index);
    }

    public void load(ValueInput in) {
        stops.clear();
        // Loaded stops are checked again: entries beyond the limit, out of range or duplicated are
        // dropped, and the index and enabled flag are then fitted to the list that remains.
        for (BlockPos p : in.read("Stops", BlockPos.CODEC.listOf()).orElse(List.of()))
            if (stops.size() < MAX_STOPS && inRange(p) && !stops.contains(p))
                stops.add(p.immutable());
        index = stops.isEmpty() ? 0 : Math.floorMod(in.getIntOr("Next", 0), stops.size());
        enabled = in.getBooleanOr("Enabled", false) && stops.size() >= 2;
        Arrays.fill(blockedUntil, 0);
        nextPathAt = 0;
        interrupt();
    }
}

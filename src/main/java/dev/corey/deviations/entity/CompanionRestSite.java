/*
 * Picks and reserves a sheltered rest spot near a companion's home and steers the companion to it.
 * Each scan of the area around the home finds standable cells that are roofed, enclosed or on rest
 * mats, plus the doors and gates beside them, and the result is cached per level. Static per-level
 * maps hold spot reservations and, for each home, the one companion allowed through the doors.
 * navigate and navigateIdle first ask entryAllowed, then keep or claim a spot and path to it.
 * ready reports arrival, and activity turns the queued and blocked flags into a code.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.RestMatBlock;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds and approaches roofed shelter before resting. */
public final class CompanionRestSite {
	/**
	 * scanned is the game time of the scan, spots are standable cells, and entrances are door or
	 * gate positions next to any spot.
	 */
	private record Room(long scanned, List<BlockPos> spots, List<BlockPos> entrances) {}
	/**
	 * A reservation held by one companion until the given game tick.
	 */
	private record Seat(UUID worker, long until) {}
	/**
	 * Insertion-ordered per anchor, so the first-inserted anchors are evicted first once the cache
	 * passes 128.
	 */
	private static final Map<ServerLevel, LinkedHashMap<BlockPos, Room>> ROOMS = new WeakHashMap<>();
	/**
	 * Spot reservations shared by every companion in the level, keyed by spot.
	 */
	private static final Map<ServerLevel, Map<BlockPos, Seat>> SEATS = new WeakHashMap<>();
	/**
	 * Keyed by home anchor, with at most one companion holding the turn to walk through that
	 * home's entrances.
	 */
	private static final Map<ServerLevel, Map<BlockPos, Seat>> ENTRIES = new WeakHashMap<>();
	private final DeviationEntity folk;
	/**
	 * target is the claimed spot and home is the anchor last scanned; room() resets the cursors
	 * and retry ticks when home changes, and the cursors rotate through ranked candidates between
	 * attempts.
	 */
	private BlockPos target; private BlockPos home; private long retryAt; private long matRetryAt; private int cursor; private int matCursor;
	/**
	 * blocked is set when no safe path to any spot exists, and queued when entry is denied;
	 * activity reads both.
	 */
	private boolean blocked; private boolean queued;
	public CompanionRestSite(DeviationEntity folk) { this.folk = folk; }

	/**
	 * A cell is standable when its chunks are loaded, feet and head are passable with no door at
	 * feet or head and no gate at feet, neither holds fluid, and the block below has collision.
	 */
	private static boolean cell(ServerLevel l, BlockPos p) {
		if (!l.hasChunkAt(p) || !l.hasChunkAt(p.above()) || !l.hasChunkAt(p.below())) return false; BlockState b = l.getBlockState(p), head = l.getBlockState(p.above());
		// Never stand on top of a mat.
		if (l.getBlockState(p.below()).getBlock() instanceof RestMatBlock) return false;
		// A mat counts as open floor only where it can survive.
		boolean mat = b.getBlock() instanceof RestMatBlock; if (mat && !b.canSurvive(l, p)) return false;
		return !(b.getBlock() instanceof DoorBlock) && !(b.getBlock() instanceof FenceGateBlock) && !(head.getBlock() instanceof DoorBlock)
			&& (mat || b.getCollisionShape(l, p).isEmpty()) && head.getCollisionShape(l, p.above()).isEmpty() && b.getFluidState().isEmpty() && head.getFluidState().isEmpty()
			&& !l.getBlockState(p.below()).getCollisionShape(l, p.below()).isEmpty();
	}

	/**
	 * Looks 2 to 12 blocks up for the first solid block that is not leaves, so a leaf canopy never
	 * counts as a roof; an unloaded chunk on the way gives false.
	 */
	private static boolean roof(ServerLevel l, BlockPos p) {
		for (int dy = 2; dy <= 12; dy++) {
			BlockPos q = p.above(dy);
			if (!l.hasChunkAt(q)) return false; BlockState b = l.getBlockState(q);
			if (!(b.getBlock() instanceof LeavesBlock) && !b.getCollisionShape(l, q).isEmpty()) return true;
		}
		return false;
	}

	// Floor cells beside the anchor that form a closed area within the search bounds.
	private static Set<BlockPos> enclosedFloor(ServerLevel l, BlockPos anchor) {
		// seen spans all four flood fills so a region already reached from an earlier side is not
		// filled again.
		LinkedHashSet<BlockPos> out = new LinkedHashSet<>(); HashSet<BlockPos> seen = new HashSet<>();
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos start = anchor.relative(side); if (seen.contains(start) || !cell(l, start)) continue;
			LinkedHashSet<BlockPos> found = new LinkedHashSet<>(); ArrayDeque<BlockPos> work = new ArrayDeque<>();
			found.add(start); work.add(start); boolean enclosed = true;
			// The fill stops as soon as more than 169 cells are found, and such an area is then
			// rejected.
			while (!work.isEmpty() && found.size() <= 169) {
				BlockPos p = work.removeFirst(); seen.add(p);
				// Reaching 6 or more blocks from the anchor on X or Z means the area leaks; with
				// the anchor at x=100, a cell at x=106 ends this fill.
				if (Math.abs(p.getX() - anchor.getX()) >= 6 || Math.abs(p.getZ() - anchor.getZ()) >= 6) { enclosed = false; break; }
				for (Direction d : Direction.Plane.HORIZONTAL) {
					BlockPos n = p.relative(d);
					// An unloaded neighbour cannot be shown to be a wall, so it counts as an
					// opening.
					if (!l.hasChunkAt(n) || !l.hasChunkAt(n.above()) || !l.hasChunkAt(n.below())) { enclosed = false; continue; }
					if (cell(l, n)) { if (found.add(n)) work.add(n); continue; }
					BlockState b = l.getBlockState(n), head = l.getBlockState(n.above());
					// A neighbour that is not standable still counts as a wall if it is solid at
					// feet or head, or is a door or gate, but any fluid, or open air at both
					// heights (such as a drop), marks the area open.
					if (!b.getFluidState().isEmpty() || !head.getFluidState().isEmpty() || (b.getCollisionShape(l, n).isEmpty()
						&& head.getCollisionShape(l, n.above()).isEmpty() && !(b.getBlock() instanceof DoorBlock) && !(b.getBlock() instanceof FenceGateBlock))) enclosed = false;
				}
			}
			// An area is kept only when it was fully explored, stayed inside the bounds and found
			// no opening.
			if (enclosed && work.isEmpty() && found.size() <= 169) out.addAll(found);
		}
		return out;
	}

	private Room room(ServerLevel l) {
		// With no home the empty room is returned without being cached.
		BlockPos anchor = folk.home(); if (anchor == null) return new Room(l.getGameTime(), List.of(), List.of());
		// A new anchor drops this companion's seat and entry turn and restarts the candidate
		// rotation.
		if (!anchor.equals(home)) { release(); home = anchor.immutable(); matCursor = 0; cursor = 0; retryAt = 0L; matRetryAt = 0L; }
		LinkedHashMap<BlockPos, Room> rooms = ROOMS.computeIfAbsent(l, x -> new LinkedHashMap<>()); Room cached = rooms.get(anchor);
		// A scan younger than 20 ticks is reused for every companion with the same anchor.
		if (cached != null && l.getGameTime() - cached.scanned < 20L) return cached; LinkedHashSet<BlockPos> open = new LinkedHashSet<>(); ArrayDeque<BlockPos> work = new ArrayDeque<>();
		// Seeds are roofed standable cells beside the anchor, one level below to one above.
		for (Direction d : Direction.Plane.HORIZONTAL) for (int y = -1; y <= 1; y++) { BlockPos p = anchor.relative(d).above(y); if (cell(l, p) && roof(l, p) && open.add(p)) work.add(p); }
		// checks counts dequeued cells, so the walk stops after 256 even if cells remain queued.
		for (int checks = 0; !work.isEmpty() && checks++ < 256;) { BlockPos p = work.removeFirst();
			for (Direction d : Direction.Plane.HORIZONTAL) for (int y = -1; y <= 1; y++) { BlockPos n = p.relative(d).above(y);
				// Steps may climb or drop one block, staying within 6 blocks horizontally and 2
				// vertically of the anchor.
				if (Math.abs(n.getX() - anchor.getX()) <= 6 && Math.abs(n.getZ() - anchor.getZ()) <= 6 && Math.abs(n.getY() - anchor.getY()) <= 2 && !open.contains(n) && cell(l, n) && roof(l, n)) { open.add(n); work.add(n); } }
		}
		// Closed floor areas join the room even without a roof.
		open.addAll(enclosedFloor(l, anchor));
		// Nearby mats always count; without any room, the cells around the anchor join them.
		boolean directOnly = open.isEmpty();
		for (BlockPos p : BlockPos.betweenClosed(anchor.offset(-6, -1, -6), anchor.offset(6, 1, 6)))
			if (l.hasChunkAt(p) && l.getBlockState(p).getBlock() instanceof RestMatBlock && cell(l, p)) open.add(p.immutable());
		// When mats are the only spots, the standable cells in the 3×3×3 box around the anchor are
		// added too.
		if (directOnly && !open.isEmpty()) for (BlockPos p : BlockPos.betweenClosed(anchor.offset(-1, -1, -1), anchor.offset(1, 1, 1)))
			if (p.distSqr(anchor) <= 7.0D && cell(l, p)) open.add(p.immutable());
		LinkedHashSet<BlockPos> entries = new LinkedHashSet<>();
		// The set keeps one entry per distinct position returned by CompanionEntrances.base, even
		// when several spots touch the same door.
		for (BlockPos p : open) for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos q = p.relative(d); if (!l.hasChunkAt(q)) continue; BlockState b = l.getBlockState(q); if (b.getBlock() instanceof DoorBlock || b.getBlock() instanceof FenceGateBlock) entries.add(CompanionEntrances.base(b, q)); }
		// List.copyOf makes an unmodifiable snapshot that companions share.
		cached = new Room(l.getGameTime(), List.copyOf(open), List.copyOf(entries)); rooms.put(anchor.immutable(), cached);
		// Evict the oldest cached rooms beyond 128.
		while (rooms.size() > 128) rooms.remove(rooms.keySet().iterator().next()); return cached;
	}

	/**
	 * May start a scan, unlike knownIndoor.
	 */
	public boolean indoors(ServerLevel l) { return !room(l).spots().isEmpty(); }
	/** Reads the cached room only; never starts a scan. */
	public boolean knownIndoor(ServerLevel l) { LinkedHashMap<BlockPos, Room> rooms = ROOMS.get(l); Room r = rooms == null ? null : rooms.get(folk.home()); return r != null && !r.spots.isEmpty(); }
	/**
	 * Records a denial in queued so activity can report waiting.
	 */
	private boolean entryResult(boolean allowed) { queued = !allowed; return allowed; }

	private boolean free(ServerLevel l, BlockPos spot) {
		Map<BlockPos, Seat> seats = SEATS.computeIfAbsent(l, x -> new HashMap<>()); Seat s = seats.get(spot);
		// A spot is free if unreserved or reserved by this companion. A foreign seat blocks only
		// while unexpired and while its holder is alive, present and still needs a rest site;
		// otherwise the stale seat is removed.
		if (s == null || s.worker().equals(folk.getUUID())) return true; Entity e = l.getEntity(s.worker());
		if (s.until() > l.getGameTime() && e instanceof DeviationEntity d && d.isAlive() && !d.isRemoved() && d.needsRestSite()) return false; seats.remove(spot); return true;
	}

	/**
	 * A spot must be in the room, at least 2 blocks from every entrance, still standable, have a
	 * ground point and be free. With an entrance at (0,64,0), spot (1,64,1) has distSqr 2 and is
	 * rejected, while (2,64,0) has 4 and passes.
	 */
	private boolean valid(ServerLevel l, BlockPos spot) { return spot != null && room(l).spots().contains(spot) && room(l).entrances().stream().allMatch(e -> e.distSqr(spot) >= 4.0D)
		&& cell(l, spot) && folk.jobGroundPoint(l, spot) != null && free(l, spot); }
	/**
	 * Switching spots frees the old seat first. Each call renews the seat for 100 ticks. With 2048
	 * live seats a new spot gets no seat, yet it still becomes the target.
	 */
	private void claim(ServerLevel l, BlockPos spot) { if (!spot.equals(target)) releaseSeat(); target = spot.immutable(); Map<BlockPos, Seat> seats = SEATS.computeIfAbsent(l, x -> new HashMap<>());
		seats.entrySet().removeIf(e -> e.getValue().until() <= l.getGameTime()); // drop expired seats before the capacity check
		if (seats.size() < 2048 || seats.containsKey(spot)) seats.put(target, new Seat(folk.getUUID(), l.getGameTime() + 100L)); blocked = false; }

	/**
	 * Removes the seat only if this companion holds it, but clears target in every case.
	 */
	private void releaseSeat() { if (target != null && folk.level() instanceof ServerLevel l) { Map<BlockPos, Seat> seats = SEATS.get(l); Seat s = seats == null ? null : seats.get(target); if (s != null && s.worker().equals(folk.getUUID())) seats.remove(target); } target = null; }
	/**
	 * Gives up the entry turn only if this companion holds it; home is kept.
	 */
	private void releaseEntry() { if (home != null && folk.level() instanceof ServerLevel l) { Map<BlockPos, Seat> entries = ENTRIES.get(l); Seat s = entries == null ? null : entries.get(home); if (s != null && s.worker().equals(folk.getUUID())) entries.remove(home); } }
	public void release() { releaseSeat(); releaseEntry(); queued = false; }

	/** Lets one companion at a time pass through the room's entrances. */
	public boolean entryAllowed(ServerLevel l) {
		// Entry is unrestricted when there are no spots or entrances, the companion already stands
		// on a spot, or it is more than 3 blocks (distSqr 9) from every entrance.
		Room room = room(l); if (room.spots().isEmpty() || room.entrances().isEmpty() || room.spots().contains(folk.blockPosition()) || room.entrances().stream().allMatch(e -> folk.distanceToSqr(Vec3.atBottomCenterOf(e)) > 9.0)) return entryResult(true);
		Map<BlockPos, Seat> turns = ENTRIES.computeIfAbsent(l, x -> new HashMap<>()); turns.entrySet().removeIf(e -> e.getValue().until() <= l.getGameTime());
		Seat turn = turns.get(home); if (turn != null) { Entity e = l.getEntity(turn.worker());
			// The turn is dropped if its holder is gone, has no AI, no longer needs rest, is
			// resting or has changed home, or is both outside the room and over 3 blocks from
			// every entrance.
			if (!(e instanceof DeviationEntity d) || !d.isAlive() || d.isNoAi() || !d.needsRestSite() || d.isResting() || !Objects.equals(d.home(), home) || !room.spots().contains(d.blockPosition()) && room.entrances().stream().allMatch(x -> d.distanceToSqr(Vec3.atBottomCenterOf(x)) > 9.0)) { turns.remove(home); turn = null; } }
		// Candidates share this home and owner, are within 10 blocks of the home block, and wait
		// near an entrance without yet standing on a spot.
		if (turn == null) { List<DeviationEntity> group = l.getEntitiesOfClass(DeviationEntity.class, new AABB(home).inflate(10.0D), d -> d.isAlive() && !d.isNoAi() && d.needsRestSite() && !d.isResting()
			&& Objects.equals(d.home(), home) && Objects.equals(d.ownerId(), folk.ownerId()) && !room.spots().contains(d.blockPosition()) && room.entrances().stream().anyMatch(e -> d.distanceToSqr(Vec3.atBottomCenterOf(e)) <= 9.0D));
			// The waiting companion closest to an entrance gets the turn.
			DeviationEntity leader = group.stream().min(Comparator.<DeviationEntity>comparingDouble(d -> room.entrances().stream().mapToDouble(e -> d.distanceToSqr(Vec3.atBottomCenterOf(e))).min().orElse(0.0D)).thenComparing(d -> d.getUUID().toString())).orElse(folk);
			// With 128 homes already holding turns none is stored, and turn stays null so entry is
			// allowed.
			if (turns.size() < 128) { turn = new Seat(leader.getUUID(), l.getGameTime() + 100L); turns.put(home, turn); } }
		// The holder renews its turn for another 100 ticks on each call.
		boolean allowed = turn == null || turn.worker().equals(folk.getUUID()); if (allowed && turn != null) turns.put(home, new Seat(folk.getUUID(), l.getGameTime() + 100L));
		return entryResult(allowed);
	}

	private boolean mat(ServerLevel l, BlockPos pos) { return pos != null && l.hasChunkAt(pos) && l.getBlockState(pos).getBlock() instanceof RestMatBlock; }
	/**
	 * Squared thresholds: a mat needs 0.08 blocks (0.0064), any other spot 0.4 blocks (0.16).
	 */
	private double arrival(ServerLevel l, BlockPos pos) { return mat(l, pos) ? 0.0064D : 0.16D; }
	/**
	 * Uses the rest path of CompanionNavigation when present, otherwise a plain path that must
	 * reach the goal block exactly.
	 */
	private Path path(ServerLevel l, BlockPos pos) { BlockPos goal = pos; return folk.getNavigation() instanceof CompanionNavigation nav ? nav.createRestPath(goal) : folk.getNavigation().createPath(goal, 0); }
	private void preferMat(ServerLevel l) {
		// Look for a free mat at most every 100 ticks.
		if (mat(l, target) || l.getGameTime() < matRetryAt) return; matRetryAt = l.getGameTime() + 100L;
		// Valid mats in the room, nearest first.
		List<BlockPos> mats = room(l).spots().stream().filter(p -> mat(l, p) && valid(l, p)).sorted(Comparator.comparingDouble(p -> folk.distanceToSqr(Vec3.atBottomCenterOf(p)))).toList();
		// Up to three mats are tried, rotating from matCursor. With 5 mats and matCursor 7 it
		// tries indices 2, 3 and 4, so repeated failures move on to other mats.
		for (int i = 0; i < Math.min(3, mats.size()); i++) { BlockPos p = mats.get(Math.floorMod(matCursor++, mats.size())); Vec3 ground = folk.jobGroundPoint(l, p);
			// Already on the mat: claim it without moving.
			if (folk.distanceToSqr(ground) <= arrival(l, p)) { claim(l, p); return; } Path q = path(l, p);
			if (folk.safeJobPath(l, q)) { claim(l, p); folk.getNavigation().moveTo(q, 1.0D); return; } }
	}
	public boolean ready(ServerLevel l) {
		// Never ready while airborne, away from home, or off a safe point.
		if (folk.home() == null || !folk.onGround() || !folk.safetyRoutes().safePoint(l, folk.position())) return false;
		// Without a room, being within distSqr 7 of the home's centre on valid ground is enough.
		Room room = room(l); if (room.spots().isEmpty()) return folk.distanceToSqr(Vec3.atCenterOf(folk.home())) <= 7.0D && folk.jobGroundPoint(l, folk.blockPosition()) != null;
		// Arriving at the claimed spot frees the entry turn so the next waiting companion can
		// pass.
		preferMat(l); if (valid(l, target)) { Vec3 ground = folk.jobGroundPoint(l, target); claim(l, target); boolean arrived = folk.distanceToSqr(ground) <= arrival(l, target); if (arrived) releaseEntry(); return arrived; }
		// Otherwise all reservations are dropped, and the companion may still be ready where it
		// already stands.
		release(); BlockPos overlap = folk.blockPosition(); if (valid(l, overlap)) { Vec3 ground = folk.jobGroundPoint(l, overlap); if (folk.distanceToSqr(ground) <= arrival(l, overlap)) { claim(l, overlap); releaseEntry(); return true; } } return false;
	}

	/** Keeps an existing route to a valid spot before falling back to full navigation. */
	public boolean navigateIdle(ServerLevel l, double speed) {
		// Already standing on a valid spot: stop horizontal motion, keep vertical motion, and
		// report the move as handled.
		if (!indoors(l)) return false; if (folk.onGround() && valid(l, folk.blockPosition()) && folk.safetyRoutes().safePoint(l, folk.position())) { release(); folk.safetyRoutes().clearMotion(); folk.setDeltaMovement(folk.getDeltaMovement().multiply(0, 1, 0)); return true; }
		// A denied entry holds the companion in place but still counts as handled.
		if (!entryAllowed(l)) { folk.safetyRoutes().clearMotion(); return true; }
		Path current = folk.getNavigation().getPath();
		// Any unfinished safe path to a valid spot is kept, even one that is not to target.
		if (current != null && !current.isDone() && valid(l, current.getTarget()) && folk.safeJobPath(l, current)) { folk.getNavigation().setSpeedModifier(speed); return true; }
		return navigate(l, speed);
	}

	/** Reserves a rest spot and steers toward it. */
	public boolean navigate(ServerLevel l) { return navigate(l, 1.0D); }
	/**
	 * Returns false only when there is no room; any other outcome, including being blocked,
	 * returns true.
	 */
	public boolean navigate(ServerLevel l, double speed) {
		if (!indoors(l)) return false; if (!entryAllowed(l)) { folk.getNavigation().stop(); return true; }
		if (valid(l, target)) {
			claim(l, target); Vec3 ground = folk.jobGroundPoint(l, target); double d = folk.distanceToSqr(ground);
			if (d <= arrival(l, target)) { folk.getNavigation().stop(); return true; }
			// Close in directly when the straight line to the spot is safe.
			if (d < 1.0D && folk.onGround()) { boolean safe = true; for (int i = 1; i <= 4; i++) safe &= folk.safetyRoutes().safePoint(l, folk.position().lerp(ground, i / 4.0D));
				if (safe) { CompanionArrival.steer(folk, ground, 0.5D * speed); return true; } }
			// A path already heading to target is kept and only its speed updated.
			Path current = folk.getNavigation().getPath(); if (current != null && !current.isDone() && current.getTarget().equals(target) && folk.safeJobPath(l, current)) { folk.getNavigation().setSpeedModifier(speed); return true; }
			// For a mat a fresh path is built whenever the current one cannot be reused.
			if (mat(l, target)) { Path rug = path(l, target); if (folk.safeJobPath(l, rug)) { folk.getNavigation().moveTo(rug, speed); return true; } }
		}
		// Re-ranking runs at most every 10 ticks. The score is distSqr to home plus 0.2 × distSqr
		// to the companion: 2 blocks from home and 5 from the companion scores 4 + 5 = 9.
		if (folk.onGround() && l.getGameTime() >= retryAt) { retryAt = l.getGameTime() + 10L; List<BlockPos> ranked = room(l).spots().stream().filter(p -> valid(l, p)).sorted(Comparator.comparingDouble(p -> p.distSqr(folk.home()) + folk.distanceToSqr(Vec3.atBottomCenterOf(p)) * 0.2D)).toList();
			// Up to three ranked spots are tried from cursor, and the first one with a safe path
			// is claimed.
			for (int i = 0; i < Math.min(3, ranked.size()); i++) { BlockPos p = ranked.get(Math.floorMod(cursor++, ranked.size())); Path path = path(l, p); if (folk.safeJobPath(l, path)) { claim(l, p); folk.getNavigation().moveTo(path, speed); return true; } }
			// No safe route: drop reservations, mark blocked and hold position until the next
			// retry.
			release(); blocked = true; folk.getNavigation().stop(); folk.getMoveControl().setWantedPosition(folk.getX(), folk.getY(), folk.getZ(), 0.0D);
		} return true;
	}

	/** Activity code for the current rest state. */
	public int activity() { return queued ? 0x2C : blocked ? 0x2B : 0x2A; }
}

/*
 * Drives a miner entity through digging a spiral staircase, one landing at a time, dropping one
 * block per step around a 4×4 square that starts at a player-chosen entrance. setEntrance fixes
 * origin and facing. Each call to prepare then does one of four things: reports that the next
 * landing's three-block column needs digging, walks the miner onto that landing, advances the
 * step, or stops with a status and a 40-tick retry delay. target names the next block to break,
 * and mined records the finished heights of that column in a bitmask that feeds the hazard checks.
 * save/load keep settings and progress, while writeCore/readCore carry only the enabled flag and
 * depth.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Miner staircase; liquids, hazards and the home range limit stop work. */
public class MiningStaircase {
	/**
	 * Preset depth choices; depth(int) does not limit itself to these values, it only clamps to
	 * 1–64.
	 */
	public static final int[] DEPTHS = {8, 16, 32, 64};
	/**
	 * Status codes kept in status. status() reports UNSET without an origin and COMPLETE once step
	 * reaches depth, whatever the stored value, and label turns each code into text.
	 */
	public static final int UNSET = 0, READY = 1, DIGGING = 2, WALKING = 3, COMPLETE = 4, CAVE = 5, LIQUID = 6, OBSTRUCTION = 7, ROUTE = 8, RANGE = 9, UNLOADED = 10;
	protected final DeviationEntity miner;
	private boolean enabled; private BlockPos origin; private Direction facing = Direction.NORTH;
	/**
	 * step counts landings already reached, with 0 as the entrance. cleared holds one bit per
	 * height 0–2 mined in the next landing's column, e.g. 0b101 after the floor and top blocks.
	 * retryAt is the game time before which prepare keeps stopping.
	 */
	private int depth = 16, step, cleared, status; private long retryAt; private MiningHazard hazard;

	public MiningStaircase(DeviationEntity miner) {this.miner = miner;}
	public boolean enabled() {return enabled;}
	public BlockPos origin() {return origin;}
	public Direction facing() {return facing;}
	public int depth() {return depth;}
	public int step() {return step;}
	public int status() {return origin == null ? UNSET : step >= depth ? COMPLETE : status;}
	public int clearance() {return cleared;}
	/**
	 * Toggling work drops any remembered hazard and cooldown so the next prepare rechecks at once,
	 * but keeps origin and step.
	 */
	public void mode(boolean enabled) {this.enabled = enabled; hazard = null; retryAt = 0L; status = origin == null ? UNSET : READY;}
	public void depth(int depth) {this.depth = Math.clamp(depth, 1, 64); retryAt = 0L;}
	public void clear() {enabled = false; hazard = null; origin = null; status = UNSET; cleared = step = 0; retryAt = 0L;}

	/**
	 * Walks the perimeter of a 4×4 square in a 12-step cycle: forward along facing, then right,
	 * back and left, one block lower each step. Example: step 5 gives t = 5, so 3 forward, 2 right
	 * and 5 down; step 13 gives t = 1, so 1 forward, 0 right and 13 down.
	 */
	public static BlockPos landing(BlockPos origin, Direction facing, int step) {
		int t = Math.floorMod(step, 12);
		int f = t <= 3 ? t : t <= 6 ? 3 : t <= 9 ? 9 - t : 0;
		int r = t <= 3 ? 0 : t <= 6 ? t - 3 : t <= 9 ? 3 : 12 - t;
		return origin.relative(facing, f).relative(facing.getClockWise(), r).below(step);
	}

	public BlockPos landing(int step) {return landing(origin, facing, step);}

	public boolean setEntrance(ServerLevel level, Player player) {
		BlockPos position = player.blockPosition();
		// The entrance needs the player standing on a sturdy floor, inside the world border and
		// home range, in loaded chunks, with build and interact rights and three dry open blocks
		// at the feet.
		if (!player.onGround() || !level.getWorldBorder().isWithinBounds(position) || !within(position) || !loaded(level, position) || !player.getAbilities().mayBuild || !level.mayInteract(player, position) || !dryClear(level, position, 3) || !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)) return false;
		Direction entrance = player.getDirection();
		if (!entranceFits(position, entrance)) return false;
		// Choosing the same spot and direction again keeps progress; any other choice restarts at
		// step 0.
		if (position.equals(origin) && entrance == facing) return true;
		origin = position.immutable(); facing = entrance; cleared = step = 0; status = READY; retryAt = 0L;
		return true;
	}

	protected boolean entranceFits(BlockPos position, Direction entrance) {
		// Only the horizontal footprint is checked, at the entrance height, so every one of the
		// twelve spiral positions must lie within the home radius; depth limits are left to
		// columnSafe.
		for (int index = 0; index < 12; index++) if (!within(landing(position, entrance, index).atY(position.getY()))) return false;
		return true;
	}

	protected boolean allowsCut(BlockPos position) {return true;}
	/**
	 * Sets the order in which target scans the column heights; here it is top down: 2, 1, then 0.
	 */
	protected int cutHeight(int slot) {return 2 - slot;}
	protected String coreKey() {return "MiningStaircase";}

	public boolean tunnel() {return false;}

	public boolean protects(BlockPos position) {return protects(position, 1);}
	public boolean structure(BlockPos position) {return protects(position, 0);}
	/**
	 * Converts the offset from origin into forward and rightward distances along facing. It then
	 * tests the 4×4 footprint widened by margin on each side, from one below the lowest landing to
	 * three above the entrance; protects uses margin 1, structure margin 0.
	 */
	private boolean protects(BlockPos position, int margin) {
		if (origin == null) return false;
		int dx = position.getX() - origin.getX(), dz = position.getZ() - origin.getZ(), forward = dx * facing.getStepX() + dz * facing.getStepZ();
		Direction right = facing.getClockWise();
		int side = dx * right.getStepX() + dz * right.getStepZ();
		return forward >= -margin && forward <= 3 + margin && side >= -margin && side <= 3 + margin && position.getY() >= origin.getY() - depth - 1 && position.getY() <= origin.getY() + 3;
	}

	protected boolean within(BlockPos position) {
		BlockPos home = miner.home();
		if (home == null) return false;
		// Long arithmetic keeps the squared distances from overflowing. A position is in range
		// when it is within miningRadius of home horizontally, at most miningRadius below and 5
		// above it, and both it and the block two above it are inside build height. Without a
		// home, nothing is in range.
		long dx = (long) position.getX() - home.getX(), dz = (long) position.getZ() - home.getZ(), dy = (long) position.getY() - home.getY();
		return dx * dx + dz * dz <= (long) miner.miningRadius() * miner.miningRadius() && dy >= -miner.miningRadius() && dy <= 5L && !miner.level().isOutsideBuildHeight(position) && !miner.level().isOutsideBuildHeight(position.above(2));
	}

	static boolean loaded(ServerLevel level, BlockPos feet) {
		// Every position from one below to three above the feet, and one block to each side, must
		// be in a loaded chunk.
		for (BlockPos position : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, 3, 1))) if (!level.hasChunkAt(position)) return false;
		return true;
	}

	/**
	 * Torches count as open space alongside air, so a column holding only torches needs no
	 * digging.
	 */
	static boolean clearSpace(BlockState state) {return state.isAir() || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH) || state.is(Blocks.REDSTONE_TORCH) || state.is(Blocks.REDSTONE_WALL_TORCH);}

	private static boolean dryClear(ServerLevel level, BlockPos feet, int height) {
		// Checks height blocks upward from the feet for open, fluid-free space, then also rejects
		// fluid in the block underfoot.
		for (int y = 0; y < height; y++) if (!clearSpace(level.getBlockState(feet.above(y))) || !level.getFluidState(feet.above(y)).isEmpty()) return false;
		return level.getFluidState(feet.below()).isEmpty();
	}

	/**
	 * Accepts any block that matches some MiningTarget, whatever the player has selected, plus
	 * dirt-like blocks and clay.
	 */
	static boolean excavatable(BlockState state) {return MiningTarget.matches(state, MiningTarget.ALL_MASK) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.CLAY);}

	private boolean columnSafe(ServerLevel level, Player player) {
		hazard = null;
		BlockPos target = landing(step + 1);
		if (!within(target) || !level.getWorldBorder().isWithinBounds(target)) { block(RANGE); return false; }
		if (!loaded(level, target)) { block(UNLOADED); return false; }
		// The hazard is looked up before the column scan but reported only after it, so range and
		// obstruction stops take priority and discard it.
		hazard = MiningHazard.find(level, target, cleared);
		for (int y = 0; y < 3; y++) {
			BlockPos position = target.above(y);
			BlockState state = level.getBlockState(position);
			if (!state.isAir() && !within(position)) { block(RANGE); hazard = null; return false; }
			// A block is refused without interact rights; otherwise a non-open block is refused
			// only when allowsCut forbids cutting it.
			if (!level.mayInteract(player, position) || !clearSpace(state) && !allowsCut(position)) { block(OBSTRUCTION); hazard = null; return false; }
		}
		if (hazard != null) { block(hazard.status()); return false; }
		return true;
	}

	/**
	 * Each stop makes prepare wait 40 game ticks before checking again.
	 */
	public void block(int reason) {status = reason; retryAt = miner.level().getGameTime() + 40L;}
	private void halt() {miner.stairHalt();}

	/**
	 * Returns true only when the next column still has blocks to dig. Every other outcome returns
	 * false after stopping, finishing, advancing the step or starting a walk; checks run in order:
	 * origin, completion, cooldown, column safety, digging need, arrival, route.
	 */
	boolean prepare(ServerLevel level, Player player) {
		if (origin == null) { halt(); return false; }
		if (step >= depth) { status = COMPLETE; miner.stairFinished(); return false; }
		if (level.getGameTime() < retryAt) { warningStop(level, player); return false; }
		if (!columnSafe(level, player)) { warningStop(level, player); return false; }
		BlockPos target = landing(step + 1);
		boolean blocked = !dryClear(level, target, 3);
		if (blocked) { status = DIGGING; return true; }
		Vec3 center = Vec3.atBottomCenterOf(target);
		// 0.0144 is 0.12 squared, so the miner counts as arrived only on the ground within 0.12
		// blocks of the landing's bottom centre. Arrival advances the step and resets cleared for
		// the new column.
		if (miner.onGround() && miner.position().distanceToSqr(center) < 0.0144D) {
			step++; cleared = 0; status = step >= depth ? COMPLETE : READY; miner.stairHalt(); return false;
		}
		Path path = workPath(level, target);
		Path emergency = MiningStairRoute.home(level, miner);
		// A walk starts only when safeJobPath accepts the path to the landing and a complete route
		// home also exists.
		if (!miner.safeJobPath(level, path) || emergency == null || !emergency.canReach()) { block(ROUTE); halt(); return false; }
		status = WALKING;
		miner.stairMove(level, target, center);
		return false;
	}
	private void warningStop(ServerLevel level, Player player) {
		// A remembered hazard is looked up again, and dropped if its column is no longer loaded.
		if (hazard != null) hazard = loaded(level, landing(step + 1)) ? MiningHazard.find(level, landing(step + 1), cleared) : null;
		if (hazard != null) {
			BlockPos closer = landing(step);
			// With empty cargo and more than 2.5 blocks (6.25 squared) from the current landing,
			// the miner first tries to walk back onto it, returning without a halt if that walk
			// starts. Otherwise a warning is placed; if the walk back cannot start, no warning is
			// placed.
			if (miner.cargoCount() == 0 && miner.position().distanceToSqr(Vec3.atBottomCenterOf(closer)) > 6.25D) {
				Path path = workPath(level, closer), emergency = MiningStairRoute.home(level, miner);
				if (miner.safeJobPath(level, path) && emergency != null && emergency.canReach()) { miner.stairMove(level, closer, Vec3.atBottomCenterOf(closer)); return; }
			} else {
				MiningWarning.place(level, miner, player, hazard);
			}
		}
		halt();
		// Cargo is handed off only on hazard stops.
		if (hazard != null) miner.deliverFarmCargo();
	}
	Path workPath(ServerLevel level, BlockPos target) {
		Path current = miner.getNavigation().getPath();
		// An ongoing path toward a different, already built landing is kept while still safe, so
		// the miner keeps moving instead of replanning on each call.
		if (current != null && !current.isDone() && !target.equals(current.getTarget()) && builtTread(current.getTarget()) && miner.safeJobPath(level, current)) return current;
		Path path = MiningStairRoute.approach(level, miner, target);
		if (miner.safeJobPath(level, path)) return path;
		// A fallback is tried only for an incomplete path whose end node is a landing already
		// built; the miner is then sent there. A reachable but unsafe path gives null.
		if (path == null || path.canReach() || path.getEndNode() == null) return null;
		BlockPos partial = path.getEndNode().asBlockPos();
		if (partial.equals(target)) return null;
		if (origin == null) return null;
		if (!builtTread(partial)) return null;
		Path nearer = MiningStairRoute.approach(level, miner, partial);
		return miner.safeJobPath(level, nearer) ? nearer : null;
	}
	private boolean builtTread(BlockPos position) {
		if (origin == null) return false;
		// Landings 0 through step count as built.
		for (int index = 0; index <= step; index++) if (position.equals(landing(index))) return true;
		return false;
	}
	BlockPos target(ServerLevel level, Player player) {
		if (origin == null || step >= depth || !columnSafe(level, player)) return null;
		BlockPos target = landing(step + 1);
		// Returns the first non-open block in cutHeight order, or null when the column is open.
		for (int slot = 0; slot < 3; slot++) { int y = cutHeight(slot); if (!clearSpace(level.getBlockState(target.above(y)))) return target.above(y); }
		return null;
	}

	boolean validTarget(ServerLevel level, Player player, BlockPos position) {return position != null && position.equals(target(level, player));}

	void mined(BlockPos position) {
		if (origin == null || step >= depth) return;
		BlockPos target = landing(step + 1);
		int y = position.getY() - target.getY();
		// Only blocks in the next landing's column at heights 0–2 set a bit; e.g. breaking the
		// block two above the landing ORs in 1 << 2 = 4.
		if (position.getX() == target.getX() && position.getZ() == target.getZ() && y >= 0 && y < 3) cleared |= 1 << y;
	}

	public static String label(int status) {return switch (status) {case READY -> "Ready to dig"; case DIGGING -> "Clearing the next step"; case WALKING -> "Walking to the next step"; case COMPLETE -> "Staircase complete"; case CAVE -> "Stopped: cave or missing floor"; case LIQUID -> "Stopped: water or lava ahead"; case OBSTRUCTION -> "Stopped: protected or unsafe block"; case ROUTE -> "Stopped: route is blocked"; case RANGE -> "Stopped: depth or home range limit"; case UNLOADED -> "Waiting for loaded terrain"; default -> "Choose an entrance first";};}
	/**
	 * Origin is written only when set, so load reads it back as null otherwise.
	 */
	public void save(ValueOutput output) {output.putBoolean("Enabled", enabled); output.putInt("Depth", depth); output.putInt("Step", step); output.putInt("Cleared", cleared); output.putInt("Facing", facing.get2DDataValue()); if (origin != null) output.store("Origin", BlockPos.CODEC, origin);}
	/**
	 * Loading starts from clear(). depth goes through depth() for its 1–64 clamp, step is clamped
	 * to 0–64, cleared keeps only its three bits, and facing defaults to data value 2, which is
	 * north.
	 */
	public void load(ValueInput input) {clear(); enabled = input.getBooleanOr("Enabled", false); depth(input.getIntOr("Depth", 16)); origin = input.read("Origin", BlockPos.CODEC).orElse(null); facing = Direction.from2DDataValue(input.getIntOr("Facing", 2)); step = Math.clamp(input.getIntOr("Step", 0), 0, 64); cleared = input.getIntOr("Cleared", 0) & 7; status = origin == null ? UNSET : READY;}

	/**
	 * Stores only enabled and depth, under a key that differs per subclass, so staircase and
	 * tunnel settings sit side by side in one tag.
	 */
	public void writeCore(CompoundTag output) {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Enabled", enabled);
		tag.putInt("Depth", depth);
		output.put(coreKey(), tag);
	}

	public void readCore(CompoundTag output) {
		// Reading the core clears origin and progress, keeping only enabled and depth.
		clear();
		CompoundTag tag = output.getCompoundOrEmpty(coreKey());
		enabled = tag.getBooleanOr("Enabled", false);
		depth(tag.getIntOr("Depth", 16));
	}
}

package dev.corey.deviations.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One connected tree discovered from a natural log; the recorded log positions are removed one at
 * a time.
 */
public final class TreeFellingJob {
	public static final int MAX_LOGS = 128;
	public static final int MAX_HEIGHT = 32;
	public static final int MAX_RADIUS = 8;

	private final BlockPos root;
	private BlockPos workPosition;
	private final Block log;
	private final ForestryTarget type;
	private final List<BlockPos> plantingPositions;
	private final ArrayDeque<BlockPos> remaining;
	private int completedLogs;

	private TreeFellingJob(BlockPos root, BlockPos workPosition, Block log,
			Collection<BlockPos> remaining, List<BlockPos> plantingPositions) {
		this.root = root.immutable();
		this.workPosition = workPosition.immutable();
		this.log = log;
		// Throws for a log without a forestry type, so discover and load check fromLog first.
		this.type = Objects.requireNonNull(ForestryTarget.fromLog(log));
		this.plantingPositions = plantingPositions.stream().map(BlockPos::immutable).toList();
		List<BlockPos> ordered = new ArrayList<>(remaining);
		// Top-down removal; at equal height, logs farthest from the root go first.
		ordered.sort(Comparator.<BlockPos>comparingInt(p -> p.getY()).reversed()
				.thenComparing(Comparator.<BlockPos>comparingDouble(p -> p.distSqr(root)).reversed()));
		// Deque order is removal order, and next() always reads from the head.
		this.remaining = new ArrayDeque<>(ordered);
	}

	/** Ground-adjacent origin log of the tree. */
	public BlockPos root() { return root; }

	/** Staging point from which the tree is worked. */
	public BlockPos workPosition() { return workPosition; }

	/** Forestry type derived from the log block. */
	public ForestryTarget type() { return type; }

	/** Ground positions for one or four saplings. */
	public List<BlockPos> plantingPositions() { return plantingPositions; }

	/** Replaces the staging point. */
	public void workPosition(BlockPos workPosition) {
		this.workPosition = workPosition.immutable();
	}

	public boolean isEmpty() { return remaining.isEmpty(); }

	/** Number of recorded logs completed so far. */
	public int completedLogs() { return completedLogs; }

	public void complete(BlockPos position) {
		// Only a position still recorded counts, so repeats and unknown positions add nothing; the
		// count never exceeds MAX_LOGS.
		if (remaining.remove(position)) completedLogs = Math.min(MAX_LOGS, completedLogs + 1);
	}

	/** True if the position is a natural log standing on soil. */
	public static boolean isRoot(ServerLevel level, BlockPos pos) {
		return rootFor(level, pos) != null;
	}

	/** Finds the ground-adjacent log below a natural log, looking down at most four blocks. */
	public static BlockPos rootFor(ServerLevel level, BlockPos pos) {
		// An unloaded position or a non-natural log has no root.
		if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(BlockTags.OVERWORLD_NATURAL_LOGS)) return null;
		boolean mangrove = level.getBlockState(pos).is(Blocks.MANGROVE_LOG);
			for (int depth = 1; depth <= 4; depth++) {
				BlockPos below = pos.below(depth);
				if (!level.hasChunkAt(below)) return null;
				BlockState state = level.getBlockState(below);
				if (state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)
						|| state.is(Blocks.MYCELIUM) || state.is(BlockTags.MOSS_BLOCKS)
						|| state.is(BlockTags.MUD) || mangrove && (state.is(Blocks.MANGROVE_ROOTS)
						|| state.is(Blocks.MUDDY_MANGROVE_ROOTS))) return pos.below(depth - 1).immutable();
				// A suspended log may pass over air gaps, but not some other block.
				if (!state.isAir()) return null;
			}
			// Four blocks without soil below means no root.
			return null;
	}

	/** Exact connected-log flood fill; any shape or footprint doubt fails closed. */
	public static TreeFellingJob discover(ServerLevel level, BlockPos seed, BlockPos workPos,
			Predicate<BlockPos> permission) {
		BlockPos root = rootFor(level, seed);
		if (root == null) return null;
		// The log kind comes from the seed, and only that exact block joins the tree.
		Block log = level.getBlockState(seed).getBlock();
		ForestryTarget type = ForestryTarget.fromLog(log);
		if (type == null) return null;
		Set<BlockPos> found = new HashSet<>();
		ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
		found.add(seed.immutable());
		frontier.add(seed.immutable());
		boolean foliage = false;
		while (!frontier.isEmpty()) {
			BlockPos current = frontier.removeFirst();
			// Logs with block entities or without permission abort discovery.
			if (level.getBlockEntity(current) != null || !permission.test(current)) return null;
			BlockPos other = rootFor(level, current);
			// A log standing directly on soil more than one column from the root is a second
			// trunk. For example, with root x=0, a grounded log at x=2 aborts; a 2x2 trunk passes.
			if (current.equals(other) && (Math.abs(current.getX() - root.getX()) > 1
					|| Math.abs(current.getZ() - root.getZ()) > 1)) return null;
			// Natural leaves must appear in a 5x4x5 box from one below to two above some log.
			// Leaves marked persistent do not count, and the scan stops after the first match.
			if (!foliage) for (BlockPos p : BlockPos.betweenClosed(current.offset(-2, -1, -2),
						current.offset(2, 2, 2))) {
				if (!level.hasChunkAt(p)) continue;
				BlockState st = level.getBlockState(p);
				if (st.is(BlockTags.LEAVES) && st.hasProperty(BlockStateProperties.PERSISTENT)
						&& !st.getValue(BlockStateProperties.PERSISTENT)) {
					foliage = true;
					break;
				}
			}
			// Twenty-six-neighbour connectivity accepts diagonal branches while still proving that
			// every selected log belongs to one contiguous plant.
			for (BlockPos neighbour : BlockPos.betweenClosed(current.offset(-1, -1, -1), current.offset(1, 1, 1))) {
				if (found.contains(neighbour)) continue;
				// An unloaded neighbour aborts, since the tree could continue there unseen.
				if (!level.hasChunkAt(neighbour)) return null;
				if (!level.getBlockState(neighbour).is(log)) continue;
				// An oversized tree aborts instead of being partly felled. The size check runs
				// before adding, so at most 128 logs are kept.
				if (!withinTree(root, neighbour) || found.size() >= MAX_LOGS) return null;
				BlockPos immutable = neighbour.immutable();
				found.add(immutable);
				frontier.add(immutable);
			}
		}
		if (!foliage) return null;
		// Grounded logs at the root's height decide whether a 2x2 sapling square fits.
		Set<BlockPos> bottom = new HashSet<>();
		for (BlockPos position : found) {
			BlockPos origin = rootFor(level, position);
			if (origin != null && origin.getY() == root.getY()) bottom.add(origin);
		}
		return new TreeFellingJob(root, workPos, log, found, plantingFootprint(root, type, bottom));
	}

	/** Returns the next recorded log, dropping ones that no longer match; unloaded positions are kept. */
	public BlockPos next(ServerLevel level) {
		while (!remaining.isEmpty()) {
			BlockPos candidate = remaining.getFirst();
			// An unloaded head is kept and returned, so callers must cope with an unloaded
			// position. Dropped entries do not raise completedLogs.
			if (!level.hasChunkAt(candidate) || matches(level, candidate)) return candidate;
			remaining.removeFirst();
		}
		return null;
	}

	/** A log must still exist, remain within size bounds, and have no block-entity state at removal. */
	public boolean matches(ServerLevel level, BlockPos position) {
		return remaining.contains(position) && withinTree(root, position) && level.hasChunkAt(position)
				&& level.getBlockState(position).is(log) && level.getBlockEntity(position) == null;
	}

	/** Fixed 12-block horizontal, four down and five up envelope around home. */
	public boolean withinHome(BlockPos home) {
		// Square envelope: a root at dx=12 and dz=12 still counts, unlike the circular overload.
		return home != null && Math.abs(root.getX() - home.getX()) <= 12
				&& Math.abs(root.getZ() - home.getZ()) <= 12 && root.getY() >= home.getY() - 4
				&& root.getY() <= home.getY() + 5;
	}

	/** Circular horizontal radius around home with the same vertical envelope. */
	public boolean withinHome(BlockPos home, int homeRadius) {
		if (home == null) return false;
		int radius = ForestryTarget.sanitizeRadius(homeRadius);
		// Long arithmetic keeps the squares from overflowing.
		long dx = (long) root.getX() - home.getX(), dz = (long) root.getZ() - home.getZ();
		return dx * dx + dz * dz <= (long) radius * radius
				&& root.getY() >= home.getY() - 4 && root.getY() <= home.getY() + 5;
	}

	private static List<BlockPos> plantingFootprint(BlockPos root, ForestryTarget type,
			Set<BlockPos> bottom) {
		// Tries the four 2x2 squares that contain the root and returns the first whose cells are
		// all grounded logs.
		if (type.supportsSquare) for (int x = -1; x <= 0; x++)
			for (int z = -1; z <= 0; z++) {
				BlockPos origin = root.offset(x, 0, z);
				List<BlockPos> square = List.of(origin, origin.east(), origin.south(),
						origin.east().south());
				if (bottom.containsAll(square)) return square;
			}
		// A type that needs a square but has none gets an empty list, meaning nothing is planted.
		return type.requiresSquare ? List.of() : List.of(root);
	}

	private static boolean validPlantingFootprint(BlockPos root, ForestryTarget type,
			List<BlockPos> positions) {
		// An empty footprint is valid; a single position must be the root of a type allowing
		// single saplings.
		if (positions.isEmpty()) return true;
		if (positions.size() == 1) return !type.requiresSquare && positions.getFirst().equals(root);
		if (positions.size() != 4 || !type.supportsSquare
				|| new HashSet<>(positions).size() != 4 || !positions.contains(root)
				|| positions.stream().anyMatch(p -> p.getY() != root.getY())) return false;
		int minX = positions.stream().mapToInt(p -> p.getX()).min().orElseThrow();
		int minZ = positions.stream().mapToInt(p -> p.getZ()).min().orElseThrow();
		return positions.containsAll(List.of(new BlockPos(minX, root.getY(), minZ),
				new BlockPos(minX + 1, root.getY(), minZ), new BlockPos(minX, root.getY(), minZ + 1),
				new BlockPos(minX + 1, root.getY(), minZ + 1)));
	}

	private static boolean withinTree(BlockPos root, BlockPos position) {
		// Columns within 8 of the root (17x17), from the root's height up to 31 blocks above.
		return Math.abs(position.getX() - root.getX()) <= MAX_RADIUS
				&& Math.abs(position.getZ() - root.getZ()) <= MAX_RADIUS
				&& position.getY() >= root.getY() && position.getY() < root.getY() + MAX_HEIGHT;
	}

	public void save(ValueOutput out) {
		out.store("Root", BlockPos.CODEC, root);
		out.store("WorkPosition", BlockPos.CODEC, workPosition);
		// Only the block is kept; the state is stored as the default state.
		out.store("Log", BlockState.CODEC, log.defaultBlockState());
		out.putString("ForestryType", type.name());
		out.store("PlantingPositions", BlockPos.CODEC.listOf(), plantingPositions);
		out.store("Remaining", BlockPos.CODEC.listOf(), new ArrayList<>(remaining));
		out.putInt("CompletedLogs", completedLogs);
	}

	/** Rejects altered persisted geometry or an unsupported persisted block. */
	public static TreeFellingJob load(ValueInput in) {
		BlockPos root = in.read("Root", BlockPos.CODEC).orElse(null);
		BlockPos work = in.read("WorkPosition", BlockPos.CODEC).orElse(null);
		BlockState log = in.read("Log", BlockState.CODEC).orElse(null);
		List<BlockPos> list = in.read("Remaining", BlockPos.CODEC.listOf()).orElse(List.of());
		// The staging point must be within squared distance 12 of the root. An offset of (2,2,2)
		// gives 12 and passes; (3,0,2) gives 13 and is rejected.
		if (root == null || work == null || log == null || !log.is(BlockTags.OVERWORLD_NATURAL_LOGS)
				|| list.isEmpty() || list.size() > MAX_LOGS || work.distSqr(root) > 12
				|| list.stream().anyMatch(p -> !withinTree(root, p))) return null;
		ForestryTarget type = ForestryTarget.fromLog(log);
		// A missing type name defaults to the derived one; a different name rejects the job.
		if (type == null || !type.name().equals(in.getStringOr("ForestryType", type.name()))) return null;
		List<BlockPos> planting = in.read("PlantingPositions",
				BlockPos.CODEC.listOf()).orElseGet(() -> {
			Set<BlockPos> oldBottom = new HashSet<>();
			for (BlockPos p : list) if (p.getY() == root.getY()) oldBottom.add(p);
			return plantingFootprint(root, type, oldBottom);
		});
		if (!validPlantingFootprint(root, type, planting)) return null;
		TreeFellingJob job = new TreeFellingJob(root, work, log.getBlock(),
				new LinkedHashSet<>(list), planting);
		// A negative or oversized stored count is clamped into 0..MAX_LOGS.
		job.completedLogs = Math.clamp(in.getIntOr("CompletedLogs", 0), 0, MAX_LOGS);
		return job;
	}
}

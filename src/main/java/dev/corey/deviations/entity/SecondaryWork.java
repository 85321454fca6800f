/*
 * Runs a companion's side job through repeated calls to tick. When the companion and its owner may
 * work, it picks a block near home using a MiningSearch. It then walks to a safe standing spot
 * beside that block, runs a timed work action and rolls an item reward into the companion's farm
 * drops. Site choice can span several calls through search, pendingSite and pendingStands, while
 * target and stand hold the site claimed through jobBrain. Finished sites stay in an expiring map
 * timed by a clock that only tickClock advances. save/load and writeCore/readCore persist the
 * cooldown and the remaining site timers.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SecondaryWork {
	/**
	 * Ticks of idle time set after a finished action or a failed trip.
	 */
	private static final int SUCCESS_COOLDOWN = 200;
	/**
	 * Ticks a finished site stays excluded from eligible().
	 */
	private static final int SITE_COOLDOWN = 1_200;
	/**
	 * Upper bound on remembered sites; remember() evicts the oldest beyond it.
	 */
	private static final int MAX_SITES = 64;
	private final DeviationEntity companion;
	private final SecondaryJob job;
	private BlockPos target;
	private BlockPos stand;
	private MiningSearch search;
	private BlockPos pendingSite;
	private final Deque<BlockPos> pendingStands = new ArrayDeque<>();
	private int progress;
	private int actionDuration;
	private int travelTicks;
	private int cooldown;
	/**
	 * Counts tickClock calls and is the time base for the expiry values in exhausted.
	 */
	private long clock;
	/**
	 * Maps a site to the clock value at which it may be used again; insertion order lets
	 * remember() drop the oldest entry first.
	 */
	private final LinkedHashMap<BlockPos, Long> exhausted = new LinkedHashMap<>();

	public SecondaryWork(DeviationEntity companion) {
		this.companion = companion;
		this.job = SecondaryJob.forKind(companion.kind());
	}

	public boolean busy() {
		return target != null;
	}

	/**
	 * Returns 84 while a search or pending site is under way, otherwise 85 during cooldown and 86
	 * when fully idle.
	 */
	public int idleActivity() {
		return search == null && pendingSite == null
				? cooldown > 0 ? 85 : 86
				: 84;
	}

	/**
	 * Percentage of the current action; for example, progress 30 of actionDuration 120 gives 25,
	 * and no action in progress gives 0.
	 */
	public int phase() {
		return actionDuration <= 0 ? 0 : Math.clamp(progress * 100 / actionDuration, 0, 100);
	}

	/**
	 * Cooldown only counts down here, so tick() stays stalled at its cooldown check unless this is
	 * also called.
	 */
	public void tickClock() {
		clock++;
		if (cooldown > 0) cooldown--;
	}

	/**
	 * Frees the jobBrain claim and clears all site and timer state, but leaves cooldown untouched,
	 * so callers set it afterwards.
	 */
	public void cancel() {
		companion.jobBrain().release();
		stand = null;
		target = null;
		search = null;
		travelTicks = 0;
		actionDuration = 0;
		progress = 0;
		pendingSite = null;
		pendingStands.clear();
		companion.secondaryPose(false);
	}

	public void tick(ServerLevel level, Player owner, ContainmentBlockEntity core) {
		if (!canWork(level, owner, core)) {
			cancel();
			return;
		}
		// Travel and work are paused until cooldown reaches zero, and so is the delivery check
		// below.
		if (cooldown > 0) return;
		if (target == null && companion.jobBrain().shouldDeliver()) {
			companion.deliverFarmCargo();
			return;
		}
		if (target == null) {
			// Sites are only searched for while grounded, because stand checks and path building
			// start from the companion's current position.
			if (!companion.onGround()) return;
			findSite(level, owner);
			if (target == null) return;
		}
		// The site and stand are checked again on every call, since blocks can change while the
		// companion walks there.
		if (!eligible(level, owner, target) || !safeStand(level, stand)) {
			reject(100);
			return;
		}
		if (!companion.jobBrain().claim(level, target)) {
			cancel();
			return;
		}

		Vec3 goal = groundPoint(level, stand);
		// The companion counts as arrived when it is within 0.8 blocks (0.64 squared) of the
		// stand's ground point and within 0.3 vertically. It must also be on the ground, see the
		// target and stand on a safe point; otherwise it keeps travelling.
		if (companion.distanceToSqr(goal) > 0.64D || Math.abs(companion.getY() - goal.y) > 0.3D
				|| !companion.onGround() || !visible(level, companion.getEyePosition(), target)
				|| !companion.safetyRoutes().safePoint(level, companion.position())) {
			companion.secondaryPose(false);
			actionDuration = 0;
			progress = 0;
			int status = companion.jobBrain().travel(level, target, stand, companion.waitingAtEntrance());
			// Both travel status codes 1 and 2 abandon the site with the same delay.
			if (status == 2) {
				reject(SUCCESS_COOLDOWN);
				return;
			}
			if (status == 1) {
				reject(SUCCESS_COOLDOWN);
				return;
			}
			// The 400-tick travel limit does not count while waiting at an entrance, because the
			// && skips the increment.
			if (!companion.waitingAtEntrance() && ++travelTicks > 400) {
				reject(SUCCESS_COOLDOWN);
				return;
			}
			Path path = companion.getNavigation().getPath();
			if (path != null && !path.isDone() && !safePath(level, path)) {
				reject(SUCCESS_COOLDOWN);
				return;
			}
			if (!companion.onGround()) return;
			// The path is rebuilt on the first travel tick and on every 20th, and each new path
			// must reach the stand and pass safePath.
			if (travelTicks == 1 || travelTicks % 20 == 0) {
				path = companion.getNavigation().createPath(stand, 0);
				if (path == null || !path.canReach() || !safePath(level, path)) {
					reject(SUCCESS_COOLDOWN);
					return;
				}
				companion.getNavigation().moveTo(path, 1.0D);
			}
			return;
		}

		companion.jobBrain().arrived();
		companion.getNavigation().stop();
		companion.getMoveControl().setWantedPosition(companion.getX(), companion.getY(), companion.getZ(), 0.0D);
		// Horizontal velocity is zeroed and vertical motion is kept, so the companion stops in
		// place but can still fall.
		companion.setDeltaMovement(companion.getDeltaMovement().multiply(0.0D, 1.0D, 0.0D));
		companion.secondaryPose(true);
		double x = target.getX() + 0.5D - companion.getX();
		double z = target.getZ() + 0.5D - companion.getZ();
		if (x * x + z * z > 0.01D) {
			// Converts the direction into game yaw, where 0 faces +Z; a target straight along +Z
			// gives atan2(1,0)=90°, minus 90 = 0.
			float yaw = (float) Math.toDegrees(Math.atan2(z, x)) - 90.0F;
			companion.setYRot(yaw);
			companion.setYBodyRot(yaw);
			companion.setYHeadRot(yaw);
		}
		companion.getLookControl().setLookAt(target.getX() + 0.5D, target.getY() + 0.8D, target.getZ() + 0.5D);
		// The duration is fixed once per action and stays fixed until cancel() resets it.
		if (actionDuration <= 0) actionDuration = companion.workDuration(job.baseTicks());
		progress++;
		// The sound plays on progress 1, 81, 161 and so on, and particles play every 40 ticks.
		if (progress % 80 == 1) {
			level.playSound(null, companion.blockPosition(), SoundEvents.GRASS_STEP,
					SoundSource.NEUTRAL, 0.12F, 0.85F + companion.getRandom().nextFloat() * 0.15F);
		}
		if (progress % 40 == 0) {
			level.sendParticles(ParticleTypes.COMPOSTER, target.getX() + 0.5D, target.getY() + 1.05D,
					target.getZ() + 0.5D, 2, 0.15D, 0.08D, 0.15D, 0.0D);
		}
		if (progress < actionDuration) return;
		// Every condition is checked again before the reward, since the world may have changed
		// during the action.
		if (!canWork(level, owner, core) || !eligible(level, owner, target) || !safeStand(level, stand)
				|| !visible(level, companion.getEyePosition(), target)
				|| !companion.safetyRoutes().safePoint(level, companion.position())) {
			reject(100);
			return;
		}
		ItemStack stack = job.roll(level, target, companion.getRandom(), companion.getCompanionLevel());
		List<ItemStack> rewards = List.of(job == SecondaryJob.SEEDS
				? CompanionUtility.forageSeed(companion, stack) : stack);
		// When the reward cannot be carried, the site is still marked as used so it is not retried
		// at once, and the cargo is delivered.
		if (!companion.canCarryFarmDrops(rewards)) {
			remember(target, SITE_COOLDOWN);
			cancel();
			cooldown = SUCCESS_COOLDOWN;
			companion.deliverFarmCargo();
			return;
		}
		remember(target, SITE_COOLDOWN);
		companion.addFarmDrops(rewards);
		companion.finishFarmAction(job.energyCost());
		companion.awardJobExperience(job.baseXp());
		if (companion.jobBrain().shouldDeliver()) companion.deliverFarmCargo();
		cancel();
		cooldown = SUCCESS_COOLDOWN;
	}

	private boolean canWork(ServerLevel level, Player owner, ContainmentBlockEntity core) {
		BlockPos home = companion.home();
		return owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == level
				&& companion.ownerId() != null && level.getPlayerByUUID(companion.ownerId()) == owner
				&& owner.getAbilities().mayBuild && companion.isOwnedBy(owner) && companion.level() == level
				&& companion.isAlive() && !companion.isRemoved() && !companion.isNoAi()
				&& companion.secondaryAvailable() && !companion.isPaused() && !companion.isResting()
				&& companion.getEnergy() > 0 && companion.order() == CompanionOrder.WORK
				&& companion.secondaryMode() != SecondaryWorkMode.PRIMARY
				&& !companion.isAtCampfire() && !companion.isInWater() && !companion.isInLava()
				&& !companion.isOnFire() && home != null && level.hasChunkAt(home) && core != null
				&& level.getBlockEntity(home) == core && core.ownedBy(owner.getUUID())
				&& level.getGameRules().get(GameRules.MOB_GRIEFING)
				&& (!companion.isRanger() || !companion.ranger().busy());
	}

	/**
	 * The site must lie inside a horizontal circle of radius min(16, workRadius) around home, and
	 * from 4 below to 5 above home's Y. For example, at radius 16, dx 10 and dz 12 give 244 ≤ 256,
	 * so the site is in range. Sites missing from exhausted count as expiry 0 and are allowed.
	 */
	private boolean eligible(ServerLevel level, Player owner, BlockPos pos) {
		if (pos == null || companion.home() == null) return false;
		int radius = Math.min(16, companion.workRadius());
		int dx = pos.getX() - companion.home().getX(), dz = pos.getZ() - companion.home().getZ();
		int dy = pos.getY() - companion.home().getY();
		return dx * dx + dz * dz <= radius * radius && dy >= -4 && dy <= 5
				&& exhausted.getOrDefault(pos, 0L) <= clock && level.hasChunkAt(pos)
				&& level.mayInteract(owner, pos) && job.eligible(level, pos);
	}

	private void findSite(ServerLevel level, Player owner) {
		// Expired entries are purged here so the map only holds sites still cooling down.
		exhausted.entrySet().removeIf(entry -> entry.getValue() <= clock);
		if (search == null) search = new MiningSearch(companion.home(),
				Math.min(16, companion.workRadius()), companion.position());
		// The search advances with a budget of 256 and keeps only positions that jobBrain reports
		// available and that pass eligible.
		search.advance(pos -> companion.jobBrain().available(level, pos) && eligible(level, owner, pos), 256);
		// Each call makes at most three attempts, and each attempt consumes one candidate stand.
		for (int attempt = 0; attempt < 3; attempt++) {
			if (pendingSite == null) {
				BlockPos candidate = search.poll();
				if (candidate == null) break;
				if (!eligible(level, owner, candidate)) continue;
				// SEEDS sites are worked from beside the block itself, while other jobs stand one
				// level up, beside the block above.
				BlockPos lower = job == SecondaryJob.SEEDS ? candidate : candidate.above();
				ArrayList<BlockPos> positions = new ArrayList<>();
				for (Direction side : Direction.Plane.HORIZONTAL) {
					BlockPos option = lower.relative(side);
					if (safeStand(level, option) && visible(level,
							groundPoint(level, option).add(0.0D, companion.getEyeHeight(), 0.0D), candidate)) {
						positions.add(option);
					}
				}
				// Side stands are tried nearest first, and standing directly on the lower position
				// is appended as the last option.
				positions.sort(Comparator.comparingDouble(pos ->
						companion.distanceToSqr(groundPoint(level, pos))));
				if (safeStand(level, lower) && visible(level, groundPoint(level, lower)
						.add(0.0D, companion.getEyeHeight(), 0.0D), candidate)) positions.add(lower);
				if (positions.isEmpty()) {
					companion.jobBrain().fail(level, candidate);
					continue;
				}
				pendingSite = candidate.immutable();
				pendingStands.addAll(positions);
			}
			if (!eligible(level, owner, pendingSite)) {
				pendingSite = null;
				pendingStands.clear();
				continue;
			}
			BlockPos option = pendingStands.removeFirst();
			if (!safeStand(level, option)) {
				if (pendingStands.isEmpty()) pendingSite = null;
				continue;
			}
			Path path = companion.getNavigation().createPath(option, 0);
			// The path check is skipped when the companion is already within 0.8 blocks of the
			// stand. A failure marks the site failed only once every stand has been tried.
			if (companion.distanceToSqr(groundPoint(level, option)) > 0.64D
					&& (path == null || !path.canReach() || !safePath(level, path))) {
				if (pendingStands.isEmpty()) {
					companion.jobBrain().fail(level, pendingSite);
					pendingSite = null;
				}
				continue;
			}
			// When the claim fails, the site is dropped together with its remaining stands.
			if (companion.jobBrain().claim(level, pendingSite)) {
				target = pendingSite;
				stand = option.immutable();
				search = null;
				pendingSite = null;
				pendingStands.clear();
				actionDuration = 0;
				progress = 0;
				travelTicks = 0;
				return;
			}
			pendingSite = null;
			pendingStands.clear();
		}
		// Once the search has run out with nothing pending, the companion delivers its cargo,
		// walks home and waits 100 ticks before searching again.
		if (search != null && search.finished() && pendingSite == null) {
			search = null;
			cooldown = 100;
			companion.deliverFarmCargo();
			companion.walkHome();
		}
	}

	private boolean visible(ServerLevel level, Vec3 eye, BlockPos site) {
		// Non-SEEDS targets are aimed at just under the block's top face, while SEEDS targets use
		// the block centre.
		Vec3 goal = Vec3.atCenterOf(site).add(0.0D, job == SecondaryJob.SEEDS ? 0.0D : 0.49D, 0.0D);
		BlockHitResult hit = level.clip(new ClipContext(eye, goal,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, companion));
		// The view counts as clear when the ray hits nothing or its first hit is the site itself.
		return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(site);
	}

	private boolean safeStand(ServerLevel level, BlockPos pos) {
		return safeStand(level, pos, false);
	}

	/**
	 * ignoreGates is true for path nodes, so entrance blocks are judged by CompanionEntrances
	 * instead of by raw collision. The floor needs a sturdy top face and no listed hazard. Feet
	 * and head must hold no fluid, fire or berry bush, and the companion's bounding box moved onto
	 * the spot must fit.
	 */
	private boolean safeStand(ServerLevel level, BlockPos pos, boolean ignoreGates) {
		if (pos == null || level.isOutsideBuildHeight(pos.above())
				|| !level.hasChunkAt(pos) || !level.hasChunkAt(pos.below())
				|| !level.hasChunkAt(pos.above())) return false;
		BlockState floor = level.getBlockState(pos.below());
		if (!floor.isFaceSturdy(level, pos.below(), Direction.UP)
				|| floor.is(Blocks.MAGMA_BLOCK) || floor.is(Blocks.CAMPFIRE)
				|| floor.is(Blocks.SOUL_CAMPFIRE) || floor.is(Blocks.CACTUS)) return false;
		BlockState feet = level.getBlockState(pos), head = level.getBlockState(pos.above());
		return feet.getFluidState().isEmpty() && head.getFluidState().isEmpty()
				&& (ignoreGates ? CompanionEntrances.routeEmpty(level, companion, pos)
						: feet.getCollisionShape(level, pos).isEmpty())
				&& (ignoreGates ? CompanionEntrances.routeEmpty(level, companion, pos.above())
						: head.getCollisionShape(level, pos.above()).isEmpty()) && !feet.is(Blocks.FIRE) && !feet.is(Blocks.SOUL_FIRE)
				&& !feet.is(Blocks.SWEET_BERRY_BUSH) && !head.is(Blocks.FIRE)
				&& !head.is(Blocks.SOUL_FIRE) && (ignoreGates
						? CompanionEntrances.routeClear(level, companion,
								companion.getBoundingBox().move(groundPoint(level, pos).subtract(companion.position())))
						: level.noCollision(companion, companion.getBoundingBox().move(
						groundPoint(level, pos).subtract(companion.position()))));
	}

	private Vec3 groundPoint(ServerLevel level, BlockPos pos) {
		// Mud's collision top sits 0.125 below a full block, so the standing point is lowered by
		// that amount to match.
		return Vec3.atBottomCenterOf(pos).add(0.0D, level.getBlockState(pos.below()).is(Blocks.MUD)
				? -0.125D : 0.0D, 0.0D);
	}

	/**
	 * Checks the path from its next node onward. Each node must be a walkable type, a safe stand
	 * and at most 1.1 blocks higher or lower than the node before; the first node is compared with
	 * the companion's Y.
	 */
	private boolean safePath(ServerLevel level, Path path) {
		double lastY = companion.getY();
		for (int index = path.getNextNodeIndex(); index < path.getNodeCount(); index++) {
			Node node = path.getNode(index);
			PathType type = node.type;
			if (type != PathType.WALKABLE && type != PathType.WALKABLE_DOOR
					&& type != PathType.DOOR_OPEN
					&& type != PathType.WATER_BORDER
					&& type != PathType.RAIL
					&& type != PathType.ON_TOP_OF_TRAPDOOR) return false;
			if (!safeStand(level, node.asBlockPos(), true)
					|| Math.abs(node.y - lastY) > 1.1D) return false;
			lastY = node.y;
		}
		return true;
	}

	/**
	 * The cooldown is set after cancel(), and the failure is reported to jobBrain before cancel()
	 * clears target.
	 */
	private void reject(int delay) {
		if (target != null && companion.level() instanceof ServerLevel level) {
			companion.jobBrain().fail(level, target);
		}
		cancel();
		cooldown = delay;
		companion.getNavigation().stop();
	}

	private void remember(BlockPos pos, int duration) {
		// Re-putting an existing key keeps its old insertion position, so eviction order follows
		// when a site was first remembered.
		exhausted.put(pos.immutable(), clock + duration);
		while (exhausted.size() > MAX_SITES) exhausted.remove(exhausted.keySet().iterator().next());
	}

	/**
	 * Returns a flat array of x, y, z and remaining-ticks quads for unexpired sites. Remaining
	 * ticks are capped at 1200; for example, expiry 1500 at clock 1000 stores 500.
	 */
	private int[] sites() {
		return exhausted.entrySet().stream()
				.filter(entry -> entry.getValue() > clock).limit(MAX_SITES)
				.flatMapToInt(entry -> IntStream.of(entry.getKey().getX(), entry.getKey().getY(),
						entry.getKey().getZ(), (int)Math.min(SITE_COOLDOWN, entry.getValue() - clock)))
				.toArray();
	}

	private void restore(int storedCooldown, int[] storedSites) {
		cancel();
		// The clock restarts at 0, so each stored remaining duration becomes the site's new expiry
		// directly.
		clock = 0L;
		cooldown = Math.clamp(storedCooldown, 0, SUCCESS_COOLDOWN);
		exhausted.clear();
		// At most 64 quads are read, a trailing partial quad is ignored and zero durations are
		// skipped.
		for (int index = 0; index + 3 < storedSites.length && index < MAX_SITES * 4; index += 4) {
			int duration = Math.clamp(storedSites[index + 3], 0, SITE_COOLDOWN);
			if (duration > 0) remember(new BlockPos(storedSites[index], storedSites[index + 1],
					storedSites[index + 2]), duration);
		}
	}

	public void save(ValueOutput output) {
		output.putInt("SecondaryCooldown", cooldown);
		output.putIntArray("SecondarySites", sites());
	}

	public void load(ValueInput input) {
		restore(input.getIntOr("SecondaryCooldown", 0),
				input.getIntArray("SecondarySites").orElse(new int[0]));
	}

	/**
	 * Uses the same keys and layout as save(), for state kept in a CompoundTag.
	 */
	public void writeCore(CompoundTag tag) {
		tag.putInt("SecondaryCooldown", cooldown);
		tag.putIntArray("SecondarySites", sites());
	}

	public void readCore(CompoundTag tag) {
		restore(tag.getIntOr("SecondaryCooldown", 0), tag.getIntArray("SecondarySites").orElse(new int[0]));
	}
}

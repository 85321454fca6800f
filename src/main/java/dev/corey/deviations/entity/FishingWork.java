/*
 * Runs a companion's fishing job on the server, one tick at a time. While no site is held, tick
 * calls findSite, which first reuses the last completed site if it is still valid. Otherwise it
 * advances an incremental WaterSearch, queues source-water tiles in waters, queues bank spots for
 * each tile in banks, and paths to them under a per-game-tick budget of path attempts. Once the
 * otter stands on the chosen bank, tick runs a timed cast that ends in complete, which adds the
 * catch to cargo. The water, stand, progress and duration fields carry the job across ticks, and
 * clear wipes them. Only the radius is persisted, and loading it goes through configure, which
 * resets all runtime state.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FishingWork {
    /**
     * Fallback horizontal radius around home, in blocks; sanitizeRadius returns it for any value
     * MiningTarget.validRadius rejects.
     */
    public static final int DEFAULT_RADIUS = 16;
    /**
     * Cap on cells WaterSearch.advance tests per call, so one tick's scan cost stays bounded
     * however large the radius is.
     */
    public static final int SEARCH_CELLS_PER_TICK = 256;
    /**
     * resetPathBudget refills pathAttemptsRemaining to this once per game tick, and each
     * createPath in tick, findSite and walkHome spends one attempt.
     */
    public static final int PATH_ATTEMPTS_PER_TICK = 2;
    public static final int FISHING_XP = 24;
    /**
     * With nextInt(CAST_VARIATION_TICKS) adding 0 to 120, a raw cast lasts 600 to 720 ticks before
     * castDuration and conditionalCastTicks scale it.
     */
    public static final int BASE_CAST_TICKS = 600;
    public static final int CAST_VARIATION_TICKS = 121;

    /**
     * Vertical window relative to home, used by both inRange and WaterSearch: 22 layers, from 16
     * below to 5 above.
     */
    private static final int MIN_Y = -16;
    private static final int MAX_Y = 5;
    /**
     * The first search pass covers only min(6, radius) blocks around the otter before the
     * full-radius pass around home.
     */
    private static final int LOCAL_RADIUS = 6;

    private final DeviationEntity otter;
    /**
     * Water tiles from the latest finished search ring, nearest to the otter first; findSite
     * drains it one tile at a time.
     */
    private final Deque<BlockPos> waters = new ArrayDeque<>();
    /**
     * Bank spots for examiningWater, in ascending bankScore order.
     */
    private final Deque<BlockPos> banks = new ArrayDeque<>();
    private int radius = DEFAULT_RADIUS;
    /**
     * Ticks into the current cast; duration is its total length, and 0 in duration means no cast
     * has been rolled yet.
     */
    private int progress;
    private int duration;
    /**
     * Ticks spent travelling to the current stand; tick rejects the site once this passes max(180,
     * radius * 12).
     */
    private int travelTicks;
    /**
     * Idle ticks left before findSite runs again; it is only decremented while no site is held.
     */
    private int cooldown;
    /**
     * Travel repaths at most every 10 ticks; this counts down to the next one.
     */
    private int repathCooldown;
    private int pathAttemptsRemaining;
    /**
     * Long.MIN_VALUE never equals a game time, so the first resetPathBudget call always refills
     * the budget.
     */
    private long pathBudgetTick = Long.MIN_VALUE;
    /**
     * Game time before which walkHome will not compute new paths.
     */
    private long homePathRetryTick;
    /**
     * Rotating index into walkHome's sorted candidates, so successive retries try different
     * targets.
     */
    private int homeCandidateCursor;
    /**
     * Current site: water is the fished tile and stand is the feet position on the bank; busy()
     * reports water != null.
     */
    private BlockPos water;
    private BlockPos stand;
    /**
     * Water tile whose bank spots are queued in banks; null when the next tile must be taken from
     * waters.
     */
    private BlockPos examiningWater;
    /**
     * Site of the last completed cast, tried first by reusePreferredSite and dropped on that first
     * try.
     */
    private BlockPos preferredWater;
    private BlockPos preferredStand;
    private WaterSearch search;
    /**
     * 0 for the local search around the otter, 1 for the full search around home.
     */
    private int searchPhase;
    /**
     * Catch kind for this cast: 0 not chosen, 1 cod, 2 salmon, matching the item choice in
     * complete.
     */
    private int fishKind;
    /**
     * Set once the bundle has been rolled this cast, so reserveBundle rolls at most once per cast.
     */
    private boolean bundleRolled;
    private ItemStack pendingBundle = ItemStack.EMPTY;

    public FishingWork(DeviationEntity otter) {
        this.otter = otter;
    }

    public int radius() {
        return radius;
    }

    public int progress() {
        return progress;
    }

    public int duration() {
        return duration;
    }

    public BlockPos water() {
        return water;
    }

    public BlockPos stand() {
        return stand;
    }

    /**
     * A site counts as held as soon as water is set, even while still travelling to the stand.
     */
    public boolean busy() {
        return water != null;
    }

    /**
     * True while any search stage still has pending work; tick uses this to avoid walking home
     * mid-search.
     */
    public boolean searching() {
        return search != null || examiningWater != null
                || !waters.isEmpty() || !banks.isEmpty();
    }

    /**
     * Maps the cast to a phase: 0 idle, 1 before the splash tick, 2 from splash until reel start,
     * 3 reeling. The boundaries come from FishingCastTiming for the current duration.
     */
    public int phase() {
        if (progress <= 0 || duration <= 0) {
            return 0;
        }
        if (progress < FishingCastTiming.splashTick(duration)) {
            return 1;
        }
        return progress < FishingCastTiming.reelStartTick(duration) ? 2 : 3;
    }

    /**
     * Accepts the value only if MiningTarget.validRadius does; otherwise returns DEFAULT_RADIUS.
     */
    public static int sanitizeRadius(int value) {
        return MiningTarget.validRadius(value) ? value : DEFAULT_RADIUS;
    }

    /**
     * Resets the job brain, stores a sanitized radius and wipes all job state. It zeroes cooldown
     * so the next idle tick searches at once, and stops any navigation.
     */
    public void configure(int value) {
        otter.jobBrain().reset();
        radius = sanitizeRadius(value);
        clear();
        cooldown = 0;
        otter.getNavigation().stop();
    }

    /**
     * Releases the job brain and drops the site, search state, queues, cast and preferred site,
     * and clears the fishing pose. cooldown, radius and the path budget are left unchanged, so
     * callers set cooldown themselves afterwards.
     */
    public void clear() {
        otter.jobBrain().release();
        water = null;
        stand = null;
        examiningWater = null;
        search = null;
        preferredStand = null;
        preferredWater = null;
        waters.clear();
        banks.clear();
        progress = 0;
        duration = 0;
        travelTicks = 0;
        repathCooldown = 0;
        resetCatch();
        otter.fishingPose(0, 0, null);
    }

    /**
     * Like clear, but also lets the next idle tick search immediately.
     */
    public void restart() {
        clear();
        cooldown = 0;
    }

    /**
     * Per-tick driver, in this order: precondition and home checks, a landing check, cargo
     * delivery, site search, site revalidation, travel, and finally one cast tick. Each early
     * return leaves the remaining stages for a later tick.
     */
    public void tick(ServerLevel level, Player owner, ContainmentBlockEntity home) {
        // Must run first so the site search, travel repaths and home walking all share this game
        // tick's two path attempts.
        resetPathBudget(level);
        // Drops everything unless work is allowed, the home is owned by the owner, sits at
        // otter.home(), and is the very block entity loaded there.
        if (!canWork(level, owner) || home == null || !home.ownedBy(owner.getUUID())
                || !home.getBlockPos().equals(otter.home())
                || level.getBlockEntity(otter.home()) != home) {
            clear();
            otter.getNavigation().stop();
            return;
        }
        // While airborne the cast is cancelled but the site is kept, so a fresh cast is rolled
        // after landing.
        if (!otter.onGround()) {
            resetCatch();
            otter.fishingPose(0, 0, null);
            progress = 0;
            duration = 0;
            return;
        }
        // Cargo delivery only interrupts between sites; a held site is finished first.
        if (water == null && otter.jobBrain().shouldDeliver()) {
            otter.deliverFarmCargo();
            return;
        }
        if (water == null) {
            // Example: after rejectSite sets cooldown to 10, findSite runs again on the tenth idle
            // tick.
            if (--cooldown <= 0) {
                findSite(level, owner);
            }
            if (water == null) {
                // With no site and no search pending, tries walking home every 40 ticks, but only
                // while a path attempt is left.
                if (!searching() && otter.tickCount % 40 == 0 && pathAttemptsRemaining > 0) {
                    otter.walkHome();
                }
                return;
            }
        }
        // The world can change mid-job, so water and bank are checked again each tick.
        if (!validWater(level, owner, water) || !validBank(level, owner, stand, water)) {
            rejectSite(level);
            return;
        }
        // The claim is repeated each tick; any failed claim drops the site.
        if (!otter.jobBrain().claim(level, stand)) {
            rejectSite(level);
            return;
        }
        // A path still being followed must keep passing safePath, or the site is dropped.
        Path currentPath = otter.getNavigation().getPath();
        if (currentPath != null && !currentPath.isDone() && !safePath(level, currentPath)) {
            rejectSite(level);
            return;
        }
        Vec3 point = groundPoint(level, stand);
        Vec3 bobber = bobberPoint(water);
        otter.getLookControl().setLookAt(bobber.x, bobber.y, bobber.z);
        // 0.0064 is 0.08 squared: casting needs the otter within 0.08 blocks of the stand's ground
        // point and with clear sight of the bobber. Otherwise the cast resets and the otter
        // travels.
        if (point == null || otter.distanceToSqr(point) > 0.0064
                || !visible(level, otter.getEyePosition(), water)) {
            resetCatch();
            progress = 0;
            duration = 0;
            otter.fishingPose(0, 0, null);
            // Either failure code from travel rejects the site; code 1 also calls notice(36) once
            // more after rejectSite.
            int retry = otter.jobBrain().travel(level, stand, stand,
                    otter.waitingAtEntrance());
            if (retry == 2) {
                rejectSite(level);
                return;
            }
            if (retry == 1) {
                rejectSite(level);
                otter.jobBrain().notice(36);
                return;
            }
            // Example: radius 16 allows max(180, 192) = 192 travel ticks; time spent waiting at an
            // entrance is not counted.
            if (!otter.waitingAtEntrance() && ++travelTicks > Math.max(180, radius * 12)) {
                rejectSite(level);
                return;
            }
            // Close in, within 0.8 blocks (0.64 = 0.8 squared), at nearly the same height, and
            // with every quarter step passing safePoint, the otter is steered directly instead of
            // pathfinding.
            if (point != null && otter.distanceToSqr(point) < 0.64
                    && Math.abs(otter.getY() - point.y) < 0.2
                    && safeSmallStep(level, point)) {
                CompanionArrival.steer(otter, point, 0.5);
            } else if (--repathCooldown <= 0 && pathAttemptsRemaining > 0) {
                repathCooldown = 10;
                pathAttemptsRemaining--;
                Path path = otter.getNavigation().createPath(stand, 0);
                if (path == null || !path.canReach() || !safePath(level, path)) {
                    rejectSite(level);
                    return;
                }
                otter.getNavigation().moveTo(path, 1.0);
            }
            return;
        }
        // On arrival, navigation and horizontal motion stop and the move control target is pinned
        // to the current spot, so the otter does not drift past the 0.08 tolerance.
        otter.jobBrain().arrived();
        otter.getNavigation().stop();
        otter.setDeltaMovement(otter.getDeltaMovement().multiply(0.0, 1.0, 0.0));
        if (otter.getMoveControl().hasWanted()) {
            otter.getMoveControl().setWantedPosition(otter.getX(), otter.getY(), otter.getZ(), 0.0);
        }
        // atan2 gives the angle from +X in degrees, and subtracting 90 converts it to entity yaw,
        // where 0 faces +Z. Example: a bobber due +Z gives atan2(1, 0) = 90, so yaw is 0.
        float yaw = (float) (Math.atan2(bobber.z - otter.getZ(), bobber.x - otter.getX())
                * 180.0 / Math.PI) - 90.0F;
        otter.setYRot(yaw);
        otter.setYBodyRot(yaw);
        otter.setYHeadRot(yaw);
        // A new cast goes through base roll, talent scaling, optional rain cut, time-of-day and
        // river scaling, and then picks the catch kind.
        if (duration <= 0) {
            duration = castDuration(BASE_CAST_TICKS
                    + otter.getRandom().nextInt(CAST_VARIATION_TICKS));
            // Example: 600 ticks becomes (2400 + 4) / 5 = 480.
            if (otter.hasPerk(1, 0)
                    && level.isRainingAt(water.above())) {
                // Rain shortens the cast by a fifth, rounding up.
                duration = Math.max(1, (duration * 4 + 4) / 5);
            }
            Holder<Biome> biome = level.getBiome(water);
            duration = conditionalCastTicks(duration, level.getOverworldClockTime(),
                    otter.hasPerk(3, 0),
                    otter.hasPerk(3, 1),
                    otter.hasPerk(5, 1) && (biome.is(Biomes.RIVER) || biome.is(Biomes.FROZEN_RIVER)));
            resetCatch();
            // Kind 1 (cod) with 7 in 10 odds, or 5 in 10 with talent 18; otherwise kind 2. The
            // kind is pushed to the otter for display.
            fishKind = otter.getRandom().nextInt(10) < (otter.hasTalent(18) ? 5 : 7) ? 1 : 2;
            otter.fishingCatchKind(fishKind);
        }
        progress++;
        otter.fishingPose(progress, duration, water);
        if (progress == 1 && !otter.isSilent()) {
            level.playSound(null, otter.blockPosition(), SoundEvents.FISHING_BOBBER_THROW,
                    SoundSource.NEUTRAL, 0.3F, 1.12F);
        }
        int splashTick = FishingCastTiming.splashTick(duration);
        int reelTick = FishingCastTiming.reelStartTick(duration);
        // From reel start onward, each tick calls reserveBundle, but bundleRolled limits the roll
        // to the first call.
        if (progress >= reelTick) {
            reserveBundle(level);
        }
        // Splash effects fire exactly on the splash and reel ticks; between them a single fishing
        // particle appears every 28 ticks.
        if (progress == splashTick || progress == reelTick) {
            level.sendParticles(ParticleTypes.SPLASH, bobber.x, bobber.y, bobber.z,
                    4, 0.12, 0.025, 0.12, 0.025);
            if (!otter.isSilent()) {
                level.playSound(null, water, progress == splashTick
                                ? SoundEvents.FISHING_BOBBER_SPLASH
                                : SoundEvents.FISHING_BOBBER_RETRIEVE,
                        SoundSource.NEUTRAL, 0.25F, 1.06F);
            }
        } else if (progress > splashTick && progress < reelTick && progress % 28 == 0) {
            level.sendParticles(ParticleTypes.FISHING, bobber.x, bobber.y, bobber.z,
                    1, 0.08, 0.01, 0.08, 0.0);
        }
        // Using >= rather than == still completes if progress ever overshoots duration.
        if (progress >= duration) {
            complete(level, owner);
        }
    }

    /**
     * Sums the fisher work bonus from CompanionTalents, 5 per rank of talent 2, and 15 with perk
     * (4, 1), then passes the total to CompanionPerks.scaledTicks with the base ticks.
     */
    public int castDuration(int baseTicks) {
        int bonus = CompanionTalents.workBonus(CompanionKind.FISHER,
                otter.talentRanks(), otter.getCompanionLevel())
                + otter.talentRank(2) * 5
                + (otter.hasPerk(4, 1) ? 15 : 0);
        return CompanionPerks.scaledTicks(baseTicks, bonus);
    }

    /**
     * The game day is 24000 ticks, and floorMod keeps negative times in 0..23999. Dawn covers
     * 0..2000 and 12000..14000, and night covers 13000..23000; where both match, the 25 bonus
     * still applies only once. A swift river adds 40. Example: time 25000 gives dayTime 1000,
     * which is dawn, so dawnAngler with swiftRiver scales by 65.
     */
    public static int conditionalCastTicks(int duration, long time,
                                           boolean dawnAngler, boolean nightFisher,
                                           boolean swiftRiver) {
        long dayTime = Math.floorMod(time, 24000L);
        boolean dawn = dayTime <= 2000L
                || dayTime >= 12000L && dayTime <= 14000L;
        boolean night = dayTime >= 13000L && dayTime <= 23000L;
        int lightBonus = dawnAngler && dawn || nightFisher && night ? 25 : 0;
        return CompanionPerks.scaledTicks(duration,
                lightBonus + (swiftRiver ? 40 : 0));
    }

    /**
     * Every listed condition must hold, including an owner able to build, the WORK order, positive
     * energy, a loaded home chunk and the mobGriefing game rule.
     */
    private boolean canWork(ServerLevel level, Player owner) {
        return owner != null && owner.isAlive() && !owner.isSpectator()
                && owner.level() == level && owner.getAbilities().mayBuild
                && otter.isOwnedBy(owner) && otter.isAlive() && !otter.isNoAi()
                && otter.home() != null && level.hasChunkAt(otter.home())
                && otter.getEnergy() > 0 && !otter.isPaused()
                && !otter.isResting() && otter.order() == CompanionOrder.WORK
                && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /**
     * Moves the otter to within sqrt(7), about 2.65 blocks, of the home block's center. It keeps a
     * usable current path, and otherwise tries sorted candidate spots, at most once per 10 game
     * ticks and within the path budget.
     */
    public void walkHome(ServerLevel level) {
        resetPathBudget(level);
        BlockPos home = otter.home();
        if (home == null || otter.level() != level || !level.hasChunkAt(home)
                || !otter.isAlive() || otter.isRemoved() || otter.isNoAi()) {
            stopHomeMotion();
            return;
        }
        Vec3 center = Vec3.atCenterOf(home);
        // Already close and standing on a point that passes safePoint: stop here.
        if (otter.distanceToSqr(center) <= 7.0
                && safePoint(level, otter.position())) {
            stopHomeMotion();
            return;
        }
        // A current path that ends near home and still passes the checks is kept; only its speed
        // is refreshed.
        Path currentPath = otter.getNavigation().getPath();
        if (currentPath != null && !currentPath.isDone()) {
            Vec3 destination = groundPoint(level, currentPath.getTarget());
            if (destination != null
                    && destination.distanceToSqr(center) <= 7.0
                    && safePoint(level, destination) && safePath(level, currentPath)) {
                otter.getNavigation().setSpeedModifier(otter.fishingReturnSpeed());
                return;
            }
        }
        stopHomeMotion();
        // New paths are computed only on the ground, only after the 10-tick retry delay, and only
        // with budget left.
        if (!otter.onGround() || level.getGameTime() < homePathRetryTick
                || pathAttemptsRemaining <= 0) {
            return;
        }
        homePathRetryTick = level.getGameTime() + 10L;
        // Candidates are feet positions in the 5x5x5 cube around home whose ground point lies
        // within sqrt(7) of the center and passes safePoint, sorted nearest to the otter first.
        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (int y = -2; y <= 2; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos feet = home.offset(x, y, z);
                    Vec3 point = groundPoint(level, feet);
                    if (point == null || point.distanceToSqr(center) > 7.0
                            || !safePoint(level, point)) {
                        continue;
                    }
                    candidates.add(feet);
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(position ->
                otter.distanceToSqr(groundPoint(level, position))));
        if (candidates.isEmpty()) {
            homeCandidateCursor = 0;
            return;
        }
        // Tries up to the remaining budget. floorMod wraps the cursor, so the next retry resumes
        // at the following candidate even if the list size has changed.
        int attempts = Math.min(pathAttemptsRemaining, candidates.size());
        for (int i = 0; i < attempts; i++) {
            int index = Math.floorMod(homeCandidateCursor++, candidates.size());
            pathAttemptsRemaining--;
            Path path = otter.getNavigation().createPath(candidates.get(index), 0);
            if (path != null && path.canReach() && safePath(level, path)) {
                otter.getNavigation().moveTo(path, otter.fishingReturnSpeed());
                return;
            }
        }
    }

    /**
     * Also pins the move control at the current position if it still has a target or a nonzero
     * speed, so no leftover motion continues.
     */
    private void stopHomeMotion() {
        otter.getNavigation().stop();
        if (otter.getMoveControl().hasWanted()
                || otter.getMoveControl().getSpeedModifier() != 0.0) {
            otter.getMoveControl().setWantedPosition(otter.getX(), otter.getY(),
                    otter.getZ(), 0.0);
        }
    }

    /**
     * Refills the attempt budget only when the game time differs from the last refill, so several
     * calls in one tick share one budget.
     */
    private void resetPathBudget(ServerLevel level) {
        if (pathBudgetTick != level.getGameTime()) {
            pathBudgetTick = level.getGameTime();
            pathAttemptsRemaining = PATH_ATTEMPTS_PER_TICK;
        }
    }

    /**
     * The stored site is consumed before checking, so one failure discards it. It is only reused
     * if the otter is already within 0.08 blocks of the stand, which costs no path attempt, and if
     * cargo is under 16 and no delivery is due.
     */
    private boolean reusePreferredSite(ServerLevel level, Player owner) {
        if (preferredWater == null) {
            return false;
        }
        BlockPos previousWater = preferredWater;
        BlockPos previousStand = preferredStand;
        preferredStand = null;
        preferredWater = null;
        if (!canWork(level, owner) || otter.jobBrain().shouldDeliver()
                || otter.cargoCount() >= 16
                || !validWater(level, owner, previousWater)
                || !validBank(level, owner, previousStand, previousWater)
                || otter.distanceToSqr(groundPoint(level, previousStand))
                > 0.0064
                || !otter.jobBrain().claim(level, previousStand)) {
            return false;
        }
        water = previousWater;
        stand = previousStand;
        repathCooldown = 0;
        travelTicks = 0;
        return true;
    }

    private void findSite(ServerLevel level, Player owner) {
        if (reusePreferredSite(level, owner)) {
            return;
        }
        // A new search always starts with the local phase centred on the otter.
        if (search == null) {
            searchPhase = 0;
            search = new WaterSearch(otter.blockPosition(), Math.min(LOCAL_RADIUS, radius),
                    otter.position());
        }
        // The search only advances when both queues are idle, so each call scans at most
        // SEARCH_CELLS_PER_TICK cells.
        if (waters.isEmpty() && examiningWater == null) {
            waters.addAll(search.advance(position -> otter.jobBrain()
                    .available(level, position) && validWater(level, owner, position)));
        }
        // Only createPath consumes budget. Skipped tiles and spots do not, and the loop still ends
        // because the queues drain.
        while (pathAttemptsRemaining > 0) {
            if (examiningWater == null) {
                if (waters.isEmpty()) {
                    break;
                }
                examiningWater = waters.removeFirst();
                if (!validWater(level, owner, examiningWater)) {
                    examiningWater = null;
                    continue;
                }
                ArrayList<BlockPos> nearby = new ArrayList<>();
                // Bank offsets are 0 to 2 above the water, with horizontal distance squared
                // between 4 and reach squared, or 6 when reach is 2. Example at reach 2: (0, 2)
                // and (2, 1) qualify, while (2, 2) at 8 does not.
                int reach = 2 + otter.talentRank(1);
                for (int y = 0; y <= 2; y++) {
                    for (int x = -reach; x <= reach; x++) {
                        for (int z = -reach; z <= reach; z++) {
                            if (x * x + z * z < 4
                                    || x * x + z * z > (reach == 2 ? 6 : reach * reach)) {
                                continue;
                            }
                            BlockPos bank = examiningWater.offset(x, y, z);
                            if (validBank(level, owner, bank, examiningWater)) {
                                nearby.add(bank);
                            }
                        }
                    }
                }
                nearby.sort(Comparator.comparingDouble(position -> bankScore(level, position)));
                banks.addAll(nearby);
            }
            // With no bank left to try, the water tile is reported to the job brain as failed and
            // the next tile is taken.
            if (banks.isEmpty()) {
                otter.jobBrain().fail(level, examiningWater);
                examiningWater = null;
                continue;
            }
            BlockPos bank = banks.removeFirst();
            if (!validBank(level, owner, bank, examiningWater)
                    || !otter.jobBrain().available(level, bank)) {
                continue;
            }
            Vec3 point = groundPoint(level, bank);
            // Standing on the spot already, within 0.08 blocks, costs no path attempt.
            boolean reachable = otter.distanceToSqr(point) <= 0.0064;
            if (!reachable) {
                pathAttemptsRemaining--;
                Path path = otter.getNavigation().createPath(bank, 0);
                reachable = path != null && path.canReach() && safePath(level, path);
                if (!reachable) {
                    otter.jobBrain().fail(level, bank);
                }
            }
            // Success commits the site and discards all remaining search state.
            if (reachable && otter.jobBrain().claim(level, bank)) {
                water = examiningWater.immutable();
                stand = bank.immutable();
                examiningWater = null;
                banks.clear();
                waters.clear();
                search = null;
                travelTicks = 0;
                repathCooldown = 0;
                return;
            }
        }
        // An exhausted local pass hands over to the full-radius pass around home. An exhausted
        // full pass ends the search with a cooldown of at most 60 ticks and a cargo delivery.
        if (search != null && search.finished() && waters.isEmpty() && examiningWater == null) {
            if (searchPhase == 0) {
                searchPhase = 1;
                search = new WaterSearch(otter.home(), radius, otter.position());
                return;
            }
            search = null;
            // Wait before starting another full scan after an empty search.
            cooldown = Math.min(60, otter.jobBrain().emptySearchDelay());
            otter.deliverFarmCargo();
        }
    }

    /**
     * Lower is better: the job brain's route score plus 8 for every horizontal side that is not
     * open ground. A side counts as open with no collision shape, no fluid and a sturdy floor
     * below. Example: one open side adds 24.
     */
    private double bankScore(ServerLevel level, BlockPos bank) {
        int open = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos p = bank.relative(side);
            if (level.hasChunkAt(p) && level.hasChunkAt(p.below())
                    && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getFluidState(p).isEmpty()
                    && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                open++;
            }
        }
        return otter.jobBrain().routeScore(bank) + (4 - open) * 8;
    }

    /**
     * Reports the stand as failed, clears all job state, waits 10 idle ticks, and freezes movement
     * in place.
     */
    private void rejectSite(ServerLevel level) {
        if (stand != null) {
            otter.jobBrain().fail(level, stand);
        }
        otter.jobBrain().notice(36);
        clear();
        cooldown = 10;
        otter.getNavigation().stop();
        otter.getMoveControl().setWantedPosition(otter.getX(), otter.getY(), otter.getZ(), 0.0);
    }

    /**
     * Forgets the chosen kind and any rolled bundle; the kind shown on the otter is not changed
     * here.
     */
    private void resetCatch() {
        fishKind = 0;
        bundleRolled = false;
        pendingBundle = ItemStack.EMPTY;
    }

    // Rolls the bundle once per cast; a rolled bundle sets the shown catch kind.
    private void reserveBundle(ServerLevel level) {
        // Without this guard, the per-tick calls from reel start onward would each roll again.
        if (bundleRolled) {
            return;
        }
        if (fishKind == 0 && otter.getFishingCatchKind() >= 1 && otter.getFishingCatchKind() <= 2) {
            // Keep the catch kind that is already shown.
            fishKind = otter.getFishingCatchKind();
        }
        bundleRolled = true;
        // A non-empty bundle replaces the shown kind with its visual kind, while fishKind keeps
        // the fish choice.
        pendingBundle = BrookRiverBundles.roll(level, otter, water);
        if (!pendingBundle.isEmpty()) {
            otter.fishingCatchKind(BrookRiverBundles.visualKind(pendingBundle));
        }
    }

    /**
     * Revalidates everything, then builds the catch. The fish count starts at 1 and gains one each
     * for deep water, a shoal and perk (5, 0), so it ranges from 1 to 4.
     */
    private void complete(ServerLevel level, Player owner) {
        if (!canWork(level, owner) || !validWater(level, owner, water)
                || !validBank(level, owner, stand, water)
                || otter.distanceToSqr(groundPoint(level, stand)) > 0.0064) {
            rejectSite(level);
            return;
        }
        int count = 1;
        if (otter.hasPerk(2, 0)
                && deepWater(level, owner, water)) {
            count++;
        }
        if ((otter.hasPerk(4, 0)
                || otter.hasTalent(17))
                && hasShoal(level, water)) {
            count++;
        }
        if (otter.hasPerk(5, 0)) {
            count++;
        }
        // Prefers the kind rolled at cast start, then whatever kind the otter currently shows.
        int catchKind = fishKind > 0 ? fishKind : otter.getFishingCatchKind();
        if (catchKind < 1 || catchKind > 2) {
            // No kind picked yet: roll Cod or Salmon now.
            catchKind = otter.getRandom().nextInt(10)
                    < (otter.hasTalent(18) ? 5 : 7) ? 1 : 2;
        }
        fishKind = catchKind;
        ItemStack catchStack = new ItemStack(catchKind == 2 ? Items.SALMON : Items.COD, count);
        ArrayList<ItemStack> drops = new ArrayList<>();
        drops.add(catchStack);
        // Treasure needs talent 17, a shoal and open treasure water, and then succeeds on 1 in 10
        // rolls.
        if (otter.hasTalent(17)
                && hasShoal(level, water)
                && CompanionSpecializations.openTreasureWater(level, owner, water)
                && otter.getRandom().nextInt(10) == 0) {
            drops.addAll(CompanionSpecializations.treasure(level, otter, water));
        }
        // Rolls the bundle now if the cast never reached reel start; otherwise it reuses the
        // earlier roll.
        reserveBundle(level);
        ItemStack bundle = pendingBundle;
        if (!bundle.isEmpty()) {
            drops.add(bundle);
        }
        // If cargo cannot hold every drop, nothing is added and no experience is given. The otter
        // delivers cargo, and the rolled catch is lost when clear runs.
        if (!otter.canCarryFarmDrops(drops)) {
            otter.deliverFarmCargo();
            clear();
            cooldown = 10;
            return;
        }
        // A single display item: the bundle if one was rolled, otherwise the fish.
        ItemStack visual = (bundle.isEmpty() ? catchStack : bundle).copyWithCount(1);
        otter.addFarmDrops(drops);
        otter.awardJobExperience(FISHING_XP);
        // 4 minus the rank of talent 4, never below 1; for example, rank 3 gives 1.
        otter.finishFarmAction(Math.max(1, 4 - otter.talentRank(4)));
        otter.showWorkResult(4, visual);
        otter.react(2);
        BlockPos completedWater = water;
        BlockPos completedStand = stand;
        // Measured after the drops are added. The site is kept for reuse only when no return trip
        // follows, and it is saved after clear because clear nulls the preferred fields.
        boolean returningCargo = otter.cargoCount() >= 16
                || otter.jobBrain().shouldDeliver();
        if (otter.cargoCount() >= 16) {
            otter.deliverFarmCargo();
        }
        clear();
        cooldown = 12;
        if (!returningCargo) {
            preferredWater = completedWater;
            preferredStand = completedStand;
        }
    }

    /**
     * Counts live, in-water cod and salmon within 4 blocks (16 = 4 squared) of the bobber point.
     * The box inflated by 4 is narrowed to a sphere. It needs 3 fish, or 2 with talent 17.
     */
    private boolean hasShoal(ServerLevel level, BlockPos surface) {
        Vec3 center = bobberPoint(surface);
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center)
                        .inflate(4.0), fish -> (fish instanceof Cod || fish instanceof Salmon)
                        && fish.isAlive() && !fish.isRemoved() && fish.isInWater()
                        && fish.distanceToSqr(center) <= 16.0).size()
                >= (otter.hasTalent(17) ? 2 : 3);
    }

    /**
     * A horizontal circle of the current radius around home, plus the MIN_Y..MAX_Y window; null
     * positions or no home give false.
     */
    private boolean inRange(BlockPos position) {
        if (position == null || otter.home() == null) {
            return false;
        }
        int x = position.getX() - otter.home().getX();
        int z = position.getZ() - otter.home().getZ();
        int y = position.getY() - otter.home().getY();
        return x * x + z * z <= radius * radius && y >= MIN_Y && y <= MAX_Y;
    }

    /**
     * The tile must be source water within range, with a 3x3 patch of source water at its level,
     * two air blocks above each of those nine tiles, and source water directly beneath. The owner
     * must be able to interact with every one of them. A one-block-wide channel therefore fails.
     */
    private boolean validWater(ServerLevel level, Player owner, BlockPos position) {
        if (!inRange(position) || !level.hasChunkAt(position)
                || !isSourceWater(level, position)) {
            return false;
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos surface = position.offset(x, 0, z);
                if (!level.hasChunkAt(surface) || !level.hasChunkAt(surface.above(2))
                        || !level.mayInteract(owner, surface)
                        || !isSourceWater(level, surface)
                        || !level.getBlockState(surface.above()).isAir()
                        || !level.getBlockState(surface.above(2)).isAir()) {
                    return false;
                }
            }
        }
        return level.hasChunkAt(position.below())
                && level.mayInteract(owner, position.below())
                && isSourceWater(level, position.below());
    }

    /**
     * Requiring the block itself to be plain water excludes waterlogged blocks, whose fluid is
     * water but whose block is not.
     */
    private static boolean isSourceWater(ServerLevel level, BlockPos position) {
        FluidState fluid = level.getFluidState(position);
        return fluid.is(FluidTags.WATER) && fluid.isSource()
                && level.getBlockState(position).is(Blocks.WATER);
    }

    /**
     * True only if the surface and the three blocks below it are all loaded, interactable source
     * water.
     */
    private boolean deepWater(ServerLevel level, Player owner, BlockPos surface) {
        if (surface == null) {
            return false;
        }
        for (int depth = 0; depth < 4; depth++) {
            BlockPos pos = surface.below(depth);
            if (!level.hasChunkAt(pos) || !level.mayInteract(owner, pos)
                    || !isSourceWater(level, pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stand's ground point must pass safePoint, sit 0.5 to 2 above the water block's y and see
     * the bobber from eye height. It must also lie within reach of the bobber: squared distance 8,
     * about 2.83 blocks, at talent 1 rank 0, or (2 + rank) squared plus 4 otherwise, for example
     * 13 at rank 1.
     */
    private boolean validBank(ServerLevel level, Player owner, BlockPos bank, BlockPos surface) {
        if (!inRange(bank) || surface == null || !level.hasChunkAt(bank)
                || !level.hasChunkAt(bank.below()) || !level.mayInteract(owner, bank)
                || !level.mayInteract(owner, bank.below())) {
            return false;
        }
        Vec3 point = groundPoint(level, bank);
        return point != null && safePoint(level, point)
                && point.distanceToSqr(bobberPoint(surface)) <= (otter.talentRank(1) == 0
                ? 8.0 : Math.pow(2 + otter.talentRank(1), 2.0) + 4.0)
                && point.y >= surface.getY() + 0.5 && point.y <= surface.getY() + 2
                && visible(level, point.add(0.0, otter.getEyeHeight(), 0.0), surface);
    }

    /**
     * Bottom center of the water block raised 0.875, just below the top of a full block.
     */
    public static Vec3 bobberPoint(BlockPos water) {
        return Vec3.atBottomCenterOf(water).add(0.0, 0.875, 0.0);
    }

    /**
     * The ray ignores fluids and counts only collision shapes, so the bobber point counts as
     * visible through water and plants without collision.
     */
    private boolean visible(ServerLevel level, Vec3 start, BlockPos surface) {
        BlockHitResult hit = level.clip(new ClipContext(start, bobberPoint(surface),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, otter));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Delegates to the otter's safety routes; a null position gives a null point.
     */
    private Vec3 groundPoint(ServerLevel level, BlockPos feet) {
        return feet == null ? null : otter.safetyRoutes().groundPoint(level, feet);
    }

    /**
     * Calls BrookBankDeparture.prepare before the check. Then every remaining node must have an
     * allowed type and a ground point passing the route check, and must not change height by more
     * than 1.25 from the previous point, starting at the otter's Y. Example: from y 64 to a node
     * ground at 65.5 fails.
     */
    private boolean safePath(ServerLevel level, Path path) {
        BrookBankDeparture.prepare(level, otter, path);
        double previousY = otter.getY();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            if (!safeType(node.type)) {
                return false;
            }
            Vec3 point = groundPoint(level, node.asBlockPos());
            if (point == null || !safePoint(level, point, true)
                    || Math.abs(point.y - previousY) > 1.25) {
                return false;
            }
            previousY = point.y;
        }
        return true;
    }

    /**
     * Only these node types pass; every other type, open water included, makes safePath fail.
     */
    private static boolean safeType(PathType type) {
        return type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR
                || type == PathType.DOOR_OPEN || type == PathType.WATER_BORDER
                || type == PathType.RAIL || type == PathType.ON_TOP_OF_TRAPDOOR;
    }

    private boolean safePoint(ServerLevel level, Vec3 point) {
        return safePoint(level, point, false);
    }

    // For route points the body only has to pass the entrance route check
    // instead of a plain collision test.
    private boolean safePoint(ServerLevel level, Vec3 point, boolean route) {
        // The otter's current bounding box, shifted so its position matches the tested point.
        AABB body = otter.getBoundingBox().move(point.subtract(otter.position()));
        if (!loadedBox(level, body) || !level.getWorldBorder().isWithinBounds(body)) {
            return false;
        }
        // Feet are sampled 0.01 above and support 0.05 below, so a point lying on a block's top
        // picks that block as support.
        BlockPos feet = BlockPos.containing(point.add(0.0, 0.01, 0.0));
        BlockPos support = BlockPos.containing(point.add(0.0, -0.05, 0.0));
        if (!level.hasChunkAt(support)
                || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(feet.above()).isEmpty()
                || !level.getFluidState(support).isEmpty() || dangerous(level.getBlockState(feet))
                || dangerous(level.getBlockState(feet.above()))
                || dangerous(level.getBlockState(support))) {
            return false;
        }
        // Coordinates are taken relative to the support block, so they line up with its collision
        // boxes. The point counts as supported if it lies within a box's x and z and within 0.06
        // of its top.
        VoxelShape floor = level.getBlockState(support).getCollisionShape(level, support);
        double x = point.x - support.getX();
        double y = point.y - support.getY();
        double z = point.z - support.getZ();
        boolean supported = floor.toAabbs().stream().anyMatch(box ->
                x >= box.minX && x <= box.maxX && z >= box.minZ && z <= box.maxZ
                        && Math.abs(y - box.maxY) < 0.06);
        return supported
                && (route ? CompanionEntrances.routeClear(level, otter, body)
                : level.noCollision(otter, body));
    }

    /**
     * Checks the points at 1/4, 1/2, 3/4 and the full way from the current position; the start
     * itself is not checked.
     */
    private boolean safeSmallStep(ServerLevel level, Vec3 destination) {
        Vec3 start = otter.position();
        for (int i = 1; i <= 4; i++) {
            if (!safePoint(level, start.lerp(destination, i / 4.0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts block coordinates to chunk coordinates with floorDiv by 16, so negatives round
     * down: minX -0.5 floors to -1, which is chunk -1.
     */
    private static boolean loadedBox(ServerLevel level, AABB box) {
        for (int x = Math.floorDiv((int) Math.floor(box.minX), 16);
             x <= Math.floorDiv((int) Math.floor(box.maxX), 16); x++) {
            for (int z = Math.floorDiv((int) Math.floor(box.minZ), 16);
                 z <= Math.floorDiv((int) Math.floor(box.maxZ), 16); z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks that damage or trap an entity standing in or on them; safePoint rejects them at feet,
     * head and support.
     */
    private static boolean dangerous(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POWDER_SNOW);
    }

    /**
     * Only the radius is written; all runtime job state is rebuilt after load.
     */
    public void writeCore(CompoundTag tag) {
        tag.putInt("FishingRadius", radius);
    }

    /**
     * Loading goes through configure, so a missing key falls back to DEFAULT_RADIUS and all job
     * state starts fresh.
     */
    public void readCore(CompoundTag tag) {
        configure(tag.getIntOr("FishingRadius", DEFAULT_RADIUS));
    }

    public void save(ValueOutput out) {
        out.putInt("Radius", radius);
    }

    /**
     * Same as readCore, but through value input under the key Radius.
     */
    public void load(ValueInput in) {
        configure(in.getIntOr("Radius", DEFAULT_RADIUS));
    }

    /**
     * Scans square rings outward from a center, covering each ring's perimeter across all 22
     * layers. It keeps the 16 cells nearest the worker that pass the filter, and hands them over
     * sorted once a ring with hits is finished.
     */
    private static final class WaterSearch {
        private final BlockPos home;
        private final int radius;
        private final Comparator<BlockPos> distance;
        private final PriorityQueue<BlockPos> nearest;
        private int ring;
        private int cursor;
        /**
         * One mutable position is reused for every probe, which is why accepted cells are stored
         * as immutable copies.
         */
        private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        private WaterSearch(BlockPos home, int radius, Vec3 worker) {
            this.home = home.immutable();
            this.radius = radius;
            this.distance = Comparator.comparingDouble(position -> {
                double dx = position.getX() + 0.5 - worker.x;
                double dy = position.getY() + 0.5 - worker.y;
                double dz = position.getZ() + 0.5 - worker.z;
                return dx * dx + dy * dy + dz * dz;
            });
            // Reversing the comparator makes the heap head the farthest cell, so poll drops it
            // once more than 16 are held.
            this.nearest = new PriorityQueue<>(16, distance.reversed());
        }

        /**
         * Finished once the ring index has passed the radius.
         */
        private boolean finished() {
            return ring > radius;
        }

        /**
         * cursor encodes edge * height + layer. Ring r has 8r perimeter cells, and ring 0 has only
         * the center. The four edges each take 2r cells: bottom, right, top, then left. Example:
         * ring 1, edge 3 gives x 1 and z -1 + 3 - 2 = 0.
         */
        private List<BlockPos> advance(Predicate<BlockPos> eligible) {
            int height = MAX_Y - MIN_Y + 1;
            for (int checked = 0; checked < SEARCH_CELLS_PER_TICK && ring <= radius; checked++) {
                int edge = cursor / height;
                int y = cursor % height + MIN_Y;
                int x = 0;
                int z = 0;
                if (ring > 0) {
                    if (edge < 2 * ring) {
                        x = -ring + edge;
                        z = -ring;
                    } else if (edge < 4 * ring) {
                        x = ring;
                        z = -ring + edge - 2 * ring;
                    } else if (edge < 6 * ring) {
                        x = ring - (edge - 4 * ring);
                        z = ring;
                    } else {
                        x = -ring;
                        z = ring - (edge - 6 * ring);
                    }
                }
                BlockPos position = probe.set(home.getX() + x, home.getY() + y,
                        home.getZ() + z);
                // Square-ring corners outside the circular radius are skipped but still count
                // against the per-call cell cap.
                if (x * x + z * z <= radius * radius && eligible.test(position)) {
                    nearest.add(position.immutable());
                    if (nearest.size() > 16) {
                        nearest.poll();
                    }
                }
                // A ring is done after all its cells at all layers. If it held any hits they are
                // returned; otherwise scanning continues into the next ring in the same call.
                if (++cursor == (ring == 0 ? 1 : 8 * ring) * height) {
                    ring++;
                    cursor = 0;
                    if (!nearest.isEmpty()) {
                        List<BlockPos> result = nearest.stream().sorted(distance).toList();
                        nearest.clear();
                        return result;
                    }
                }
            }
            // An empty list means the cell cap was reached mid-ring or the search finished with no
            // hits; callers check finished() to tell these apart.
            return List.of();
        }
    }
}

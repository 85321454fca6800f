package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    private final boolean beaver;
    private UUID owner;
    private BlockPos home;
    private BlockPos miningWorkPosition;
    /** The tree currently being felled, while the companion is mid-job. */
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    private long saplingCleanupUntil;
    /** Next time the post-chop cleanup area may be scanned. */
    private long saplingCleanupNextScan;
    private long orchardCleanupUntil;
    private TreeFellingJob saplingCleanupJob;
    private final SimpleContainer cargo = new SimpleContainer(9);
    private boolean paused;
    private boolean recovering;
    private boolean delivering;
    private int miningRadius = 32;
    private int miningFilter = 511;
    /** The descending stair this companion digs. */
    private final MiningStaircase staircase = new MiningStaircase(this);

    private final MiningTunnel tunnel = new MiningTunnel(this);
    private MiningSearch miningSearch;
    private int miningSearchPhase;

    /** Targets queued for mining before the area search runs. */
    private final MiningContinuation miningContinuation = new MiningContinuation();
    /**
     * Index where the stand search resumes for targets whose stands were not all
     * checked yet. Holds at most 64 entries.
     */
    private final LinkedHashMap<BlockPos, Integer> miningApproaches = new LinkedHashMap<>();
    private int forestryRadius = 16;
    private int forestryFilter = ForestryTarget.DEFAULT_MASK;
    private boolean forestryReplant = true;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    /** Live job memory. */
    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);

    private void finishTreeJob(ServerLevel level, Player owner) {
        TreeFellingJob finished = treeJob;
        if (finished != null && finished.isEmpty()
                && (hasPerk(1, 0)
                || hasPerk(4, 0)
                || hasTalent(13))) {
            saplingCleanupCenter = finished.root();
            // The sapling cleanup window lasts 600 ticks after the tree is emptied. The orchard
            // hold lasts 160 ticks.
            saplingCleanupUntil = level.getGameTime() + 600L;
            saplingCleanupNextScan = 0L;
            orchardCleanupUntil = hasPerk(4, 0)
                    ? level.getGameTime() + 160L : 0L;
            saplingCleanupJob = hasTalent(13)
                    ? finished : null;
            collectSaplings(level, owner);
        }
        // With talent 13, the replant may draw on cargo. A successful replant clears
        // saplingCleanupJob so collectSaplings does not plant the same tree again.
        if (finished != null && forestryReplant
                && ForestryWork.tryReplant(level, owner, home, finished,
                hasTalent(13) ? cargo : null)) {
            CompanionSpecializations.tendSaplings(level, owner, this, finished);
            saplingCleanupJob = null;
        }
        treeJob = null;
    }

    private boolean finishingTree() {
        return beaver && treeJob != null && !treeJob.isEmpty()
                && hasPerk(2, 0);
    }

    /**
     * Returns true while the companion should hold still for orchard drops. Any failed condition
     * closes the window for good. 49 is 7 blocks squared. Eight of the nine cargo slots used
     * counts as full. There must also be room for an apple or a stick.
     */
    private boolean tickForestryCleanup(ServerLevel level, Player owner) {
        if (orchardCleanupUntil == 0L) return false;
        if (level.getGameTime() >= orchardCleanupUntil
                || !hasPerk(4, 0)
                || !canManageWork(owner) || isNoAi() || paused || recovering
                || getEnergy() <= 0 || order != CompanionOrder.WORK || saplingCleanupCenter == null
                || distanceToSqr(Vec3.atCenterOf(saplingCleanupCenter)) > 49D
                || occupiedSlots() >= 8
                || (!canCarryFarmDrops(List.of(new ItemStack(Items.APPLE)))
                && !canCarryFarmDrops(List.of(new ItemStack(Items.STICK))))) {
            orchardCleanupUntil = 0L;
            return false;
        }
        // Stops both the path and the move target, and zeroes horizontal speed but keeps vertical
        // speed so gravity still applies.
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0);
        setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));
        return true;
    }

    private void collectSaplings(ServerLevel level, Player owner) {
        if (!beaver
                || (!hasPerk(1, 0)
                && !hasPerk(4, 0)
                && !hasTalent(13)) || saplingCleanupCenter == null
                || level.getGameTime() > saplingCleanupUntil || !canManageWork(owner)
                || isNoAi() || paused || recovering || order != CompanionOrder.WORK
                || level.getGameTime() < saplingCleanupNextScan) return;
        // Scans run at most once every 20 ticks while the cleanup window is open.
        saplingCleanupNextScan = level.getGameTime() + 20L;
        int rank = talentRank(2);
        int saplingRadius = 2
                + Math.max(1, rank);
        int radius = 4 + Math.max(1, rank);
        int apples = hasPerk(4, 0)
                ? Math.max(5, saplingRadius) : saplingRadius;
        // The box is inflated by the larger pickup radius. The filter is the shared checks AND
        // either the sapling branch or the apple/stick branch. At rank 0: saplingRadius 3, radius
        // 5, and apples is 5 with perk (4, 0), otherwise 3.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, getBoundingBox()
                .inflate(apples), item -> item.isAlive() && !item.hasPickUpDelay()
                && item.distanceToSqr(Vec3.atCenterOf(saplingCleanupCenter)) <= radius * radius
                && withinForestryRange(item.blockPosition())
                && level.mayInteract(owner, item.blockPosition())
                && ((hasPerk(1, 0)
                || hasTalent(13))
                && distanceToSqr(item) <= saplingRadius * saplingRadius
                && Arrays.stream(ForestryTarget.values()).anyMatch(type ->
                type.enabled(forestryFilter)
                        && item.getItem().is(type.item))
                || hasPerk(4, 0)
                && (distanceToSqr(item) <= apples * apples)
                && (item.getItem().is(Items.APPLE) || item.getItem().is(Items.STICK))));
        drops.sort(Comparator.comparingDouble(this::distanceToSqr));
        // Limit is 6 + 2 × max(1, rank), so rank 0 or 1 gives 8 and rank 3 gives 12. Skipped
        // reserved drops still count toward it.
        for (int index = 0, limit = 6 + Math.max(1, rank) * 2;
             index < Math.min(limit, drops.size()); index++) {
            ItemEntity item = drops.get(index);
            // The item is written out so its "Owner" field can be read. Drops with no owner may be
            // taken; drops reserved for another UUID are skipped.
            TagValueOutput out =
                    TagValueOutput.createWithContext(
                            ProblemReporter.DISCARDING, level.registryAccess());
            item.saveWithoutId(out);
            var read = TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult());
            UUID reserved = read.read("Owner", UUIDUtil.CODEC).orElse(null);
            if (reserved != null && !reserved.equals(this.owner)) continue;
            ItemStack stack = item.getItem();
            // A copy goes in, so the entity is changed only when something was actually taken. A
            // partial fit leaves the remainder on the ground.
            ItemStack remainder = cargo.addItem(stack.copy());
            if (remainder.getCount() != stack.getCount()) {
                if (remainder.isEmpty()) item.discard();
                else item.setItem(remainder);
            }
        }
        if (saplingCleanupJob != null && forestryReplant
                && hasTalent(13)
                && distanceToSqr(Vec3.atCenterOf(saplingCleanupCenter)) <= 49.0
                && ForestryWork.tryReplant(level, owner, home,
                saplingCleanupJob, cargo)) {
            CompanionSpecializations.tendSaplings(level, owner, this, saplingCleanupJob);
            saplingCleanupJob = null;
        }
    }

    private boolean canManageWork(Player player) {
        // Work also requires the same dimension, an available home and the mobGriefing game rule.
        return player != null && isAlive() && !isRemoved()
                && isOwnedBy(player) && player.isAlive()
                && !player.isSpectator() && player.getAbilities().mayBuild
                && player.level() == level() && homeAvailable()
                && level() instanceof ServerLevel level
                && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    private boolean withinForestryRange(BlockPos position) {
        if (home == null) return false;
        int x = position.getX() - home.getX();
        int z = position.getZ() - home.getZ();
        // A horizontal circle around home; height is ignored.
        return x * x + z * z <= forestryRadius * forestryRadius;
    }

    private BlockPos findMiningTarget(ServerLevel level, Player owner) {
        if (miningPlan().enabled()) {
            BlockPos ore = miningPlan().target(level, owner);
            if (ore == null) return null;
            BlockPos stand = miningPlan().landing(miningPlan().step());
            var route = miningPlan().workPath(level, stand);
            if (!safeWorkPosition(level, stand) || route == null
                    || !route.canReach() || !MiningStairRoute.canMine(
                    level, this, ore, stand)) {
                // The plan's stand, route or line to the ore failed. The value 8 is passed to
                // miningPlan().block before giving up this call.
                miningPlan().block(8);
                return null;
            }
            if (!jobBrain.claim(level, ore)) return null;
            miningWorkPosition = stand;
            return ore;
        }
        // An empty filter stops all mining searches. The companion delivers what it carries.
        if (miningFilter == 0) {
            miningSearch = null;
            miningContinuation.clear();
            if (occupiedSlots() > 0) delivering = true;
            return null;
        }
        // Queued targets drain before the area search.
        int budget = 2;
        while (!miningContinuation.empty() && budget > 0) {
            BlockPos cascaded = miningContinuation.poll(position());
            if (jobBrain.available(level, cascaded)
                    && validTarget(level, cascaded)
                    && level.mayInteract(owner, cascaded)) {
                // Only valid targets use up the budget. Stale queue entries are dropped for free
                // until the queue is empty.
                budget--;
                BlockPos stand = findMiningWorkPosition(level, cascaded);
                if (stand != null && jobBrain.claim(level, cascaded)) {
                    miningWorkPosition = stand;
                    miningSearch = null;
                    return cascaded;
                } else if (miningApproaches.containsKey(cascaded)) {
                    miningContinuation.rememberTarget(cascaded);
                } else {
                    jobBrain.fail(level, cascaded);
                }
            }
        }
        // Both queued targets used the budget, so the area search waits until the next call. At
        // most two targets are tried per call in total.
        if (budget <= 0) {
            return null;
        }
        if (miningSearch == null) {
            miningSearchPhase = 0;
            miningSearch = new MiningSearch(blockPosition(),
                    CompanionTalents.surveyRadius(talentRanks()), position());
        }
        // Phase 0 only accepts blocks matching the full 511 mask, on top of validTarget's own
        // filter check. Phase 1 repeats the survey without that restriction. Phase 2 searches the
        // whole mining area around home.
        miningSearch.advance(pos -> jobBrain.available(level, pos)
                && validTarget(level, pos) && level.mayInteract(owner, pos)
                && (miningSearchPhase != 0
                || MiningTarget.matches(level.getBlockState(pos), 511)));
        for (; budget > 0 && miningSearch.hasCandidates(); budget--) {
            BlockPos candidate = miningSearch.poll();
            // Rechecked because a block can change between the search accepting it and this poll.
            if (!validTarget(level, candidate) || !level.mayInteract(owner, candidate)) continue;
            BlockPos stand = findMiningWorkPosition(level, candidate);
            if (stand != null && jobBrain.claim(level, candidate)) {
                miningWorkPosition = stand;
                miningSearch = null;
                return candidate;
            } else if (miningApproaches.containsKey(candidate)) {
                miningContinuation.rememberTarget(candidate);
            } else {
                jobBrain.fail(level, candidate);
            }
        }
        // Once phase 2 finishes, the search is dropped and any carried cargo is sent for delivery.
        if (miningSearch.finished()) {
            if (miningSearchPhase < 2) {
                miningSearchPhase++;
                miningSearch = miningSearchPhase == 1
                        ? new MiningSearch(blockPosition(),
                        CompanionTalents.surveyRadius(talentRanks()), position())
                        : MiningSearch.forMining(home, miningRadius, position());
            } else {
                miningSearch = null;
                if (occupiedSlots() > 0) delivering = true;
            }
        }
        return null;
    }

    /** Whether {@code target} is still a valid job target inside this companion's work area. */
    private boolean validTarget(ServerLevel level, BlockPos target) {
        if (beaver) return treeJob != null && treeJob.withinHome(home, forestryRadius)
                && treeJob.type() != null && treeJob.type().enabled(forestryFilter)
                && treeJob.matches(level, target);
        if (isMiner() && miningPlan().enabled()) return miningPlan().validTarget(
                level, ownerPlayer(), target);
        if (isMiner() && (staircase.protects(target) || tunnel.protects(target))) return false;
        int horizontal = target.getX() - home.getX();
        int depth = target.getZ() - home.getZ();
        int vertical = target.getY() - home.getY();
        // The mining area is a cylinder of miningRadius around home. It runs from miningRadius
        // below home to 5 above. Block entities are never targets.
        if (horizontal * horizontal + depth * depth > miningRadius * miningRadius
                || vertical < -miningRadius || vertical > 5 || !level.hasChunkAt(target)
                || level.getBlockEntity(target) != null) return false;
        var state = level.getBlockState(target);
        if (!MiningTarget.matches(state, miningFilter)) {
            return false;
        }
        // Only blocks exposed to air count as targets.
        for (var d : Direction.values()) {
            // Only faces in loaded chunks are tested, so a face across an unloaded border never
            // exposes a block.
            if (level.hasChunkAt(target.relative(d)) && level.getBlockState(target.relative(d)).isAir()) {
                return true;
            }
        }
        return false;
    }


    private BlockPos findTreeWorkPosition(ServerLevel level, BlockPos root) {
        return findTreeWorkPosition(level, root, treeJob);
    }

    /** Falls back to opening a stand next to {@code verifiedTree} when no existing stand is reachable. */
    private BlockPos findTreeWorkPosition(ServerLevel level, BlockPos root, TreeFellingJob verifiedTree) {
        List<BlockPos> stands = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Stands are the four side neighbours of the trunk base. The line starts 0.45 above
            // the stand floor.
            BlockPos stand = root.relative(direction);
            if (!safeWorkPosition(level, stand)) continue;
            // The stand needs a clear line to the trunk base.
            var viaTrunk = level.clip(new ClipContext(
                    Vec3.atBottomCenterOf(stand).add(0.0, 0.45, 0.0),
                    Vec3.atCenterOf(root), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (viaTrunk.getType() == HitResult.Type.MISS || viaTrunk.getBlockPos().equals(root)) {
                stands.add(stand.immutable());
            }
        }
        stands.sort(Comparator.comparingDouble(position -> jobBrain.routeScore(position)));
        // When an approach is needed, the best-scored stand moves to the end, so the second-best
        // is tried first.
        if (jobBrain.needsApproach() && stands.size() > 1) Collections.rotate(stands, -1);
        for (BlockPos stand : stands) {
            // 0.25 is 0.5 squared: within half a block of the stand no route is built.
            if (distanceToSqr(Vec3.atBottomCenterOf(stand)) < 0.25) return stand;
            Path route = getNavigation().createPath(stand, 0);
            if (safeJobPath(level, route)) return stand;
        }
        // No reachable stand: try to open one next to the verified tree.
        return verifiedTree != null && verifiedTree.root().equals(root)
                && canManageWork(ownerPlayer())
                ? ForestryApproach.open(level, this, ownerPlayer(), verifiedTree) : null;
    }

    private BlockPos findMiningWorkPosition(ServerLevel level, BlockPos ore) {
        List<BlockPos> stands = new ArrayList<>();
        // Twelve candidates: each side of the ore, from one block below to one block above.
        for (int dy = -1; dy <= 1; dy++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos stand = ore.relative(direction).above(dy);
                if (!safeWorkPosition(level, stand)) continue;
                Vec3 center = miningWorkLocation(ore, stand);
                if (!miningReach(center, ore)) continue;
                var line = level.clip(new ClipContext(
                        center.add(0.0, getEyeHeight(), 0.0), Vec3.atCenterOf(ore),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (line.getType() == HitResult.Type.MISS || line.getBlockPos().equals(ore))
                    stands.add(stand.immutable());
            }
        }
        stands.sort(Comparator.comparingDouble(position -> jobBrain.routeScore(position)));
        if (jobBrain.needsApproach() && stands.size() > 1) Collections.rotate(stands, -1);
        // At most two stands are checked per call; the next call resumes where this one stopped.
        int offset = miningApproaches.getOrDefault(ore, 0);
        // If fewer stands qualify than when the offset was stored, the search starts over from the
        // best one.
        if (offset >= stands.size()) offset = 0;
        int checked = Math.min(stands.size(), offset + 2);
        for (int index = offset; index < checked; index++) {
            BlockPos stand = stands.get(index);
            // Already standing on the work spot needs no route.
            boolean arrived = distanceToSqr(miningWorkLocation(ore, stand)) < 0.0036;
            if (!arrived) {
                var route = MiningStairRoute.approach(level, this, stand);
                arrived = route != null && route.canReach();
            }
            if (arrived && MiningStairRoute.canMine(level, this, ore, stand)) {
                miningApproaches.remove(ore);
                return stand;
            }
        }
        if (checked < stands.size()) {
            // Remembers where the next call resumes. A LinkedHashMap keeps insertion order, so the
            // loop below evicts the oldest target first. Re-putting an existing key keeps its
            // place in that order.
            miningApproaches.put(ore.immutable(), checked);
            while (miningApproaches.size() > 64) miningApproaches.remove(miningApproaches.keySet().iterator().next());
        } else {
            miningApproaches.remove(ore);
        }
        return null;
    }

    /**
     * The ceiling block two above the next tunnel landing may be reached up to two blocks higher,
     * with the eye within 2.5 blocks. Other blocks higher than half a block must be at most one
     * block up, with the eye within about 1.58 blocks. Level or lower blocks are measured from the
     * feet.
     */
    private boolean miningReach(Vec3 position, BlockPos target) {
        if (isMiner() && tunnel.enabled() && tunnel.origin() != null
                && tunnel.step() < tunnel.depth()
                && target.equals(tunnel.landing(tunnel.step() + 1).above(2))) {
            return target.getY() <= position.y + 2.01
                    && position.add(0.0, getEyeHeight(), 0.0).distanceToSqr(
                    Vec3.atCenterOf(target)) <= 6.25;
        }
        if (target.getY() > position.y + 0.5) {
            return target.getY() <= position.y + 1.01
                    && position.add(0.0, getEyeHeight(), 0.0).distanceToSqr(
                    Vec3.atCenterOf(target)) <= 2.5;
        }
        return position.distanceToSqr(Vec3.atCenterOf(target)) <= 2.5;
    }

    /**
     * Places the worker 0.1 block back from the stand centre, away from the ore. Example: ore at
     * (10, 64, 5) and stand at (11, 64, 5) give (11.6, 64, 5.5); the stand's height offset does
     * not shift it.
     */
    private static Vec3 miningWorkLocation(BlockPos ore, BlockPos stand) {
        return Vec3.atBottomCenterOf(stand).add(
                (stand.getX() - ore.getX()) * 0.1,
                0.0, (stand.getZ() - ore.getZ()) * 0.1);
    }

    private static boolean adjacentTreeWorkPosition(BlockPos root, BlockPos position) {
        // Same height as the root and exactly one step away on X or Z.
        return position.getY() == root.getY()
                && Math.abs(position.getX() - root.getX())
                + Math.abs(position.getZ() - root.getZ()) == 1;
    }

    /** Routes toward a forestry stand, then steers onto its centre. */
    private void approachTreeWorkPosition(ServerLevel level, BlockPos stand) {
        if (!safeWorkPosition(level, stand)) {
            // The stand is blocked: try to open it up again.
            if (treeJob != null && (getNavigation().isDone() || tickCount % 20 == 0)) {
                ForestryApproach.open(level, this, ownerPlayer(), treeJob);
            }
            return;
        }
        approachWorkPosition(level, stand, Vec3.atBottomCenterOf(stand));
    }

    /** Routes to a block-centred stand, then steers onto that exact centre. */
    private void approachWorkPosition(ServerLevel level, BlockPos stand, Vec3 target) {
        double descent = getY() - target.y;
        double horizontalError = position().subtract(target).horizontalDistanceSqr();
        // A miner up to about one stair step above the target, within one block of it, may steer
        // straight down instead of repathing.
        boolean reachableStairLanding = isMiner()
                && descent > 0.25 && descent <= 1.01
                && horizontalError < 1.0
                && Math.abs(blockPosition().getX() - stand.getX())
                + Math.abs(blockPosition().getZ() - stand.getZ()) <= 1;
        // Steering takes over within one block. Otherwise the route is replanned only when
        // navigation is idle or every 20 ticks.
        if ((distanceToSqr(target) < 1.0 || reachableStairLanding)
                && safeWorkPosition(level, stand)) {
            CompanionArrival.steer(this, target, 0.6);
        } else if (getNavigation().isDone() || tickCount % 20 == 0) {
            Path plannedRoute = isMiner() ? miningPlan().enabled()
                    ? miningPlan().workPath(level, stand)
                    : MiningStairRoute.approach(level, this, stand)
                    : getNavigation().createPath(stand, 0);
            // Miner routes skip safeJobPath; tree routes must pass it.
            if (plannedRoute != null && plannedRoute.canReach()
                    && (isMiner() || safeJobPath(level, plannedRoute))) {
                getNavigation().moveTo(plannedRoute,
                        CompanionTalents.courierSpeed(talentRanks(),
                                delivering && cargoCount() > 0));
            }
        }
    }

    /** Whether the companion can stand at {@code position}: sturdy floor, two clear blocks, no fluid. */
    private boolean safeWorkPosition(ServerLevel level, BlockPos position) {
        // The floor, feet and head blocks must all be in loaded chunks before any state is read.
        if (!level.hasChunkAt(position) || !level.hasChunkAt(position.below())
                || !level.hasChunkAt(position.above())) return false;
        return level.getBlockState(position.below()).isFaceSturdy(
                level, position.below(), Direction.UP)
                && level.getBlockState(position).getCollisionShape(level, position).isEmpty()
                && level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()
                && level.getFluidState(position).isEmpty() && level.getFluidState(position.above()).isEmpty()
                && (!isMiner() || orders.safePoint(level,
                Vec3.atBottomCenterOf(position)));
    }

    /** Whether a clear line reaches {@code target}. */
    private boolean visibleTarget(ServerLevel level, BlockPos target) {
        // Tree jobs look from just above the feet instead of the eyes.
        Vec3 eye = treeJob == null ? getEyePosition()
                : position().add(0.0, 0.45, 0.0);
        var hit = level.clip(new ClipContext(eye, Vec3.atCenterOf(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

}

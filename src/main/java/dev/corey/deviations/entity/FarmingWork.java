/*
 * Runs an owned entity's crop-farming job on the server. Each tick it checks the owner, home and
 * game rules, refills a four-slot seed pouch from the home container and looks for an air, mature
 * or still-growing crop block near home. It then walks to a safe stand beside that block and runs
 * a timed action that plants, harvests (and replants) or bone-meals it. The search covers a small
 * area around the rabbit first, then the whole radius around home. If both find nothing, the idle
 * time goes to the WateringWork built on this object. Claims on target blocks go through the
 * rabbit's job brain, and clear() releases them.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FarmingWork {

    /**
     * Mode values. configure clamps any incoming mode into this 0..2 range, so an out-of-range
     * value such as 7 becomes HARVEST_ONLY.
     */
    public static final int BOTH = 0;
    public static final int PLANT_ONLY = 1;
    public static final int HARVEST_ONLY = 2;
    /**
     * Base durations in ticks for each action type. tick passes them through rabbit.workDuration
     * and then perk scaling before use.
     */
    public static final int PLANT_TICKS = 80;
    public static final int HARVEST_TICKS = 120;
    public static final int FERTILIZE_TICKS = 100;
    public static final int WATER_TICKS = 120;
    public static final int REFILL_TICKS = 80;
    public static final int WATER_CAPACITY = 8;
    public static final int WATER_COOLDOWN = 1200;

    private final DeviationEntity rabbit;
    private final WateringWork watering;
    /**
     * One slot per FarmCrop, indexed by ordinal. The exhaustive switch in complete shows there are
     * exactly four crops. load empties any slot whose stack is not that crop's seed.
     */
    private final SimpleContainer supplies = new SimpleContainer(4);
    private int radius = 32;
    private int cropId;
    /**
     * Bit set of crops allowed for harvest, restock and bone meal, tested with crop.bit().
     * configure keeps only the low four bits, and 0xf selects every crop.
     */
    private int mask = 0xf;
    private int mode;
    /**
     * Ticks spent on the current action. It is compared against actionDuration, which stays 0
     * until tick computes it for a new action.
     */
    private int progress;
    private int actionDuration;
    private int travelTicks;
    /**
     * Ticks left before the next search step. It is decremented only while there is no target, so
     * it may go negative, which simply means "search now".
     */
    private int cooldown;
    private BlockPos target;
    private BlockPos stand;
    private boolean planting;
    private boolean fertilizing;
    /**
     * Set when a full home-wide search found nothing. While set, idle ticks are handed to watering
     * until watering reports it has nothing to do.
     */
    private boolean primaryIdle;
    private boolean compostingEnabled = true;
    private boolean boneMealEnabled = true;
    private MiningSearch search;
    /**
     * True while the current search is the short-range pass around the rabbit. When it finishes,
     * findTarget replaces it with the home-wide pass.
     */
    private boolean localSearch;

    public FarmingWork(DeviationEntity rabbit) {
        this.rabbit = rabbit;
        this.watering = new WateringWork(rabbit, this);
    }

    public int radius() {
        return radius;
    }

    public int cropId() {
        return cropId;
    }

    public int mask() {
        return mask;
    }

    public int mode() {
        return mode;
    }

    public int supplyCount(FarmCrop crop) {
        return supplies.getItem(crop.ordinal()).getCount();
    }

    /**
     * Covers both jobs, so callers see the rabbit as busy while it waters even with no crop
     * target.
     */
    public boolean busy() {
        return target != null || watering.busy();
    }

    public boolean searching() {
        return search != null || watering.searching();
    }

    public boolean wateringEnabled() {
        return watering.enabled();
    }

    public boolean compostingEnabled() {
        return compostingEnabled;
    }

    public boolean boneMealEnabled() {
        return boneMealEnabled;
    }

    /**
     * The per-crop pouch limit, used by restock and reserveHarvestSeeds. It is 16 when the rabbit
     * has talent 18 and 8 otherwise.
     */
    public int seedCapacity() {
        return rabbit.hasTalent(18) ? 16 : 8;
    }

    /**
     * Only acts when one of the two flags actually changed. restart drops the current target and
     * search, so a job picked under the old settings is re-validated from scratch.
     */
    public void configureExtras(boolean composting, boolean farmingBoneMeal) {
        if (compostingEnabled != composting || boneMealEnabled != farmingBoneMeal) {
            compostingEnabled = composting;
            boneMealEnabled = farmingBoneMeal;
            restart();
            rabbit.getNavigation().stop();
        }
    }

    public int waterCharges() {
        return watering.charges();
    }

    public boolean isWatering() {
        return watering.watering();
    }

    public boolean isRefilling() {
        return watering.refilling();
    }

    public BlockPos waterTarget() {
        return watering.target();
    }

    public int waterPhase() {
        return watering.phase();
    }

    public void tickClock() {
        watering.tickClock();
    }

    /**
     * clear() runs before reconfiguring, so any watering job in progress is cancelled and its
     * claims released. Zeroing cooldown lets a new search start on the next tick.
     */
    public void configureWatering(boolean enabled) {
        clear();
        watering.configure(enabled);
        cooldown = 0;
        rabbit.getNavigation().stop();
    }

    /**
     * Resets the job brain first, then stores sanitized settings. The crop id is routed through
     * FarmCrop.byId(...).ordinal(), so cropId is always an ordinal usable as a supplies slot
     * index.
     */
    public void configure(int radius, int cropId, int mask, int mode) {
        rabbit.jobBrain().reset();
        this.radius = MiningTarget.sanitizeRadius(radius);
        this.cropId = FarmCrop.byId(cropId).ordinal();
        this.mask = mask & 0xf;
        this.mode = Math.clamp(mode, BOTH, HARVEST_ONLY);
        clear();
        cooldown = 0;
        rabbit.getNavigation().stop();
    }

    /**
     * Drops all per-job state and releases the job-brain claim, but leaves cooldown alone. restart
     * also zeroes it, so the next search starts at once.
     */
    public void clear() {
        rabbit.jobBrain().release();
        target = null;
        stand = null;
        search = null;
        progress = 0;
        actionDuration = 0;
        travelTicks = 0;
        primaryIdle = false;
        fertilizing = false;
        planting = false;
        watering.cancel();
        rabbit.farmPose(false, false);
    }

    public void restart() {
        clear();
        cooldown = 0;
    }

    /**
     * The per-tick state machine. It validates, restocks, delivers cargo or waters when there is
     * no crop job, finds a target, then keeps a safe stand and claim, travels, and finally
     * advances the timed action until complete runs.
     */
    public void tick(ServerLevel level, Player owner, ContainmentBlockEntity home) {
        // The home must be the live block entity at rabbit.home() and owned by this owner. A stale
        // reference to another or removed container stops the job.
        if (!canWork(level, owner) || home == null || !home.ownedBy(owner.getUUID())
                || !home.getBlockPos().equals(rabbit.home()) || level.getBlockEntity(rabbit.home()) != home) {
            clear();
            rabbit.getNavigation().stop();
            return;
        }
        // Nothing advances in mid-air. Claims and the target are kept, so the job resumes on
        // landing.
        if (!rabbit.onGround()) {
            return;
        }
        // Restocking happens at most once every 20 ticks and only within sqrt(10), about 3.16
        // blocks, of the home block's centre.
        if (rabbit.distanceToSqr(Vec3.atCenterOf(rabbit.home())) < 10.0 && rabbit.tickCount % 20 == 0) {
            restock(home);
        }
        // Cargo delivery is only started between jobs, never while a target is held.
        if (target == null && rabbit.jobBrain().shouldDeliver()) {
            rabbit.deliverFarmCargo();
            return;
        }
        if (target == null) {
            // A watering job already in progress takes priority. When watering.tick reports it is
            // done, primaryIdle and cooldown reset so the crop search runs on the next tick.
            if (watering.busy() || watering.searching()) {
                if (!watering.tick(level, owner, home)) {
                    primaryIdle = false;
                    cooldown = 0;
                }
                return;
            }
            // Searching is spread over ticks: findTarget advances the search and tests at most two
            // candidates per call.
            if (--cooldown <= 0) {
                findTarget(level, owner);
            }
            if (target == null) {
                // Nothing to plant or harvest: let watering use the idle time.
                if (primaryIdle) {
                    if (watering.tick(level, owner, home)) {
                        return;
                    }
                    primaryIdle = false;
                }
                // Walks home every 40 ticks, and only when no search is pending, so the rabbit
                // does not wander off while idle.
                if (search == null && rabbit.tickCount % 40 == 0) {
                    rabbit.walkHome();
                }
                return;
            }
        }
        // The target is rechecked every tick because the world can change under it, for example a
        // player harvests the crop, the seeds run out or the farmland dries.
        if (!eligible(level, owner, target)) {
            rabbit.jobBrain().fail(level, target);
            restart();
            return;
        }
        // Both the stand block and the exact work point must still be safe. Otherwise a new stand
        // is picked that avoids the current one, and the action restarts from zero progress.
        if (!safeStand(level, stand)
                || !rabbit.safetyRoutes().safePoint(level, workPoint(level, stand, target))) {
            BlockPos replacement = workPosition(level, target, stand);
            if (replacement == null) {
                rabbit.jobBrain().fail(level, target);
                restart();
                return;
            }
            stand = replacement;
            actionDuration = 0;
            progress = 0;
            rabbit.farmPose(false, false);
            rabbit.getNavigation().stop();
            rabbit.getMoveControl().setWantedPosition(rabbit.getX(), rabbit.getY(), rabbit.getZ(), 0.0);
            rabbit.jobBrain().notice(34);
        }
        // The claim is renewed every tick. If another worker now holds the block, this job is
        // dropped.
        if (!rabbit.jobBrain().claim(level, target)) {
            restart();
            return;
        }
        Vec3 approach = workPoint(level, stand, target);
        rabbit.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.2, target.getZ() + 0.5);
        // 0.0064 is 0.08 squared, so the rabbit must be within 0.08 blocks of the work point and
        // have a clear line of sight to the crop before any action progress counts.
        if (rabbit.distanceToSqr(approach) > 0.0064
                || !visible(level, rabbit.getEyePosition(), target)) {
            rabbit.farmPose(false, false);
            progress = 0;
            actionDuration = 0;
            // travel results other than 1 and 2 just continue. 2 abandons the job, and 1 asks for
            // a different stand, avoiding the current one.
            int result = rabbit.jobBrain().travel(level, target, stand, rabbit.waitingAtEntrance());
            if (result == 2) {
                restart();
                return;
            }
            if (result == 1) {
                BlockPos replacement = workPosition(level, target, stand);
                if (replacement != null) {
                    stand = replacement;
                    approach = workPoint(level, stand, target);
                }
                rabbit.jobBrain().notice(34);
            }
            // The travel budget scales with radius. At radius 32 it is max(180, 384) = 384 ticks.
            // Time spent waiting at the entrance is not counted.
            if (!rabbit.waitingAtEntrance() && ++travelTicks > Math.max(180, radius * 12)) {
                rabbit.jobBrain().fail(level, target);
                restart();
                return;
            }
            // Inside one block of the work point, pathfinding gives way to direct steering, after
            // checking that the short step is safe.
            if (rabbit.distanceToSqr(approach) < 1.0) {
                if (!rabbit.safetyRoutes().safeSmallStep(level, approach)) {
                    rabbit.jobBrain().fail(level, target);
                    restart();
                    return;
                }
                CompanionArrival.steer(rabbit, approach, 0.6);
            } else if (rabbit.getNavigation().isDone() || rabbit.tickCount % 20 == 0) {
                Path path = rabbit.getNavigation().createPath(stand, 0);
                if (path != null && path.canReach() && rabbit.safeJobPath(level, path)) {
                    rabbit.getNavigation().moveTo(path, 1.0);
                }
            }
            return;
        }
        // On arrival, horizontal motion is zeroed and the wanted position is pinned to the current
        // spot, so the rabbit stays on the work point during the action.
        rabbit.jobBrain().arrived();
        rabbit.getNavigation().stop();
        rabbit.setDeltaMovement(rabbit.getDeltaMovement().multiply(0.0, 1.0, 0.0));
        rabbit.getMoveControl().setWantedPosition(rabbit.getX(), rabbit.getY(), rabbit.getZ(), 0.0);
        // Converts the direction to the crop into Minecraft yaw. A crop due +Z gives atan2(1, 0) =
        // 90 degrees, minus 90 = 0, which faces +Z.
        float yaw = (float) (Math.atan2(target.getZ() + 0.5 - rabbit.getZ(), target.getX() + 0.5 - rabbit.getX())
                * 180.0 / Math.PI) - 90.0F;
        rabbit.setYRot(yaw);
        rabbit.setYBodyRot(yaw);
        rabbit.setYHeadRot(yaw);
        // The action is chosen from the block as it is now. Air means plant, an immature crop
        // means fertilize, and anything else means harvest.
        boolean nextPlanting = level.getBlockState(target).isAir();
        FarmCrop activeCrop = FarmCrop.from(level.getBlockState(target));
        boolean nextFertilizing = activeCrop != null && !activeCrop.block.isMaxAge(level.getBlockState(target));
        // If the block changed mid-action, for example a crop being fertilized grew to max age,
        // the progress made toward the old action is thrown away.
        if (progress > 0 && (nextPlanting != planting || nextFertilizing != fertilizing)) {
            progress = 0;
            actionDuration = 0;
        }
        planting = nextPlanting;
        fertilizing = nextFertilizing;
        rabbit.farmPose(true, planting || fertilizing);
        // The duration is computed once per action and cached. A zero actionDuration, set by clear
        // or the resets above, forces it to be recomputed.
        if (actionDuration <= 0) {
            actionDuration = actionTicks(
                    rabbit.workDuration(fertilizing ? FERTILIZE_TICKS : planting ? PLANT_TICKS : HARVEST_TICKS),
                    planting, fertilizing, rabbit.hasPerk(3, 0), rabbit.hasPerk(3, 1));
            if (fertilizing) {
                actionDuration = CompanionPerks.scaledTicks(actionDuration, rabbit.talentRank(2) * 5);
            }
        }
        progress++;
        // The item shown in the work visual is the pouch seed when planting, or the first home
        // bone meal stack when fertilizing. It is empty for harvesting or when no bone meal is
        // found.
        ItemStack cue = ItemStack.EMPTY;
        if (planting) {
            cue = supplies.getItem(cropId);
        } else if (fertilizing) {
            int slot = boneMealSlot(level, owner);
            if (slot >= 0) {
                cue = home.getItem(slot);
            }
        }
        rabbit.workVisual(planting ? 1 : fertilizing ? 2 : 3, progress, actionDuration, cue);
        rabbit.farmPlantingTarget(planting ? target : null);
        if (progress >= actionDuration) {
            complete(level, owner);
        }
    }

    /**
     * Picks the perk reduction for an action. Fertilizing gets 0, planting with plantingRhythm
     * gets 40, harvesting with harvestRhythm gets 25, and anything else gets 0. The raw duration
     * is then scaled by that amount.
     */
    public static int actionTicks(int raw, boolean planting, boolean fertilizing, boolean plantingRhythm,
            boolean harvestRhythm) {
        int reduction = fertilizing ? 0 : planting && plantingRhythm ? 40 : !planting && harvestRhythm ? 25 : 0;
        return CompanionPerks.scaledTicks(raw, reduction);
    }

    /**
     * Every condition must hold, including the owner being able to build and the mob griefing game
     * rule. Any failure makes tick clear the job and stop navigation.
     */
    private boolean canWork(ServerLevel level, Player owner) {
        return owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == level
                && owner.getAbilities().mayBuild && rabbit.isOwnedBy(owner) && rabbit.isAlive()
                && !rabbit.isNoAi() && rabbit.home() != null && level.hasChunkAt(rabbit.home())
                && rabbit.getEnergy() > 0 && !rabbit.isPaused() && !rabbit.isResting()
                && rabbit.order() == CompanionOrder.WORK && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /**
     * Tops each relevant pouch slot up to seedCapacity from matching seed stacks in home. The
     * selected crop always qualifies. In BOTH mode, crops in the mask also qualify. HARVEST_ONLY
     * restocks nothing.
     */
    private void restock(ContainmentBlockEntity home) {
        if (mode == HARVEST_ONLY) {
            return;
        }
        for (FarmCrop crop : FarmCrop.values()) {
            if (crop.ordinal() != cropId && (mode == PLANT_ONLY || (mask & crop.bit()) == 0)) {
                continue;
            }
            int missing = seedCapacity() - supplyCount(crop);
            // Scans home slots in order until the shortfall is filled. For example, with capacity
            // 8, a pouch of 3 and home stacks of 2 and 10, it takes 2 and then 3.
            for (int slot = 0; slot < home.getContainerSize() && missing > 0; slot++) {
                ItemStack stack = home.getItem(slot);
                if (!stack.is(crop.seed)) {
                    continue;
                }
                int remove = Math.min(missing, stack.getCount());
                ItemStack current = supplies.getItem(crop.ordinal());
                // A home stack is only moved if it can merge with what the pouch slot already
                // holds. Stacks with different components are skipped, so each slot holds one kind
                // of stack.
                if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, stack)) {
                    ItemStack moved = home.removeItem(slot, remove);
                    if (current.isEmpty()) {
                        supplies.setItem(crop.ordinal(), moved);
                    } else {
                        current.grow(moved.getCount());
                    }
                    missing -= moved.getCount();
                    home.setChanged();
                }
            }
        }
    }

    /**
     * Runs one step of a two-phase search: first within min(6, radius) of the rabbit, then across
     * the full radius around home. Candidates must be available in the job brain and eligible. A
     * candidate is accepted once a reachable stand is found and the claim succeeds.
     */
    private void findTarget(ServerLevel level, Player owner) {
        // Search close to the rabbit first, then the whole radius around home.
        if (search == null) {
            localSearch = true;
            search = new MiningSearch(rabbit.blockPosition(), Math.min(6, radius), rabbit.position());
        }
        search.advance(pos -> rabbit.jobBrain().available(level, pos) && eligible(level, owner, pos));
        search.prioritize(pos -> priority(level, pos));
        // Tests at most two polled candidates per call. A candidate that is ineligible by now is
        // skipped, while one with no stand or claim is marked failed in the job brain.
        for (int i = 0; i < 2 && search.hasCandidates(); i++) {
            BlockPos candidate = search.poll();
            if (!eligible(level, owner, candidate)) {
                continue;
            }
            BlockPos standPos = workPosition(level, candidate);
            if (standPos != null && rabbit.jobBrain().claim(level, candidate)) {
                target = candidate;
                stand = standPos;
                search = null;
                primaryIdle = false;
                return;
            }
            rabbit.jobBrain().fail(level, candidate);
        }
        // When the home-wide pass also ends empty, the search waits at most 60 ticks, hands idle
        // time to watering through primaryIdle and sends any carried cargo home.
        if (search.finished()) {
            if (localSearch) {
                localSearch = false;
                search = new MiningSearch(rabbit.home(), radius, rabbit.position());
            } else {
                if (needsSeeds()) {
                    rabbit.jobBrain().notice(35);
                }
                search = null;
                cooldown = Math.min(60, rabbit.jobBrain().emptySearchDelay());
                primaryIdle = true;
                rabbit.deliverFarmCargo();
            }
        }
    }

    /**
     * Bands by block state, 10000 apart: air 0, mature crop 1, growing crop 2. routeScore is then
     * added. The band only outweighs route differences while routeScore spans less than 10000.
     */
    private double priority(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        FarmCrop crop = FarmCrop.from(state);
        int score = state.isAir() ? 0 : crop != null && crop.block.isMaxAge(state) ? 1 : 2;
        return score * 10000 + rabbit.jobBrain().routeScore(pos);
    }

    /**
     * True when planting is allowed but the pouch slot for the selected crop is empty. findTarget
     * raises a notice for this after an empty full search.
     */
    public boolean needsSeeds() {
        return mode != HARVEST_ONLY && supplyCount(FarmCrop.byId(cropId)) == 0;
    }

    /**
     * Horizontal distance from home is compared squared. At radius 32, an offset of (20, 25) gives
     * 400 + 625 = 1025 > 1024 and is rejected. Vertical offset must be within -4..5 of home, both
     * chunks loaded, both blocks interactable and the block free of a block entity.
     */
    private boolean eligible(ServerLevel level, Player owner, BlockPos pos) {
        int dx = pos.getX() - rabbit.home().getX();
        int dz = pos.getZ() - rabbit.home().getZ();
        int dy = pos.getY() - rabbit.home().getY();
        if (dx * dx + dz * dz > radius * radius || dy < -4 || dy > 5 || !level.hasChunkAt(pos)
                || !level.hasChunkAt(pos.below()) || !level.mayInteract(owner, pos)
                || !level.mayInteract(owner, pos.below()) || level.getBlockEntity(pos) != null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Air is only a planting target when seeds are in the pouch, farmland is below and an
        // age-0 seedling of the selected crop could survive there.
        if (state.isAir()) {
            FarmCrop crop = FarmCrop.byId(cropId);
            return mode != HARVEST_ONLY && supplyCount(crop) > 0
                    && level.getBlockState(pos.below()).is(Blocks.FARMLAND)
                    && crop.block.getStateForAge(0).canSurvive(level, pos);
        }
        FarmCrop crop = FarmCrop.from(state);
        if (crop == null || !level.getBlockState(pos.below()).is(Blocks.FARMLAND)) {
            return false;
        }
        if (crop.block.isMaxAge(state)) {
            return mode != PLANT_ONLY && (mask & crop.bit()) != 0;
        }
        // Growing crops are bone-meal targets. In PLANT_ONLY only the selected crop counts,
        // otherwise the mask decides. They also need bone meal enabled, perk (4, 1), farmland
        // moisture of at least 4, a valid bone meal target and bone meal in the home.
        boolean selected = mode == PLANT_ONLY ? crop.ordinal() == cropId : (mask & crop.bit()) != 0;
        return mode != HARVEST_ONLY && selected && boneMealEnabled
                && rabbit.hasPerk(4, 1)
                && level.getBlockState(pos.below()).getValue(FarmlandBlock.MOISTURE) >= 4
                && crop.block.isValidBonemealTarget(level, pos, state)
                && boneMealSlot(level, owner) >= 0;
    }

    private BlockPos workPosition(ServerLevel level, BlockPos crop) {
        return workPosition(level, crop, null);
    }

    /**
     * Tries the four horizontal neighbours of the crop as stands, skipping avoid. Each must be a
     * safe stand with a safe work point and line of sight from eye height. They are ordered by
     * routeScore. The first one already within sqrt(0.4), about 0.63 blocks, or reachable by a
     * safe path is returned, else null.
     */
    private BlockPos workPosition(ServerLevel level, BlockPos crop, BlockPos avoid) {
        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos standPos = crop.relative(direction);
            if (!standPos.equals(avoid)
                    && safeStand(level, standPos)
                    && rabbit.safetyRoutes().safePoint(level, workPoint(level, standPos, crop))
                    && visible(level, Vec3.atBottomCenterOf(standPos).add(0, rabbit.getEyeHeight(), 0), crop)) {
                candidates.add(standPos);
            }
        }
        candidates.sort(Comparator.comparingDouble(pos -> rabbit.jobBrain().routeScore(pos)));
        // When the job brain asks for a different approach, the best candidate is moved to the
        // end. For example, [a, b, c] becomes [b, c, a].
        if (rabbit.jobBrain().needsApproach() && candidates.size() > 1) {
            Collections.rotate(candidates, -1);
        }
        for (BlockPos standPos : candidates) {
            if (rabbit.distanceToSqr(Vec3.atBottomCenterOf(standPos)) < 0.4) {
                return standPos;
            }
            Path path = rabbit.getNavigation().createPath(standPos, 0);
            if (path != null && path.canReach() && rabbit.safeJobPath(level, path)) {
                return standPos;
            }
        }
        return null;
    }

    /**
     * A stand needs a farmland or sturdy-topped floor, no collision at body or head height, no
     * fluid in either, and no listed damaging blocks. All three chunks must be loaded, and a null
     * position is rejected.
     */
    private boolean safeStand(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.hasChunkAt(pos) || !level.hasChunkAt(pos.below()) || !level.hasChunkAt(pos.above())) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        return (floor.is(Blocks.FARMLAND) || floor.isFaceSturdy(level, pos.below(), Direction.UP))
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CAMPFIRE)
                && !floor.is(Blocks.SOUL_CAMPFIRE) && !floor.is(Blocks.CACTUS)
                && !level.getBlockState(pos).is(Blocks.FIRE)
                && !level.getBlockState(pos).is(Blocks.SWEET_BERRY_BUSH) && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    /**
     * The point is shifted 0.24 toward the crop and lowered by the farmland's missing 1/16 block.
     * For stand (10, 64, 5) over farmland and crop (11, 64, 5), it gives (10.74, 63.9375, 5.5).
     */
    private Vec3 workPoint(ServerLevel level, BlockPos standPos, BlockPos crop) {
        double y = level.getBlockState(standPos.below()).is(Blocks.FARMLAND) ? -0.0625 : 0.0;
        return Vec3.atBottomCenterOf(standPos).add(
                (crop.getX() - standPos.getX()) * 0.24,
                y,
                (crop.getZ() - standPos.getZ()) * 0.24);
    }

    /**
     * Casts against collision shapes only, ignoring fluids. Sight counts when nothing is hit or
     * when the first hit is the crop block itself.
     */
    private boolean visible(ServerLevel level, Vec3 eye, BlockPos crop) {
        BlockHitResult hit = level.clip(new ClipContext(eye, Vec3.atCenterOf(crop), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, rabbit));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(crop);
    }

    /**
     * Applies the finished action after rechecking that work is still allowed and the target still
     * qualifies. Whatever the outcome, the job is then cleared with a 4-tick pause before the next
     * search.
     */
    private void complete(ServerLevel level, Player owner) {
        if (!canWork(level, owner) || !eligible(level, owner, target)) {
            restart();
            return;
        }
        BlockState state = level.getBlockState(target);
        if (fertilizing) {
            fertilize(level, owner, state);
        } else if (planting) {
            FarmCrop crop = FarmCrop.byId(cropId);
            // The seed is only used and rewards only given if setBlock reports the block actually
            // changed.
            if (level.setBlock(target, crop.block.getStateForAge(seedlingAge(crop)), Block.UPDATE_ALL)) {
                rabbit.awardJobExperience(2);
                supplies.removeItem(crop.ordinal(), 1);
                level.playSound(null, target, SoundEvents.CROP_PLANTED, SoundSource.NEUTRAL, 0.5F, 1.15F);
                rabbit.finishFarmAction(2);
                rabbit.showWorkResult(6, ItemStack.EMPTY);
                rabbit.react(2);
            }
        } else {
            FarmCrop crop = FarmCrop.from(state);
            List<ItemStack> drops = new ArrayList<>();
            // Drops are computed as if a fortune hoe were used when the rabbit has a fortune perk.
            // They are copied, so the later shrink and split calls only touch this list.
            for (ItemStack stack : Block.getDrops(
                    state, level, target, null, rabbit, harvestTool(level))) {
                drops.add(stack.copy());
            }
            if (rabbit.hasPerk(5, 0)) {
                drops = CompanionHarvestPerks.bonusDrops(crop, drops, true,
                        rabbit.getRandom().nextInt(4) == 0);
            }
            // Replanting takes one seed from the drops, or from the pouch if none dropped.
            boolean consumePouch = false;
            // Unless in HARVEST_ONLY, one seed for replanting is taken from the drops first. If
            // none dropped, it comes from the pouch, which is only consumed after setBlock
            // succeeds. With neither, the harvest is abandoned and the crop stays.
            if (mode != HARVEST_ONLY) {
                Optional<ItemStack> ownedSeed = drops.stream()
                        .filter(stack -> stack.is(crop.seed) && !stack.isEmpty())
                        .findFirst();
                if (ownedSeed.isPresent()) {
                    ownedSeed.get().shrink(1);
                } else if (supplyCount(crop) > 0) {
                    consumePouch = true;
                } else {
                    rabbit.jobBrain().fail(level, target);
                    restart();
                    return;
                }
            }
            // This takes seeds out of drops into a per-crop map before the carry check, so the
            // rabbit only has to carry what is left.
            Map<FarmCrop, ItemStack> pouches = reserveHarvestSeeds(drops, crop, consumePouch);
            if (!rabbit.canCarryFarmDrops(drops)) {
                rabbit.deliverFarmCargo();
                restart();
                return;
            }
            BlockState replanted = mode == HARVEST_ONLY ? Blocks.AIR.defaultBlockState()
                    : crop.block.getStateForAge(seedlingAge(crop));
            // The crop is replaced with a fresh seedling, or with air in HARVEST_ONLY. Reserved
            // seeds go back into the pouch and the remaining drops are added to the rabbit's
            // cargo.
            if (level.setBlock(target, replanted, Block.UPDATE_ALL)) {
                rabbit.awardJobExperience(6);
                if (consumePouch) {
                    supplies.removeItem(crop.ordinal(), 1);
                }
                for (var saved : pouches.entrySet()) {
                    ItemStack current = supplies.getItem(saved.getKey().ordinal());
                    if (current.isEmpty()) {
                        supplies.setItem(saved.getKey().ordinal(), saved.getValue());
                    } else {
                        current.grow(saved.getValue().getCount());
                    }
                }
                Item produce = switch (crop) {
                    case WHEAT -> Items.WHEAT;
                    case CARROTS -> Items.CARROT;
                    case POTATOES -> Items.POTATO;
                    case BEETROOT -> Items.BEETROOT;
                };
                // The preview is a single item of the crop's produce from the drops, or empty if
                // none remain.
                ItemStack preview = drops.stream()
                        .filter(stack -> !stack.isEmpty() && stack.is(produce))
                        .findFirst()
                        .map(stack -> stack.copyWithCount(1))
                        .orElse(ItemStack.EMPTY);
                rabbit.addFarmDrops(drops);
                level.levelEvent(2001, target, Block.getId(state));
                rabbit.finishFarmAction(4);
                rabbit.showWorkResult(5, preview);
                rabbit.react(2);
            }
        }
        clear();
        cooldown = 4;
    }

    /**
     * The starting age is capped one below maximum, so planting never yields a harvestable crop.
     * For a crop whose max age is 3, the 3 from perk (5, 1) becomes 2.
     */
    private int seedlingAge(FarmCrop crop) {
        return Math.min(crop.block.getMaxAge() - 1,
                rabbit.hasPerk(5, 1) ? 3
                        : rabbit.hasPerk(1, 0) ? 1 : 0);
    }

    private ItemStack harvestTool(ServerLevel level) {
        int fortune = rabbit.hasPerk(5, 0) ? 3
                : rabbit.hasPerk(4, 0) ? 1 : 0;
        if (fortune == 0) {
            return ItemStack.EMPTY;
        }
        ItemStack tool = new ItemStack(Items.DIAMOND_HOE);
        tool.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FORTUNE), fortune);
        return tool;
    }

    /**
     * Returns the home container only if its chunk is loaded and the block entity there belongs to
     * this owner, otherwise null.
     */
    private ContainmentBlockEntity ownedHome(ServerLevel level, Player owner) {
        if (rabbit.home() == null || !level.hasChunkAt(rabbit.home())) {
            return null;
        }
        return level.getBlockEntity(rabbit.home()) instanceof ContainmentBlockEntity home
                && home.ownedBy(owner.getUUID()) ? home : null;
    }

    /**
     * Returns the first home slot holding bone meal, or -1 when there is no owned home or no bone
     * meal.
     */
    private int boneMealSlot(ServerLevel level, Player owner) {
        ContainmentBlockEntity home = ownedHome(level, owner);
        if (home == null) {
            return -1;
        }
        for (int slot = 0; slot < home.getContainerSize(); slot++) {
            if (home.getItem(slot).is(Items.BONE_MEAL) && !home.getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The bone meal is only consumed from home if the crop grew. growCrop works on a one-item
     * copy, so the home stack is untouched until the age is seen to rise.
     */
    private void fertilize(ServerLevel level, Player owner, BlockState state) {
        FarmCrop crop = FarmCrop.from(state);
        ContainmentBlockEntity home = ownedHome(level, owner);
        int slot = boneMealSlot(level, owner);
        if (!boneMealEnabled || crop == null || home == null || slot < 0) {
            return;
        }
        ItemStack meal = home.getItem(slot).copyWithCount(1);
        int age = crop.block.getAge(state);
        BoneMealItem.growCrop(meal, level, target);
        BlockState after = level.getBlockState(target);
        // Bone meal is only taken from the home if the crop actually grew.
        if (after.is(crop.block) && crop.block.getAge(after) > age) {
            home.removeItem(slot, 1);
            home.setChanged();
            rabbit.awardJobExperience(1);
            rabbit.finishFarmAction(2);
            rabbit.showWorkResult(7, ItemStack.EMPTY);
            level.levelEvent(1505, target, 0);
        }
    }

    /**
     * With perk (2, 0) and planting allowed, this splits seeds for each masked crop out of drops
     * until that pouch would be full. The count includes the pouch seed about to be used for
     * replanting. For example, with capacity 8, a pouch of 8 and consumePouch set, up to 1 seed is
     * saved.
     */
    private Map<FarmCrop, ItemStack> reserveHarvestSeeds(
            List<ItemStack> drops, FarmCrop replanted, boolean consumePouch) {
        EnumMap<FarmCrop, ItemStack> reserved = new EnumMap<>(FarmCrop.class);
        if (mode == HARVEST_ONLY || !rabbit.hasPerk(2, 0)) {
            return reserved;
        }
        for (FarmCrop crop : FarmCrop.values()) {
            if ((mask & crop.bit()) == 0) {
                continue;
            }
            ItemStack current = supplies.getItem(crop.ordinal());
            int missing = seedCapacity() - current.getCount() + (consumePouch && crop == replanted ? 1 : 0);
            if (missing <= 0) {
                continue;
            }
            ItemStack saved = ItemStack.EMPTY;
            for (ItemStack stack : drops) {
                if (missing <= 0) {
                    break;
                }
                // Seeds are only taken if they can merge with both the current pouch stack and
                // seeds already saved from this harvest, so the later grow in complete stays
                // valid.
                if (stack.isEmpty() || !stack.is(crop.seed)
                        || !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)
                        || !saved.isEmpty() && !ItemStack.isSameItemSameComponents(saved, stack)) {
                    continue;
                }
                ItemStack taken = stack.split(Math.min(missing, stack.getCount()));
                if (saved.isEmpty()) {
                    saved = taken;
                } else {
                    saved.grow(taken.getCount());
                }
                missing -= taken.getCount();
            }
            if (!saved.isEmpty()) {
                reserved.put(crop, saved);
            }
        }
        return reserved;
    }

    /**
     * Empties the pouch and spawns each stack at the rabbit's location.
     */
    public void dropSupplies(ServerLevel level) {
        for (ItemStack stack : supplies.removeAllItems()) {
            rabbit.spawnAtLocation(level, stack);
        }
    }

    /**
     * Writes settings only, without the seed pouch, under Farm-prefixed keys that differ from
     * those used by save.
     */
    public void writeCore(CompoundTag out) {
        out.putInt("FarmRadius", radius);
        out.putInt("FarmCrop", cropId);
        out.putInt("FarmMask", mask);
        out.putInt("FarmMode", mode);
        watering.writeCore(out);
        out.putBoolean("FarmCompostingEnabled", compostingEnabled);
        out.putBoolean("FarmBoneMealEnabled", boneMealEnabled);
    }

    /**
     * configure runs first and resets any job in progress. The two flags are then set directly,
     * without the restart that configureExtras would do.
     */
    public void readCore(CompoundTag in) {
        configure(in.getIntOr("FarmRadius", 32), in.getIntOr("FarmCrop", 0),
                in.getIntOr("FarmMask", 0xf), in.getIntOr("FarmMode", BOTH));
        watering.readCore(in);
        compostingEnabled = in.getBooleanOr("FarmCompostingEnabled", true);
        boneMealEnabled = in.getBooleanOr("FarmBoneMealEnabled", true);
    }

    /**
     * Stores each pouch slot under its crop ordinal, using the optional codec so empty slots are
     * written too.
     */
    public void save(ValueOutput out) {
        out.putInt("Radius", radius);
        out.putInt("Crop", cropId);
        out.putInt("Mask", mask);
        out.putInt("Mode", mode);
        watering.save(out);
        out.putBoolean("CompostingEnabled", compostingEnabled);
        out.putBoolean("BoneMealEnabled", boneMealEnabled);
        for (FarmCrop crop : FarmCrop.values()) {
            out.store("Supply" + crop.ordinal(), ItemStack.OPTIONAL_CODEC, supplies.getItem(crop.ordinal()));
        }
    }

    /**
     * Settings go through configure, so loading also clears any job and resets the job brain.
     * Missing pouch entries load as empty stacks.
     */
    public void load(ValueInput in) {
        configure(in.getIntOr("Radius", 32), in.getIntOr("Crop", 0), in.getIntOr("Mask", 0xf),
                in.getIntOr("Mode", BOTH));
        watering.load(in);
        compostingEnabled = in.getBooleanOr("CompostingEnabled", true);
        boneMealEnabled = in.getBooleanOr("BoneMealEnabled", true);
        for (FarmCrop crop : FarmCrop.values()) {
            supplies.setItem(crop.ordinal(), in.read("Supply" + crop.ordinal(), ItemStack.OPTIONAL_CODEC)
                    .orElse(ItemStack.EMPTY));
        }
        // Drop any stored stack that is not this slot's seed.
        for (FarmCrop crop : FarmCrop.values()) {
            if (!supplies.getItem(crop.ordinal()).isEmpty() && !supplies.getItem(crop.ordinal()).is(crop.seed)) {
                supplies.setItem(crop.ordinal(), ItemStack.EMPTY);
            }
        }
    }
}

package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.menu.FarmingSettingsMenu;
import dev.corey.deviations.menu.FishingSettingsMenu;
import dev.corey.deviations.menu.ForestrySettingsMenu;
import dev.corey.deviations.menu.MiningSettingsMenu;
import dev.corey.deviations.menu.RangerSettingsMenu;
import dev.corey.deviations.recruitment.CompanionRoster;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    /**
     * Flags synchronized to clients through SynchedEntityData. GATHERING holds a tick countdown
     * rather than a flag; it drops by one per tick further down.
     */
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLOOR_MINING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private final RangerWork ranger;
    private final boolean beaver;
    private final MiningRhythm miningRhythm = new MiningRhythm();
    private final FarmingWork farm;
    private final FishingWork fishing;
    private UUID owner;
    private int arrivalTicks;
    private BlockPos home;
    private BlockPos target;
    private BlockPos miningWorkPosition;
    private TreeFellingJob treeJob;
    private int mood = 100;
    private int progress;
    private int stuckTicks;
    private int scanCooldown;
    private int workActionDuration;
    private boolean paused;
    private boolean recovering;
    private boolean delivering;
    private boolean restUnloadTrip;
    private int miningRadius = 32;
    private MiningSearch miningSearch;

    private final MiningContinuation miningContinuation =
            new MiningContinuation();
    private int forestryRadius = 16;
    private int forestryFilter = ForestryTarget.DEFAULT_MASK;
    private MiningSearch forestrySearch;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;
    private final CompanionRestSite restSite = new CompanionRestSite(this);
    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    private boolean awaitingBondstone;
    private final CompanionSafety safety = new CompanionSafety(this);
    final CompanionEntranceTravel entranceTravel = new CompanionEntranceTravel(this);
    private final CompanionUtility companionUtility = new CompanionUtility(this);

    /**
     * Runs one tick of companion behaviour as a chain of early returns, so an earlier gate always
     * overrides every later one. Reordering the blocks changes which state wins when several apply
     * at once, for example an open settings menu versus a full inventory.
     */
    private void tickCompanion(ServerLevel server) {
        syncBondstone(server);
        if (safety.tick(server, ownerPlayer())) return;
        // While waiting for a bondstone, working, paused and recovering are all frozen. Every job,
        // target and motion is cancelled, and the resting flag is cleared so the companion is not
        // shown asleep.
        if (awaitingBondstone && (order == CompanionOrder.WORK
                || paused || recovering)) {
            campfire.cancel(); cancelPersonality(); clearTarget(); clearWorkVisual();
            entityData.set(GATHERING, 0); orders.clearMotion();
            entityData.set(RESTING, false); return;
        }
        // A companion that needs a rest site but may not enter it drops any entrance travel and
        // stands idle rather than walking in.
        if (needsRestSite() && !isNoAi() && !restSite.entryAllowed(server)) {
            entranceTravel.clear(server); clearTarget(); orders.clearMotion();
            entityData.set(RESTING, false); return;
        }
        if (entranceTravel.holding()) return;
        if (campfire.active()) {
            // The campfire keeps running only while every one of these holds. A companion carrying
            // any cargo, hurt this tick, in a liquid or on fire, or a ranger at 8 health or less,
            // is refused.
            boolean allowed = isAlive() && !isNoAi() && !paused && !recovering && !delivering
                    && getEnergy() > 0 && order == CompanionOrder.WORK && homeAvailable()
                    && ownerPlayer() != null && ownerPlayer().isAlive()
                    && !ownerPlayer().isSpectator() && !isInWater() && !isInLava()
                    && !isOnFire() && hurtTime == 0 && cargoCount() == 0
                    && (!isRanger() || getHealth() > 8);
            // A true result means the campfire consumed this tick, so secondary work and
            // personality actions are cancelled to keep them from resuming underneath it.
            if (campfire.tick(server, ownerPlayer(), allowed)) {
                secondary.cancel();
                cancelPersonality();
                return;
            }
        }
        if (owner != null) CompanionRoster.get(server.getServer()).observe(this);
        if (arrivalTicks > 0) {
            clearTarget();
            getNavigation().stop();
            entityData.set(RESTING, false);
            // Particles spiral upward around the companion while it arrives.
            double angle = (30 - arrivalTicks) * 0.38;
            server.sendParticles(ParticleTypes.END_ROD,
                    getX() + Math.cos(angle) * 0.45,
                    getY() + 0.15 + (30 - arrivalTicks) * 0.035,
                    getZ() + Math.sin(angle) * 0.45,
                    1, 0, 0, 0, 0);
            arrivalTicks--;
            return;
        }
        // Null both for an unowned companion and for an owner who is not in this level's player
        // list.
        Player settingsOwner = owner == null
                ? null
                : server.getPlayerByUUID(owner);

        // While the owner has a valid settings menu for this companion open, it stands still so
        // settings change under a stationary mob. Each menu type below also resets its own job
        // state.
        if (settingsOwner != null
                && settingsOwner.containerMenu
                instanceof RangerSettingsMenu menu
                && menu.controls(this)
                && menu.stillValid(settingsOwner)) {

            clearTarget();
            getNavigation().stop();
            return;
        }
        if (settingsOwner != null
                && settingsOwner.containerMenu
                instanceof FarmingSettingsMenu menu
                && menu.controls(this)
                && menu.stillValid(settingsOwner)) {
            clearTarget();
            getNavigation().stop();
            farm.restart();
            return;
        }

        if (settingsOwner != null
                && settingsOwner.containerMenu
                instanceof MiningSettingsMenu menu
                && menu.controls(this)
                && menu.stillValid(settingsOwner)) {

            clearTarget();
            getNavigation().stop();
            // Zero cooldown makes the next target scan run on the first tick after the menu
            // closes.
            scanCooldown = 0;
            return;
        }
        if (settingsOwner != null
                && settingsOwner.containerMenu
                instanceof ForestrySettingsMenu menu
                && menu.controls(this)
                && menu.stillValid(settingsOwner)) {
            clearTarget();
            getNavigation().stop();
            scanCooldown = 0;
            return;
        }
        if (settingsOwner != null
                && settingsOwner.containerMenu
                instanceof FishingSettingsMenu menu
                && menu.controls(this)
                && menu.stillValid(settingsOwner)) {
            clearTarget();
            // Fishing clears all order motion, not just navigation, before restarting.
            orders.clearMotion();
            fishing.restart();
            return;
        }
        if (getGatheringTicks() > 0) {
            entityData.set(GATHERING, getGatheringTicks() - 1);
            getNavigation().stop();
            return;
        }

        if (home == null || owner == null) {
            secondary.cancel();
            entityData.set(RESTING, true);
            return;
        }
        // && binds tighter than ||, so this is mustRest, or a ranger at 8 health or less. Only the
        // wake-up check further down clears recovering again.
        if (WorkCycle.mustRest(getEnergy())
                || isRanger()
                && getHealth() <= 8
        ) recovering = true;

        Player player = settingsOwner;
        if (player == null || !player.isAlive() || player.isSpectator()) {
            clearTarget();
            orders.clearMotion();
            // With no usable owner it only shows as resting when it would rest anyway and has a
            // place to do so.
            entityData.set(RESTING, (paused || recovering) && homeAvailable() && canRestHere());
            return;
        }

        // Non-WORK orders apply only when neither paused nor recovering. Otherwise it falls
        // through to go home and rest.
        if (!paused && !recovering && order != CompanionOrder.WORK) {
            entityData.set(RESTING, false);
            if (isNoAi()) {
                clearTarget();
                orders.clearMotion();
                return;
            }
            if (order == CompanionOrder.STAY) {
                clearTarget();
                orders.tickStay(server);
            }
            else if (ranger != null) {
                secondary.cancel();
                ranger.tick(server, player);
            }
            else {
                clearTarget();
                orders.tickFollow(server, player);
            }
            return;
        }


        // Checked before reading the block entity, so an unloaded home never reaches the branch
        // below that sets paused.
        if (!server.hasChunkAt(home)) {
            clearTarget(); orders.clearMotion(); entityData.set(RESTING, true);
            return;
        }
        BlockEntity homeBlock = server.getBlockEntity(home);
        // A home that is no longer an owned containment block pauses the companion. From then on
        // later ticks treat it as resting.
        if (!(homeBlock instanceof ContainmentBlockEntity storage)
                || !storage.ownedBy(owner)
        ) {
            clearTarget();
            paused = true;
            entityData.set(RESTING, true);
            getNavigation().stop();
            return;
        }

        if ((isFarmer() && workVisualAction() == 5
                || isFisher() && workVisualAction() == 4
                || beaver && workVisualAction() == 17
        ) && !paused
                && !recovering
                && getEnergy() > 0
                && !isNoAi()
        ) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(
                    getX(),
                    getY(),
                    getZ(),
                    0
            );
            // Zeroing only X and Z keeps vertical velocity, so gravity still applies while it is
            // pinned in place.
            setDeltaMovement(getDeltaMovement()
                    .multiply(0, 1, 0));
            return;
        }

        if (beaver) {
            collectSaplings(server, player);
            if (tickForestryCleanup(server, player)) return;
        }
        // Deposits at most once per second, and only within sqrt(10), about 3.16 blocks, of the
        // home block centre.
        if (tickCount % 20 == 0
                && distanceToSqr(Vec3.atCenterOf(home)) < 10.0
        ) deposit(storage);
        if ((beaver && workVisualAction() == 9
                || isMiner() && workVisualAction() == 12
                || isFarmer() && workVisualAction() == 15
        ) && !paused
                && !recovering
                && getEnergy() > 0
                && !isWorking()
                && distanceToSqr(Vec3.atCenterOf(home)) < 10.0
                && !isNoAi()
        ) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(
                    getX(),
                    getY(),
                    getZ(),
                    0
            );
            setDeltaMovement(getDeltaMovement()
                    .multiply(0, 1, 0));

            double workX = home.getX() + 0.5 - getX();
            double workZ = home.getZ() + 0.5 - getZ();
            // Facing is skipped within 0.1 blocks of the centre (0.1 squared is 0.01), where atan2
            // gives an unstable direction.
            if (workX * workX + workZ * workZ > 0.01) {
                // atan2 measures from +X, and yaw 0 faces +Z. A home due +Z gives 90 - 90 = 0.
                float yaw = (float) Math.toDegrees(
                        Math.atan2(workZ, workX)
                ) - 90F;
                setYRot(yaw);
                setYBodyRot(yaw);
                setYHeadRot(yaw);
            }
            getLookControl().setLookAt(
                    home.getX() + 0.5,
                    home.getY() + 0.5,
                    home.getZ() + 0.5
            );
            return;
        }

        boolean resting = paused || recovering;
        // An unload trip only makes sense while resting with cargo and AI. Otherwise the flag is
        // cleared every tick.
        if (!resting || isNoAi() || cargoCount() == 0) restUnloadTrip = false;
        // Once per second, it starts a trip home when it is out of deposit range and the storage
        // can take its cargo. A full storage cancels the trip so it can rest where it is.
        if (resting && !isNoAi() && cargoCount() > 0 && tickCount % 20 == 0) {
            if (!storageAcceptsCargo(storage)) restUnloadTrip = false;
            else if (distanceToSqr(Vec3.atCenterOf(home)) >= 10.0) restUnloadTrip = true;
        }
        if (resting && restUnloadTrip && onGround() && distanceToSqr(Vec3.atCenterOf(home)) < 10.0
                && orders.safePoint(server, position()))
        {
            entityData.set(RESTING, false);
            deposit(storage);
            restUnloadTrip = false;
            // Delivery stays active only while some slot is still occupied after the deposit.
            if (delivering) delivering = occupiedSlots() > 0;
        }
        if (!resting) restSite.release();
        // A ranger heading home to unload still fights on the way. While fighting, the return trip
        // is skipped this tick.
        if (ranger != null
                && !resting
                && (delivering || occupiedSlots() >= 8)
        ) {
            ranger.tickCombatOnly(server, player);
            if (ranger.fighting()) {
                secondary.cancel();
                return;
            }
        }

        // Precedence makes this resting, or delivering, or a full inventory without a tree in
        // progress. A full inventory waits for the tree; resting and delivering do not. Miners
        // with talent 4 hold 9 slots, all others 8.
        if (resting || delivering
                || occupiedSlots() >= (isMiner()
                && hasTalent(4)
                ? 9
                : 8)
                && !finishingTree()
        ) {
            // Lets a miner resume the same spot after unloading.
            if (isMiner()) miningContinuation.rememberTarget(target);
            clearTarget();
            // Arrival uses sqrt(7), about 2.65 blocks, which is inside the sqrt(10) deposit range,
            // so a companion that has arrived can always deposit.
            if ((resting ? restUnloadTrip || !canRestHere() : distanceToSqr(Vec3.atCenterOf(home)) > 7.0))
            {
                entityData.set(RESTING, false);
                if (isNoAi()) orders.clearMotion();
                else if (fishing != null
                        || getNavigation().isDone()
                        || tickCount % 20 == 0
                ) {
                    if (restUnloadTrip) jobBrain.navigateHome(server, isFisher() ? fishingReturnSpeed() : forestryReturnSpeed());
                    else navigateHome();
                }
            }
            else {
                entityData.set(RESTING, resting);
                getNavigation().stop();
                jobBrain.homeArrived();
                if (delivering) {
                    if (distanceToSqr(Vec3.atCenterOf(home)) < 10.0) deposit(storage);
                    delivering = occupiedSlots() > 0;
                }
                // Once per second while resting: deposit, recover energy, raise mood by 2 clamped,
                // and heal 1 when a talent applies and the spot is comfortable, else 0.5.
                if (resting && tickCount % 20 == 0) {
                    if (distanceToSqr(Vec3.atCenterOf(home)) < 10.0) deposit(storage);
                    recoverEnergy(comfortable(server));
                    mood = WorkCycle.clamp(mood + 2);
                    heal((beaver && hasTalent(20)
                            || isFisher() && hasTalent(19))
                            && comfortable(server)
                            ? 1 : 0.5F);
                    // Wakes at (max * 9 + 9) / 10 energy: max 100 needs 90, while max 5 needs 54 /
                    // 10 = 5, which is all of it. Paused companions never wake here, and rangers
                    // also need health within 2 of max.
                    if (getEnergy()
                            >= (getMaxEnergy() * 9 + 9) / 10
                            && !paused
                            && (!isRanger()
                            || getHealth()
                            >= getMaxHealth() - 2)
                    ) {
                        recovering = false;
                        scanCooldown = 0;
                        entityData.set(RESTING, false);
                    }
                }
            }
            return;
        }

        entityData.set(RESTING, false);
        if (isNoAi()) {
            clearTarget();
            orders.clearMotion();
            return;
        }
        Player owningPlayer = server.getPlayerByUUID(owner);
        if (ranger != null) {
            if (owningPlayer == null || isNoAi()) {
                secondary.cancel();
                ranger.clear();
                // Without its owner a ranger drifts back home every 40 ticks instead of fighting.
                if (!isNoAi() && tickCount % 40 == 0) navigateHome();
                return;
            }
            ranger.tick(server, owningPlayer);
            if (ranger.busy()) {
                secondary.cancel();
            } else if (secondaryMode()
                    != SecondaryWorkMode.PRIMARY
            ) {
                secondary.tick(server, owningPlayer, storage);
            }
            return;
        }

        // Block-changing work needs an owner who may build and the mobGriefing game rule.
        // Otherwise it idles near home.
        if (owningPlayer == null
                || !owningPlayer.getAbilities().mayBuild
                || !server.getGameRules()
                .get(GameRules.MOB_GRIEFING)
        ) {
            clearTarget();
            if (tickCount % 40 == 0) navigateHome();
            return;
        }

        if (secondaryMode()
                == SecondaryWorkMode.SECONDARY
                || secondaryBusy()
        ) {
            secondary.tick(server, owningPlayer, storage);
            return;
        }
        if (farm != null) {
            // Composting only starts between farm jobs. When it does anything it uses the whole
            // tick.
            if (!farm.busy() && companionUtility.compost(server, owningPlayer, storage)) return;
            farm.tick(server, owningPlayer, storage);
            // In AUTO mode, secondary work fills only the ticks when the farm is neither working
            // nor mid-search.
            if (secondaryMode()
                    == SecondaryWorkMode.AUTO
                    && !farm.busy()
                    && !farm.searching()
            ) secondary.tick(server, owningPlayer, storage);
            return;
        }
        if (fishing != null) {
            fishing.tick(server, owningPlayer, storage);
            if (secondaryMode()
                    == SecondaryWorkMode.AUTO
                    && !fishing.busy()
                    && !fishing.searching()
            ) secondary.tick(server, owningPlayer, storage);
            return;
        }
        // A tree job is dropped once it leaves the forestry radius or its log type is unknown or
        // filtered out.
        if (treeJob != null &&
                (!treeJob.withinHome(
                        home,
                        forestryRadius
                ) || treeJob.type() == null
                        || !treeJob.type().enabled(forestryFilter)
                )) {
            treeJob = null;
            clearTarget();
        }

        if (target == null && jobBrain.shouldDeliver()) {
            deliverFarmCargo();
            return;
        }

        if (isMiner() && miningPlan().enabled())
            if (!onGround()
                    || !miningPlan().prepare(server, owningPlayer)
            ) return;

        if (target == null) {
            if (!onGround()) return;
            // Pre-decrement, so a cooldown of 0 or 1 scans this tick. An empty result backs off
            // only when no incremental search is still pending. A pending search keeps scanning
            // every tick.
            if (--scanCooldown <= 0) {
                target = findTarget(server, owningPlayer);
                scanCooldown = target == null
                        && miningSearch == null
                        && forestrySearch == null
                        ? jobBrain.emptySearchDelay()
                        : 0;
            }
            if (target == null) {
                if ((!isMiner() || !miningPlan().enabled())
                        && secondaryMode()
                        == SecondaryWorkMode.AUTO
                        && treeJob == null
                        && miningSearch == null
                        && forestrySearch == null
                ) {
                    secondary.tick(server, owningPlayer, storage);
                    if (secondaryBusy()) return;
                }
                // It only heads home when no tree, forestry search or mining continuation could
                // still produce a target, and only every 40 ticks.
                if ((!isMiner()
                        || !miningPlan().enabled())
                        && treeJob == null
                        && forestrySearch == null
                        && tickCount % 40 == 0
                        && (!isMiner()
                        || miningSearch == null
                        && miningContinuation.empty())
                ) navigateHome();
                return;
            }
        }

        if (!server.hasChunkAt(target)
                || !server.mayInteract(owningPlayer, target)
        ) {
            clearTarget();
            // An unloaded or forbidden target backs off 100 ticks, while a merely invalid one
            // rescans at once.
            scanCooldown = 100;
            return;
        }
        if (!validTarget(server, target)) {
            clearTarget();
            scanCooldown = 0;
            return;
        }
        // The mining stand position is chosen once per target. Not finding one backs off like an
        // unreachable target.
        if (treeJob == null && miningWorkPosition == null) {
            miningWorkPosition = findMiningWorkPosition(server, target);
            if (miningWorkPosition == null) {
                clearTarget();
                scanCooldown = 100;
                return;
            }
        }
        // An unsafe tree stand position is replaced immediately when not stuck. While stuck it is
        // retried once per second.
        if (treeJob != null
                && !safeWorkPosition(server, treeJob.workPosition())
                && (
                stuckTicks == 0
                        || tickCount % 20 == 0
        )
        ) {
            BlockPos next = findTreeWorkPosition(server, treeJob.root());
            if (next != null) treeJob.workPosition(next);
        }
        BlockPos workTarget = treeJob == null ? target : treeJob.root();
        BlockPos standAt = treeJob == null ? miningWorkPosition : treeJob.workPosition();
        if (!server.hasChunkAt(standAt)) {
            clearTarget();
            scanCooldown = 100;
            return;
        }
        getLookControl().setLookAt(
                workTarget.getX() + 0.5,
                workTarget.getY() + 0.5,
                workTarget.getZ() + 0.5
        );
        // Reach requires standing within 0.06 blocks of the stand location (0.06 squared is
        // 0.0036) on a safe spot.
        boolean inReach = treeJob == null
                ? distanceToSqr(miningWorkLocation(target, standAt)) <= 0.0036
                && miningReach(position(), target)
                && safeWorkPosition(server, standAt)
                : distanceToSqr(Vec3.atBottomCenterOf(standAt)) <= 0.0036
                && safeWorkPosition(server, standAt);
        // The claim is checked every tick. Losing it drops the job and rescans on the next tick.
        if (!jobBrain.claim(server, workTarget)) {
            treeJob = null;
            clearTarget();
            scanCooldown = 0;
            return;
        }
        if (inReach && visibleTarget(server, workTarget)) {
            jobBrain.arrived();
            getNavigation().stop();
            stuckTicks = 0;
            entityData.set(WORKING, true);
            // Floor mining means the target lies more than half a block below the feet. It never
            // applies to beavers.
            entityData.set(FLOOR_MINING, !beaver && target.getY() < getY() - 0.5);
            if (treeJob != null || miningWorkPosition != null) {
                setDeltaMovement(
                        getDeltaMovement().multiply(0, 1, 0)
                );
                getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
            }
            float yaw =
                    (float) (Math.atan2(
                            workTarget.getZ() + 0.5 - getZ(),
                            workTarget.getX() + 0.5 - getX()
                    ) * 180 / Math.PI) - 90F;
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
            // The duration is fixed when an action starts, so mood or perk changes apply only to
            // the next action.
            if (progress == 0) {
                int conditionalSpeed = beaver
                        ? hasPerk(3, 0)
                        ? Math.min(30, (treeJob == null ? 0 : treeJob.completedLogs()) * 10)
                        : 0
                        : miningSpeedBonus(
                        target,
                        server.getBlockState(target)
                );
                if (beaver && hasPerk(4, 1)) conditionalSpeed += 15;
                if (beaver && hasTalent(18)) {
                    BlockState state = server.getBlockState(target);
                    if (state.is(Blocks.DARK_OAK_LOG)
                            || state.is(Blocks.MANGROVE_LOG)
                            || state.is(Blocks.CHERRY_LOG)
                    ) conditionalSpeed += 20;
                }
                workActionDuration = CompanionPerks.scaledTicks(
                        workDuration(WorkCycle.workTicks(mood)),
                        conditionalSpeed
                );
                // The rhythm bonus scales the already scaled duration, so the two reductions
                // compound.
                if (isMiner() && hasTalent(17)) {
                    workActionDuration = CompanionPerks.scaledTicks(workActionDuration,
                            miningRhythm.bonus(target, server.getBlockState(target),
                                    server.getGameTime()));
                }
            }
            progress++;
            if (isMiner()) {
                workVisual(
                        10, progress, workActionDuration,
                        ItemStack.EMPTY
                );
            }
            // Beaver sounds repeat every 24 ticks. Others sound at each strike of the mining
            // motion.
            if (beaver
                    ? progress % 24 == 0
                    : MiningMotion.impact(progress, workActionDuration)
            ) {
                if (!isSilent())
                    server.playSound(
                            null,
                            workTarget,
                            beaver
                                    ? Deviations.BEAVER_WORK
                                    : Deviations.RAT_WORK,
                            SoundSource.NEUTRAL,
                            beaver ? 0.25F : 0.5F,
                            beaver
                                    ? 0.97F + random.nextFloat() * 0.06F
                                    : 0.95F + random.nextFloat() * 0.15F
                    );
            }
            if (treeJob != null && progress % 8 == 0) {
                Vec3 direction = Vec3.atCenterOf(workTarget)
                        .subtract(position())
                        .multiply(1, 0, 1)
                        .normalize();
                server.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, server.getBlockState(target)),
                        getX() + direction.x * 0.5,
                        getY() + 0.45,
                        getZ() + direction.z * 0.5,
                        2, 0.035, 0.04, 0.035, 0.012
                );
            } else if (isMiner()
                    && MiningMotion.impact(progress, workActionDuration)
            ) {
                MiningImpact.emit(
                        server, position(), target
                );
            }
            if (progress >= workActionDuration)
                harvest(server, owningPlayer);
            return;
        }

        // 2 drops the target; 1 looks for another place to stand.
        int travel = jobBrain.travel(server, workTarget, standAt, waitingAtEntrance());
        if (travel == 2) {
            if (isMiner() && miningPlan().enabled()) miningPlan().block(8);
            treeJob = null;
            clearTarget();
            scanCooldown = 0;
            return;
        }
        if (travel == 1) {
            if (treeJob != null) {
                BlockPos next = findTreeWorkPosition(server, treeJob.root());
                if (next != null) treeJob.workPosition(next);
            }
            else if (!miningPlan().enabled()) {
                BlockPos next = findMiningWorkPosition(server, target);
                if (next != null) miningWorkPosition = next;
            }
            jobBrain.notice(34);
        }
        // Leaving reach resets progress, so an interrupted action starts over from zero.
        entityData.set(WORKING, false);
        entityData.set(FLOOR_MINING, false);
        progress = 0;
        workActionDuration = 0;
        if (isMiner()) clearActiveWorkVisual();
        // Stuck limit is max(180, radius * 12). Radius 32 gives 384 ticks, radius 16 gives 192,
        // and radius 10 gives the 180 floor. Waiting at an entrance does not count, and only
        // reaching the target resets the counter.
        if (!waitingAtEntrance()
                && ++stuckTicks > Math.max(
                180, (beaver ? forestryRadius : miningRadius) * 12
        )) {
            if (treeJob != null) {
                BlockPos next = findTreeWorkPosition(server, treeJob.root());
                if (next != null) treeJob.workPosition(next);
            } else {
                jobBrain.fail(server, target);
            }
            clearTarget();
            scanCooldown = 100;
            return;
        }
        if (treeJob != null) {
            approachTreeWorkPosition(server, standAt);
        } else {
            approachWorkPosition(server, standAt, miningWorkLocation(target, standAt));
        }
    }
}

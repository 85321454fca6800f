package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.block.RestMatBlock;
import dev.corey.deviations.recruitment.CompanionRecruitment;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_TICKS =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_DURATION =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SECONDARY_MODE =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private float woodCarry;
    private float woodCarryOld;
    private final FishingAnimationClock workVisualClock;
    private final RangerWork ranger;
    private final boolean beaver;
    private final CompanionKind kind;
    private final MiningRhythm miningRhythm = new MiningRhythm();
    private final FarmingWork farm;
    private final FishingWork fishing;
    private final FishingAnimationClock fishingAnimationClock;
    private UUID owner;
    private UUID bond;
    private UUID packingTicket;
    private BlockPos home;
    private BlockPos target;
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    private long saplingCleanupUntil;
    private long orchardCleanupUntil;
    private TreeFellingJob saplingCleanupJob;
    private int mood = 100;
    private int scanCooldown;
    private int energyRecoveryRemainder;
    private int perkEnergyCredit;
    private int perkXpRemainder;
    private boolean paused;
    private boolean delivering;
    private int miningRadius = 32;
    private int miningFilter = 511;
    private final MiningStaircase staircase = new MiningStaircase(this);
    private final MiningTunnel tunnel = new MiningTunnel(this);
    private final MiningContinuation miningContinuation = new MiningContinuation();
    private final LinkedHashMap<BlockPos, Integer> miningApproaches = new LinkedHashMap<>();
    private int forestryRadius = 16;
    private int forestryFilter = ForestryTarget.DEFAULT_MASK;
    private boolean forestryReplant = true;
    private boolean forestryPlanks;
    private boolean forestryBoneMeal = true;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;
    private float campfireBlend;
    private float campfireBlendOld;
    private BlockPos retainedCampfire;
    private final CompanionRestSite restSite = new CompanionRestSite(this);
    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    private float rangerAim;
    private float rangerAimOld;
    private float rangerRest;
    private float rangerRestOld;
    private float rangerStrafe;
    private float rangerStrafeOld;
    private float workBlend;
    private float workBlendOld;
    private float plantingBlend;
    private float plantingBlendOld;
    private float workTime;
    private float workTimeOld;
    private boolean retainedMiningFloor;
    private int rangerReleaseTicks;
    private float personalityClock = -1.0F;
    private float personalityClockOld = -1.0F;
    private float personalityBlend;
    private float personalityBlendOld;
    private int personalityObservedRemaining;
    private boolean restingFacingHeld;
    private float restingYaw;
    private float restingBodyYaw;
    private float restingHeadYaw;
    private float restingPitch;
    private UUID bondstoneHomeId;
    private boolean awaitingBondstone;
    private final CompanionUtility companionUtility = new CompanionUtility(this);

    @Override
    protected void tickHeadTurn(float yBodyRot) {
        if (isAlive() && isResting()) holdRestingFacing();
        else super.tickHeadTurn(yBodyRot);
    }

    /**
     * Pins rotation while resting. Clients copy the interpolated yaw into the body. The server
     * captures one facing per rest and reapplies it each call. restingFacingHeld is reset once the
     * entity stops resting or dies, so the next rest captures a fresh facing.
     */
    private void holdRestingFacing() {
        if (!isAlive() || !isResting()) {
            restingFacingHeld = false;
            return;
        }
        if (level().isClientSide()) {
            restingFacingHeld = false;
            setYBodyRot(interpolation.yRot());
            return;
        }
        var restState = level().getBlockState(blockPosition());
        // While standing on a rest mat, the mat's FACING overrides the held pose on every call,
        // with pitch levelled to 0.
        if (onGround() && restState.getBlock() instanceof RestMatBlock) {
            float mat = restState.getValue(RestMatBlock.FACING).toYRot();
            restingYaw = restingBodyYaw = restingHeadYaw = mat;
            restingPitch = 0.0F;
            restingFacingHeld = true;
        }
        // Away from a mat, only the first call of a rest captures the current pose. Later calls
        // reuse it, so turning inside super.tick() or the AI cannot drift the resting pose.
        if (!restingFacingHeld) {
            restingYaw = restingBodyYaw = yBodyRot;
            restingHeadYaw = getYHeadRot();
            restingPitch = getXRot();
            restingFacingHeld = true;
        }
        setYRot(restingYaw);
        setYBodyRot(restingBodyYaw);
        setYHeadRot(restingHeadYaw);
        setXRot(restingPitch);
    }

    @Override
    public void tick() {
        // Facing is held before super.tick(), again on the client path and again in the server
        // finally block. That way movement and job logic never leave a resting companion turned.
        holdRestingFacing();
        if (level() instanceof ServerLevel sl) CompanionEntrances.tick(sl, this);
        super.tick();
        if (level() instanceof ServerLevel) entranceTravel.freeze();
        if (level().isClientSide()) {
            if (beaver) {
                woodCarryOld = woodCarry;
                // The bundle is shown only with bundles held, under visual action 8 or 17, or
                // under action 9 before 70% of its phase, and never while working, resting or at a
                // campfire. At 0.125 per tick it fades over 8 ticks.
                boolean carried = woodBundleCount() > 0
                        && (workVisualAction() == 8 || workVisualAction() == 17
                        || workVisualAction() == 9 && workVisualPhase(0.0F) < 0.7F)
                        && !isWorking() && !isResting() && !isAtCampfire();
                woodCarry = Mth.approach(woodCarry, carried ? 1.0F : 0.0F, 0.125F);
            }
            if (workVisualClock != null) {
                workVisualClock.tick(entityData.get(WORK_VISUAL_TICKS), entityData.get(WORK_VISUAL_DURATION), workVisualAction());
            }
            // The last campfire position is kept until the blend (0.08 per tick, about 13 ticks)
            // reaches 0, so the fade-out still has a position to use.
            if (isAtCampfire()) retainedCampfire = campfirePosition();
            else if (campfireBlend == 0.0F) retainedCampfire = null;
            campfireBlendOld = campfireBlend;
            campfireBlend = Mth.approach(campfireBlend, isAtCampfire() ? 1.0F : 0.0F, 0.08F);
            if (fishingAnimationClock != null) {
                fishingAnimationClock.tick(getFishingTicks(), getFishingDuration(), fishingWater());
                fishingPosePhase(0.0F);
            }
            // The client keeps its own clock for the personality action, where performed = 72 -
            // remaining. For example, a synced remaining of 30 means 42 ticks performed. The blend
            // fades in over 4 ticks at 0.25 and out over 6 ticks at 1/6.
            int remaining = personalityTicks();
            personalityBlendOld = personalityBlend;
            if (remaining <= 0) {
                personalityBlend = Mth.approach(personalityBlend, 0.0F, 1.0F / 6.0F);
                personalityClockOld = personalityClock;
                // The clock resets to -1 only after the blend has read 0 on two ticks, so
                // interpolation between old and new values never jumps during the fade-out.
                if (personalityBlend == 0.0F && personalityBlendOld == 0.0F) personalityClock = personalityClockOld = -1.0F;
                personalityObservedRemaining = 0;
            } else {
                personalityBlend = Mth.approach(personalityBlend, 1.0F, 0.25F);
                float performed = 72 - remaining;
                float correction = 0.0F;
                // A fresh start, or a return after remaining hit 0, snaps the clock to the server
                // value instead of easing toward it.
                if (personalityClock < 0.0F || personalityObservedRemaining == 0) {
                    personalityClock = performed;
                    personalityClockOld = performed;
                } else if (remaining != personalityObservedRemaining) {
                    personalityClockOld = personalityClock;
                    correction = Mth.clamp(performed - personalityClock, 0.0F, 0.5F);
                } else {
                    personalityClockOld = personalityClock;
                }
                personalityClock = Math.min(72.0F, personalityClock + 1.0F + correction);
                personalityObservedRemaining = remaining;
            }
            workBlendOld = workBlend;
            plantingBlendOld = plantingBlend;
            workTimeOld = workTime;
            if (isMiner()) {
                // The floor-mining pose is kept after work stops until workBlend has been 0 on two
                // ticks, so the fade-out keeps the same pose.
                if (isWorking()) retainedMiningFloor = isFloorMining();
                else if (workBlend == 0.0F && workBlendOld == 0.0F) retainedMiningFloor = false;
            }
            rangerRestOld = rangerRest;
            workBlend = Mth.approach(workBlend, isWorking() && !isResting() ? 1.0F : 0.0F, 0.125F);
            plantingBlend = Mth.approach(plantingBlend, isPlanting() ? 1.0F : 0.0F, 0.15F);
            // workTime advances only while working or fading out. Both values reset together so
            // interpolation does not sweep from an old time.
            if (isWorking() || workBlend > 0.0F) workTime += 1.0F;
            else workTime = workTimeOld = 0.0F;
            rangerRest = Mth.approach(rangerRest, isResting() ? 1.0F : 0.0F, 0.1F);
            if (isRanger()) {
                rangerAimOld = rangerAim;
                int move = rangerMovement();
                rangerStrafeOld = rangerStrafe;
                rangerStrafe = Mth.approach(rangerStrafe, move == 1 ? -1.0F : move == 2 ? 1.0F : 0.0F, 0.2F);
                // Resting or movement 3 lowers the bow. Strafing (1 or 2) holds 0.85. Otherwise
                // the bow is fully raised while drawing or during release ticks. Raising (0.16) is
                // faster than lowering (0.1).
                float targetAim = isResting() || move == 3 ? 0.0F : move == 1 || move == 2
                        ? 0.85F : bowDrawTicks() > 0 || rangerReleaseTicks > 0 ? 1.0F : 0.0F;
                rangerAim = Mth.approach(rangerAim, targetAim, targetAim > 0.0F ? 0.16F : 0.1F);
                if (rangerReleaseTicks > 0) rangerReleaseTicks--;
            }
        }
        // Everything after this point is server-only.
        if (!(level() instanceof ServerLevel sl)) {
            holdRestingFacing();
            return;
        }
        // The finally block refreshes visuals, campfire state, personality and facing even when a
        // step throws. The exception still propagates.
        try {
            tickReactions();
            secondary.tickClock();
            companionUtility.tickClock();
            if (ranger != null) ranger.tickClock();
            if (farm != null) farm.tickClock();
            tickWorkVisual();
            // Clocks keep ticking while dead; only companion behaviour requires isAlive().
            if (isAlive()) tickCompanion(sl);
        } finally {
            refreshWoodVisual();
            refreshFarmPack();
            campfire.consider(sl, ownerPlayer(), campfireEligible());
            tickPersonality();
            holdRestingFacing();
        }
    }

    private final CompanionSafety safety = new CompanionSafety(this);

    final CompanionEntranceTravel entranceTravel = new CompanionEntranceTravel(this);

    CompanionOrders safetyRoutes() {
        return orders;
    }

    boolean avoidWorkerDanger(ServerLevel level, Player owner) {
        return safety.tick(level, owner);
    }

    void safetyAwake() {
        entityData.set(RESTING, false);
    }

    /**
     * Miners record the target before clearTarget() so mining can continue from it afterward.
     * Moving that call below clearTarget() would lose it.
     */
    void interruptForSafety() {
        restSite.release();
        if (level() instanceof ServerLevel serverLevel) entranceTravel.clear(serverLevel);
        if (isMiner()) miningContinuation.rememberTarget(target);
        campfire.cancel();
        cancelPersonality();
        clearTarget();
        clearWorkVisual();
        entityData.set(GATHERING, 0);
        orders.clearMotion();
    }

    /**
     * Does nothing for non-beavers. The radius is sanitized and the mask is limited to ALL_MASK
     * bits. A current tree job survives only if it is still within the home radius and its type is
     * still enabled.
     */
    public void configureForestry(int radius, int mask, boolean replant) {
        if (!beaver) return;
        this.saplingCleanupCenter = null;
        this.saplingCleanupUntil = 0L;
        this.orchardCleanupUntil = 0L;
        this.saplingCleanupJob = null;
        forestryRadius = ForestryTarget.sanitizeRadius(radius);
        forestryFilter = mask & ForestryTarget.ALL_MASK;
        forestryReplant = replant;
        if (treeJob != null && (!treeJob.withinHome(home, forestryRadius) || treeJob.type() == null
                || !treeJob.type().enabled(forestryFilter))) treeJob = null;
        clearTarget();
        jobBrain.reset();
        restSite.release();
        scanCooldown = 0;
        getNavigation().stop();
    }

    /**
     * Rebinding drops every job, route and cleanup state. home is stored immutable so a caller
     * reusing a mutable position cannot move it.
     */
    public void bind(Player owner, BlockPos home) {
        if (ranger != null) ranger.patrol().clearRoute();
        jobBrain.reset();
        restSite.release();
        miningRhythm.clear();
        resetReactions();
        miningContinuation.clear();
        staircase.clear();
        tunnel.clear();
        this.owner = owner.getUUID();
        this.home = home.immutable();
        this.bondstoneHomeId = null;
        this.awaitingBondstone = false;
        // The bondstone id is read only when the home chunk is loaded. Otherwise bondstoneHomeId
        // stays null.
        if (level() instanceof ServerLevel serverLevel && serverLevel.hasChunkAt(home)
                && serverLevel.getBlockEntity(home) instanceof ContainmentBlockEntity box) {
            box.publishHome();
            bondstoneHomeId = box.bondstoneId();
        }
        this.paused = false;
        this.delivering = false;
        this.treeJob = null;
        this.saplingCleanupCenter = null;
        this.saplingCleanupUntil = 0L;
        this.orchardCleanupUntil = 0L;
        this.saplingCleanupJob = null;
        clearTarget();
        orders.restoreStay(null);
    }

    /** Recall: stand down and stop work. */
    public void recall() {
        if (level() instanceof ServerLevel serverLevel) entranceTravel.clear(serverLevel);
        miningRhythm.clear();
        campfire.cancel();
        paused = true;
        clearTarget();
        clearWorkVisual();
        orders.clearMotion();
    }

    /** Resume: pick up work again from standby. */
    public void resumeWork() {
        campfire.cancel();
        paused = false;
        scanCooldown = 0; // pick a job on the next tick
        if (isMiner()) {
            jobBrain.reset();
            miningApproaches.clear();
            miningPlan().mode(miningPlan().enabled());
        }
        if (farm != null) farm.restart();
        if (fishing != null) fishing.restart();
    }

    /**
     * Cores saved without CompanionOrder map a ranger with RangerMode 0 to FOLLOW and everything
     * else to WORK.
     */
    private int legacyOrder(int rangerMode) {
        return isRanger() && rangerMode == 0
                ? CompanionOrder.FOLLOW.id() : CompanionOrder.WORK.id();
    }

    private CompanionOrder restoredOrder(int id) { return CompanionOrder.byId(id); }

    /**
     * Missing keys fall back to defaults (Energy 100, Mood 100). The bond is replaced only when
     * the stored string parses to a UUID.
     */
    public void restoreCore(ItemStack core) {
        resetReactions();
        saplingCleanupCenter = null;
        saplingCleanupUntil = 0L;
        orchardCleanupUntil = 0L;
        saplingCleanupJob = null;
        var data = core.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID restoredBond = CompanionRecruitment.uuid(data.getStringOr("CompanionBond", ""));
        if (restoredBond != null) bond = restoredBond;
        restoreExperience(data.getIntOr("CompanionExperience", 0));
        restorePerks(data.getIntOr("PerkChoices", 0),
                data.getIntOr("PerkEnergyCredit", 0), data.getIntOr("PerkXpRemainder", 0));
        // Talents are read after experience because savedRanks uses getCompanionLevel().
        restoreTalents(CompanionTalents.savedRanks(kind, data.getLong("TalentRanks"),
                data.getIntOr("TalentRevision", 0), data.getIntOr("PerkChoices", 0),
                getCompanionLevel()));
        restoreTalentCredits(data.getIntOr("PerkEnergyCredit", 0), data.getIntOr("PerkXpRemainder", 0));
        restoreEnergy(data.getIntOr("Energy", 100), data.getIntOr("EnergyRecoveryRemainder", 0));
        mood = WorkCycle.clamp(data.getIntOr("Mood", 100));
        if (farm != null) farm.readCore(data);
        if (fishing != null) fishing.readCore(data);
        // CompanionHealth takes priority. RangerHealth is the fallback for rangers only. Otherwise
        // health is left unchanged.
        if (data.contains("CompanionHealth")) {
            setHealth(packedHealth(data.getFloatOr("CompanionHealth", 1.0F)));
        } else if (ranger != null)
            setHealth(boundedHealth(data.getFloatOr("RangerHealth", getMaxHealth()), 1.0F));
        if (isMiner()) configureMining(data.getIntOr("MiningRadius", 32), data.getIntOr("MiningFilter", 511));
        // An enabled tunnel switches the staircase off, so only one of them is active after a
        // restore.
        if (isMiner()) { staircase.readCore(data); tunnel.readCore(data); if (tunnel.enabled()) staircase.mode(false); }
        if (beaver) configureForestry(data.getIntOr("ForestryRadius", 16),
                data.getIntOr("ForestryFilter", ForestryTarget.DEFAULT_MASK),
                data.getBooleanOr("ForestryReplant", true));
        // When ForestryPlanks is absent, it defaults to whether perk (5, 0) is held.
        if (beaver) configureForestryExtras(data.getBooleanOr("ForestryPlanks", hasPerk(5, 0)),
                data.getBooleanOr("ForestryBoneMeal", true));
        order = restoredOrder(data.getIntOr("CompanionOrder",
                legacyOrder(data.getIntOr("RangerMode", 0))));
        // STAY leaves the ranger's mode as it is. FOLLOW maps to mode 0, any other order to 1.
        if (ranger != null && order != CompanionOrder.STAY)
            ranger.configure(order == CompanionOrder.FOLLOW ? 0 : 1);
        orders.restoreStay(null);
        if (ranger != null) {
            ranger.restoreNetCooldown(data.getIntOr("RangerNetCooldown", 0));
            ranger.restoreBeeJarCooldown(data.getIntOr("RangerBeeJarCooldown", 0));
            ranger.restoreGuardCooldown(data.getIntOr("RangerGuardCooldown", 0));
            ranger.configureHighGround(data.getBooleanOr("RangerHighGround", true));
            ranger.configureCombat(data.getBooleanOr("RangerVolley", true),
                    data.getBooleanOr("RangerBeeJar", true));
        }
        // The stored id passes through byId() before syncing, so an unknown id becomes whatever
        // byId() returns.
        entityData.set(SECONDARY_MODE, SecondaryWorkMode.byId(data.getIntOr("SecondaryMode", 0)).id());
        secondary.readCore(data);
        companionUtility.readCore(data);
    }

    /**
     * Writes the state that restoreCore() reads back into a new core item. TalentRevision is
     * always written as 10.
     */
    public ItemStack core() {
        // Priority is fisher, ranger, farmer, beaver, then miner as the fallback.
        ItemStack stack = new ItemStack(isFisher() ? Deviations.FISHING_OTTER_CORE :
                isRanger() ? Deviations.RANGER_FOX_CORE
                : isFarmer() ? Deviations.FARM_RABBIT_CORE :
                beaver ? Deviations.LOGGING_BEAVER_CORE : Deviations.MINING_RAT_CORE);
        var data = new CompoundTag();
        data.putInt("Energy", getEnergy());
        data.putInt("Mood", mood);
        if (owner != null) data.putString("CompanionOwner", owner.toString());
        // The bond is always written. Owner and ticket are written only when set.
        data.putString("CompanionBond", bondId().toString());
        if (packingTicket != null) data.putString("CompanionTicket", packingTicket.toString());
        data.putInt("EnergyRecoveryRemainder", energyRecoveryRemainder);
        data.putInt("CompanionOrder", order.id());
        data.putInt("CompanionExperience", getExperience());
        data.putFloat("CompanionHealth", packedHealth(getHealth()));
        data.putInt("TalentRevision", 10);
        data.putLong("TalentRanks", talentRanks());
        data.putInt("PerkChoices", perkChoices());
        data.putInt("PerkEnergyCredit", perkEnergyCredit);
        data.putInt("PerkXpRemainder", perkXpRemainder);
        if (isMiner()) { data.putInt("MiningRadius", miningRadius); data.putInt("MiningFilter", miningFilter); staircase.writeCore(data); tunnel.writeCore(data); }
        if (beaver) {
            data.putInt("ForestryRadius", forestryRadius);
            data.putInt("ForestryFilter", forestryFilter);
            data.putBoolean("ForestryReplant", forestryReplant);
            data.putBoolean("ForestryPlanks", forestryPlanks);
            data.putBoolean("ForestryBoneMeal", forestryBoneMeal);
        }
        if (farm != null) farm.writeCore(data);
        if (fishing != null) fishing.writeCore(data);
        data.putInt("SecondaryMode", secondaryMode().id());
        secondary.writeCore(data);
        companionUtility.writeCore(data);
        if (ranger != null) {
            data.putInt("RangerMode", ranger.mode());
            data.putInt("RangerNetCooldown", ranger.netCooldown());
            data.putInt("RangerBeeJarCooldown", ranger.beeJarCooldown());
            data.putInt("RangerGuardCooldown", ranger.guardCooldown());
            data.putBoolean("RangerHighGround", ranger.highGroundEnabled());
            data.putBoolean("RangerVolley", ranger.volleyEnabled());
            data.putBoolean("RangerBeeJar", ranger.beeJarEnabled());
            // RangerHealth is written alongside CompanionHealth for readers that fall back to it.
            data.putFloat("RangerHealth", boundedHealth(getHealth(), 1.0F));
            if (!isAlive()) data.putInt("Energy", 0);
        }
        // A dead companion's core always carries 0 energy and 0 recovery remainder, overriding the
        // values written above.
        if (!isAlive()) { data.putInt("Energy", 0); data.putInt("EnergyRecoveryRemainder", 0); }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /**
     * Companions never despawn by distance.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Uses getType() because Mob's constructor calls createNavigation() before this class's
        // fields are assigned.
        return getType() == Deviations.RANGER_FOX
                ? new RangerNavigation(this, level)
                : new CompanionNavigation(this, level);
    }
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 delta, MoverType type) {
        return isRanger() ? RangerLedgeSafety.limit(this, delta, type)
                : super.maybeBackOffFromEdge(delta, type);
    }
}

package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.BondstoneHomes;
import dev.corey.deviations.block.ContainmentBlockEntity;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> EXPERIENCE =
        SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GATHERING =
        SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SECONDARY_MODE =
        SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SECONDARY_WORKING =
        SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);

    private final RangerWork ranger;
    private final boolean beaver;
    private final CompanionKind kind;
    private final MiningRhythm miningRhythm = new MiningRhythm();
    private final FarmingWork farm;
    private final FishingWork fishing;
    private static final Identifier LEVEL_HEALTH_MODIFIER = Deviations.id("companion_level_health");
    private UUID owner;
    private UUID bond;
    private int arrivalTicks;
    private BlockPos home;
    private BlockPos target;
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    private long saplingCleanupUntil;
    private long orchardCleanupUntil;
    private TreeFellingJob saplingCleanupJob;
    private int scanCooldown;
    private int perkEnergyCredit;
    private int perkXpRemainder;
    private boolean paused;
    private boolean recovering;
    private boolean delivering;

    private int miningRadius = 32;
    private int miningFilter = 511;

    private final MiningStaircase staircase = new MiningStaircase(this);
    private final MiningTunnel tunnel = new MiningTunnel(this);
    private MiningSearch miningSearch;

    private final MiningContinuation miningContinuation = new MiningContinuation();
    private final LinkedHashMap<BlockPos, Integer> miningApproaches = new LinkedHashMap<>();

    private int forestryRadius = 16;
    private int forestryFilter = ForestryTarget.DEFAULT_MASK;
    private boolean forestryReplant = true;
    private boolean forestryPlanks;
    private boolean forestryBoneMeal = true;
    private MiningSearch forestrySearch;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;

    private final CompanionRestSite restSite = new CompanionRestSite(this);
    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    private UUID bondstoneHomeId; private boolean awaitingBondstone; private boolean carriedBondstone;
    private final CompanionSafety safety = new CompanionSafety(this);
    final CompanionEntranceTravel entranceTravel = new CompanionEntranceTravel(this);
    /** Restores saved energy and XP remainders, kept only while a talent or perk still uses them. */
    private void restoreTalentCredits(int energy, int xp) {
        // Both carries are kept only while their talent or perk applies. They are clamped to
        // 0..99, the range the charge and award math can produce.
        perkEnergyCredit = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING) > 0
            ? Math.clamp(energy, 0, 99) : 0; perkXpRemainder = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) > 0
            || isMiner() && (hasPerk(4, 0) || hasPerk(4, 1)) ? Math.clamp(xp, 0, 99) : 0;
    }
    /** Charges energy for job work, carrying the fractional saving over to the next charge. */
    void spendJobEnergy(int baseCost) { if (baseCost <= 0) return; int saving = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING);
        // Saving is applied in hundredths, then rounded up to whole energy. For example, with cost
        // 3, saving 10 and credit 0, units are 270 and the charge is 3. The overpaid 30 becomes
        // credit, so the next charge works from 240 units. Units never go below zero.
        long units = Math.max(0L, (long) baseCost * (100 - saving) - perkEnergyCredit); int charge = (int) Math.min(Integer.MAX_VALUE, (units + 99L) / 100L);
        // The credit is charge*100 minus units, so it always lands in 0..99. It is dropped when no
        // saving applies, so a stale credit never discounts later work.
        perkEnergyCredit = saving > 0 ? (int) (charge * 100L - units) : 0; setEnergy(getEnergy() - charge); }
    public void awardJobExperience(int baseXp) { awardJobExperience(baseXp, 0); }
    /** Awards job XP with talent and extra percentage bonuses, carrying the remainder. */
    private void awardJobExperience(int baseXp, int conditionalBonus) { if (!(level() instanceof ServerLevel) || !isAlive() || isRemoved() || owner == null || home == null || baseXp <= 0) return;
        int bonus = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) + Math.clamp(conditionalBonus, 0, 200);
        // XP is counted in hundredths plus the carried remainder. For example, base 5 with bonus
        // 15 and remainder 40 gives 615 units, which awards 6 XP and keeps 15. The long math and
        // the clamp keep large inputs from overflowing int.
        long units = (long) baseXp * (100 + bonus) + perkXpRemainder; int earned = (int) Math.min(Integer.MAX_VALUE, units / 100L);
        // Once experience reaches the 10450 cap, the remainder is cleared because no further XP
        // can be awarded.
        perkXpRemainder = (int) (units % 100L); awardExperience(earned); if (getExperience() >= 10450) perkXpRemainder = 0; }
    public void awardExperience(int amount) {
        if (!(level() instanceof ServerLevel server) || !isAlive() || isRemoved()
                || owner == null || home == null || amount <= 0) return;
        int previousLevel = getCompanionLevel();
        // The sum is done in long and capped at 10450, so a huge amount cannot overflow or pass
        // the cap.
        int nextExperience = (int) Math.min(10450L,
                (long) getExperience() + amount);
        // If the value is already at the cap, nothing changes, and there is no level-up or effect.
        if (nextExperience == getExperience()) return;
        entityData.set(EXPERIENCE, nextExperience);
        if (getCompanionLevel() > previousLevel) {
            applyProgressionAttributes();
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.8, getZ(), 8,
                0.25, 0.2, 0.25, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.NEUTRAL, 0.35F, 1.25F);
            Player p = ownerPlayer();
            if (p != null) p.sendOverlayMessage(Component.literal(
                getName().getString() + " reached level " + getCompanionLevel() + "!"
                    + (availablePerks() > 0 ? " Spend talent points in their details." : "")));
        }
    }
    private void restoreExperience(int experience) {
        entityData.set(EXPERIENCE, CompanionProgression.clampExperience(experience));
        applyProgressionAttributes();
    }
    private void applyProgressionAttributes() {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        // The old modifier is removed first so the new bonus replaces it instead of colliding with
        // the same id.
        health.removeModifier(LEVEL_HEALTH_MODIFIER);
        int bonus = CompanionProgression.healthBonus(getCompanionLevel()) + CompanionTalents.healthBonus(talentRanks());
        // The modifier is transient, so it is not saved. restoreExperience recomputes it after
        // loading.
        if (bonus > 0) health.addTransientModifier(new AttributeModifier(LEVEL_HEALTH_MODIFIER, bonus,
            AttributeModifier.Operation.ADD_VALUE));
        // Lowering the bonus can leave current health above the new maximum, so health is trimmed
        // to fit.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }
    private float boundedHealth(float health, float minimum) {
        // NaN or infinite input falls back to the minimum. Otherwise health is clamped to the
        // range from the minimum to max health.
        return Float.isFinite(health) ? Math.max(minimum, Math.min(getMaxHealth(), health)) : minimum;
    }
    private float packedHealth(float health) {
        // Non-finite or non-positive health is stored as 1 so the value stays alive and finite.
        return Float.isFinite(health) && health > 0.0F ? Math.min(getMaxHealth(), health) : 1.0F;
    }

    public BlockPos home() { return home; }

    private void syncBondstone(ServerLevel server) {
        // Both flags are reset on every call and stay false when there is no owner or no home.
        awaitingBondstone = false; carriedBondstone = false; if (owner == null || home == null) return;
        BondstoneHomes homes = BondstoneHomes.get(server); if (bondstoneHomeId == null) {
            // The legacy record is tried first. If there is none, a loaded containment block owned
            // by the owner publishes its own bondstone id.
            bondstoneHomeId = homes.legacy(owner, server, home); if (bondstoneHomeId == null && server.hasChunkAt(home)
                    && server.getBlockEntity(home) instanceof ContainmentBlockEntity box && box.ownedBy(owner)) {
                box.publishHome(); bondstoneHomeId = box.bondstoneId(); } }
        BondstoneHomes.Home entry = homes.home(bondstoneHomeId, owner); if (entry == null) return;
        // An inactive home means the bondstone is being carried. An active home in another
        // dimension only means waiting.
        if (!entry.active() || !entry.dimension().equals(BondstoneHomes.dimension(server))) {
            awaitingBondstone = true; carriedBondstone = !entry.active(); return; }
        // When the bondstone home has moved, every job, path and cleanup state tied to the old
        // position is dropped.
        if (!home.equals(entry.pos())) { home = entry.pos().immutable(); staircase.clear(); tunnel.clear(); campfire.cancel();
            cancelPersonality(); clearTarget(); clearWorkVisual(); entityData.set(GATHERING, 0); treeJob = null;
            saplingCleanupCenter = null; saplingCleanupUntil = 0L; orchardCleanupUntil = 0L; saplingCleanupJob = null;
            miningContinuation.clear(); miningRhythm.clear(); jobBrain.reset(); restSite.release(); scanCooldown = 0;
            entranceTravel.clear(server); orders.clearMotion();
            if (farm != null) farm.restart(); if (fishing != null) fishing.restart(); }
        // Waiting continues unless the home chunk is loaded and holds a containment block with
        // this bondstone id and this owner.
        awaitingBondstone = !server.hasChunkAt(home)
            || !(server.getBlockEntity(home) instanceof ContainmentBlockEntity box)
            || !box.bondstoneId().equals(bondstoneHomeId) || !box.ownedBy(owner); }
    public boolean homeAvailable() {
        // When no bondstone id is known yet, any containment block owned by the owner counts as
        // home.
        return home != null && owner != null && level().hasChunkAt(home)
            && level().getBlockEntity(home) instanceof ContainmentBlockEntity box
            && box.ownedBy(owner) && (bondstoneHomeId == null || box.bondstoneId().equals(bondstoneHomeId));
    }
    public int cargoSlots() { return occupiedSlots(); }
    public int reservedSupplies() { int count = 0; if (farm != null) for (FarmCrop crop : FarmCrop.values()) count += farm.supplyCount(crop); return count; }
    public int workRadius() { return isMiner() ? miningRadius : farm != null ? farm.radius()
        : fishing != null ? fishing.radius() : beaver ? forestryRadius : 16; }
    public SecondaryWork secondary() { return secondary; }
    public SecondaryWorkMode secondaryMode() { return SecondaryWorkMode.byId(entityData.get(SECONDARY_MODE)); }
    public String secondaryJobName() { return SecondaryJob.forKind(kind).title(); }
    public String secondaryJobDescription() { return SecondaryJob.forKind(kind).description(); }
    public boolean secondaryBusy() { return secondary != null && secondary.busy(); }
    public int secondaryPhase() { return secondary == null ? 0 : secondary.phase(); }

    /**
     * Secondary work waits until arrival, gathering and the campfire are all finished, and the
     * companion is not paused, recovering or delivering.
     */
    boolean secondaryAvailable() { return !paused && !recovering
        && !delivering && arrivalTicks == 0 && getGatheringTicks() == 0 && !campfire.active(); }

    public void configureSecondaryMode(SecondaryWorkMode mode) {
        // Client-side calls are ignored, so the synced mode is only set on the server.
        if (mode == null || level().isClientSide()) return; campfire.cancel(); cancelPersonality(); clearTarget();
        clearWorkVisual(); entityData.set(SECONDARY_MODE, mode.id()); scanCooldown = 0; getNavigation().stop();
        // Switching modes with cargo on board sends the companion to deliver first.
        if (cargoCount() > 0) delivering = true; }

    void secondaryPose(boolean gathering) { entityData.set(SECONDARY_WORKING, gathering);
        // Farmers mirror the secondary gathering state in their farm pose.
        if (isFarmer()) farmPose(gathering, gathering); }

    /** Activity code shown to the client. */
    public int activityCode() {
        // The checks run in priority order. Safety, bondstone and travel states must come before
        // any job state.
        if (safety.active()) return safety.activity();
        if (home == null) return 0;
        if (carriedBondstone && order == CompanionOrder.WORK) return 31;
        if (entranceTravel.status() != 0) return entranceTravel.status();
        // A squared distance of 7 is roughly 2.6 blocks from the home center. Companions that need
        // a rest site count as home only while resting.
        boolean atHome = needsRestSite() ? isResting() : distanceToSqr(Vec3.atCenterOf(home)) <= 7.0;
        if (needsRestSite() && !atHome && level() instanceof ServerLevel shelterLevel && restSite.knownIndoor(shelterLevel)) return restSite.activity();
        if (paused) return atHome ? 1 : 2;
        if (recovering) return atHome ? 3 : 2;
        if (order == CompanionOrder.STAY) return 16;
        if (order == CompanionOrder.FOLLOW && !isRanger()) return 8;
        if (order == CompanionOrder.WORK && !homeAvailable()) return 0;
        if (campfire.active()) return isAtCampfire() ? 20 : 21;
        if (beaver && orchardCleanupUntil > level().getGameTime() && order == CompanionOrder.WORK) return 4;
        // Work states are reported only while not delivering and below the cargo limit: 9 slots
        // for a miner with talent 4, otherwise 8. Finishing a tree overrides a full cargo.
        if (!delivering && (occupiedSlots() < (isMiner() && hasTalent(4) ? 9 : 8)
                || finishingTree())) {
            if (order == CompanionOrder.WORK && !isWorking() && !secondaryBusy()) {
                Player player = ownerPlayer();
                // Blocker codes apply only when idle in WORK. An owner who is missing, dead or a
                // spectator outranks build permission and the mob-griefing rule.
                if (player == null || !player.isAlive() || player.isSpectator()) return 75;
                // A ranger counts as gathering only while in secondary mode and not busy with
                // ranger work.
                boolean gatheringJob = !isRanger()
                    || secondaryMode() == SecondaryWorkMode.SECONDARY && !ranger.busy();
                if (gatheringJob && !player.getAbilities().mayBuild) return 58;
                if (gatheringJob && level() instanceof ServerLevel gameplayLevel
                    && !gameplayLevel.getGameRules().get(GameRules.MOB_GRIEFING)) return 57;
                if (isMiner() && !miningPlan().enabled() && miningFilter == 0
                    && secondaryMode() == SecondaryWorkMode.PRIMARY) return 56;
            }
            if (getGatheringTicks() > 0) return 4;
            if (!isWorking() && jobBrain.status() != 0) return jobBrain.status();
            // Busy with the secondary job: 23 while gathering, 22 otherwise.
            if (secondaryBusy()) return entityData.get(SECONDARY_WORKING) ? 23 : 22;
            if (order == CompanionOrder.WORK && secondaryMode() == SecondaryWorkMode.SECONDARY
                && !isWorking() && (ranger == null || !ranger.busy())) {
                return secondary.idleActivity();
            }
            if (isMiner() && miningPlan().enabled() && order == CompanionOrder.WORK && !isWorking()) {
                return (tunnel.enabled() ? 60 : 45) + miningPlan().status();
            }
            if (isRanger()) {
                if (ranger.patrol().active() && !ranger.fighting()) return ranger.patrol().activity();
                if (bowDrawTicks() > 0) return 5; // aim always outranks high-ground travel
                if (ranger.highGround().moving()) return 26;
                if (ranger.highGround().holding() && getTarget() == null) return 27;
                if (ranger.busy()) return 6;
                return ranger.mode() == 1 ? 7 : 8;
            }
            if (isFisher() && isWorking()) return getFishingTicks() < FishingCastTiming.splashTick(getFishingDuration()) ? 17
                : getFishingTicks() < FishingCastTiming.reelStartTick(getFishingDuration()) ? 18 : 19;
            if (isFarmer() && isWorking()) {
                if (workVisualAction() == 13) return 24;
                if (workVisualAction() == 14) return 25;
            }
            if (isWorking()) return isFarmer() ? (isPlanting() ? 9 : 10)
                : beaver ? 11 : 12;
            // Order: heading to a target, searching, then the idle reasons.
            if (target != null || farm != null && farm.busy() || fishing != null && fishing.busy()) return 13;
            if (miningSearch != null || forestrySearch != null
                || farm != null && farm.searching() || fishing != null && fishing.searching()) return 71;
            if (secondaryMode() == SecondaryWorkMode.AUTO) return secondary.idleActivity();
            if (beaver && forestryFilter == 0
                || isFarmer() && farm.mode() == 2 && farm.mask() == 0) return 73;
            if (isFarmer() && farm.needsSeeds() && farm.mode() == 1) return 74;
            return 72; // no target found
        }
        // Reached when delivering or full: 15 at home, otherwise 38 if the job brain reports it,
        // else 2.
        return atHome ? 15 : (jobBrain.status() == 38 ? 38 : 2);
    }

    public boolean isOwnedBy(Player player) {
        return owner != null && owner.equals(player.getUUID());
    }
    public UUID ownerId() { return owner; }

    public CompanionOrder order() { return order; }

    public Vec3 stayPosition() {
        return orders.stayPosition();
    }

    public void setOrder(CompanionOrder value) {
        // Entrance travel is cleared even for a null order, before the null check returns.
        if (level() instanceof ServerLevel server) entranceTravel.clear(server);
        if (value == null) return;
        miningRhythm.clear();
        campfire.cancel();
        jobBrain.reset();
        restSite.release();
        order = value;
        paused = false;
        cancelPersonality();
        clearTarget();
        clearWorkVisual();
        entityData.set(GATHERING, 0);
        orders.clearMotion();
        // Any earlier stay point is cleared before STAY captures the current position.
        orders.restoreStay(null);
        if (order == CompanionOrder.STAY) orders.captureStay();
        // Ranger mode: 0 while following, 1 otherwise.
        if (ranger != null && order != CompanionOrder.STAY) ranger.configure(
            order == CompanionOrder.FOLLOW ? 0 : 1);
        // Entering WORK with cargo starts with a delivery. Any other order leaves the delivering
        // flag unchanged.
        if (order == CompanionOrder.WORK) delivering = occupiedSlots() > 0;
        // Low energy, or a ranger at 8 health or less, starts recovery right after the order
        // change.
        if (WorkCycle.mustRest(getEnergy()) || isRanger() && getHealth() <= 8.0F) {
            recovering = true;
        }
        scanCooldown = 0;
    }

    public void followOwner(ServerLevel server, Player player) {
        orders.tickFollow(server, player);
    }

    /** Lazily falls back to the entity's own UUID. */
    public UUID bondId() {
        if (bond == null) bond = getUUID();
        return bond;
    }

    /** Starts the arrival animation and plays a chime. */
    public void beginArrival() {
        cancelPersonality();
        arrivalTicks = 30;
        if (level() instanceof ServerLevel server) {
            server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 0.65F, 1.2F);
        }
    }

    public void configureStaircase(boolean enabled) {
        if (!isMiner()) return;
        tunnel.mode(false);
        staircase.mode(enabled);
        miningContinuation.clear();
        campfire.cancel();
        cancelPersonality();
        clearTarget();
        clearWorkVisual();
        // Enabling the staircase forces primary mode so secondary work does not compete with it.
        if (enabled) entityData.set(SECONDARY_MODE, SecondaryWorkMode.PRIMARY.id());
        jobBrain.reset();
        orders.clearMotion();
        scanCooldown = 0;
    }
    void stairHalt() { clearTarget(); orders.clearMotion(); scanCooldown = 0; }
    void stairFinished() { clearTarget();
        if (cargoCount() > 0) delivering = true;
        else if (home != null && distanceToSqr(Vec3.atCenterOf(home)) > 7.0) {
            // The path home is reissued when navigation finishes or once every 20 ticks, not on
            // every tick.
            if (getNavigation().isDone() || tickCount % 20 == 0) navigateHome();
        } else orders.clearMotion(); }
    void stairMove(ServerLevel server, BlockPos pos, Vec3 point) {
        clearTarget();
        scanCooldown = 0;
        approachWorkPosition(server, pos, point);
    }

    public int miningRadius() { return miningRadius; }
    public int miningFilter() { return miningFilter; }

    public void configureMining(int radius, int filter) {
        if (!isMiner()) return;
        miningRhythm.clear();
        // The radius is sanitized before storing so later scans stay in range.
        miningRadius = MiningTarget.sanitizeRadius(radius);
        // Bits outside the known mining targets are dropped.
        miningFilter = filter & MiningTarget.ALL_MASK;
        miningContinuation.clear();
        miningApproaches.clear();
        clearTarget();
        jobBrain.reset();
        restSite.release();
        scanCooldown = 0;
        getNavigation().stop();
    }

    public int forestryRadius() { return forestryRadius; }
    public int forestryFilter() { return forestryFilter; }
    public boolean forestryReplant() { return forestryReplant; }
    public boolean forestryPlanks() { return forestryPlanks; }
    public boolean forestryBoneMeal() { return forestryBoneMeal; }

    public void configureForestryExtras(boolean planks, boolean boneMeal) {
        if (!beaver) return; forestryPlanks = planks; forestryBoneMeal = boneMeal; }

    /** Supplies of the given type stored at home; zero when the home is unavailable. */
    public int forestrySupplyCount(ForestryTarget type) {
        // The cast is valid because homeAvailable has just confirmed the block entity type.
        return beaver && homeAvailable() ? ForestryWork.supplyCount(
            (ContainmentBlockEntity) level().getBlockEntity(home), type) : 0;
    }

}

package dev.corey.deviations.entity;
import dev.corey.deviations.block.BondstoneHomes;
import dev.corey.deviations.recruitment.CompanionRecruitment;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> SECONDARY_MODE = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private final RangerWork ranger;
    private final boolean beaver;
    private final CompanionKind kind;
    private final FarmingWork farm;
    private final FishingWork fishing;
    private UUID owner, bond;
    private boolean deathCoreReturned;
    private BlockPos home;
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    private long saplingCleanupUntil, orchardCleanupUntil;
    private TreeFellingJob saplingCleanupJob;
    private final SimpleContainer cargo = new SimpleContainer(9);
    private int mood = 100, scanCooldown;
    private boolean paused, recovering, delivering;
    private int miningRadius = 32, miningFilter = 511;
    private final MiningStaircase staircase = new MiningStaircase(this);
    private final MiningTunnel tunnel = new MiningTunnel(this);
    private final MiningContinuation miningContinuation = new MiningContinuation();
    private int forestryRadius = 16, forestryFilter = ForestryTarget.DEFAULT_MASK;
    private boolean forestryReplant = true, forestryPlanks, forestryBoneMeal = true;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final SecondaryWork secondary;
    private UUID bondstoneHomeId;
    private boolean awaitingBondstone;
    private final CompanionUtility companionUtility = new CompanionUtility(this);

    @Override protected void readAdditionalSaveData(ValueInput in) {
        deathCoreReturned = in.getBooleanOr("DeathCoreReturned", false);
        // Clear transient reaction and cleanup state first, so nothing from before the load
        // carries over.
        resetReactions(); saplingCleanupCenter = null; saplingCleanupUntil = 0L; orchardCleanupUntil = 0L; saplingCleanupJob = null;
        // Read before super, since the stored health can exceed the max health until perks and
        // talents are restored below; it is reapplied through boundedHealth at the end.
        float savedHealth = in.getFloatOr("Health", getHealth());
        super.readAdditionalSaveData(in);
        restoreExperience(in.getIntOr("CompanionExperience", 0));
        restorePerks(in.getIntOr("PerkChoices", 0), in.getIntOr("PerkEnergyCredit", 0), in.getIntOr("PerkXpRemainder", 0));
        // Needs getCompanionLevel, so experience must be restored first.
        restoreTalents(CompanionTalents.savedRanks(kind, in.getLong("TalentRanks"), in.getIntOr("TalentRevision", 0), in.getIntOr("PerkChoices", 0), getCompanionLevel()));
        restoreTalentCredits(in.getIntOr("PerkEnergyCredit", 0), in.getIntOr("PerkXpRemainder", 0));
        setHealth(boundedHealth(savedHealth, 0f));
        // An empty or malformed string makes fromString throw, which leaves the companion without
        // an owner.
        try { owner = UUID.fromString(in.getStringOr("DeviationOwner", "")); } catch (IllegalArgumentException e) { owner = null; }
        bond = CompanionRecruitment.uuid(in.getStringOr("CompanionBond", ""));
        home = in.read("DeviationHome", BlockPos.CODEC).orElse(null);
        bondstoneHomeId = BondstoneHomes.uuid(in.getStringOr("BondstoneHomeId", ""));
        awaitingBondstone = false;
        restoreEnergy(in.getIntOr("Energy", 100), in.getIntOr("EnergyRecoveryRemainder", 0));
        mood = WorkCycle.clamp(in.getIntOr("Mood", 100));
        paused = in.getBooleanOr("Paused", false);
        recovering = in.getBooleanOr("Recovering", false);
        delivering = in.getBooleanOr("Delivering", false);
        miningRadius = MiningTarget.sanitizeRadius(in.getIntOr("MiningRadius", 32));
        // Masking drops bits that are not known filter flags; the default 511 sets the low nine
        // bits.
        miningFilter = in.getIntOr("MiningFilter", 511) & MiningTarget.ALL_MASK;
        if (isMiner()) {
            staircase.load(in.childOrEmpty("MiningStaircase")); tunnel.load(in.childOrEmpty("MiningTunnel"));
            // Tunnel and staircase mining are exclusive; an enabled tunnel wins.
            if (tunnel.enabled()) staircase.mode(false);
        }
        forestryRadius = ForestryTarget.sanitizeRadius(in.getIntOr("ForestryRadius", 16));
        forestryFilter = in.getIntOr("ForestryFilter", ForestryTarget.DEFAULT_MASK) & ForestryTarget.ALL_MASK;
        forestryReplant = in.getBooleanOr("ForestryReplant", true);
        forestryPlanks = in.getBooleanOr("ForestryPlanks", hasPerk(5, 0));
        forestryBoneMeal = in.getBooleanOr("ForestryBoneMeal", true);
        // Only raises follow range to at least 96, never lowers a larger base value.
        if (isMiner() || isFarmer() || isFisher() || beaver) getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(Math.max(96d, getAttribute(Attributes.FOLLOW_RANGE).getBaseValue()));
        if (farm != null) farm.load(in.childOrEmpty("Farming"));
        if (fishing != null) fishing.load(in.childOrEmpty("Fishing"));
        // Saves without CompanionOrder fall back to the older RangerMode value.
        order = restoredOrder(in.getIntOr("CompanionOrder", legacyOrder(in.getIntOr("RangerMode", 0))));
        // FOLLOW maps to ranger mode 0, any other non-STAY order to 1; STAY leaves the ranger's
        // mode unchanged.
        if (ranger != null && order != CompanionOrder.STAY) ranger.configure(order == CompanionOrder.FOLLOW ? 0 : 1);
        // The stay position is kept only under STAY and cleared otherwise.
        orders.restoreStay(order == CompanionOrder.STAY ? in.read("StayPosition", Vec3.CODEC).orElse(null) : null);
        cargo.fromItemList(in.listOrEmpty("Cargo", ItemStack.CODEC));
        if (ranger != null) {
            ranger.restoreNetCooldown(in.getIntOr("RangerNetCooldown", 0)); ranger.restoreBeeJarCooldown(in.getIntOr("RangerBeeJarCooldown", 0)); ranger.restoreGuardCooldown(in.getIntOr("RangerGuardCooldown", 0));
            ranger.configureHighGround(in.getBooleanOr("RangerHighGround", true)); ranger.configureCombat(in.getBooleanOr("RangerVolley", true), in.getBooleanOr("RangerBeeJar", true));
        }
        if (ranger != null) ranger.patrol().load(in.childOrEmpty("RangerPatrol"));
        // Older saves: end a rest that no longer applies and send any carried cargo home
        if (in.getIntOr("EnergyRestVersion", 0) < 1 && recovering && getEnergy() > 0 && (!isRanger() || getHealth() >= getMaxHealth() - 2f)) {
            recovering = false;
            if (occupiedSlots() > 0) delivering = true;
        }
        // A zero cooldown lets the first tick scan for a new target.
        clearTarget(); scanCooldown = 0;
        // Stores the id of the resolved mode rather than the raw saved integer.
        entityData.set(SECONDARY_MODE, SecondaryWorkMode.byId(in.getIntOr("SecondaryMode", 0)).id());
        secondary.load(in);
        companionUtility.load(in);
        // Cleared first, so non-miners and saves without a ledger end up empty.
        miningContinuation.clear();
        if (isMiner()) miningContinuation.restore(in.read("MiningLedger", BlockPos.CODEC.listOf()).orElse(List.of()), 64, this::ledgerInRange);
        treeJob = beaver ? TreeFellingJob.load(in.childOrEmpty("TreeJob")) : null;
        // Drop a saved job that lies outside the home radius or whose tree type is unknown or
        // filtered out.
        if (treeJob != null && (!treeJob.withinHome(home, forestryRadius) || treeJob.type() == null || !treeJob.type().enabled(forestryFilter))) treeJob = null;
        // A beaver with no job but with cargo heads home to unload.
        if (beaver && treeJob == null && occupiedSlots() > 0) delivering = true;
    }

}

/*
 * Runs a player-owned worker mob one server tick at a time. Each tick passes a chain of gates: the
 * bondstone home check, safety, rest site, entrance travel, campfire, arrival, open settings
 * screens, orders, rest and delivery. Whatever survives the gates runs the job for the companion's
 * kind: mining, tree felling, farming, fishing or ranger combat. Loot is carried in a nine-slot
 * container and unloaded into the home's ContainmentBlockEntity. Synced entity data carries pose,
 * energy, experience, talent ranks and visual state to clients, where tick() turns it into
 * interpolated blend values. The helper objects built with this entity share its target, cargo and
 * flags through package-level callbacks. State is written both to entity save data and to a core
 * item, and read back through restore methods that clamp or sanitize values such as energy, radius
 * and talent ranks.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import dev.corey.deviations.menu.CompanionPerksMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Items;
import dev.corey.deviations.block.BondstoneHomes;
import dev.corey.deviations.block.ContainmentBlockEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.gamerules.GameRules;
import dev.corey.deviations.block.RestMatBlock;
import dev.corey.deviations.recruitment.CompanionRecruitment;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.component.CustomData;
import dev.corey.deviations.menu.FarmingSettingsMenu;
import dev.corey.deviations.menu.FishingSettingsMenu;
import dev.corey.deviations.menu.ForestrySettingsMenu;
import dev.corey.deviations.menu.MiningSettingsMenu;
import dev.corey.deviations.menu.RangerSettingsMenu;
import dev.corey.deviations.recruitment.CompanionRoster;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SaplingBlock;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.HitResult;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.recruitment.CompanionCoreReturns;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.ValueInput;

/**
 * A player-owned companion worker whose job is given by its {@link CompanionKind}.
 */
public final class DeviationEntity extends PathfinderMob {
    /**
     * Helper objects are built with a reference to this entity and call back into it. safety.tick
     * runs first in tickCompanion, and when it reports active, no job logic runs that tick.
     */
    private final CompanionSafety safety = new CompanionSafety(this);
    /**
     * Package-visible so helpers can read it directly. waitingAtEntrance treats its statuses 28
     * and 30 as waiting, and the stuck counter in tickCompanion is not advanced while waiting.
     */
    final CompanionEntranceTravel entranceTravel = new CompanionEntranceTravel(this);
    private final CompanionUtility companionUtility = new CompanionUtility(this);
    /**
     * applyProgressionAttributes removes this modifier id before adding a fresh one, so
     * recomputing the level and talent health bonus replaces the old value instead of stacking on
     * it.
     */
    private static final Identifier LEVEL_HEALTH_MODIFIER = Deviations.id("companion_level_health");
    /**
     * Every accessor declared here gets its default value in defineSynchedData. The server writes
     * these values and clients read them for pose and HUD state.
     */
    private static final EntityDataAccessor<Integer> EXPERIENCE =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> ENERGY =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLOOR_MINING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PLANTING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BOW_DRAW =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PERSONALITY_TICKS =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> CAMPFIRE =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> FISHING_TICKS =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FISHING_DURATION =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> FISHING_CATCH_KIND =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<BlockPos>> FISHING_WATER =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /**
     * The 64-bit talent rank word is split across two synced ints: TALENTS_LO holds the low 32
     * bits and TALENTS_HI the high 32. talentRanks joins them back together.
     */
    private static final EntityDataAccessor<Integer> TALENTS_LO =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TALENTS_HI =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PERK_CHOICES =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BOW_DRAW_DURATION =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_TICKS =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_DURATION =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> WORK_VISUAL_ITEM =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> WOOD_BUNDLE_COUNT =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SECONDARY_MODE =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SECONDARY_WORKING =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<BlockPos>> WATERING_TARGET =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> PLANTING_TARGET =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> FARM_PACK =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    /**
     * Holds a value packed by CompanionReactions.stamp from the game time and the reaction type.
     * Zero means no reaction, and both tickReactions and resetReactions write zero to clear it.
     */
    private static final EntityDataAccessor<Long> REACTION_STAMP =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.LONG);
    /**
     * One byte of ranger movement state. The client tick reads 1 and 2 as strafing directions and
     * 3 as lowering the aim.
     */
    private static final EntityDataAccessor<Byte> RANGER_MOVEMENT =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BYTE);

    /**
     * Game times before which react ignores new reactions. The second one applies only to type 1,
     * feeding, which therefore has to clear both gates.
     */
    private long reactionReadyAt;private long feedReactionReadyAt;

    /**
     * Client-only blend from 0 to 1 for the beaver's carried wood bundle. The previous value is
     * kept so rendering can interpolate between ticks.
     */
    private float woodCarry;
    private float woodCarryOld;

    /**
     * Assigned for every kind in the constructor, unlike fishingAnimationClock. It drives the
     * client-side phase of the work-result visuals.
     */
    private final FishingAnimationClock workVisualClock;
    /** Only ever non-null for rangers. */
    private final RangerWork ranger;
    private final boolean beaver;

    private final CompanionKind kind;
    private final MiningRhythm miningRhythm = new MiningRhythm();
    /** Crop rounds — non-null only for {@link CompanionKind#FARMER}. */
    private final FarmingWork farm;
    /** Fishing rounds — non-null only for {@link CompanionKind#FISHER}. */
    private final FishingWork fishing;
    /** Fishing animation clock — non-null only for fishers. */
    private final FishingAnimationClock fishingAnimationClock;

    /**
     * A value of -1 means no retained phase. fishingPosePhase keeps the last real phase here so
     * the fishing pose can hold while the work blend fades out on the client.
     */
    private float retainedFishingPhase = -1.0F;
    /** Duration paired with {@link #retainedFishingPhase}. */
    private int retainedFishingDuration;
    /**
     * UUID of the owning player. A null owner means the companion is unbound: tickCompanion rests
     * it, and experience and reactions are refused.
     */
    private UUID owner;
    /**
     * Bond identity copied into cores. bondId falls back to the entity's own UUID when nothing was
     * restored.
     */
    private UUID bond;
    /**
     * Random UUID created by preparePackedCore when packing or dying. core writes it into the item
     * so the roster and core returns can match the item to this companion.
     */
    private UUID packingTicket;
    /**
     * Saved with the entity so die queues at most one core for a given companion, even across a
     * reload.
     */
    private boolean deathCoreReturned;
    /**
     * Counts down from 30 in tickCompanion. While it is above zero the companion stands still and
     * spirals particles instead of working.
     */
    private int arrivalTicks;
    private BlockPos home;
    /**
     * The block currently being worked. Work slots are claimed through jobBrain, and clearTarget
     * releases the claim and resets every job field tied to it.
     */
    private BlockPos target;
    /**
     * The block a miner stands on to reach target. It stays null for tree jobs, which keep their
     * own stand in treeJob.
     */
    private BlockPos miningWorkPosition;
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    /**
     * Game times bounding the beaver's sapling pickup window and its orchard hold.
     * saplingCleanupNextScan spaces the pickup scans 20 ticks apart.
     */
    private long saplingCleanupUntil;
    private long saplingCleanupNextScan;
    private long orchardCleanupUntil;private TreeFellingJob saplingCleanupJob;
    /**
     * Nine cargo slots. Job drops go in here until delivering sends the companion home to unload
     * them into the ContainmentBlockEntity.
     */
    private final SimpleContainer cargo = new SimpleContainer(9);
    /**
     * Mood is kept in range by WorkCycle.clamp. Mining costs 2 per block and farm actions cost 1;
     * resting gives back 2 every 20 ticks and feeding gives 20.
     */
    private int mood = 100;
    /**
     * Ticks spent on the current harvest action. When it reaches workActionDuration, harvest runs;
     * the duration is computed when progress is still 0.
     */
    private int progress;
    /**
     * Ticks spent travelling without reaching the stand. Once it passes max(180, radius × 12), the
     * target is failed or the tree stand is re-picked.
     */
    private int stuckTicks;
    /**
     * tickCompanion decrements this before each target search. Setting it to 0 schedules a search
     * on the next tick, and 100 backs off for about five seconds.
     */
    private int scanCooldown;
    /**
     * True while the beaver's first search phase covers only the area near its current position.
     * The search then widens to the whole forestry radius around home.
     */
    private boolean forestryLocalSearch;
    /**
     * Hundredths of an energy point carried between recovery steps, kept in 0..99 and cleared at
     * full energy.
     */
    private int energyRecoveryRemainder;
    /**
     * Hundredths of an energy point already overpaid by spendJobEnergy's rounding up, credited
     * against the next charge.
     */
    private int perkEnergyCredit;
    /**
     * Hundredths of an XP point carried between job XP awards so percentage bonuses are not lost
     * to integer division.
     */
    private int perkXpRemainder;
    private int workActionDuration;
    /**
     * paused is set by recall or when the home block goes missing. recovering is set by low energy
     * or, for rangers, low health. Either one sends the companion to rest.
     */
    private boolean paused;
    private boolean recovering;
    /**
     * While set, the companion heads home to unload instead of working. It clears once deposits
     * leave no occupied slots.
     */
    private boolean delivering;
    /**
     * Marks a trip home to unload cargo during rest, started only when the storage has room. A
     * miner's work radius defaults to 32 blocks.
     */
    private boolean restUnloadTrip;private int miningRadius = 32;
    /**
     * A bit mask kept within MiningTarget.ALL_MASK. Zero disables free mining: activityCode
     * reports 56 and findMiningTarget returns no target and starts a delivery.
     */
    private int miningFilter = 511;private final MiningStaircase staircase = new MiningStaircase(this);public MiningStaircase staircase() { return staircase; }

    private final MiningTunnel tunnel = new MiningTunnel(this);
    /**
     * Incremental area search kept across ticks. miningSearchPhase picks which of three successive
     * searches is running.
     */
    private MiningSearch miningSearch;
    private int miningSearchPhase;
    public MiningTunnel tunnel() { return tunnel; }
    /**
     * Returns the tunnel when it is enabled and the staircase otherwise, whether or not the
     * staircase is enabled, so callers still check enabled() on the result.
     */
    public MiningStaircase miningPlan() { return tunnel.enabled() ? tunnel : staircase; }

    /** Mode 1 enables the staircase, mode 2 the tunnel (which also resets the secondary mode). */
    public void configureMiningMode(int mode) {
        if (!isMiner()) return;
        // The order matters: configureStaircase switches the tunnel off itself, so the tunnel has
        // to be set after it for mode 2 to stick. Any other mode leaves both plans off.
        configureStaircase(mode == 1);
        tunnel.mode(mode == 2);
        if (mode == 2) entityData.set(SECONDARY_MODE, SecondaryWorkMode.PRIMARY.id());
    }

    /**
     * Forestry settings default to radius 16, the default mask, replanting on and bone meal on.
     * miningApproaches maps a target block to how far findMiningWorkPosition got through its
     * stands, and is capped at 64 entries.
     */
    private final MiningContinuation miningContinuation = new MiningContinuation();private final LinkedHashMap<BlockPos, Integer> miningApproaches = new LinkedHashMap<>();private int forestryRadius = 16;private int forestryFilter = ForestryTarget.DEFAULT_MASK;private boolean forestryReplant = true;private boolean forestryPlanks;private boolean forestryBoneMeal = true;private MiningSearch forestrySearch;private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;
    /** Campfire pose blend, interpolated for rendering. */
    private float campfireBlend, campfireBlendOld;
    /** Last campfire position, used for visuals once the synced one is cleared. */
    private BlockPos retainedCampfire;
    /**
     * Finds and holds a resting place. Work, orders and config changes call release so a stale
     * spot is not kept.
     */
    private final CompanionRestSite restSite = new CompanionRestSite(this);
    public boolean needsRestSite() { return paused || recovering; }
    /**
     * Resting in place is allowed only on the server once the rest site reports ready for this
     * level.
     */
    private boolean canRestHere() { return level() instanceof ServerLevel server && restSite.ready(server); }

    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    public CompanionJobBrain jobBrain() { return jobBrain; }
    /** Safety gates from the orders, used by the job brain. */
    Vec3 jobGroundPoint(ServerLevel level, BlockPos pos) {
        Vec3 p = orders.groundPoint(level, pos);
        return p != null && orders.safePoint(level, p) ? p : null;
    }
    /**
     * A path counts only when it exists, reaches its end and passes the orders' path check;
     * partial paths are refused.
     */
    boolean safeJobPath(ServerLevel level, Path path) { return path != null && path.canReach() && orders.safePath(level, path); }
    public boolean waitingAtEntrance() { return entranceTravel.status() == 28 || entranceTravel.status() == 30; }
    /**
     * These pairs hold client-side animation values and their previous-tick copies for
     * interpolation. They are only advanced in the client branch of tick.
     */
    private float rangerAim, rangerAimOld;
    private float rangerRest, rangerRestOld, rangerStrafe, rangerStrafeOld;
    private float workBlend, workBlendOld;
    private float plantingBlend, plantingBlendOld;
    private float workTime, workTimeOld;
    private boolean retainedMiningFloor;
    private int rangerReleaseTicks;
    private int personalityCooldown;
    private float personalityClock = -1.0F;
    private float personalityClockOld = -1.0F;
    private float personalityBlend, personalityBlendOld;
    private int personalityObservedRemaining;
    /**
     * Once restingFacingHeld is set, the resting angles below are reapplied every tick until
     * resting ends.
     */
    private boolean restingFacingHeld;
    private float restingYaw;
    private float restingBodyYaw;
    private float restingHeadYaw;
    private float restingPitch;
    /**
     * Identity of the bondstone home registered in BondstoneHomes. syncBondstone compares it with
     * the box at home to decide whether the companion must wait.
     */
    private UUID bondstoneHomeId;
    private boolean awaitingBondstone;
    private boolean carriedBondstone;

    /**
     * Kind-specific helpers are created only for their kind and stay null otherwise; every use
     * checks for null or checks the kind first. The ranger also replaces the move control.
     */
    public DeviationEntity(EntityType<? extends DeviationEntity> type, Level level, CompanionKind kind) {
        super(type, level);
        this.kind = kind;
        beaver = kind == CompanionKind.BEAVER;
        ranger = kind == CompanionKind.RANGER ? new RangerWork(this) : null;
        if (kind == CompanionKind.RANGER) moveControl = new RangerMoveControl(this);
        farm = kind == CompanionKind.FARMER ? new FarmingWork(this) : null;
        setPersistenceRequired();
        fishing = kind == CompanionKind.FISHER ? new FishingWork(this) : null;
        fishingAnimationClock = kind == CompanionKind.FISHER ? new FishingAnimationClock() : null;
        workVisualClock = new FishingAnimationClock();
        orders = new CompanionOrders(this);
        campfire = new CampfireGathering(this);
        secondary = new SecondaryWork(this);
        // Holds the head still while resting.
        lookControl = new LookControl(this) {
            @Override
            public void tick() {
                if (DeviationEntity.this.isAlive() && DeviationEntity.this.isResting()) {
                    // Resetting the cooldown keeps any pending look target from being applied once
                    // resting ends.
                    lookAtCooldown = 0;
                    return;
                }
                super.tick();
            }
        };
        // The first idle animation waits a random cooldown from CompanionPersonality, so newly
        // created companions do not all perform at the same time.
        personalityCooldown = CompanionPersonality.cooldown(random);
        // Lets ground navigation plan toward targets below the surface, which mining stands and
        // stair landings need.
        if (getNavigation() instanceof GroundPathNavigation ground) ground.setCanPathToTargetsBelowSurface(true);
    }

    /**
     * Base attributes for all kinds. Level and talent health bonuses come later through the
     * transient modifier, and readAdditionalSaveData raises follow range to at least 96 for every
     * kind except the ranger.
     */
    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 24.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0).add(Attributes.STEP_HEIGHT, 1.0);
    }

    /** Idle look goals only run while the companion is not busy. */
    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0 keeps the companion swimming. The idle look goals are at 8 and 9
        // and never compete with job logic, which moves the companion directly from tickCompanion.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The same busy check is repeated in both idle goals for canUse and canContinueToUse. When
        // the set of busy states changes, all four copies need the same change or the head will
        // turn during work.
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 5.0F) {
            @Override
            public boolean canUse() {
                return !DeviationEntity.this.isResting() && !DeviationEntity.this.safety.active()
                        && !DeviationEntity.this.secondaryBusy() && !DeviationEntity.this.campfire.active()
                        && DeviationEntity.this.target == null
                        && (DeviationEntity.this.ranger == null || !DeviationEntity.this.ranger.busy())
                        && (DeviationEntity.this.farm == null || !DeviationEntity.this.farm.busy())
                        && (DeviationEntity.this.fishing == null || !DeviationEntity.this.fishing.busy())
                        && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !DeviationEntity.this.isResting() && !DeviationEntity.this.safety.active()
                        && !DeviationEntity.this.secondaryBusy() && !DeviationEntity.this.campfire.active()
                        && DeviationEntity.this.target == null
                        && (DeviationEntity.this.ranger == null || !DeviationEntity.this.ranger.busy())
                        && (DeviationEntity.this.farm == null || !DeviationEntity.this.farm.busy())
                        && (DeviationEntity.this.fishing == null || !DeviationEntity.this.fishing.busy())
                        && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(9, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return !DeviationEntity.this.isResting() && !DeviationEntity.this.safety.active()
                        && !DeviationEntity.this.secondaryBusy() && !DeviationEntity.this.campfire.active()
                        && DeviationEntity.this.target == null
                        && (DeviationEntity.this.ranger == null || !DeviationEntity.this.ranger.busy())
                        && (DeviationEntity.this.farm == null || !DeviationEntity.this.farm.busy())
                        && (DeviationEntity.this.fishing == null || !DeviationEntity.this.fishing.busy())
                        && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !DeviationEntity.this.isResting() && !DeviationEntity.this.safety.active()
                        && !DeviationEntity.this.secondaryBusy() && !DeviationEntity.this.campfire.active()
                        && DeviationEntity.this.target == null
                        && (DeviationEntity.this.ranger == null || !DeviationEntity.this.ranger.busy())
                        && (DeviationEntity.this.farm == null || !DeviationEntity.this.farm.busy())
                        && (DeviationEntity.this.fishing == null || !DeviationEntity.this.fishing.busy())
                        && super.canContinueToUse();
            }
        });
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults written here are the values clients see before the server sends any update.
        // Energy starts at 100 and the secondary mode at PRIMARY.
        super.defineSynchedData(b);
        b.define(RANGER_MOVEMENT, (byte) 0);
        b.define(ENERGY, 100);
        b.define(WORKING, false);
        b.define(RESTING, false);
        b.define(FLOOR_MINING, false);
        b.define(GATHERING, 0);
        b.define(PLANTING, false);
        b.define(BOW_DRAW, 0);
        b.define(EXPERIENCE, 0);
        b.define(PERSONALITY_TICKS, 0);
        b.define(FISHING_TICKS, 0);
        b.define(FISHING_DURATION, 0);
        b.define(FISHING_WATER, Optional.empty());
        b.define(FISHING_CATCH_KIND, (byte) 0);
        b.define(PERK_CHOICES, 0);
        b.define(TALENTS_LO, 0);
        b.define(TALENTS_HI, 0);
        b.define(BOW_DRAW_DURATION, 0);
        b.define(CAMPFIRE, Optional.empty());
        b.define(WORK_VISUAL, 0);
        b.define(WORK_VISUAL_TICKS, 0);
        b.define(WORK_VISUAL_DURATION, 0);
        b.define(WORK_VISUAL_ITEM, ItemStack.EMPTY);
        b.define(WOOD_BUNDLE_COUNT, 0);
        b.define(SECONDARY_MODE, SecondaryWorkMode.PRIMARY.id());
        b.define(SECONDARY_WORKING, false);
        b.define(WATERING_TARGET, Optional.empty());
        b.define(PLANTING_TARGET, Optional.empty());
        b.define(FARM_PACK, 0);
        b.define(REACTION_STAMP, 0L);
    }

    /**
     * CompanionReactions decodes the stamp against the current game time. tickReactions treats a
     * type of 0 as a finished reaction.
     */
    public int reactionType() { return CompanionReactions.type(entityData.get(REACTION_STAMP), level().getGameTime()); }
    public float reactionTime(float partialTick) { return CompanionReactions.time(entityData.get(REACTION_STAMP), level().getGameTime(), partialTick); }
    /** Starts a reaction; feeding (type 1) has its own cooldown on top of the shared one. */
    public void react(int type) {
        // Only live, owned, AI-enabled companions on the server react. Invalid types are dropped
        // before either cooldown is touched.
        if (!(level() instanceof ServerLevel server) || !(isAlive() && !isRemoved() && !isNoAi() && owner != null)
                || !CompanionReactions.valid(type)) return;
        long now = server.getGameTime();
        // Example: a feed at game time 1000 moves both gates to 1100, so a type 2 reaction at 1050
        // is ignored, and so is another feed at 1080.
        if (type == 1) {
            if (now < feedReactionReadyAt) return;
            feedReactionReadyAt = now + 100L;
        } else if (now < reactionReadyAt) return;
        reactionReadyAt = now + 100L;
        entityData.set(REACTION_STAMP, CompanionReactions.stamp(now, type));
    }
    /**
     * Clears the synced stamp and both gates. Binding and restoring from a core or save data start
     * with no pending reaction.
     */
    private void resetReactions() { entityData.set(REACTION_STAMP, 0L); feedReactionReadyAt = reactionReadyAt = 0L; }
    /** Clears the synced stamp once the reaction is over or the companion can no longer react. */
    private void tickReactions() {
        // Runs every server tick, so a stamp never outlives its reaction on clients even when the
        // companion dies, loses its owner or has its AI turned off.
        long stamp = entityData.get(REACTION_STAMP);
        if (stamp != 0L && (!isAlive() || isRemoved() || isNoAi() || owner == null
                || CompanionReactions.type(stamp, level().getGameTime()) == 0)) entityData.set(REACTION_STAMP, 0L);
    }

    /**
     * CAMPFIRE holds the fire position only while seated. campfireVisualPosition falls back to
     * retainedCampfire so the blend-out still has a fire to face.
     */
    public boolean isAtCampfire() { return entityData.get(CAMPFIRE).isPresent(); }
    public BlockPos campfirePosition() { return entityData.get(CAMPFIRE).orElse(null); }
    public BlockPos campfireVisualPosition() { return campfirePosition() != null ? campfirePosition() : retainedCampfire; }
    public BlockPos campfireSeat() { return campfire.seat(); }
    public float campfireBlend(float partial) { return Mth.lerp(partial, campfireBlendOld, campfireBlend); }
    /**
     * Called by CampfireGathering: a seated pose publishes the fire position and any other pose
     * clears it.
     */
    void campfirePose(boolean seated, BlockPos fire) { entityData.set(CAMPFIRE, seated ? Optional.of(fire) : Optional.empty()); }
    boolean walkToCampfireSeat(ServerLevel level, BlockPos seat) { return orders.walkToCampfireSeat(level, seat); }
    boolean safeCampfireSeat(ServerLevel level, BlockPos seat) { return orders.safeCampfireSeat(level, seat); }

    public boolean isRanger() { return kind == CompanionKind.RANGER; }
    public RangerWork ranger() { return ranger; }
    public boolean isPaused() { return paused; }
    public Player ownerPlayer() { return owner == null ? null : level().getPlayerByUUID(owner); }
    void rangerMovement(int movement) { entityData.set(RANGER_MOVEMENT, (byte) movement); }
    public int rangerMovement() { return entityData.get(RANGER_MOVEMENT); }
    public float rangerStrafe(float partialTick) { return Mth.lerp(partialTick, rangerStrafeOld, rangerStrafe); }
    public int bowDrawTicks() { return entityData.get(BOW_DRAW); }
    void rangerPose(int draw) {
        // The draw duration is published only while drawing, otherwise it is 0. bowDrawDuration
        // raises it to at least 1 for readers.
        entityData.set(BOW_DRAW_DURATION, draw > 0 && ranger != null ? ranger.drawDuration() : 0);
        entityData.set(BOW_DRAW, draw);
        entityData.set(WORKING, draw > 0);
    }
    public int bowDrawDuration() { return Math.max(1, entityData.get(BOW_DRAW_DURATION)); }
    /**
     * Base 24 ticks to draw and 20 between shots, each shortened by the work-speed talent bonus
     * through CompanionPerks.scaledTicks.
     */
    public int rangerDrawDuration() { return CompanionPerks.scaledTicks(24, CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.WORK_SPEED)); }
    public int rangerShotCooldown() { return CompanionPerks.scaledTicks(20, CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.WORK_SPEED)); }


    public int rangerShotEnergyCost() {
        int saving = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING);
        // Rounds 3 × (100 − saving) / 100 up. Example: saving 20 gives (240 + 99) / 100 = 3, and
        // saving 70 gives (90 + 99) / 100 = 1, so any saving below 100 still costs at least 1.
        return (3 * (100 - saving) + 99) / 100;
    }

    void finishRangerBeeJar() {
        // Each ranger action spends energy through spendJobEnergy, so energy-saving credit
        // applies. Falling to the rest threshold makes the next tick head for rest.
        spendJobEnergy(6);
        if (WorkCycle.mustRest(getEnergy())) {
            recovering = true;
        }
    }

    void finishRangerNet() {
        spendJobEnergy(4);
        if (WorkCycle.mustRest(getEnergy())) {
            recovering = true;
        }
    }

    void finishRangerShot() {
        spendJobEnergy(3);
        if (WorkCycle.mustRest(getEnergy())) {
            recovering = true;
        }
        // Event 4 reaches clients, where handleEntityEvent starts the 8-tick release animation
        // read by rangerRelease.
        level().broadcastEntityEvent(this, (byte) 4);
    }

    public float rangerAim(float partialTick) {
        return Mth.lerp(partialTick, rangerAimOld, rangerAim);
    }

    public float rangerRest(float partialTick) {
        return Mth.lerp(partialTick, rangerRestOld, rangerRest);
    }

    public float workBlend(float partialTick) {
        return Mth.lerp(partialTick, workBlendOld, workBlend);
    }

    public float plantingBlend(float partialTick) {
        return Mth.lerp(partialTick, plantingBlendOld, plantingBlend);
    }

    public float workTime(float partialTick) {
        return Mth.lerp(partialTick, workTimeOld, workTime);
    }

    public float rangerRelease(float partialTick) {
        // Counts up to 1 across the 8 release ticks. Example: with 8 ticks left and partial 0.5 it
        // gives 0.0625, and with 1 tick left it gives 0.9375 at partial 0.5; it is -1 when no
        // release is playing.
        return rangerReleaseTicks > 0 ? (8 - rangerReleaseTicks + partialTick) / 8.0f : -1.0f;
    }

    public int personalityTicks() {
        return entityData.get(PERSONALITY_TICKS);
    }

    /**
     * On the client, while the blend is above zero, the smoothed clock keeps advancing past the
     * end of the server count so the animation can ease out. Otherwise the time comes from the
     * synced remaining ticks: 72 − remaining + partial, e.g. remaining 50 at partial 0.5 gives
     * 22.5.
     */
    public float personalityTime(float partialTick) {
        int remaining = personalityTicks();
        if (level().isClientSide() && personalityClock >= 0 && (personalityBlend > 0 || personalityBlendOld > 0)) {
            return Mth.lerp(partialTick, personalityClockOld, personalityClock);
        }
        if (remaining <= 0) {
            return -1;
        }
        return 72 - remaining + partialTick;
    }

    public float personalityAmount(float partialTick) {
        // The client returns the interpolated blend; the server has no blend state and reports 1
        // while an animation runs and 0 otherwise.
        return level().isClientSide() ? Mth.lerp(partialTick, personalityBlendOld, personalityBlend) : personalityTicks() > 0 ? 1 : 0;
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Only rangers take over event 4; every other event, and event 4 on other kinds, goes to
        // vanilla handling.
        if (isRanger() && event == 4) {
            rangerReleaseTicks = 8;
            return;
        }
        super.handleEntityEvent(event);
    }

    public boolean isBeaver() {
        return beaver;
    }

    public CompanionKind kind() {
        return kind;
    }

    public boolean isMiner() {
        return kind == CompanionKind.MINER;
    }

    public boolean isFarmer() {
        return kind == CompanionKind.FARMER;
    }

    public boolean isFisher() {
        return kind == CompanionKind.FISHER;
    }

    public FishingWork fishing() {
        return fishing;
    }

    public int getFishingTicks() {
        return entityData.get(FISHING_TICKS);
    }

    public int getFishingDuration() {
        return entityData.get(FISHING_DURATION);
    }

    public int getFishingCatchKind() {
        return entityData.get(FISHING_CATCH_KIND);
    }

    void fishingCatchKind(int kind) {
        // Stored as a byte clamped to 0..5, so out-of-range catch kinds from callers saturate
        // instead of wrapping.
        entityData.set(FISHING_CATCH_KIND, (byte) Math.clamp(kind, 0, 5));
    }

    public BlockPos fishingWater() {
        return entityData.get(FISHING_WATER).orElse(null);
    }

    public float fishingPhase(float partialTick) {
        if (level().isClientSide() && fishingAnimationClock != null) {
            // Clients use the animation clock for a smooth phase. Servers compute (ticks +
            // partial) / duration, capped at 1. Example: tick 30 of 60 at partial 0.5 gives 0.508;
            // no cast returns -1.
            return fishingAnimationClock.phase(getFishingTicks(), getFishingDuration(), fishingWater(), partialTick);
        }
        return getFishingTicks() > 0 && getFishingDuration() > 0
                ? Math.min(1, (getFishingTicks() + partialTick) / getFishingDuration())
                : -1;
    }

    public float fishingPosePhase(float partialTick) {
        // A live phase is remembered together with its duration. When the cast ends, the server
        // forgets it at once, but the client holds it until the work blend has faded to zero so
        // the pose does not snap.
        float phase = fishingPhase(partialTick);
        if (phase >= 0) {
            retainedFishingPhase = phase;
            retainedFishingDuration = getFishingDuration();
        } else if (!level().isClientSide() || (workBlend <= 0 && workBlendOld <= 0)) {
            retainedFishingPhase = -1;
            retainedFishingDuration = 0;
        }
        return phase >= 0 ? phase : retainedFishingPhase;
    }

    public int fishingPoseDuration() {
        return getFishingTicks() > 0 ? getFishingDuration() : retainedFishingDuration;
    }

    void fishingPose(int ticks, int duration, BlockPos water) {
        // Negative inputs are stored as 0. WORKING follows the tick count, so a fishing pose also
        // drives the generic work blend.
        entityData.set(FISHING_TICKS, Math.max(0, ticks));
        entityData.set(FISHING_DURATION, Math.max(0, duration));
        entityData.set(FISHING_WATER, java.util.Optional.ofNullable(water));
        entityData.set(WORKING, ticks > 0);
        // Ending a cast resets the catch kind, and starting one clears any result visual so the
        // two animations never show together.
        if (ticks <= 0) {
            fishingCatchKind(0);
        }
        if (ticks > 0) {
            clearWorkVisual();
        }
    }

    public int farmPackContents() {
        return entityData.get(FARM_PACK);
    }

    private void refreshFarmPack() {
        // Packs the farmer's crop and seed counts into one synced int for the backpack model;
        // other kinds skip the scan entirely.
        if (!isFarmer()) {
            return;
        }
        int[] counts = new int[5];
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            // Groups are wheat 0, carrot 1, potato 2, beetroot 3, and every listed seed or pod 4;
            // other items are not counted.
            int group = stack.is(Items.WHEAT) ? 0 : stack.is(Items.CARROT) ? 1 : stack.is(Items.POTATO) ? 2 : stack.is(Items.BEETROOT) ? 3
                    : stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS) || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.MELON_SEEDS)
                    || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD) ? 4 : -1;
            if (group >= 0) {
                counts[group] += stack.getCount();
            }
        }
        // Two bits per group: a fill level from 0 to 3 in steps of eight items.
        int packed = 0;
        for (int group = 0; group < counts.length; group++) {
            // The fill level is min(3, ceil(count / 8)), shifted two bits per group. Example: 5
            // wheat gives 1, 9 carrots give 2 shifted by 2 (8), and 30 seeds give 3 shifted by 8
            // (768), so packed is 777.
            packed |= Math.min(3, (counts[group] + 7) / 8) << group * 2;
        }
        // Writes only when the value changes, so a steady cargo does not mark the data dirty every
        // tick.
        if (farmPackContents() != packed) {
            entityData.set(FARM_PACK, packed);
        }
    }

    public int woodBundleCount() {
        return entityData.get(WOOD_BUNDLE_COUNT);
    }

    public float woodCarry(float partial) {
        return Mth.lerp(partial, woodCarryOld, woodCarry);
    }

    public int workVisualAction() {
        return entityData.get(WORK_VISUAL);
    }

    public BlockPos wateringTarget() {
        return entityData.get(WATERING_TARGET).orElse(null);
    }

    void farmWaterTarget(BlockPos target) {
        // Only farmers publish a watering target. workVisual clears it for every action except 13.
        if (isFarmer()) {
            entityData.set(WATERING_TARGET, Optional.ofNullable(target));
        }
    }

    public BlockPos plantingTarget() {
        return entityData.get(PLANTING_TARGET).orElse(null);
    }

    void farmPlantingTarget(BlockPos target) {
        // Only farmers publish a planting target. workVisual clears it for every action except 1.
        if (isFarmer()) {
            entityData.set(PLANTING_TARGET, Optional.ofNullable(target));
        }
    }

    public ItemStack workVisualItem() {
        return entityData.get(WORK_VISUAL_ITEM);
    }

    public int workVisualDuration() {
        return entityData.get(WORK_VISUAL_DURATION);
    }

    public float workVisualPhase(float partial) {
        // Hands the synced ticks, duration and action to the client clock; the action is boxed
        // because the clock's phase method takes an object key.
        return workVisualClock == null ? -1 : workVisualClock.phase(entityData.get(WORK_VISUAL_TICKS), entityData.get(WORK_VISUAL_DURATION),
                Integer.valueOf(workVisualAction()), partial);
    }

    void workVisual(int action, int ticks, int duration, ItemStack item) {
        // Targets tied to one action are dropped whenever a different action is shown, so stale
        // watering or planting markers cannot outlive their animation.
        if (action != 13) {
            farmWaterTarget(null);
        }
        if (action != 1) {
            farmPlantingTarget(null);
        }
        entityData.set(WORK_VISUAL, action);
        entityData.set(WORK_VISUAL_TICKS, ticks);
        entityData.set(WORK_VISUAL_DURATION, duration);
        ItemStack previous = workVisualItem();
        // The item is resent only when emptiness, item or components change. It is stored with
        // count 1, so a change in stack count alone does not resend it.
        if (previous.isEmpty() != item.isEmpty()
                || !item.isEmpty() && !ItemStack.isSameItemSameComponents(previous, item)) {
            entityData.set(WORK_VISUAL_ITEM, item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
        }
    }

    void showWorkResult(int action, ItemStack item) {
        // Durations in ticks: 15 → 28, farmer 5 → 30, 17 → 36, 9 and 12 → 16, 11 → 28, 4 → 40,
        // other 5 → 12, and anything else → 8. The visual starts at tick 1.
        workVisual(action, 1, action == 15 ? 28 : action == 5 && isFarmer() ? 30 : action == 17 ? 36
                : action == 9 || action == 12 ? 16 : action == 11 ? 28 : action == 4 ? 40 : action == 5 ? 12 : 8, item);
    }

    private void clearWorkVisual() {
        // Also zeroes the wood bundle count, so clearing any visual hides the carried logs.
        workVisual(0, 0, 0, ItemStack.EMPTY);
        entityData.set(WOOD_BUNDLE_COUNT, 0);
    }

    void clearActiveWorkVisual() {
        // Result actions, as judged by WorkVisual.result, are left to run out through
        // tickWorkVisual; only in-progress action visuals are cleared here.
        if (!WorkVisual.result(workVisualAction())) {
            clearWorkVisual();
        }
    }

    private void tickWorkVisual() {
        // Advances result visuals one tick per server tick. Example: with duration 16 the ticks go
        // 1..16 and the visual clears on the step that would reach 17, or sooner if the companion
        // rests, sits at a campfire or dies.
        if (!WorkVisual.result(workVisualAction())) {
            return;
        }
        int ticks = entityData.get(WORK_VISUAL_TICKS) + 1;
        if (ticks > entityData.get(WORK_VISUAL_DURATION) || isResting() || isAtCampfire() || !isAlive()) {
            clearWorkVisual();
        } else {
            entityData.set(WORK_VISUAL_TICKS, ticks);
        }
    }

    public FarmingWork farm() {
        return farm;
    }

    public boolean isPlanting() {
        return entityData.get(PLANTING);
    }

    public boolean isHeadlampOn() {
        // The headlamp follows the miner's state: on while alive, awake and with energy left.
        return isMiner() && isAlive() && !isResting() && getEnergy() > 0;
    }

    public boolean isWorking() {
        return entityData.get(WORKING);
    }

    public boolean isResting() {
        return entityData.get(RESTING);
    }

    public boolean isFloorMining() {
        return entityData.get(FLOOR_MINING);
    }

    public boolean miningPoseFloor() {
        // Keeps the floor-mining pose while the client work blend fades, so the mining animation
        // ends in the pose it was played in.
        return isFloorMining() || retainedMiningFloor && (workBlend > 0 || workBlendOld > 0);
    }

    public int getGatheringTicks() {
        return entityData.get(GATHERING);
    }

    public int getEnergy() {
        return entityData.get(ENERGY);
    }

    public int getMaxEnergy() {
        // Max energy depends on kind, talent ranks and level, so it can change whenever talents
        // are learned or reset.
        return CompanionTalents.maxEnergy(kind, talentRanks(), getCompanionLevel());
    }

    private void setEnergy(int energy) {
        // Clamped through WorkCycle.clampEnergy to the current maximum. Reaching full also
        // discards the partial recovery remainder.
        entityData.set(ENERGY, WorkCycle.clampEnergy(energy, getMaxEnergy()));
        if (getEnergy() >= getMaxEnergy()) {
            energyRecoveryRemainder = 0;
        }
    }

    private void restoreEnergy(int energy, int remainder) {
        setEnergy(energy);
        // The saved remainder is kept only when below full, clamped to 0..99 hundredths.
        energyRecoveryRemainder = getEnergy() >= getMaxEnergy() ? 0 : Math.clamp(remainder, 0, 99);
    }

    private void recoverEnergy(boolean comfortable) {
        int recovery = CompanionTalents.recoveryUnits(kind, talentRanks(), getCompanionLevel(), comfortable);
        // Recovery comes in hundredths. Example: a remainder of 70 plus 150 units gives 220, which
        // adds 2 energy and leaves 20 for the next step; at full energy the remainder is dropped.
        int units = energyRecoveryRemainder + recovery;
        setEnergy(getEnergy() + units / 100);
        energyRecoveryRemainder = getEnergy() >= getMaxEnergy() ? 0 : units % 100;
    }

    public int getMood() {
        return mood;
    }

    public int getExperience() {
        return entityData.get(EXPERIENCE);
    }

    public int getCompanionLevel() {
        // Level is derived from experience every time it is asked for, so restoring experience
        // alone changes it.
        return CompanionProgression.level(getExperience());
    }

    public int workDuration(int baseTicks) {
        // Job action length after the level and talent speed bonuses are applied to a base tick
        // count.
        return CompanionTalents.workTicks(baseTicks, kind, talentRanks(), getCompanionLevel());
    }

    public double arrowDamage() {
        // Example: base damage 2.2 with a 25 percent bonus gives 2.2 × 125 / 100 = 2.75.
        return 2.2 * (100 + CompanionTalents.arrowBonus(talentRanks(), getCompanionLevel())) / 100.0;
    }

    public long talentRanks() {
        // toUnsignedLong keeps the sign bit of the low half from spreading into the high half: a
        // low int of -1 becomes 0xFFFFFFFF rather than setting every bit.
        return Integer.toUnsignedLong(entityData.get(TALENTS_LO)) | ((long) entityData.get(TALENTS_HI) << 32);
    }

    private void setTalentRanks(long ranks) {
        // The cast keeps only the low 32 bits, and the unsigned shift moves the high half down
        // without sign extension.
        entityData.set(TALENTS_LO, (int) ranks);
        entityData.set(TALENTS_HI, (int) (ranks >>> 32));
    }

    public int talentRank(int node) {
        return CompanionTalents.rank(talentRanks(), node);
    }

    public boolean hasTalent(int node) {
        return talentRank(node) > 0;
    }

    public int perkChoices() {
        // Projects the talent ranks back onto the tier and choice form that hasPerk and the
        // PerkChoices save key use.
        return CompanionTalents.legacyProjection(kind, talentRanks());
    }

    public boolean hasPerk(int tier, int option) {
        return CompanionTalents.hasLegacy(kind, talentRanks(), tier, option);
    }

    public int availablePerks() {
        return CompanionTalents.available(talentRanks(), getCompanionLevel());
    }

    public boolean learnTalent(Player player, int node) {
        // Only a manager on the server can learn, and only if CompanionTalents allows the node at
        // the current level. Progression attributes are reapplied because talents can add health.
        if (level() instanceof ServerLevel server && canManage(player)
                && CompanionTalents.canLearn(kind, talentRanks(), getCompanionLevel(), node)) {
            setTalentRanks(CompanionTalents.learn(kind, talentRanks(), getCompanionLevel(), node));
            applyProgressionAttributes();
            server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.35f, 1.3f);
            return true;
        }
        return false;
    }

    public boolean resetTalents(Player player) {
        // Clears every rank and the state that depends on ranks: the rhythm used by talent 17 and
        // both credit remainders. setEnergy(getEnergy()) re-clamps to the maximum, which may be
        // lower now, and clearTarget makes the next tick re-plan.
        if (level() instanceof ServerLevel && canManage(player)) {
            setTalentRanks(0);
            miningRhythm.clear();
            entityData.set(PERK_CHOICES, 0);
            perkXpRemainder = 0;
            perkEnergyCredit = 0;
            setEnergy(getEnergy());
            applyProgressionAttributes();
            clearTarget();
            return true;
        }
        return false;
    }

    public boolean choosePerk(Player player, int tier, int choice) {
        // Tier 0..5 and choice 0..1 are mapped onto a talent node; anything out of range is
        // refused before learnTalent runs.
        return tier >= 0 && tier < 6 && choice >= 0 && choice < 2
                && learnTalent(player, CompanionTalents.legacyNode(kind, tier, choice));
    }

    private void restoreTalents(long ranks) {
        // Ranks are sanitized against the current level, so restore the level first or valid
        // talents may be dropped.
        setTalentRanks(CompanionTalents.sanitize(kind, ranks, getCompanionLevel()));
        applyProgressionAttributes();
    }

    public void openPerks(Player player) {
        if (level() instanceof ServerLevel && canManage(player)) {
            player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new CompanionPerksMenu(id, inventory, this),
                    Component.literal(getDisplayName().getString() + "'s talents")));
        }
    }

    private void restorePerks(int choices, int energyCredit, int xpRemainder) {
        // Old perk choices are converted to talent ranks. Credits survive only if a talent still
        // uses them: the energy credit needs an energy-saving bonus, and the XP remainder needs a
        // job-XP bonus or a miner tier 4 perk.
        entityData.set(PERK_CHOICES, CompanionPerks.sanitize(choices, getCompanionLevel()));
        restoreTalents(CompanionTalents.revise(kind, CompanionTalents.migrate(kind, choices, getCompanionLevel()), 0));
        perkEnergyCredit = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING) > 0
                ? Math.clamp(energyCredit, 0, 99)
                : 0;
        perkXpRemainder = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) > 0
                || (isMiner() && (hasPerk(4, 0) || hasPerk(4, 1))) ? Math.clamp(xpRemainder, 0, 99) : 0;
    }
    /** Restores saved energy and XP remainders, kept only while a talent or perk still uses them. */
    private void restoreTalentCredits(int energy, int xp) {
        // Run after the final ranks are restored, so the kept remainders reflect those ranks and
        // not the ones from the perk conversion.
        perkEnergyCredit = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING) > 0
            ? Math.clamp(energy, 0, 99) : 0; perkXpRemainder = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) > 0
            || isMiner() && (hasPerk(4, 0) || hasPerk(4, 1)) ? Math.clamp(xp, 0, 99) : 0;
    }
    /** Charges energy for job work, carrying the fractional saving over to the next charge. */
    void spendJobEnergy(int baseCost) { if (baseCost <= 0) return; int saving = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING);
        // Example: base cost 4 with saving 30 and no credit gives 280 units, so 3 energy is
        // charged and 20 is credited; the next cost of 4 gives 260 units, again charges 3, and the
        // credit becomes 40.
        long units = Math.max(0L, (long) baseCost * (100 - saving) - perkEnergyCredit); int charge = (int) Math.min(Integer.MAX_VALUE, (units + 99L) / 100L);
        // Without any saving the credit is always 0, so full-cost charges never accumulate it.
        perkEnergyCredit = saving > 0 ? (int) (charge * 100L - units) : 0; setEnergy(getEnergy() - charge); }
    public void awardJobExperience(int baseXp) { awardJobExperience(baseXp, 0); }
    /** Awards job XP with talent and extra percentage bonuses, carrying the remainder. */
    private void awardJobExperience(int baseXp, int conditionalBonus) { if (!(level() instanceof ServerLevel) || !isAlive() || isRemoved() || owner == null || home == null || baseXp <= 0) return;
        // The extra bonus from the caller is clamped to 0..200 percent before the talent bonus is
        // added.
        int bonus = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) + Math.clamp(conditionalBonus, 0, 200);
        // Example: 3 base XP at 125 percent with no remainder gives 375 units, so 3 XP is awarded
        // and 75 is kept for the next award.
        long units = (long) baseXp * (100 + bonus) + perkXpRemainder; int earned = (int) Math.min(Integer.MAX_VALUE, units / 100L);
        // Once experience reaches the 10450 cap the remainder is dropped, since further XP cannot
        // land.
        perkXpRemainder = (int) (units % 100L); awardExperience(earned); if (getExperience() >= 10450) perkXpRemainder = 0; }
    public void awardExperience(int amount) {
        // Only a live, bound server companion with a home gains experience, and zero or negative
        // amounts are ignored.
        if (!(level() instanceof ServerLevel server) || !isAlive() || isRemoved()
                || owner == null || home == null || amount <= 0) return;
        int previousLevel = getCompanionLevel();
        // Added as long and capped at 10450, so a huge amount cannot overflow the int.
        int nextExperience = (int) Math.min(10450L,
                (long) getExperience() + amount);
        // At the cap nothing is written and no level-up can fire.
        if (nextExperience == getExperience()) return;
        entityData.set(EXPERIENCE, nextExperience);
        // Level-up is detected by comparing levels before and after; it reapplies health and shows
        // particles, a sound and an owner message.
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
        // Experience from saves or cores is clamped by CompanionProgression before the level, and
        // therefore the health bonus, is derived from it.
        entityData.set(EXPERIENCE, CompanionProgression.clampExperience(experience));
        applyProgressionAttributes();
    }
    private void applyProgressionAttributes() {
        // Example: a level bonus of 4 plus a talent bonus of 2 adds 6 to the base 24 maximum,
        // giving 30. A total of zero leaves no modifier attached.
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        health.removeModifier(LEVEL_HEALTH_MODIFIER);
        int bonus = CompanionProgression.healthBonus(getCompanionLevel()) + CompanionTalents.healthBonus(talentRanks());
        if (bonus > 0) health.addTransientModifier(new AttributeModifier(LEVEL_HEALTH_MODIFIER, bonus,
            AttributeModifier.Operation.ADD_VALUE));
        // When the maximum shrinks, for instance after a talent reset, current health is brought
        // down to it.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }
    private float boundedHealth(float health, float minimum) {
        // Non-finite values fall to the minimum. Example: 40 against a maximum of 24 gives 24, and
        // NaN gives the minimum.
        return Float.isFinite(health) ? Math.max(minimum, Math.min(getMaxHealth(), health)) : minimum;
    }
    private float packedHealth(float health) {
        // Non-positive or non-finite health is stored as 1, so a core packed from a dying
        // companion still carries living health.
        return Float.isFinite(health) && health > 0.0F ? Math.min(getMaxHealth(), health) : 1.0F;
    }

    public BlockPos home() { return home; }

    private void syncBondstone(ServerLevel server) {
        // Both wait flags are recomputed from scratch each call, and nothing is resolved until
        // owner and home are known.
        awaitingBondstone = false; carriedBondstone = false; if (owner == null || home == null) return;
        BondstoneHomes homes = BondstoneHomes.get(server); if (bondstoneHomeId == null) {
            // When no id is stored, it is resolved first from BondstoneHomes.legacy and then from
            // an owned box at home, publishing that box's home so the registry knows it.
            bondstoneHomeId = homes.legacy(owner, server, home); if (bondstoneHomeId == null && server.hasChunkAt(home)
                    && server.getBlockEntity(home) instanceof ContainmentBlockEntity box && box.ownedBy(owner)) {
                box.publishHome(); bondstoneHomeId = box.bondstoneId(); } }
        BondstoneHomes.Home entry = homes.home(bondstoneHomeId, owner); if (entry == null) return;
        // An entry that is inactive, or sits in another dimension, leaves the companion waiting;
        // an inactive entry also sets carriedBondstone, which activityCode reports as 31 during
        // work.
        if (!entry.active() || !entry.dimension().equals(BondstoneHomes.dimension(server))) {
            awaitingBondstone = true; carriedBondstone = !entry.active(); return; }
        // The registry moved the home, so every job, search, cleanup, claim and motion keyed to
        // the old position is discarded before work resumes from the new one.
        if (!home.equals(entry.pos())) { home = entry.pos().immutable(); staircase.clear(); tunnel.clear(); campfire.cancel();
            cancelPersonality(); clearTarget(); clearWorkVisual(); entityData.set(GATHERING, 0); treeJob = null;
            saplingCleanupCenter = null; saplingCleanupUntil = 0L; orchardCleanupUntil = 0L; saplingCleanupJob = null;
            miningContinuation.clear(); miningRhythm.clear(); jobBrain.reset(); restSite.release(); scanCooldown = 0;
            entranceTravel.clear(server); orders.clearMotion();
            if (farm != null) farm.restart(); if (fishing != null) fishing.restart(); }
        // Even with a matching entry, the companion waits while the home chunk is unloaded or the
        // block there is not an owned box carrying the same bondstone id.
        awaitingBondstone = !server.hasChunkAt(home)
            || !(server.getBlockEntity(home) instanceof ContainmentBlockEntity box)
            || !box.bondstoneId().equals(bondstoneHomeId) || !box.ownedBy(owner); }
    public boolean homeAvailable() {
        // Read by activityCode, personality, forestry supplies and campfire checks. It needs a
        // loaded, owned box at home whose bondstone id matches when one is known.
        return home != null && owner != null && level().hasChunkAt(home)
            && level().getBlockEntity(home) instanceof ContainmentBlockEntity box
            && box.ownedBy(owner) && (bondstoneHomeId == null || box.bondstoneId().equals(bondstoneHomeId));
    }
    public int cargoSlots() { return occupiedSlots(); }
    /**
     * Sums the farm's reserved supplies over every crop; other kinds report 0.
     */
    public int reservedSupplies() { int count = 0; if (farm != null) for (FarmCrop crop : FarmCrop.values()) count += farm.supplyCount(crop); return count; }
    /**
     * Each kind reports its own radius: miner, farmer, fisher and beaver settings; other kinds
     * such as the ranger report 16.
     */
    public int workRadius() { return isMiner() ? miningRadius : farm != null ? farm.radius()
        : fishing != null ? fishing.radius() : beaver ? forestryRadius : 16; }
    public SecondaryWork secondary() { return secondary; }
    public SecondaryWorkMode secondaryMode() { return SecondaryWorkMode.byId(entityData.get(SECONDARY_MODE)); }
    public String secondaryJobName() { return SecondaryJob.forKind(kind).title(); }
    public String secondaryJobDescription() { return SecondaryJob.forKind(kind).description(); }
    public boolean secondaryBusy() { return secondary != null && secondary.busy(); }
    public int secondaryPhase() { return secondary == null ? 0 : secondary.phase(); }

    /**
     * Secondary work may start only when nothing else holds the companion: no rest, delivery,
     * arrival, gathering pause or campfire.
     */
    boolean secondaryAvailable() { return !paused && !recovering
        && !delivering && arrivalTicks == 0 && getGatheringTicks() == 0 && !campfire.active(); }

    public void configureSecondaryMode(SecondaryWorkMode mode) {
        // Switching modes drops the current target and visuals and rescans at once. With any cargo
        // it delivers first, so the new job starts with empty slots.
        if (mode == null || level().isClientSide()) return; campfire.cancel(); cancelPersonality(); clearTarget();
        clearWorkVisual(); entityData.set(SECONDARY_MODE, mode.id()); scanCooldown = 0; getNavigation().stop();
        if (cargoCount() > 0) delivering = true; }

    void secondaryPose(boolean gathering) { entityData.set(SECONDARY_WORKING, gathering);
        // Farmers reuse their own work and planting pose for secondary gathering.
        if (isFarmer()) farmPose(gathering, gathering); }

    /** Activity code shown to the client. */
    public int activityCode() {
        // Precedence runs: safety, no home, a carried bondstone, entrance travel, rest shelter,
        // pause and recovery, non-work orders, a missing home, campfire, orchard hold, then work
        // reasons and finally the delivery state.
        if (safety.active()) return safety.activity();
        if (home == null) return 0;
        if (carriedBondstone && order == CompanionOrder.WORK) return 31;
        if (entranceTravel.status() != 0) return entranceTravel.status();
        // While rest is needed, "at home" means the resting flag is set; otherwise it means within
        // a squared distance of 7, about 2.6 blocks, of the home centre.
        boolean atHome = needsRestSite() ? isResting() : distanceToSqr(Vec3.atCenterOf(home)) <= 7.0;
        if (needsRestSite() && !atHome && level() instanceof ServerLevel shelterLevel && restSite.knownIndoor(shelterLevel)) return restSite.activity();
        if (paused) return atHome ? 1 : 2;
        if (recovering) return atHome ? 3 : 2;
        if (order == CompanionOrder.STAY) return 16;
        if (order == CompanionOrder.FOLLOW && !isRanger()) return 8;
        if (order == CompanionOrder.WORK && !homeAvailable()) return 0;
        if (campfire.active()) return isAtCampfire() ? 20 : 21;
        if (beaver && orchardCleanupUntil > level().getGameTime() && order == CompanionOrder.WORK) return 4;
        // The work branch is shown while cargo has room: fewer than 8 occupied slots, or 9 for a
        // miner with talent 4. A beaver finishing its current tree also stays here.
        if (!delivering && (occupiedSlots() < (isMiner() && hasTalent(4) ? 9 : 8)
                || finishingTree())) {
            // Blocking reasons are reported only while idle under a work order, so an active job
            // keeps its own code even when permissions change.
            if (order == CompanionOrder.WORK && !isWorking() && !secondaryBusy()) {
                Player player = ownerPlayer();
                if (player == null || !player.isAlive() || player.isSpectator()) return 75;
                boolean gatheringJob = !isRanger()
                    || secondaryMode() == SecondaryWorkMode.SECONDARY && !ranger.busy();
                if (gatheringJob && !player.getAbilities().mayBuild) return 58;
                if (gatheringJob && level() instanceof ServerLevel gameplayLevel
                    && !gameplayLevel.getGameRules().get(GameRules.MOB_GRIEFING)) return 57;
                if (isMiner() && !miningPlan().enabled() && miningFilter == 0
                    && secondaryMode() == SecondaryWorkMode.PRIMARY) return 56;
            }
            if (getGatheringTicks() > 0) return 4;
            // The job brain's status wins over job codes only while not working.
            if (!isWorking() && jobBrain.status() != 0) return jobBrain.status();
            // Busy with the secondary job: 23 while gathering, 22 otherwise.
            if (secondaryBusy()) return entityData.get(SECONDARY_WORKING) ? 23 : 22;
            if (order == CompanionOrder.WORK && secondaryMode() == SecondaryWorkMode.SECONDARY
                && !isWorking() && (ranger == null || !ranger.busy())) {
                return secondary.idleActivity();
            }
            if (isMiner() && miningPlan().enabled() && order == CompanionOrder.WORK && !isWorking()) {
                // Plan status is offset by 60 for the tunnel and 45 for the staircase, so the two
                // plans report distinct code ranges.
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
            // The fishing cast is split into three stages by the splash and reel-start ticks
            // derived from the cast duration.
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
        // Reached when delivering or when cargo is full: home reports 15, and otherwise the job
        // brain's 38 is passed through or 2 is shown.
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
        // Entrance travel is cleared even for a null order, which otherwise changes nothing.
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
        orders.restoreStay(null);
        // The stay point is reset first and recaptured only for STAY, so other orders never keep
        // an old stay position.
        if (order == CompanionOrder.STAY) orders.captureStay();
        // Ranger mode: 0 while following, 1 otherwise.
        if (ranger != null && order != CompanionOrder.STAY) ranger.configure(
            order == CompanionOrder.FOLLOW ? 0 : 1);
        // Starting work with cargo delivers it first. Low energy, or a ranger at 8 health or less,
        // starts recovery right away.
        if (order == CompanionOrder.WORK) delivering = occupiedSlots() > 0;
        if (WorkCycle.mustRest(getEnergy()) || isRanger() && getHealth() <= 8.0F) {
            recovering = true;
        }
        // A zero cooldown makes the next work tick search for a target.
        scanCooldown = 0;
    }

    public void followOwner(ServerLevel server, Player player) {
        // Lets callers outside the tick drive following through the orders helper.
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
        // tickCompanion consumes these 30 ticks one per tick, holding the companion in place while
        // the arrival particles play.
        arrivalTicks = 30;
        if (level() instanceof ServerLevel server) {
            server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 0.65F, 1.2F);
        }
    }

    public void configureStaircase(boolean enabled) {
        // Only miners have a staircase. The tunnel is switched off, since only one plan runs at a
        // time, and the mining queue and target are dropped.
        if (!isMiner()) return;
        tunnel.mode(false);
        staircase.mode(enabled);
        miningContinuation.clear();
        campfire.cancel();
        cancelPersonality();
        clearTarget();
        clearWorkVisual();
        // Enabling the staircase forces the secondary mode back to PRIMARY.
        if (enabled) entityData.set(SECONDARY_MODE, SecondaryWorkMode.PRIMARY.id());
        jobBrain.reset();
        orders.clearMotion();
        scanCooldown = 0;
    }
    /**
     * Called by the stair plan to stop and rescan on the next tick without touching cargo or rest.
     */
    void stairHalt() { clearTarget(); orders.clearMotion(); scanCooldown = 0; }
    void stairFinished() { clearTarget();
        // With cargo it delivers; otherwise it walks home when farther than the squared distance
        // of 7, re-planning when idle or once a second, and stands still when already there.
        if (cargoCount() > 0) delivering = true;
        else if (home != null && distanceToSqr(Vec3.atCenterOf(home)) > 7.0) {
            if (getNavigation().isDone() || tickCount % 20 == 0) navigateHome();
        } else orders.clearMotion(); }
    void stairMove(ServerLevel server, BlockPos pos, Vec3 point) {
        // Drops any claimed block target first, then routes to the plan's stand and point.
        clearTarget();
        scanCooldown = 0;
        approachWorkPosition(server, pos, point);
    }

    public int miningRadius() { return miningRadius; }
    public int miningFilter() { return miningFilter; }

    public void configureMining(int radius, int filter) {
        // Radius is sanitized by MiningTarget and the filter masked to the known bits. The queue,
        // stand progress, claims and rest spot all reset so the new area takes effect on the next
        // tick.
        if (!isMiner()) return;
        miningRhythm.clear();
        miningRadius = MiningTarget.sanitizeRadius(radius);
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
        // Stores the planks and bone-meal toggles; only beavers keep them.
        if (!beaver) return; forestryPlanks = planks; forestryBoneMeal = boneMeal; }

    /** Supplies of the given type stored at home; zero when the home is unavailable. */
    public int forestrySupplyCount(ForestryTarget type) {
        // homeAvailable has already confirmed the home block entity is a ContainmentBlockEntity,
        // which the cast depends on.
        return beaver && homeAvailable() ? ForestryWork.supplyCount(
            (ContainmentBlockEntity) level().getBlockEntity(home), type) : 0;
    }

    @Override
    protected void tickHeadTurn(float yBodyRot) {
        // A resting companion skips vanilla body and head turning; holdRestingFacing applies fixed
        // angles instead.
        if (isAlive() && isResting()) holdRestingFacing();
        else super.tickHeadTurn(yBodyRot);
    }

    private void holdRestingFacing() {
        // Any non-resting state releases the held angles, so the next rest captures them again.
        if (!isAlive() || !isResting()) {
            restingFacingHeld = false;
            return;
        }
        // Clients do not capture angles; they copy the interpolated yaw into the body so the
        // resting body matches the synced rotation.
        if (level().isClientSide()) {
            restingFacingHeld = false;
            setYBodyRot(interpolation.yRot());
            return;
        }
        var restState = level().getBlockState(blockPosition());
        // Resting on a rest mat faces the mat's direction with level pitch, and this overrides any
        // angles captured earlier.
        if (onGround() && restState.getBlock() instanceof RestMatBlock) {
            float mat = restState.getValue(RestMatBlock.FACING).toYRot();
            restingYaw = restingBodyYaw = restingHeadYaw = mat;
            restingPitch = 0.0F;
            restingFacingHeld = true;
        }
        // Off a mat, the current body, head and pitch are captured once and kept for the rest of
        // the rest.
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
        holdRestingFacing();
        // Entrance handling runs before the vanilla tick and entranceTravel.freeze after it, so
        // both bracket this tick's movement.
        if (level() instanceof ServerLevel sl) CompanionEntrances.tick(sl, this);
        super.tick();
        if (level() instanceof ServerLevel) entranceTravel.freeze();
        if (level().isClientSide()) {
            if (beaver) {
                woodCarryOld = woodCarry;
                // The log bundle shows for carry actions 8 and 17, and for action 9 only during
                // its first 70 percent; it is hidden while working, resting or seated.
                boolean carried = woodBundleCount() > 0
                        && (workVisualAction() == 8 || workVisualAction() == 17
                        || workVisualAction() == 9 && workVisualPhase(0.0F) < 0.7F)
                        && !isWorking() && !isResting() && !isAtCampfire();
                // A step of 0.125 means a full fade takes 8 ticks.
                woodCarry = Mth.approach(woodCarry, carried ? 1.0F : 0.0F, 0.125F);
            }
            if (workVisualClock != null) {
                workVisualClock.tick(entityData.get(WORK_VISUAL_TICKS), entityData.get(WORK_VISUAL_DURATION), workVisualAction());
            }
            // The seated fire is remembered and kept until the blend reaches zero, so the pose
            // fades out facing the same fire.
            if (isAtCampfire()) retainedCampfire = campfirePosition();
            else if (campfireBlend == 0.0F) retainedCampfire = null;
            campfireBlendOld = campfireBlend;
            campfireBlend = Mth.approach(campfireBlend, isAtCampfire() ? 1.0F : 0.0F, 0.08F);
            if (fishingAnimationClock != null) {
                fishingAnimationClock.tick(getFishingTicks(), getFishingDuration(), fishingWater());
                fishingPosePhase(0.0F);
            }
            // The client keeps its own animation clock in step with the server's remaining ticks.
            int remaining = personalityTicks();
            personalityBlendOld = personalityBlend;
            if (remaining <= 0) {
                personalityBlend = Mth.approach(personalityBlend, 0.0F, 1.0F / 6.0F);
                personalityClockOld = personalityClock;
                if (personalityBlend == 0.0F && personalityBlendOld == 0.0F) personalityClock = personalityClockOld = -1.0F;
                personalityObservedRemaining = 0;
            } else {
                personalityBlend = Mth.approach(personalityBlend, 1.0F, 0.25F);
                float performed = 72 - remaining;
                float correction = 0.0F;
                // A new animation snaps the clock to the server position. When the server count
                // changes, the clock may gain at most an extra 0.5 per tick to catch up. Example:
                // remaining 40 means 32 ticks done; a clock at 31 advances 1 + 0.5 to 32.5.
                if (personalityClock < 0.0F || personalityObservedRemaining == 0) {
                    personalityClock = performed;
                    personalityClockOld = performed;
                } else if (remaining != personalityObservedRemaining) {
                    personalityClockOld = personalityClock;
                    correction = Mth.clamp(performed - personalityClock, 0.0F, 0.5F);
                } else {
                    personalityClockOld = personalityClock;
                }
                // The clock is capped at 72, the animation length used throughout.
                personalityClock = Math.min(72.0F, personalityClock + 1.0F + correction);
                personalityObservedRemaining = remaining;
            }
            workBlendOld = workBlend;
            plantingBlendOld = plantingBlend;
            workTimeOld = workTime;
            if (isMiner()) {
                // The floor pose is remembered while working and dropped only after the work blend
                // has fully faded.
                if (isWorking()) retainedMiningFloor = isFloorMining();
                else if (workBlend == 0.0F && workBlendOld == 0.0F) retainedMiningFloor = false;
            }
            rangerRestOld = rangerRest;
            // The work blend ignores WORKING while resting, so a resting companion never shows the
            // work pose.
            workBlend = Mth.approach(workBlend, isWorking() && !isResting() ? 1.0F : 0.0F, 0.125F);
            plantingBlend = Mth.approach(plantingBlend, isPlanting() ? 1.0F : 0.0F, 0.15F);
            // workTime keeps running through the fade-out and resets to zero once the pose is
            // fully gone.
            if (isWorking() || workBlend > 0.0F) workTime += 1.0F;
            else workTime = workTimeOld = 0.0F;
            rangerRest = Mth.approach(rangerRest, isResting() ? 1.0F : 0.0F, 0.1F);
            if (isRanger()) {
                rangerAimOld = rangerAim;
                int move = rangerMovement();
                rangerStrafeOld = rangerStrafe;
                // Movement 1 strafes to -1 and 2 to +1; anything else eases back to 0.
                rangerStrafe = Mth.approach(rangerStrafe, move == 1 ? -1.0F : move == 2 ? 1.0F : 0.0F, 0.2F);
                // Resting or movement 3 lowers the bow, strafing holds it at 0.85, and drawing or
                // release raises it fully. Raising blends at 0.16 per tick and lowering at 0.1.
                float targetAim = isResting() || move == 3 ? 0.0F : move == 1 || move == 2
                        ? 0.85F : bowDrawTicks() > 0 || rangerReleaseTicks > 0 ? 1.0F : 0.0F;
                rangerAim = Mth.approach(rangerAim, targetAim, targetAim > 0.0F ? 0.16F : 0.1F);
                if (rangerReleaseTicks > 0) rangerReleaseTicks--;
            }
        }
        // Clients stop here; all job and state logic below is server-only.
        if (!(level() instanceof ServerLevel sl)) {
            holdRestingFacing();
            return;
        }
        // The finally block refreshes the wood and farm visuals, campfire and personality even
        // when tickCompanion returns early or throws.
        try {
            tickReactions();
            secondary.tickClock();
            companionUtility.tickClock();
            if (ranger != null) ranger.tickClock();
            if (farm != null) farm.tickClock();
            tickWorkVisual();
            // Helper clocks tick even for a dead companion, but job logic runs only while it is
            // alive.
            if (isAlive()) tickCompanion(sl);
        } finally {
            refreshWoodVisual();
            refreshFarmPack();
            campfire.consider(sl, ownerPlayer(), campfireEligible());
            tickPersonality();
            holdRestingFacing();
        }
    }

    CompanionOrders safetyRoutes() {
        return orders;
    }

    boolean avoidWorkerDanger(ServerLevel level, Player owner) {
        // Lets helpers run the safety step themselves; true means safety has taken over this tick.
        return safety.tick(level, owner);
    }

    void safetyAwake() {
        // Safety can wake the companion so it can move away from danger.
        entityData.set(RESTING, false);
    }

    void interruptForSafety() {
        restSite.release();
        if (level() instanceof ServerLevel serverLevel) entranceTravel.clear(serverLevel);
        // Miners queue the interrupted block so the vein can resume once safety ends.
        if (isMiner()) miningContinuation.rememberTarget(target);
        campfire.cancel();
        cancelPersonality();
        clearTarget();
        clearWorkVisual();
        entityData.set(GATHERING, 0);
        orders.clearMotion();
    }

    public void configureForestry(int radius, int mask, boolean replant) {
        // Only beavers accept forestry settings. Cleanup windows end at once, and the radius and
        // mask are sanitized as with mining.
        if (!beaver) return;
        this.saplingCleanupCenter = null;
        this.saplingCleanupUntil = 0L;
        this.orchardCleanupUntil = 0L;
        this.saplingCleanupJob = null;
        forestryRadius = ForestryTarget.sanitizeRadius(radius);
        forestryFilter = mask & ForestryTarget.ALL_MASK;
        forestryReplant = replant;
        // The current tree is dropped when it falls outside the new radius or its type is now
        // filtered out.
        if (treeJob != null && (!treeJob.withinHome(home, forestryRadius) || treeJob.type() == null
                || !treeJob.type().enabled(forestryFilter))) treeJob = null;
        clearTarget();
        jobBrain.reset();
        restSite.release();
        scanCooldown = 0;
        getNavigation().stop();
    }

    public void bind(Player owner, BlockPos home) {
        // Binding resets every claim, plan, patrol route and reaction, then records the new owner
        // and home.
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
        // When the home box is loaded, it is published and its bondstone id stored; otherwise
        // syncBondstone resolves the id on a later tick.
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
        // paused sends the companion to rest in tickCompanion; resumeWork clears it again.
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
            // Re-applies the active plan's own enabled state, so a staircase or tunnel picks up
            // from its current step.
            miningPlan().mode(miningPlan().enabled());
        }
        if (farm != null) farm.restart();
        if (fishing != null) fishing.restart();
    }

    private int legacyOrder(int rangerMode) {
        // Turns a stored ranger mode into an order id: mode 0 on a ranger means FOLLOW, and
        // everything else means WORK. It is used as the default when no CompanionOrder key is
        // saved.
        return isRanger() && rangerMode == 0
                ? CompanionOrder.FOLLOW.id() : CompanionOrder.WORK.id();
    }

    private CompanionOrder restoredOrder(int id) { return CompanionOrder.byId(id); }

    public void restoreCore(ItemStack core) {
        resetReactions();
        saplingCleanupCenter = null;
        saplingCleanupUntil = 0L;
        orchardCleanupUntil = 0L;
        saplingCleanupJob = null;
        // Reads the core's custom data tag; a stack without one yields an empty tag, so every read
        // falls back to its default.
        var data = core.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID restoredBond = CompanionRecruitment.uuid(data.getStringOr("CompanionBond", ""));
        if (restoredBond != null) bond = restoredBond;
        // Experience is restored first because the level it implies limits which talents survive
        // sanitizing below.
        restoreExperience(data.getIntOr("CompanionExperience", 0));
        restorePerks(data.getIntOr("PerkChoices", 0),
                data.getIntOr("PerkEnergyCredit", 0), data.getIntOr("PerkXpRemainder", 0));
        // Ranks are rebuilt from the saved ranks, their revision and the perk choices; then the
        // credits are recomputed against the final ranks.
        restoreTalents(CompanionTalents.savedRanks(kind, data.getLong("TalentRanks"),
                data.getIntOr("TalentRevision", 0), data.getIntOr("PerkChoices", 0),
                getCompanionLevel()));
        restoreTalentCredits(data.getIntOr("PerkEnergyCredit", 0), data.getIntOr("PerkXpRemainder", 0));
        // Energy is restored after talents because the maximum it is clamped to depends on them.
        restoreEnergy(data.getIntOr("Energy", 100), data.getIntOr("EnergyRecoveryRemainder", 0));
        mood = WorkCycle.clamp(data.getIntOr("Mood", 100));
        if (farm != null) farm.readCore(data);
        if (fishing != null) fishing.readCore(data);
        // CompanionHealth is preferred. Failing that, rangers fall back to RangerHealth, and other
        // kinds keep their current health.
        if (data.contains("CompanionHealth")) {
            setHealth(packedHealth(data.getFloatOr("CompanionHealth", 1.0F)));
        } else if (ranger != null)
            setHealth(boundedHealth(data.getFloatOr("RangerHealth", getMaxHealth()), 1.0F));
        // configureMining also clears queues and claims; after that, a restored tunnel switches
        // the staircase off so only one plan is active.
        if (isMiner()) configureMining(data.getIntOr("MiningRadius", 32), data.getIntOr("MiningFilter", 511));
        if (isMiner()) { staircase.readCore(data); tunnel.readCore(data); if (tunnel.enabled()) staircase.mode(false); }
        if (beaver) configureForestry(data.getIntOr("ForestryRadius", 16),
                data.getIntOr("ForestryFilter", ForestryTarget.DEFAULT_MASK),
                data.getBooleanOr("ForestryReplant", true));
        // If the core lacks the planks key, the default follows whether perk tier 5 choice 0 is
        // owned.
        if (beaver) configureForestryExtras(data.getBooleanOr("ForestryPlanks", hasPerk(5, 0)),
                data.getBooleanOr("ForestryBoneMeal", true));
        order = restoredOrder(data.getIntOr("CompanionOrder",
                legacyOrder(data.getIntOr("RangerMode", 0))));
        // A restored ranger's mode follows the order, as in setOrder; STAY leaves the mode
        // unchanged.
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
        // An unknown id is mapped through SecondaryWorkMode.byId before storing, so the synced
        // mode always names a real value.
        entityData.set(SECONDARY_MODE, SecondaryWorkMode.byId(data.getIntOr("SecondaryMode", 0)).id());
        secondary.readCore(data);
        companionUtility.readCore(data);
    }

    public ItemStack core() {
        // The core item follows the kind: fisher, ranger, farmer, beaver, and the mining core
        // otherwise.
        ItemStack stack = new ItemStack(isFisher() ? Deviations.FISHING_OTTER_CORE :
                isRanger() ? Deviations.RANGER_FOX_CORE
                : isFarmer() ? Deviations.FARM_RABBIT_CORE :
                beaver ? Deviations.LOGGING_BEAVER_CORE : Deviations.MINING_RAT_CORE);
        var data = new CompoundTag();
        data.putInt("Energy", getEnergy());
        data.putInt("Mood", mood);
        if (owner != null) data.putString("CompanionOwner", owner.toString());
        data.putString("CompanionBond", bondId().toString());
        if (packingTicket != null) data.putString("CompanionTicket", packingTicket.toString());
        data.putInt("EnergyRecoveryRemainder", energyRecoveryRemainder);
        data.putInt("CompanionOrder", order.id());
        data.putInt("CompanionExperience", getExperience());
        // Health goes through packedHealth, so even a dying companion's core stores at least 1.
        data.putFloat("CompanionHealth", packedHealth(getHealth()));
        // Written as revision 10. CompanionTalents.savedRanks reads it back to decide how to
        // interpret TalentRanks.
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
            data.putFloat("RangerHealth", boundedHealth(getHealth(), 1.0F));
            if (!isAlive()) data.putInt("Energy", 0);
        }
        // A dead companion's core carries no energy, so its next life starts from rest.
        if (!isAlive()) { data.putInt("Energy", 0); data.putInt("EnergyRecoveryRemainder", 0); }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /**
     * Companions never despawn by distance, on top of setPersistenceRequired in the constructor.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Mob's constructor calls this before the subclass fields are assigned, so it checks the
        // entity type rather than kind, which is still null at that point.
        return getType() == Deviations.RANGER_FOX
                ? new RangerNavigation(this, level)
                : new CompanionNavigation(this, level);
    }
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 delta, MoverType type) {
        // Rangers limit edge movement through RangerLedgeSafety; other kinds keep vanilla edge
        // handling.
        return isRanger() ? RangerLedgeSafety.limit(this, delta, type)
                : super.maybeBackOffFromEdge(delta, type);
    }

    private void tickCompanion(ServerLevel server) {
        syncBondstone(server);
        // Safety runs before anything else, and when it is active the rest of the tick is skipped.
        if (safety.tick(server, ownerPlayer())) return;
        // While the bondstone is missing or elsewhere, a working or resting companion drops
        // everything and stands awake. Follow and stay orders keep running.
        if (awaitingBondstone && (order == CompanionOrder.WORK
                || paused || recovering)) {
            campfire.cancel(); cancelPersonality(); clearTarget(); clearWorkVisual();
            entityData.set(GATHERING, 0); orders.clearMotion();
            entityData.set(RESTING, false); return;
        }
        // When rest is needed but the rest site refuses entry, the companion stays awake and stops
        // moving.
        if (needsRestSite() && !isNoAi() && !restSite.entryAllowed(server)) {
            entranceTravel.clear(server); clearTarget(); orders.clearMotion();
            entityData.set(RESTING, false); return;
        }
        // Entrance travel can hold the companion in place for this tick.
        if (entranceTravel.holding()) return;
        if (campfire.active()) {
            // The campfire may continue only while the companion is fit, idle, unloaded and
            // working with its owner present. When its tick reports control, secondary work and
            // the idle animation stop.
            boolean allowed = isAlive() && !isNoAi() && !paused && !recovering && !delivering
                    && getEnergy() > 0 && order == CompanionOrder.WORK && homeAvailable()
                    && ownerPlayer() != null && ownerPlayer().isAlive()
                    && !ownerPlayer().isSpectator() && !isInWater() && !isInLava()
                    && !isOnFire() && hurtTime == 0 && cargoCount() == 0
                    && (!isRanger() || getHealth() > 8);
            if (campfire.tick(server, ownerPlayer(), allowed)) {
                secondary.cancel();
                cancelPersonality();
                return;
            }
        }
        // Each tick reports this companion to the server-wide roster.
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
        Player settingsOwner = owner == null
                ? null
                : server.getPlayerByUUID(owner);

        // While the owner has one of this companion's settings screens open, work freezes so
        // settings apply to a standing companion. Each screen resets the matching job.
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
            orders.clearMotion();
            fishing.restart();
            return;
        }
        // GATHERING counts down a short pause after a harvest or farm action, during which the
        // companion stands still.
        if (getGatheringTicks() > 0) {
            entityData.set(GATHERING, getGatheringTicks() - 1);
            getNavigation().stop();
            return;
        }

        // An unbound companion cancels secondary work and rests in place.
        if (home == null || owner == null) {
            secondary.cancel();
            entityData.set(RESTING, true);
            return;
        }
        // Low energy, or a ranger at 8 health or less, starts recovery; it ends in the resting
        // branch below.
        if (WorkCycle.mustRest(getEnergy())
                || isRanger()
                && getHealth() <= 8
        ) recovering = true;

        Player player = settingsOwner;
        // Without a live, non-spectating owner online, nothing runs; the companion rests only if
        // it needs rest and its home and rest site allow it.
        if (player == null || !player.isAlive() || player.isSpectator()) {
            clearTarget();
            orders.clearMotion();
            entityData.set(RESTING, (paused || recovering) && homeAvailable() && canRestHere());
            return;
        }

        // Non-work orders bypass the job: STAY holds its point, a ranger runs its own tick, and
        // other kinds follow the owner.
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


        // With the home chunk unloaded the companion rests where it is and waits.
        if (!server.hasChunkAt(home)) {
            clearTarget(); orders.clearMotion(); entityData.set(RESTING, true);
            return;
        }
        BlockEntity homeBlock = server.getBlockEntity(home);
        // A missing home block, or one owned by someone else, pauses the companion; only
        // resumeWork clears the pause.
        if (!(homeBlock instanceof ContainmentBlockEntity storage)
                || !storage.ownedBy(owner)
        ) {
            clearTarget();
            paused = true;
            entityData.set(RESTING, true);
            getNavigation().stop();
            return;
        }

        // During the result animations farmer 5, fisher 4 and beaver 17, the companion is frozen
        // in place, keeping only vertical motion.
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
            setDeltaMovement(getDeltaMovement()
                    .multiply(0, 1, 0));
            return;
        }

        // Beaver sapling pickup runs before anything else, and an open orchard window holds the
        // companion still for the rest of the tick.
        if (beaver) {
            collectSaplings(server, player);
            if (tickForestryCleanup(server, player)) return;
        }
        // Once a second, cargo is unloaded whenever the companion is within a squared distance of
        // 10, about 3.2 blocks, of home.
        if (tickCount % 20 == 0
                && distanceToSqr(Vec3.atCenterOf(home)) < 10.0
        ) deposit(storage);
        // While showing a deposit result (beaver 9, miner 12, farmer 15) near home, the companion
        // stands still facing the home block.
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
            if (workX * workX + workZ * workZ > 0.01) {
                // atan2 gives the heading in degrees from +X, and subtracting 90 turns it into a
                // yaw where 0 faces +Z. Example: home directly to +Z gives atan2(1, 0) = 90°, so
                // the yaw is 0.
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

        // The unload trip is dropped whenever the companion is not resting or carries nothing.
        boolean resting = paused || recovering;
        if (!resting || isNoAi() || cargoCount() == 0) restUnloadTrip = false;
        // Once a second while resting with cargo, a trip starts only if the storage has room and
        // the companion is not already near home.
        if (resting && !isNoAi() && cargoCount() > 0 && tickCount % 20 == 0) {
            if (!storageAcceptsCargo(storage)) restUnloadTrip = false;
            else if (distanceToSqr(Vec3.atCenterOf(home)) >= 10.0) restUnloadTrip = true;
        }
        // The trip ends on arrival: the companion stands up, deposits, and clears delivering if
        // nothing remains.
        if (resting && restUnloadTrip && onGround() && distanceToSqr(Vec3.atCenterOf(home)) < 10.0
                && orders.safePoint(server, position()))
        {
            entityData.set(RESTING, false);
            deposit(storage);
            restUnloadTrip = false;
            if (delivering) delivering = occupiedSlots() > 0;
        }
        if (!resting) restSite.release();
        // A ranger that is delivering or full still fights. If combat is active, the rest of the
        // tick is skipped.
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

        // The unrest-or-deliver branch also catches full cargo, and && binds tighter than ||, so
        // the finishing-tree exemption covers only the full-cargo case, never resting or
        // delivering.
        if (resting || delivering
                || occupiedSlots() >= (isMiner()
                && hasTalent(4)
                ? 9
                : 8)
                && !finishingTree()
        ) {
            // A miner queues its unfinished block before clearing, so mining resumes there after
            // unloading.
            if (isMiner()) miningContinuation.rememberTarget(target);
            clearTarget();
            // When resting, the companion walks if it is on an unload trip or cannot rest here;
            // otherwise it walks whenever it is farther than a squared distance of 7 from home.
            if ((resting ? restUnloadTrip || !canRestHere() : distanceToSqr(Vec3.atCenterOf(home)) > 7.0))
            {
                entityData.set(RESTING, false);
                // Fishers re-route every tick; others re-route when their path finishes or once a
                // second. Unload trips use the job brain at the kind's return speed.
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
                // At home: the rest flag is set, arrival is reported, and delivering ends once the
                // deposit leaves no occupied slots.
                entityData.set(RESTING, resting);
                getNavigation().stop();
                jobBrain.homeArrived();
                if (delivering) {
                    if (distanceToSqr(Vec3.atCenterOf(home)) < 10.0) deposit(storage);
                    delivering = occupiedSlots() > 0;
                }
                // Once a second while resting, the companion unloads, regains energy, gains 2 mood
                // and heals 0.5, or 1 for a beaver with talent 20 or a fisher with talent 19 in a
                // comfortable home.
                if (resting && tickCount % 20 == 0) {
                    if (distanceToSqr(Vec3.atCenterOf(home)) < 10.0) deposit(storage);
                    recoverEnergy(comfortable(server));
                    mood = WorkCycle.clamp(mood + 2);
                    heal((beaver && hasTalent(20)
                            || isFisher() && hasTalent(19))
                            && comfortable(server)
                            ? 1 : 0.5F);
                    // Recovery ends at ceil(0.9 × max) energy, as (max × 9 + 9) / 10. Example: a
                    // max of 100 needs 90 and a max of 105 needs 95. Paused companions stay down,
                    // and rangers also need health within 2 of full.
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

        // From here on the companion is working, so it is awake.
        entityData.set(RESTING, false);
        if (isNoAi()) {
            clearTarget();
            orders.clearMotion();
            return;
        }
        Player owningPlayer = server.getPlayerByUUID(owner);
        if (ranger != null) {
            // A ranger without its owner online drops combat and walks home every 40 ticks.
            // Otherwise it runs its tick, and secondary work runs only while the ranger is not
            // busy.
            if (owningPlayer == null || isNoAi()) {
                secondary.cancel();
                ranger.clear();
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

        // Gathering needs an owner who may build and mob griefing enabled; otherwise the companion
        // drops its target and drifts home.
        if (owningPlayer == null
                || !owningPlayer.getAbilities().mayBuild
                || !server.getGameRules()
                .get(GameRules.MOB_GRIEFING)
        ) {
            clearTarget();
            if (tickCount % 40 == 0) navigateHome();
            return;
        }

        // A SECONDARY mode, or secondary work still in progress, replaces the primary job entirely
        // for this tick.
        if (secondaryMode()
                == SecondaryWorkMode.SECONDARY
                || secondaryBusy()
        ) {
            secondary.tick(server, owningPlayer, storage);
            return;
        }
        if (farm != null) {
            // An idle farmer composts first; a successful compost takes the whole tick. In AUTO
            // mode secondary work fills any tick where the farm has nothing to do.
            if (!farm.busy() && companionUtility.compost(server, owningPlayer, storage)) return;
            farm.tick(server, owningPlayer, storage);
            if (secondaryMode()
                    == SecondaryWorkMode.AUTO
                    && !farm.busy()
                    && !farm.searching()
            ) secondary.tick(server, owningPlayer, storage);
            return;
        }
        if (fishing != null) {
            // Fishers run their own job and fall back to secondary work in AUTO mode when idle.
            fishing.tick(server, owningPlayer, storage);
            if (secondaryMode()
                    == SecondaryWorkMode.AUTO
                    && !fishing.busy()
                    && !fishing.searching()
            ) secondary.tick(server, owningPlayer, storage);
            return;
        }
        // A tree job dropped out of range or out of filter is discarded before any target logic
        // below.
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

        // With no target, the job brain may decide it is time to unload any cargo.
        if (target == null && jobBrain.shouldDeliver()) {
            deliverFarmCargo();
            return;
        }

        // An enabled stair or tunnel must be on the ground and prepared before it may pick or work
        // a block.
        if (isMiner() && miningPlan().enabled())
            if (!onGround()
                    || !miningPlan().prepare(server, owningPlayer)
            ) return;

        if (target == null) {
            if (!onGround()) return;
            // A search runs when the cooldown runs out. An empty result backs off by the job
            // brain's delay unless an incremental search is still pending, in which case it
            // continues next tick.
            if (--scanCooldown <= 0) {
                target = findTarget(server, owningPlayer);
                scanCooldown = target == null
                        && miningSearch == null
                        && forestrySearch == null
                        ? jobBrain.emptySearchDelay()
                        : 0;
            }
            if (target == null) {
                // With nothing to do, AUTO mode tries secondary work, which keeps the tick if it
                // became busy.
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
                // Every 40 ticks an idle companion walks home, but never while a tree job,
                // forestry search, mining search, mining queue or enabled plan still has work.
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

        // An unloaded or protected target backs off for 100 ticks; one that is no longer valid
        // rescans at once.
        if (!server.hasChunkAt(target)
                || !server.mayInteract(owningPlayer, target)
        ) {
            clearTarget();
            scanCooldown = 100;
            return;
        }
        if (!validTarget(server, target)) {
            clearTarget();
            scanCooldown = 0;
            return;
        }
        // Free mining needs a stand; without one the target is dropped and the search backs off.
        if (treeJob == null && miningWorkPosition == null) {
            miningWorkPosition = findMiningWorkPosition(server, target);
            if (miningWorkPosition == null) {
                clearTarget();
                scanCooldown = 100;
                return;
            }
        }
        // The tree stand is re-picked when it becomes unusable, when stuck tracking starts, or
        // once a second.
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
        // Tree jobs aim at the trunk root and stand at the job's stand; mining aims at the block
        // itself.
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
        // The companion must stand within 0.06 blocks of the work point (a squared distance of
        // 0.0036) on a usable stand; miners must also be in mining reach.
        boolean inReach = treeJob == null
                ? distanceToSqr(miningWorkLocation(target, standAt)) <= 0.0036
                && miningReach(position(), target)
                && safeWorkPosition(server, standAt)
                : distanceToSqr(Vec3.atBottomCenterOf(standAt)) <= 0.0036
                && safeWorkPosition(server, standAt);
        // The claim is renewed each tick. Losing it to another worker drops the job at once.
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
            // A block more than half a block below the feet uses the floor-mining pose; beavers
            // never do.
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
            // The action length is set once at progress 0, so mood or talent changes part-way
            // through do not change the current swing.
            if (progress == 0) {
                // Beavers get +10 percent per completed log, up to 30, with perk tier 3 choice 0,
                // +15 with perk tier 4 choice 1, and +20 on dark oak, mangrove or cherry logs with
                // talent 18. Example: two logs plus both perks give 35. Miners use
                // miningSpeedBonus.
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
                // Talent 17 shortens repeated mining further through the rhythm bonus keyed on the
                // block and game time.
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
            // Beavers sound every 24 ticks; miners sound on MiningMotion impact ticks.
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
            // Tree work sprays block particles every 8 ticks halfway toward the trunk; miners emit
            // impact effects on impact ticks.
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
            // The swing completes when progress reaches the action length; harvest then decides
            // what happens next.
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
        // Not in reach: the work pose and progress reset, so the action restarts once the
        // companion arrives.
        entityData.set(WORKING, false);
        entityData.set(FLOOR_MINING, false);
        progress = 0;
        workActionDuration = 0;
        if (isMiner()) clearActiveWorkVisual();
        // Stuck limit is max(180, radius × 12) ticks. Example: radius 32 gives 384 and radius 10
        // gives 180. Time spent waiting at an entrance does not count.
        if (!waitingAtEntrance()
                && ++stuckTicks > Math.max(
                180, (beaver ? forestryRadius : miningRadius) * 12
        )) {
            if (treeJob != null) {
                BlockPos next = findTreeWorkPosition(server, treeJob.root());
                if (next != null) treeJob.workPosition(next);
            } else {
                // A stuck mining target is marked failed in the job brain; a stuck tree only gets
                // a new stand.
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

    private boolean personalityEligible() {
        // Result animations block the idle animation, as does any job, motion, damage in the last
        // 100 ticks, or a missing home.
        if (safety.active()) return false;
        if (this.isFarmer() && (this.workVisualAction() == 5 || this.workVisualAction() == 15)) return false;
        if (this.isMiner() && (this.workVisualAction() == 11 || this.workVisualAction() == 12)) return false;
        if (this.beaver && (this.workVisualAction() == 8 || this.workVisualAction() == 9 || this.workVisualAction() == 17)) return false;
        // Horizontal speed and displacement must both stay within a squared 4.0E-6, about 0.002
        // blocks per tick, so the animation only starts when standing still.
        double dx = this.getX() - this.xo, dz = this.getZ() - this.zo;
        return this.isAlive() && !this.isRemoved() && !this.isNoAi()
                && this.onGround() && !this.isInWater() && !this.isInLava() && !this.isOnFire()
                && !this.isPassenger() && !this.isVehicle() && this.hurtTime == 0 && this.getTarget() == null
                && (this.getLastHurtByMob() == null || this.tickCount - this.getLastHurtByMobTimestamp() >= 100)
                && !this.secondaryBusy() && !this.isResting() && !this.isWorking() && !this.campfire.active()
                && this.getGatheringTicks() == 0 && this.bowDrawTicks() == 0 && this.arrivalTicks == 0
                && !this.paused && !this.recovering && !this.delivering && this.occupiedSlots() < 8
                && this.target == null && this.treeJob == null && (this.farm == null || !this.farm.busy())
                && (this.fishing == null || !this.fishing.busy()) && (this.ranger == null || !this.ranger.busy())
                && this.getNavigation().isDone() && !this.getMoveControl().hasWanted()
                && this.getDeltaMovement().horizontalDistanceSqr() <= 4.0E-6D && dx * dx + dz * dz <= 4.0E-6D
                && this.homeAvailable();
    }

    private boolean campfireEligible() {
        // Campfire visits need a working order, full idleness, empty cargo and energy, and never
        // run while a stair or tunnel plan is enabled.
        if (safety.active() || (this.isMiner() && this.miningPlan().enabled())) return false;
        return this.isAlive() && !this.isRemoved() && !this.isNoAi() && this.onGround()
                && !this.isInWater() && !this.isInLava() && !this.isOnFire() && !this.isPassenger()
                && !this.isVehicle() && this.hurtTime == 0 && this.getTarget() == null
                && this.getEnergy() > 0 && !this.paused && !this.recovering && !this.delivering
                && this.order == CompanionOrder.WORK && !this.secondaryBusy() && !this.isResting()
                && !this.isWorking() && this.workVisualAction() != 17 && this.workVisualAction() != 9
                && this.workVisualAction() != 12 && this.workVisualAction() != 15
                && this.getGatheringTicks() == 0 && this.bowDrawTicks() == 0 && this.arrivalTicks == 0
                && this.target == null && this.treeJob == null && this.cargoCount() == 0
                && this.miningSearch == null && this.forestrySearch == null
                && (this.farm == null || (!this.farm.busy() && !this.farm.searching()))
                && (this.fishing == null || (!this.fishing.busy() && !this.fishing.searching()))
                && (this.ranger == null || !this.ranger.busy());
    }

    private void tickPersonality() {
        // Eligibility is checked every tick, and losing it cancels the animation in progress.
        if (!this.personalityEligible()) { this.cancelPersonality(); return; }
        int remaining = this.personalityTicks();
        // Each run lasts 72 ticks and elapsed counts 1..72 for effects and sounds. A fresh
        // cooldown is rolled on the final tick, and a new run starts when the cooldown reaches
        // zero.
        if (remaining > 0) {
            int elapsed = 72 - remaining + 1;
            this.entityData.set(PERSONALITY_TICKS, remaining - 1);
            CompanionPersonality.effectsAt(this, elapsed);
            CompanionPersonality.soundAt(this, elapsed);
            if (remaining == 1) this.personalityCooldown = CompanionPersonality.cooldown(this.random);
        } else if (--this.personalityCooldown <= 0) this.entityData.set(PERSONALITY_TICKS, 72);
    }

    private void cancelPersonality() {
        // Only a running animation rolls a new cooldown, so repeated cancels while idle do not
        // keep pushing the next animation back.
        if (this.personalityTicks() == 0) return;
        this.entityData.set(PERSONALITY_TICKS, 0);
        this.personalityCooldown = CompanionPersonality.cooldown(this.random);
    }

    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        // Damage reductions multiply one after another. Example: talent 7 at rank 2 cuts a
        // beaver's projectile damage by 50 percent, and a miner's fall damage the same way.
        if (this.isMiner() && this.hasTalent(7) && this.order == CompanionOrder.WORK && source.is(DamageTypes.FALL)) {
            amount *= 1.0F - this.talentRank(7) * 0.25F;
        }
        if (this.beaver && this.hasTalent(7) && this.order == CompanionOrder.WORK && source.is(DamageTypeTags.IS_PROJECTILE)) {
            amount *= 1.0F - this.talentRank(7) * 0.25F;
        }
        if (this.beaver && this.hasTalent(16) && this.order == CompanionOrder.WORK && source.getEntity() instanceof LivingEntity
                && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
                    || source.is(DamageTypes.PLAYER_ATTACK))) {
            amount *= 1.0F - this.talentRank(16) * 0.1F;
        }
        if (this.isMiner() && this.hasTalent(19) && source.is(DamageTypeTags.IS_EXPLOSION)) {
            amount *= 0.75F;
        }
        if (this.isFarmer() && this.hasTalent(19) && this.order == CompanionOrder.WORK
                && source.is(DamageTypes.FALL)) {
            amount *= 0.5F;
        }
        if (this.isRanger() && this.hasTalent(19) && this.ranger.activeCombat()
                && source.is(DamageTypeTags.IS_PROJECTILE)) {
            amount *= 0.75F;
        }
        // Damage that lands stops the idle animation, the campfire visit and secondary work, and
        // tells safety about a living attacker.
        boolean hurt = super.hurtServer(server, source, amount);
        if (hurt) {
            this.cancelPersonality();
            this.campfire.cancel();
            this.secondary.cancel();
            if (source.getEntity() instanceof LivingEntity attacker) this.safety.hurt(attacker);
        }
        return hurt;
    }

    @Override
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    /**
     * Diamond and emerald ores in both stone variants; talent 18 adds a Fortune level for these in
     * harvest.
     */
    private static boolean gemOre(BlockState state) {
        return state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE);
    }

    private int occupiedSlots() {
        // Counts non-empty slots; cargoCount counts items. The cargo limits in the tick use this
        // slot count.
        int n = 0; for (int i = 0; i < this.cargo.getContainerSize(); i++) if (!this.cargo.getItem(i).isEmpty()) n++;
        return n;
    }

    void farmPose(boolean working, boolean planting) {
        // Ending a farm pose clears any in-progress work visual but keeps result visuals running.
        this.entityData.set(WORKING, working); this.entityData.set(PLANTING, planting);
        if (!working) this.clearActiveWorkVisual();
    }
    void walkHome() { this.navigateHome(); }
    void deliverFarmCargo() { if (this.cargoCount() > 0) this.delivering = true; }
    boolean canCarryFarmDrops(List<ItemStack> drops) {
        // Tests the drops against copies of the cargo, so a refusal leaves the real cargo
        // untouched.
        SimpleContainer trial = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) trial.setItem(i, this.cargo.getItem(i).copy());
        for (ItemStack drop : drops) if (!trial.addItem(drop.copy()).isEmpty()) return false;
        return true;
    }
    void addFarmDrops(List<ItemStack> drops) {
        for (ItemStack drop : drops) if (!drop.isEmpty()) this.cargo.addItem(drop);
    }
    void finishFarmAction(int cost) {
        // GATHERING 8 freezes the farmer for 8 ticks in tickCompanion. Reaching 24 carried items
        // sends it to deliver.
        this.spendJobEnergy(cost); this.mood = WorkCycle.clamp(this.mood - 1); this.entityData.set(GATHERING, 8);
        if (WorkCycle.mustRest(this.getEnergy())) this.recovering = true;
        if (this.cargoCount() >= 24) this.delivering = true;
    }

    public int cargoCount() {
        int n = 0; for (int i = 0; i < this.cargo.getContainerSize(); i++) n += this.cargo.getItem(i).getCount(); return n;
    }
    public boolean returningCargo() { return this.delivering && this.cargoCount() > 0; }

    private List<BlockPos> miningLedger() {
        // The current target comes first, then queued continuation entries in range, up to 64 in
        // total without duplicates.
        ArrayList<BlockPos> hints = new ArrayList<>();
        if (this.target != null && this.ledgerInRange(this.target)) hints.add(this.target.immutable());
        for (BlockPos pos : this.miningContinuation.snapshot(64))
            if (this.ledgerInRange(pos) && !hints.contains(pos) && hints.size() < 64) hints.add(pos);
        return List.copyOf(hints);
    }

    private boolean ledgerInRange(BlockPos pos) {
        // Long arithmetic avoids int overflow. The area is a disc of miningRadius around home,
        // from miningRadius below up to 5 above. Example: radius 32, offset (20, -10, 20) gives
        // 800 ≤ 1024, so it is in range.
        if (this.home == null || this.level().isOutsideBuildHeight(pos)) return false;
        long dx = (long) pos.getX() - this.home.getX();
        long dz = (long) pos.getZ() - this.home.getZ();
        long dy = (long) pos.getY() - this.home.getY();
        return Math.abs(dx) <= this.miningRadius && Math.abs(dz) <= this.miningRadius
                && dx * dx + dz * dz <= (long) this.miningRadius * this.miningRadius
                && dy >= -this.miningRadius && dy <= 5L;
    }

    private int miningSpeedBonus(BlockPos pos, BlockState state) {
        // Bonus percentages add up: below home with perk tier 3 choice 0 gives 35, stone with
        // choice 1 gives 35, ore gives 5 per rank of the tier 1 node plus 15 with perk tier 4
        // choice 0, and stone with choice 1 gives 20. Example: ore with rank 2 and the tier 4 perk
        // gives 25.
        boolean ore = MiningTarget.matches(state, 511);
        boolean stone = CompanionQuarryPerks.eligible(state);
        return (this.hasPerk(3, 0) && this.home != null && pos.getY() < this.home.getY() ? 35 : 0)
                + (this.hasPerk(3, 1) && stone ? 35 : 0)
                + (ore ? this.talentRank(CompanionTalents.legacyNode(this.kind, 1, 0)) * 5 + (this.hasPerk(4, 0) ? 15 : 0) : 0)
                + (stone && this.hasPerk(4, 1) ? 20 : 0);
    }

    private void navigateHome() {
        // A companion that needs rest routes to its rest site first. An idle working miner may use
        // the rest site's idle spot; if either route fails, it falls through to the home route.
        if (this.needsRestSite()) {
            if (this.level() instanceof ServerLevel restingLevel && this.restSite.navigate(
                    restingLevel, this.isFisher() ? this.fishingReturnSpeed() : this.forestryReturnSpeed())) return;
        } else if (this.isMiner() && !this.delivering && this.cargoCount() == 0 && this.target == null
                && !this.secondaryBusy() && this.order == CompanionOrder.WORK
                && this.level() instanceof ServerLevel idleLevel && this.restSite.navigateIdle(idleLevel, 1.0)) return;
        if (this.fishing != null && this.level() instanceof ServerLevel server) { this.fishing.walkHome(server); return; }
        // Already within 1.5 blocks horizontally and 0.25 vertically on the ground: stop instead
        // of re-pathing.
        if (this.onGround() && Math.abs(this.getY() - this.home.getY()) <= 0.25D
                && this.distanceToSqr(Vec3.atBottomCenterOf(this.home)) <= 2.25D) { this.getNavigation().stop(); return; }
        if (this.isMiner() && this.level() instanceof ServerLevel server) {
            // Miners prefer the stair route home when it passes the path check; otherwise the job
            // brain routes them. Their speed rises when carrying cargo home.
            Path route = MiningStairRoute.home(server, this);
            double speed = CompanionTalents.courierSpeed(this.talentRanks(), this.delivering && this.cargoCount() > 0);
            if (this.safeJobPath(server, route)) this.getNavigation().moveTo(route, speed);
            else this.jobBrain.navigateHome(server, speed);
        } else if (this.level() instanceof ServerLevel server) this.jobBrain.navigateHome(server, this.forestryReturnSpeed());
    }

    public double fishingReturnSpeed() {
        return this.isFisher() ? CompanionTalents.courierSpeed(this.talentRanks(), this.cargoCount() > 0) : 1.0;
    }

    // A beaver with talent 19 heads back faster while carrying logs or planks.
    public double forestryReturnSpeed() {
        if (this.beaver && this.hasTalent(19) && (this.delivering || this.paused || this.recovering))
            for (int slot = 0; slot < this.cargo.getContainerSize(); slot++)
                if (bundleWood(this.cargo.getItem(slot))) return 1.2;
        return 1.0;
    }

    private static boolean bundleWood(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(ItemTags.LOGS) || stack.is(ItemTags.PLANKS));
    }

    private void refreshWoodVisual() {
        // Beaver deposit and carry results own the visual, so they are left alone.
        if (!this.beaver || this.workVisualAction() == 9 || this.workVisualAction() == 17) return;
        if (this.isResting() || this.isAtCampfire() || this.isWorking() || !this.isAlive()) {
            if (this.workVisualAction() == 8) this.clearWorkVisual();
            return;
        }
        // The largest log or plank stack is shown, with the bundle size capped at 3; with no wood,
        // a stale carry visual is cleared.
        ItemStack chosen = ItemStack.EMPTY;
        for (int slot = 0; slot < this.cargo.getContainerSize(); slot++) {
            ItemStack stack = this.cargo.getItem(slot);
            if (bundleWood(stack) && (chosen.isEmpty() || stack.getCount() > chosen.getCount())) chosen = stack;
        }
        if (chosen.isEmpty()) { if (this.workVisualAction() == 8) this.clearWorkVisual(); return; }
        this.workVisual(8, 1, 1, chosen); this.entityData.set(WOOD_BUNDLE_COUNT, Math.min(3, chosen.getCount()));
    }

    private boolean storageAcceptsCargo(ContainmentBlockEntity box) {
        for (int i = 0; i < this.cargo.getContainerSize(); i++) {
            ItemStack stack = this.cargo.getItem(i);
            if (stack.isEmpty()) continue;
            // Returns true as soon as any cargo stack fits into an empty slot or a matching slot
            // below the smaller of the two stack limits.
            int limit = Math.min(box.getMaxStackSize(), stack.getMaxStackSize());
            for (int j = 0; j < box.getContainerSize(); j++) {
                ItemStack slot = box.getItem(j);
                if ((slot.isEmpty() && limit > 0) || (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < limit)) return true;
            }
        }
        return false;
    }

    private void deposit(ContainmentBlockEntity box) {
        ItemStack accepted = ItemStack.EMPTY;
        int movedWood = 0, movedCargo = 0;
        for (int i = 0; i < this.cargo.getContainerSize(); i++) {
            if (this.cargo.getItem(i).isEmpty()) continue;
            ItemStack before = this.cargo.getItem(i);
            int count = before.getCount();
            // box.deposit returns what did not fit, and that remainder replaces the slot.
            ItemStack remainder = box.deposit(before);
            this.cargo.setItem(i, remainder);
            int moved = count - remainder.getCount();
            movedCargo += Math.max(0, moved);
            // Beavers count only the first kind of wood moved for their bundle display; miners and
            // farmers show the first item moved.
            if (this.beaver && moved > 0 && bundleWood(before) && (accepted.isEmpty() || ItemStack.isSameItemSameComponents(accepted, before))) {
                if (accepted.isEmpty()) accepted = before.copyWithCount(1); movedWood += moved;
            }
            if ((this.isMiner() || this.isFarmer()) && moved > 0 && accepted.isEmpty()) accepted = before.copyWithCount(1);
        }
        // A single reaction follows any deposit that moved items; the result visuals show only
        // when the companion is idle.
        if (movedCargo > 0) this.react(2);
        if (this.beaver && movedWood > 0 && !this.isWorking() && !this.isResting() && !this.isAtCampfire()) {
            this.showWorkResult(9, accepted);
            this.entityData.set(WOOD_BUNDLE_COUNT, Math.min(3, movedWood));
            this.cancelPersonality();
        }
        if (this.isFarmer() && !accepted.isEmpty() && !this.isWorking() && !this.isResting() && !this.isAtCampfire()) {
            this.showWorkResult(15, accepted);
            this.cancelPersonality();
        }
        if (this.isMiner() && !accepted.isEmpty() && !this.isWorking() && !this.isResting() && !this.isAtCampfire()) {
            this.showWorkResult(12, accepted);
            this.cancelPersonality();
        }
    }

    private boolean comfortable(ServerLevel level) {
        // Checks a 5 × 4 × 5 box around home (x and z ±2, y -1..+2) for the kind's comfort block,
        // skipping unloaded chunks.
        for (BlockPos p : BlockPos.betweenClosed(this.home.offset(-2, -1, -2), this.home.offset(2, 2, 2))) {
            if (!level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            if (this.isFisher() ? state.is(Blocks.BARREL)
                    : this.isRanger() ? state.is(Blocks.HAY_BLOCK) : this.isFarmer() ? state.is(Blocks.COMPOSTER)
                    : this.beaver ? state.getBlock() instanceof SaplingBlock || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                    : state.is(Blocks.TORCH) || state.is(Blocks.REDSTONE_TORCH)) return true;
        }
        return false;
    }

    private BlockPos findTarget(ServerLevel server, Player player) {
        // Non-beavers search for mining targets. A beaver continues its tree: the next log, or a
        // new stand when the old one is no longer adjacent or usable.
        if (!this.beaver) return this.findMiningTarget(server, player);
        if (this.treeJob != null) {
            BlockPos next = this.treeJob.next(server);
            if (next != null) {
                if (!adjacentTreeWorkPosition(this.treeJob.root(), this.treeJob.workPosition())
                        || !this.safeWorkPosition(server, this.treeJob.workPosition())) {
                    BlockPos work = this.findTreeWorkPosition(server, this.treeJob.root());
                    if (work == null) return null; this.treeJob.workPosition(work);
                }
                return next;
            }
            // An exhausted tree is finished, and any cargo sends the beaver home before a new tree
            // is sought.
            this.finishTreeJob(server, player); if (this.occupiedSlots() > 0) { this.delivering = true; return null; }
        }
        if (this.forestryFilter == 0) { this.forestrySearch = null; if (this.occupiedSlots() > 0) this.delivering = true; return null; }
        if (this.forestrySearch == null) {
            this.forestryLocalSearch = true;
            // The first search covers at most 8 blocks around the beaver's current position.
            this.forestrySearch = MiningSearch.forForestry(this.blockPosition(), Math.min(8, this.forestryRadius), this.position());
        }
        this.forestrySearch.advance(p -> this.jobBrain.available(server, p) && this.validTreeSeed(server, player, p));
        // At most two candidates are checked per tick; a tree is accepted only when a job can be
        // built, a stand found and the root claimed.
        for (int i = 0; i < 2 && this.forestrySearch.hasCandidates(); i++) {
            BlockPos p = this.forestrySearch.poll();
            if (!this.validTreeSeed(server, player, p)) continue;
            BlockPos root = TreeFellingJob.rootFor(server, p); if (root == null || !this.jobBrain.available(server, root)) continue;
            TreeFellingJob candidate = TreeFellingJob.discover(server, p, root.west(), pos -> server.mayInteract(player, pos));
            if (candidate == null) { this.jobBrain.fail(server, p); continue; }
            BlockPos workPosition = this.findTreeWorkPosition(server, root, candidate);
            if (workPosition == null) { this.jobBrain.fail(server, p); continue; }
            if (!this.jobBrain.claim(server, root)) continue; candidate.workPosition(workPosition); this.treeJob = candidate; this.forestrySearch = null;
            return this.treeJob.next(server);
        }
        // When the local search ends it widens to the full radius around home; when that ends too,
        // the search stops and any cargo is delivered.
        if (this.forestrySearch.finished()) {
            if (this.forestryLocalSearch) { this.forestryLocalSearch = false; this.forestrySearch = MiningSearch.forForestry(this.home, this.forestryRadius, this.position()); }
            else { this.forestrySearch = null; if (this.occupiedSlots() > 0) this.delivering = true; }
        }
        return null;
    }

    private boolean validTreeSeed(ServerLevel server, Player player, BlockPos pos) {
        // A seed counts when it matches the filter and may be interacted with. Its tree root must
        // lie within 4 below to 5 above home and inside the forestry radius.
        if (!server.hasChunkAt(pos) || !ForestryTarget.matches(server.getBlockState(pos), this.forestryFilter)
                || !server.mayInteract(player, pos)) return false;
        BlockPos root = TreeFellingJob.rootFor(server, pos);
        if (root == null || root.getY() < this.home.getY() - 4 || root.getY() > this.home.getY() + 5) return false;
        int dx = root.getX() - this.home.getX(), dz = root.getZ() - this.home.getZ();
        return dx * dx + dz * dz <= this.forestryRadius * this.forestryRadius && server.mayInteract(player, root);
    }

    private void finishTreeJob(ServerLevel level, Player owner) {
        TreeFellingJob finished = treeJob;
        // A fully felled tree opens a 600-tick sapling cleanup at its root. Perk tier 4 choice 0
        // also holds the beaver for 160 ticks to gather apples and sticks.
        if (finished != null && finished.isEmpty()
                && (hasPerk(1, 0)
                || hasPerk(4, 0)
                || hasTalent(13))) {
            saplingCleanupCenter = finished.root();
            saplingCleanupUntil = level.getGameTime() + 600L;
            saplingCleanupNextScan = 0L;
            orchardCleanupUntil = hasPerk(4, 0)
                    ? level.getGameTime() + 160L : 0L;
            saplingCleanupJob = hasTalent(13)
                    ? finished : null;
            collectSaplings(level, owner);
        }
        // Replanting may draw saplings from cargo when talent 13 is learned; a successful replant
        // ends the pending replant job.
        if (finished != null && forestryReplant
                && ForestryWork.tryReplant(level, owner, home, finished,
                hasTalent(13) ? cargo : null)) {
            CompanionSpecializations.tendSaplings(level, owner, this, finished);
            saplingCleanupJob = null;
        }
        treeJob = null;
    }

    private boolean finishingTree() {
        // Perk tier 2 choice 0 lets a beaver finish the current tree even when its cargo is full.
        return beaver && treeJob != null && !treeJob.isEmpty()
                && hasPerk(2, 0);
    }

    private boolean tickForestryCleanup(ServerLevel level, Player owner) {
        if (orchardCleanupUntil == 0L) return false;
        // The orchard hold ends when it times out, the perk or permission is gone, the beaver is
        // tired or paused, leaves 7 blocks (a squared distance of 49) of the stump, or cannot
        // carry an apple or a stick.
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
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0);
        setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));
        return true;
    }

    private void collectSaplings(ServerLevel level, Player owner) {
        // Runs at most once every 20 game ticks during the cleanup window, and only while working
        // with permission.
        if (!beaver
                || (!hasPerk(1, 0)
                && !hasPerk(4, 0)
                && !hasTalent(13)) || saplingCleanupCenter == null
                || level.getGameTime() > saplingCleanupUntil || !canManageWork(owner)
                || isNoAi() || paused || recovering || order != CompanionOrder.WORK
                || level.getGameTime() < saplingCleanupNextScan) return;
        saplingCleanupNextScan = level.getGameTime() + 20L;
        // With talent 2 at rank r, and r counted as at least 1: saplings within 2 + r of the
        // beaver, items within 4 + r of the stump, and apples within max(5, 2 + r). Example: rank
        // 0 gives 3, 5 and 5.
        int rank = talentRank(2);
        int saplingRadius = 2
                + Math.max(1, rank);
        int radius = 4 + Math.max(1, rank);
        int apples = hasPerk(4, 0)
                ? Math.max(5, saplingRadius) : saplingRadius;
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
        // Nearest items first, at most 6 + 2 × max(1, rank), so 8 at rank 0.
        for (int index = 0, limit = 6 + Math.max(1, rank) * 2;
             index < Math.min(limit, drops.size()); index++) {
            ItemEntity item = drops.get(index);
            TagValueOutput out =
                    TagValueOutput.createWithContext(
                            ProblemReporter.DISCARDING, level.registryAccess());
            // The item's saved data is read to find its Owner tag; items reserved for another
            // player are skipped.
            item.saveWithoutId(out);
            var read = TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult());
            UUID reserved = read.read("Owner", UUIDUtil.CODEC).orElse(null);
            if (reserved != null && !reserved.equals(this.owner)) continue;
            ItemStack stack = item.getItem();
            // Only what fits is taken. A partial pickup leaves the remainder on the ground.
            ItemStack remainder = cargo.addItem(stack.copy());
            if (remainder.getCount() != stack.getCount()) {
                if (remainder.isEmpty()) item.discard();
                else item.setItem(remainder);
            }
        }
        // With talent 13 the pending replant retries every scan, using the picked-up saplings,
        // while the beaver is within 7 blocks of the stump.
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
        // Requires the owner, alive and building in this level, with the home available and mob
        // griefing on.
        return player != null && isAlive() && !isRemoved()
                && isOwnedBy(player) && player.isAlive()
                && !player.isSpectator() && player.getAbilities().mayBuild
                && player.level() == level() && homeAvailable()
                && level() instanceof ServerLevel level
                && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    private boolean withinForestryRange(BlockPos position) {
        // A horizontal disc around home; height is not checked.
        if (home == null) return false;
        int x = position.getX() - home.getX();
        int z = position.getZ() - home.getZ();
        return x * x + z * z <= forestryRadius * forestryRadius;
    }

    private BlockPos findMiningTarget(ServerLevel level, Player owner) {
        // An enabled plan supplies both the block and the stand. A stand that cannot be reached or
        // cannot mine the block holds the plan off for 8.
        if (miningPlan().enabled()) {
            BlockPos ore = miningPlan().target(level, owner);
            if (ore == null) return null;
            BlockPos stand = miningPlan().landing(miningPlan().step());
            var route = miningPlan().workPath(level, stand);
            if (!safeWorkPosition(level, stand) || route == null
                    || !route.canReach() || !MiningStairRoute.canMine(
                    level, this, ore, stand)) {
                miningPlan().block(8);
                return null;
            }
            if (!jobBrain.claim(level, ore)) return null;
            miningWorkPosition = stand;
            return ore;
        }
        if (miningFilter == 0) {
            miningSearch = null;
            miningContinuation.clear();
            if (occupiedSlots() > 0) delivering = true;
            return null;
        }
        // Queued targets drain before the area search.
        int budget = 2;
        // Queued blocks share a budget of two with the area search, and only queue entries that
        // look valid spend it. If both are spent, the search waits for the next tick.
        while (!miningContinuation.empty() && budget > 0) {
            BlockPos cascaded = miningContinuation.poll(position());
            if (jobBrain.available(level, cascaded)
                    && validTarget(level, cascaded)
                    && level.mayInteract(owner, cascaded)) {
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
        if (budget <= 0) {
            return null;
        }
        if (miningSearch == null) {
            // Phase 0 searches around the miner within the survey radius for blocks matching the
            // 511 mask; phase 1 repeats that area with the full filter; phase 2 searches the whole
            // mining radius around home.
            miningSearchPhase = 0;
            miningSearch = new MiningSearch(blockPosition(),
                    CompanionTalents.surveyRadius(talentRanks()), position());
        }
        miningSearch.advance(pos -> jobBrain.available(level, pos)
                && validTarget(level, pos) && level.mayInteract(owner, pos)
                && (miningSearchPhase != 0
                || MiningTarget.matches(level.getBlockState(pos), 511)));
        for (; budget > 0 && miningSearch.hasCandidates(); budget--) {
            BlockPos candidate = miningSearch.poll();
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
        // Each finished phase starts the next. After phase 2 the search stops and any cargo is
        // delivered.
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
        // Beaver targets are valid only as logs of their current tree job, inside range and
        // filter.
        if (beaver) return treeJob != null && treeJob.withinHome(home, forestryRadius)
                && treeJob.type() != null && treeJob.type().enabled(forestryFilter)
                && treeJob.matches(level, target);
        if (isMiner() && miningPlan().enabled()) return miningPlan().validTarget(
                level, ownerPlayer(), target);
        // Blocks that hold up an existing stair or tunnel are never mined.
        if (isMiner() && (staircase.protects(target) || tunnel.protects(target))) return false;
        int horizontal = target.getX() - home.getX();
        int depth = target.getZ() - home.getZ();
        int vertical = target.getY() - home.getY();
        // The target must lie within the radius disc, within miningRadius below to 5 above home,
        // in a loaded chunk, and without a block entity.
        if (horizontal * horizontal + depth * depth > miningRadius * miningRadius
                || vertical < -miningRadius || vertical > 5 || !level.hasChunkAt(target)
                || level.getBlockEntity(target) != null) return false;
        var state = level.getBlockState(target);
        if (!MiningTarget.matches(state, miningFilter)) {
            return false;
        }
        // Only blocks exposed to air count as targets.
        for (var d : Direction.values()) {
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
        // Tries the four blocks beside the root. Each must be usable and have a clear line from
        // 0.45 above its floor to the trunk centre.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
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
        // Stands are sorted by the job brain's route score. When it asks for a different approach,
        // the list is rotated so the second-best is tried first.
        stands.sort(Comparator.comparingDouble(position -> jobBrain.routeScore(position)));
        if (jobBrain.needsApproach() && stands.size() > 1) Collections.rotate(stands, -1);
        for (BlockPos stand : stands) {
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
        // Up to 12 candidate stands: each side of the block, one level below, level or above, each
        // needing reach and a clear line from eye height.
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
        // Resumes at the stored offset and checks two stands. Example: with 5 stands, the calls
        // check 0–1, then 2–3, then 4, and the entry is removed after the last.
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
            // Progress is saved per block; the map keeps insertion order and drops its oldest
            // entries beyond 64.
            miningApproaches.put(ore.immutable(), checked);
            while (miningApproaches.size() > 64) miningApproaches.remove(miningApproaches.keySet().iterator().next());
        } else {
            miningApproaches.remove(ore);
        }
        return null;
    }

    private boolean miningReach(Vec3 position, BlockPos target) {
        // The tunnel's next ceiling block, two above the next landing, may be reached from up to
        // 2.01 blocks below within a squared 6.25 (2.5 blocks) from the eyes.
        if (isMiner() && tunnel.enabled() && tunnel.origin() != null
                && tunnel.step() < tunnel.depth()
                && target.equals(tunnel.landing(tunnel.step() + 1).above(2))) {
            return target.getY() <= position.y + 2.01
                    && position.add(0.0, getEyeHeight(), 0.0).distanceToSqr(
                    Vec3.atCenterOf(target)) <= 6.25;
        }
        // Blocks above the feet need to be within 1.01 of the feet's height and a squared 2.5 from
        // the eyes. Other blocks are measured from the feet; for example, stand (11,64,5) reaches
        // ore (10,64,5) at a squared 1.46.
        if (target.getY() > position.y + 0.5) {
            return target.getY() <= position.y + 1.01
                    && position.add(0.0, getEyeHeight(), 0.0).distanceToSqr(
                    Vec3.atCenterOf(target)) <= 2.5;
        }
        return position.distanceToSqr(Vec3.atCenterOf(target)) <= 2.5;
    }

    private static Vec3 miningWorkLocation(BlockPos ore, BlockPos stand) {
        // Shifts the stand centre 0.1 blocks away from the block per block of offset. Example: ore
        // (10,64,5) with stand (11,64,5) gives (11.6, 64, 5.5).
        return Vec3.atBottomCenterOf(stand).add(
                (stand.getX() - ore.getX()) * 0.1,
                0.0, (stand.getZ() - ore.getZ()) * 0.1);
    }

    private static boolean adjacentTreeWorkPosition(BlockPos root, BlockPos position) {
        // Same height and exactly one step along x or z from the root.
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
        // A miner may also settle from up to one block above the work point, when within one block
        // horizontally, which covers stair landings.
        boolean reachableStairLanding = isMiner()
                && descent > 0.25 && descent <= 1.01
                && horizontalError < 1.0
                && Math.abs(blockPosition().getX() - stand.getX())
                + Math.abs(blockPosition().getZ() - stand.getZ()) <= 1;
        // Close enough: steer straight onto the point. Otherwise it re-plans when the path ends or
        // once a second.
        if ((distanceToSqr(target) < 1.0 || reachableStairLanding)
                && safeWorkPosition(level, stand)) {
            CompanionArrival.steer(this, target, 0.6);
        } else if (getNavigation().isDone() || tickCount % 20 == 0) {
            // Miners use the plan's path or the stair approach and skip the extra path check;
            // other kinds use vanilla paths that must pass safeJobPath.
            Path plannedRoute = isMiner() ? miningPlan().enabled()
                    ? miningPlan().workPath(level, stand)
                    : MiningStairRoute.approach(level, this, stand)
                    : getNavigation().createPath(stand, 0);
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
        if (!level.hasChunkAt(position) || !level.hasChunkAt(position.below())
                || !level.hasChunkAt(position.above())) return false;
        // Needs loaded chunks for all three blocks, a sturdy top face below, no collision in the
        // two body blocks and no fluid; miners must also satisfy the orders' point check.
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
        // The target counts as seen when the ray misses or first hits the target itself.
        var hit = level.clip(new ClipContext(eye, Vec3.atCenterOf(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    private void harvest(ServerLevel server, Player player) {
        // Re-checks validity and permission at the moment of breaking, since either may have
        // changed during the swing.
        if (!validTarget(server, target) || !server.mayInteract(player, target)) { clearTarget(); return; }
        if (isMiner() && !MiningStairRoute.canMine(server, this, target, miningWorkPosition)) {
            if (miningPlan().enabled()) miningPlan().block(8);
            jobBrain.fail(server, target);
            getNavigation().stop();
            clearTarget();
            scanCooldown = 20;
            return;
        }
        BlockPos harvested = target;
        BlockState state = server.getBlockState(target);
        // The tool exists only to compute drops. Fortune is 3 with perk tier 5 choice 0, 1 with
        // tier 1 choice 0, plus 1 on gem ores with talent 18. Example: the tier 1 perk and talent
        // 18 on diamond ore give Fortune 2.
        ItemStack tool = new ItemStack(beaver ? Items.DIAMOND_AXE : Items.DIAMOND_PICKAXE);
        boolean ore = !beaver && MiningTarget.matches(state, 511);
        if (isMiner() && ore && (hasPerk(1, 0) || hasPerk(5, 0)
                || hasTalent(18) && gemOre(state)))
            tool.enchant(server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.FORTUNE), (hasPerk(5, 0) ? 3
                    : hasPerk(1, 0) ? 1 : 0) + (hasTalent(18) && gemOre(state) ? 1 : 0));
        List<ItemStack> drops = Block.getDrops(state, server, target, null, this, tool);
        // Quarry and mill perks rewrite the computed drops before the fit check, so the check sees
        // the final items.
        if (isMiner() && hasPerk(5, 1) && CompanionQuarryPerks.eligible(state))
            drops = CompanionQuarryPerks.bonusDrops(state, drops, true,
                    getRandom().nextInt(4) == 0);
        if (beaver && hasPerk(5, 0) && forestryPlanks)
            drops = CompanionForestryPerks.millDrops(drops, ForestryTarget.fromLog(state));
        // Try the drops on a copy of the cargo first; if they don't fit, go deliver instead of mining.
        SimpleContainer trial = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) trial.setItem(i, cargo.getItem(i).copy());
        for (ItemStack drop : drops) if (!trial.addItem(drop.copy()).isEmpty()) {
            delivering = true;
            if (isMiner()) miningContinuation.rememberTarget(target);
            clearTarget();
            return;
        }
        // The block is destroyed without vanilla drops; the computed drops go straight into cargo.
        boolean completed = server.destroyBlock(target, false, this);
        if (completed) {
            if (isMiner() && miningPlan().enabled()) miningPlan().mined(harvested);
            ItemStack minedDisplay = isMiner() ? drops.stream().filter(drop -> !drop.isEmpty())
                    .findFirst().map(drop -> drop.copyWithCount(1)).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            // XP is 8 per log for beavers and CompanionProgression.miningExperience for miners,
            // with +40 percent for ore under perk tier 4 choice 0 or +75 percent for quarry stone
            // under choice 1.
            awardJobExperience(beaver ? 8 : CompanionProgression.miningExperience(ore),
                    beaver ? 0 : hasPerk(4, 0) && ore ? 40
                            : hasPerk(4, 1) && CompanionQuarryPerks.eligible(state) ? 75 : 0);
            for (ItemStack drop : drops) cargo.addItem(drop);
            if (isMiner() && ore && !minedDisplay.isEmpty()) react(3);
            if (!beaver) entityData.set(GATHERING, isMiner() ? 28 : 18);
            if (isMiner() && !minedDisplay.isEmpty()) showWorkResult(11, minedDisplay);
            if (treeJob != null) treeJob.complete(target);
            if (isMiner()) {
                if (ore && hasTalent(17)) miningRhythm.record(target, state,
                        server.getGameTime());
                else miningRhythm.clear();
            }
            // Beavers pay 4. Miners pay WorkCycle.miningEnergy, less 2 on ore with talent 17 and
            // less the rank of talent 16 below home, but never under 1.
            spendJobEnergy(beaver ? 4 : Math.max(1, WorkCycle.miningEnergy(ore)
                    - (ore && hasTalent(17) ? 2 : 0) - (home != null
                    && harvested.getY() < home.getY() ? talentRank(16) : 0)));
            mood = WorkCycle.clamp(mood - 2);
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.8, getZ(), 3, 0.2, 0.2, 0.2, 0.01);
        }
        if (WorkCycle.mustRest(getEnergy())) recovering = true;
        if (completed && jobBrain.shouldDeliver() && !finishingTree()) delivering = true;
        // Miners deliver at 8 occupied slots, 9 with talent 4; other kinds at 3, unless a beaver
        // is still finishing a tree.
        if (occupiedSlots() >= (isMiner() ? hasTalent(4) ? 9 : 8 : 3) && !finishingTree()) delivering = true;
        boolean treeFinished = false;
        // A tree with logs left moves straight to the next one unless the beaver must rest or
        // deliver; an exhausted tree is finished and any cargo delivered.
        if (treeJob != null) {
            BlockPos next = treeJob.next(server);
            if (next == null) {
                treeFinished = completed;
                finishTreeJob(server, player);
            }
            if (next != null && !recovering && !delivering) {
                target = next;
                progress = 0;
                workActionDuration = 0;
                stuckTicks = 0;
                scanCooldown = 0;
                return;
            }
            delivering = occupiedSlots() > 0;
        }
        // Free mining queues the neighbouring blocks of the vein, then tries to continue on one at
        // once if not resting or delivering.
        if (completed && isMiner() && !miningPlan().enabled()) rememberVein(server, player, harvested, state);
        clearTarget();
        scanCooldown = isMiner() ? 0 : 20;
        // When a tree is finished with wood in cargo, the carry visual is turned into the
        // walk-home result 17.
        if (treeFinished && !recovering && !paused && getEnergy() > 0 && occupiedSlots() > 0) {
            refreshWoodVisual();
            if (workVisualAction() == 8) showWorkResult(17, workVisualItem());
        }
        if (completed && isMiner() && !miningPlan().enabled() && !recovering && !delivering)
            continueVein(server, player);
    }

    private void rememberVein(ServerLevel server, Player player, BlockPos mined,
                              BlockState state) {
        // The vein family is the first of the first nine mining types that matches the mined
        // block; blocks matching none are not followed.
        MiningTarget family = Arrays.stream(MiningTarget.values())
                .filter(type -> type.ordinal() < 9)
                .filter(type -> MiningTarget.matches(state, type.bit())).findFirst().orElse(null);
        if (family == null) return;
        miningContinuation.remember(mined, hasPerk(2, 0), candidate ->
                server.hasChunkAt(candidate) && validTarget(server, candidate)
                        && server.mayInteract(player, candidate)
                        && MiningTarget.matches(server.getBlockState(candidate), family.bit()));
    }

    private void continueVein(ServerLevel server, Player player) {
        // Tries at most two queued blocks, claiming the first one with a reachable stand.
        for (int i = 0; i < 2 && !miningContinuation.empty(); i++) {
            BlockPos candidate = miningContinuation.poll(position());
            if (!validTarget(server, candidate) || !server.mayInteract(player, candidate)
                    || !jobBrain.available(server, candidate)) continue;
            BlockPos work = findMiningWorkPosition(server, candidate);
            if (work != null && jobBrain.claim(server, candidate)) { target = candidate;
                miningWorkPosition = work; scanCooldown = 0; return; }
            if (miningApproaches.containsKey(candidate)) miningContinuation.rememberTarget(candidate);
            else jobBrain.fail(server, candidate);
        }
    }

    private void clearTarget() {
        // Releases the job claim and cancels secondary work, so every caller also stops any
        // secondary task in progress.
        jobBrain.release();
        if (secondary != null) secondary.cancel();
        target = null; miningSearch = null; forestrySearch = null; miningWorkPosition = null;
        progress = 0; workActionDuration = 0; stuckTicks = 0; entityData.set(WORKING, false);
        entityData.set(FLOOR_MINING, false); if (isMiner()) clearActiveWorkVisual();
        if (farm != null) farm.clear(); if (fishing != null) fishing.clear();
        if (ranger != null) ranger.clear();
    }

    public boolean acceptsFood(ItemStack food) {
        // The favourite food, or apples for a beaver with talent 4.
        return !food.isEmpty()
                && (food.is(favoriteFood()) || beaver && hasTalent(4) && food.is(Items.APPLE));
    }

    public Item favoriteFood() {
        return isFisher() ? Items.COD
                : isRanger() ? Items.SWEET_BERRIES
                : isFarmer() ? Items.CARROT : beaver ? Items.WHEAT : Items.BREAD;
    }

    public boolean canManage(Player player) {
        // Requires the owner, in the same level, within 8 blocks (a squared 64).
        return isAlive() && !isRemoved() && level() == player.level() && isOwnedBy(player)
                && player.distanceToSqr(this) <= 64;
    }

    public boolean feed(Player player, ItemStack food) {
        // Refused when energy and mood are both full, except for a fisher with talent 7 that is
        // hurt.
        if (!(level() instanceof ServerLevel server)
                || !canManage(player) || !acceptsFood(food) || food.isEmpty()
                || getEnergy() >= getMaxEnergy() && mood >= 100
                && !(isFisher() && hasTalent(7) && getHealth() < getMaxHealth())) return false;
        mood = WorkCycle.clamp(mood + 20);
        // Restores 10 energy, or 20 for a miner with talent 20 or a beaver with talent 4; a fisher
        // with talent 7 also heals 2 per rank.
        setEnergy(getEnergy() + (isMiner() && hasTalent(20)
                || beaver && hasTalent(4) ? 20 : 10));
        if (isFisher() && hasTalent(7)) heal(talentRank(7) * 2);
        food.consume(1, player);
        react(1);
        server.sendParticles(ParticleTypes.HEART, getX(), getY() + 1, getZ(), 3, 0.2, 0.1, 0.2, 0.01);
        return true;
    }

    public void openDetails(Player player) {
        if (level() instanceof ServerLevel && canManage(player))
            player.openMenu(new SimpleMenuProvider((id, inventory, unused)
                    -> new CompanionDetailsMenu(id, inventory, this), getDisplayName()));
    }

    public boolean packIntoCore(Player player) {
        // The order matters: cargo and supplies drop first, then the ticket is registered, then
        // the core is built with that ticket and handed over or dropped before removal.
        if (!(level() instanceof ServerLevel server) || !canManage(player)) return false;
        dropCargo(server);
        preparePackedCore(server);
        ItemStack packed = core();
        if (!player.addItem(packed)) spawnAtLocation(server, packed);
        discard();
        return true;
    }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Name tags pass through to vanilla handling; clients report success without acting.
        if (held.is(Items.NAME_TAG)) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (owner == null) { player.sendOverlayMessage(Component.literal(
                "Use a companion core on a bondstone to establish a home.")); return InteractionResult.SUCCESS; }
        if (!isOwnedBy(player)) { player.sendOverlayMessage(Component.literal(
                "This companion belongs to another player.")); return InteractionResult.SUCCESS; }
        // With an empty hand, sneaking packs the companion and a plain click opens details. Food
        // feeds; the whistle toggles pause and resume; any other item opens details.
        if (player.isShiftKeyDown() && held.isEmpty()) { packIntoCore(player); return InteractionResult.SUCCESS; }
        if (held.isEmpty()) { openDetails(player); return InteractionResult.SUCCESS; }
        if (acceptsFood(held)) feed(player, held);
        else if (!held.is(Deviations.DEVIATION_WHISTLE)) { openDetails(player); return InteractionResult.SUCCESS; }
        else if (paused) resumeWork();
        else recall();
        player.sendOverlayMessage(Component.literal(getName().getString() + " | Energy " + getEnergy()
                + "/" + getMaxEnergy() + " | Mood " + mood + "/100 | "
                + (paused ? "Paused" : delivering ? "Delivering" : isResting() ? "Recovering" : isWorking() ? "Working" : "Searching")
                + " | Carrying " + cargoCount()
                + " | Empty hand: details | Sneak + empty hand: pack up"));
        return InteractionResult.SUCCESS;
    }

    private void dropCargo(ServerLevel server) {
        // Drops every cargo stack at the companion's position; farmers also drop their supplies.
        for (ItemStack s : cargo.removeAllItems()) spawnAtLocation(server, s);
        if (farm != null) farm.dropSupplies(server);
    }

    private void preparePackedCore(ServerLevel server) {
        // A fresh ticket per pack or death; the roster records it only for bound companions.
        packingTicket = UUID.randomUUID();
        if (owner != null) CompanionRoster.get(server.getServer()).pack(this, packingTicket);
    }

    @Override protected void dropCustomDeathLoot(ServerLevel server, DamageSource source, boolean recentlyHit) {
        // Cargo drops as death loot alongside vanilla drops.
        super.dropCustomDeathLoot(server, source, recentlyHit);
        dropCargo(server);
    }

    @Override public void die(DamageSource source) {
        super.die(source);
        // The flag makes sure only one core is queued per companion. An unbound companion drops
        // its core on the spot; a bound one queues it for return to the owner's bondstone.
        if (level() instanceof ServerLevel server && (!isAlive() && !deathCoreReturned)) {
            deathCoreReturned = true;
            restSite.release();
            jobBrain.release();
            preparePackedCore(server);
            if (owner == null) { spawnAtLocation(server, core()); return; }
            CompanionCoreReturns.get(server.getServer()).enqueue(packingTicket, owner,
                    bondstoneHomeId, server, home, core());
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(owner);
            if (player != null) player.sendOverlayMessage(Component.literal(
                    "Companion core saved. It will return when your Bondstone has room."));
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Owner, home, bondstone id and bond are written as strings or codecs;
        // readAdditionalSaveData parses them leniently.
        if (owner != null) out.putString("DeviationOwner", owner.toString());
        out.putBoolean("DeathCoreReturned", deathCoreReturned);
        out.putString("CompanionBond", bondId().toString());
        if (home != null) out.store("DeviationHome", BlockPos.CODEC, home);
        if (bondstoneHomeId != null) out.putString("BondstoneHomeId", bondstoneHomeId.toString());
        out.putInt("Energy", getEnergy());
        out.putInt("Mood", mood);
        out.putBoolean("Paused", paused);
        out.putBoolean("Recovering", recovering);
        out.putBoolean("Delivering", delivering);
        // Written as 1, so readAdditionalSaveData skips its rest adjustment for this save.
        out.putInt("EnergyRestVersion", 1);
        out.putInt("EnergyRecoveryRemainder", energyRecoveryRemainder);
        out.putInt("CompanionOrder", order.id());
        if (order == CompanionOrder.STAY && orders.stayPosition() != null)
            out.store("StayPosition", Vec3.CODEC, orders.stayPosition());
        out.putInt("CompanionExperience", getExperience());
        out.putInt("TalentRevision", 10);
        out.putLong("TalentRanks", talentRanks());
        out.putInt("PerkChoices", perkChoices());
        out.putInt("PerkEnergyCredit", perkEnergyCredit);
        out.putInt("PerkXpRemainder", perkXpRemainder);
        if (isMiner()) { out.putInt("MiningRadius", miningRadius);
            out.putInt("MiningFilter", miningFilter);
            staircase.save(out.child("MiningStaircase"));
            tunnel.save(out.child("MiningTunnel")); }
        if (beaver) { out.putInt("ForestryRadius", forestryRadius);
            out.putInt("ForestryFilter", forestryFilter);
            out.putBoolean("ForestryReplant", forestryReplant);
            out.putBoolean("ForestryPlanks", forestryPlanks);
            out.putBoolean("ForestryBoneMeal", forestryBoneMeal); }
        if (farm != null) farm.save(out.child("Farming"));
        if (fishing != null) fishing.save(out.child("Fishing"));
        out.putInt("SecondaryMode", secondaryMode().id());
        secondary.save(out);
        companionUtility.save(out);
        // Miners save the queued vein so it can resume after a reload.
        if (isMiner()) out.store("MiningLedger", BlockPos.CODEC.listOf(), miningLedger());
        if (ranger != null) { ranger.patrol().save(out.child("RangerPatrol"));
            out.putInt("RangerMode", ranger.mode());
            out.putInt("RangerNetCooldown", ranger.netCooldown());
            out.putInt("RangerBeeJarCooldown", ranger.beeJarCooldown());
            out.putInt("RangerGuardCooldown", ranger.guardCooldown());
            out.putBoolean("RangerHighGround", ranger.highGroundEnabled());
            out.putBoolean("RangerVolley", ranger.volleyEnabled());
            out.putBoolean("RangerBeeJar", ranger.beeJarEnabled()); }
        cargo.storeAsItemList(out.list("Cargo", ItemStack.CODEC));
        // Only a tree job with logs left is saved.
        if (treeJob != null && !treeJob.isEmpty()) treeJob.save(out.child("TreeJob"));
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        deathCoreReturned = in.getBooleanOr("DeathCoreReturned", false);
        // Reactions and cleanup windows are never restored; they always start cleared.
        resetReactions(); saplingCleanupCenter = null; saplingCleanupUntil = 0L; orchardCleanupUntil = 0L; saplingCleanupJob = null;
        // Health is read before vanilla loading because LivingEntity.setHealth clamps to max
        // health, which lacks the level and talent bonus until progression is restored; it is
        // re-applied after.
        float savedHealth = in.getFloatOr("Health", getHealth());
        super.readAdditionalSaveData(in);
        restoreExperience(in.getIntOr("CompanionExperience", 0));
        restorePerks(in.getIntOr("PerkChoices", 0), in.getIntOr("PerkEnergyCredit", 0), in.getIntOr("PerkXpRemainder", 0));
        restoreTalents(CompanionTalents.savedRanks(kind, in.getLong("TalentRanks"), in.getIntOr("TalentRevision", 0), in.getIntOr("PerkChoices", 0), getCompanionLevel()));
        restoreTalentCredits(in.getIntOr("PerkEnergyCredit", 0), in.getIntOr("PerkXpRemainder", 0));
        setHealth(boundedHealth(savedHealth, 0f));
        // A missing or malformed owner string leaves the companion unbound.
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
        // Mining and forestry settings are read for every kind, but only miners load their
        // staircase and tunnel, and a loaded tunnel switches the staircase off.
        miningRadius = MiningTarget.sanitizeRadius(in.getIntOr("MiningRadius", 32));
        miningFilter = in.getIntOr("MiningFilter", 511) & MiningTarget.ALL_MASK;
        if (isMiner()) {
            staircase.load(in.childOrEmpty("MiningStaircase")); tunnel.load(in.childOrEmpty("MiningTunnel"));
            if (tunnel.enabled()) staircase.mode(false);
        }
        forestryRadius = ForestryTarget.sanitizeRadius(in.getIntOr("ForestryRadius", 16));
        forestryFilter = in.getIntOr("ForestryFilter", ForestryTarget.DEFAULT_MASK) & ForestryTarget.ALL_MASK;
        forestryReplant = in.getBooleanOr("ForestryReplant", true);
        forestryPlanks = in.getBooleanOr("ForestryPlanks", hasPerk(5, 0));
        forestryBoneMeal = in.getBooleanOr("ForestryBoneMeal", true);
        // Follow range is raised to at least 96 for every kind except the ranger.
        if (isMiner() || isFarmer() || isFisher() || beaver) getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(Math.max(96d, getAttribute(Attributes.FOLLOW_RANGE).getBaseValue()));
        if (farm != null) farm.load(in.childOrEmpty("Farming"));
        if (fishing != null) fishing.load(in.childOrEmpty("Fishing"));
        order = restoredOrder(in.getIntOr("CompanionOrder", legacyOrder(in.getIntOr("RangerMode", 0))));
        if (ranger != null && order != CompanionOrder.STAY) ranger.configure(order == CompanionOrder.FOLLOW ? 0 : 1);
        // The stay point is restored only under a STAY order.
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
        // Targets are not saved, so job state is cleared before secondary data loads; loading it
        // after clearTarget keeps the cancel from wiping it.
        clearTarget(); scanCooldown = 0;
        entityData.set(SECONDARY_MODE, SecondaryWorkMode.byId(in.getIntOr("SecondaryMode", 0)).id());
        secondary.load(in);
        companionUtility.load(in);
        miningContinuation.clear();
        // Up to 64 saved vein blocks are re-queued, keeping only those still within the mining
        // area.
        if (isMiner()) miningContinuation.restore(in.read("MiningLedger", BlockPos.CODEC.listOf()).orElse(List.of()), 64, this::ledgerInRange);
        treeJob = beaver ? TreeFellingJob.load(in.childOrEmpty("TreeJob")) : null;
        // A loaded tree job outside the current range or filter is dropped, and a beaver left
        // without a job but carrying cargo delivers it.
        if (treeJob != null && (!treeJob.withinHome(home, forestryRadius) || treeJob.type() == null || !treeJob.type().enabled(forestryFilter))) treeJob = null;
        if (beaver && treeJob == null && occupiedSlots() > 0) delivering = true;
    }
}

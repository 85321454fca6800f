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

/**
 * A player-owned companion worker whose job is given by its {@link CompanionKind}.
 */
public final class DeviationEntity extends PathfinderMob {
    private final CompanionSafety safety = new CompanionSafety(this);
    final CompanionEntranceTravel entranceTravel = new CompanionEntranceTravel(this);
    private static final Identifier LEVEL_HEALTH_MODIFIER = Deviations.id("companion_level_health");
    /**
     * Each accessor declared here needs a matching define call in defineSynchedData, or the
     * entity's synced data cannot be built; the order of the define calls does not have to follow
     * the declaration order.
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
    private static final EntityDataAccessor<Long> REACTION_STAMP =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> RANGER_MOVEMENT =
            SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BYTE);

    /**
     * Both values are game-time ticks: one is the cooldown shared by all reactions, the other
     * applies only to feeding.
     */
    private long reactionReadyAt;private long feedReactionReadyAt;

    private float woodCarry;
    private float woodCarryOld;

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
     * A value of -1 means no fishing phase is retained.
     */
    private float retainedFishingPhase = -1.0F;
    /** Duration paired with {@link #retainedFishingPhase}. */
    private int retainedFishingDuration;
    /**
     * A null owner means the companion is unowned; reactions are neither started nor kept while it
     * is null.
     */
    private UUID owner;
    private UUID bond;
    private UUID packingTicket;
    private boolean deathCoreReturned;
    private int arrivalTicks;
    private BlockPos home;
    private BlockPos target;
    private BlockPos miningWorkPosition;
    private TreeFellingJob treeJob;
    private BlockPos saplingCleanupCenter;
    private long saplingCleanupUntil;
    private long saplingCleanupNextScan;
    private long orchardCleanupUntil;private TreeFellingJob saplingCleanupJob;
    /**
     * The cargo holds 9 item stacks.
     */
    private final SimpleContainer cargo = new SimpleContainer(9);
    private int mood = 100;
    private int progress;
    private int stuckTicks;
    private int scanCooldown;
    private boolean forestryLocalSearch;
    private int energyRecoveryRemainder;
    private int perkEnergyCredit;
    private int perkXpRemainder;
    private int workActionDuration;
    private boolean paused;
    private boolean recovering;
    private boolean delivering;
    private boolean restUnloadTrip;private int miningRadius = 32;
    /**
     * 511 sets the low nine bits of the filter.
     */
    private int miningFilter = 511;private final MiningStaircase staircase = new MiningStaircase(this);public MiningStaircase staircase() { return staircase; }

    private final MiningTunnel tunnel = new MiningTunnel(this);
    private MiningSearch miningSearch;
    private int miningSearchPhase;
    public MiningTunnel tunnel() { return tunnel; }
    /**
     * The tunnel takes priority whenever it is enabled and is returned through the staircase type,
     * so callers see one plan type.
     */
    public MiningStaircase miningPlan() { return tunnel.enabled() ? tunnel : staircase; }

    /** Mode 1 enables the staircase, mode 2 the tunnel (which also resets the secondary mode). */
    public void configureMiningMode(int mode) {
        // Non-miners ignore the call. Any mode other than 1 or 2 turns off both the staircase and
        // the tunnel.
        if (!isMiner()) return;
        configureStaircase(mode == 1);
        tunnel.mode(mode == 2);
        // Only the tunnel mode forces the secondary mode back to primary; mode 1 leaves it
        // unchanged.
        if (mode == 2) entityData.set(SECONDARY_MODE, SecondaryWorkMode.PRIMARY.id());
    }

    private final MiningContinuation miningContinuation = new MiningContinuation();private final LinkedHashMap<BlockPos, Integer> miningApproaches = new LinkedHashMap<>();private int forestryRadius = 16;private int forestryFilter = ForestryTarget.DEFAULT_MASK;private boolean forestryReplant = true;private boolean forestryPlanks;private boolean forestryBoneMeal = true;private MiningSearch forestrySearch;private CompanionOrder order = CompanionOrder.WORK;
    private final CompanionOrders orders;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;
    /** Campfire pose blend, interpolated for rendering. */
    private float campfireBlend, campfireBlendOld;
    /** Last campfire position, used for visuals once the synced one is cleared. */
    private BlockPos retainedCampfire;
    private final CompanionRestSite restSite = new CompanionRestSite(this);
    /**
     * A paused or recovering companion needs a rest site; a working one does not.
     */
    public boolean needsRestSite() { return paused || recovering; }
    /**
     * This is always false on the client, because only a server level can check the rest site.
     */
    private boolean canRestHere() { return level() instanceof ServerLevel server && restSite.ready(server); }

    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    public CompanionJobBrain jobBrain() { return jobBrain; }
    /** Safety gates from the orders, used by the job brain. */
    Vec3 jobGroundPoint(ServerLevel level, BlockPos pos) {
        Vec3 p = orders.groundPoint(level, pos);
        // Returns null when no ground point exists or when the orders reject the point as unsafe.
        return p != null && orders.safePoint(level, p) ? p : null;
    }
    /**
     * A null or unreachable path is never treated as a safe job path.
     */
    boolean safeJobPath(ServerLevel level, Path path) { return path != null && path.canReach() && orders.safePath(level, path); }
    public boolean waitingAtEntrance() { return entranceTravel.status() == 28 || entranceTravel.status() == 30; }
    private float rangerAim, rangerAimOld;
    private float rangerRest, rangerRestOld, rangerStrafe, rangerStrafeOld;
    private float workBlend, workBlendOld;
    private float plantingBlend, plantingBlendOld;
    private float workTime, workTimeOld;
    private boolean retainedMiningFloor;
    private int rangerReleaseTicks;
    private int personalityCooldown;
    /**
     * A value of -1 means the personality clock is not running.
     */
    private float personalityClock = -1.0F;
    private float personalityClockOld = -1.0F;
    private float personalityBlend, personalityBlendOld;
    private int personalityObservedRemaining;
    private boolean restingFacingHeld;
    private float restingYaw;
    private float restingBodyYaw;
    private float restingHeadYaw;
    private float restingPitch;
    private UUID bondstoneHomeId;
    private boolean awaitingBondstone;
    private boolean carriedBondstone;

    /**
     * Per-kind helpers are created only for the matching kind, so ranger, farm, fishing and
     * fishingAnimationClock stay null for every other kind and must be null-checked.
     */
    public DeviationEntity(EntityType<? extends DeviationEntity> type, Level level, CompanionKind kind) {
        super(type, level);
        this.kind = kind;
        beaver = kind == CompanionKind.BEAVER;
        ranger = kind == CompanionKind.RANGER ? new RangerWork(this) : null;
        if (kind == CompanionKind.RANGER) moveControl = new RangerMoveControl(this);
        farm = kind == CompanionKind.FARMER ? new FarmingWork(this) : null;
        // This keeps the companion from despawning like an ordinary mob.
        setPersistenceRequired();
        fishing = kind == CompanionKind.FISHER ? new FishingWork(this) : null;
        fishingAnimationClock = kind == CompanionKind.FISHER ? new FishingAnimationClock() : null;
        // Unlike the fishing clock, the work visual clock exists for every kind.
        workVisualClock = new FishingAnimationClock();
        orders = new CompanionOrders(this);
        campfire = new CampfireGathering(this);
        secondary = new SecondaryWork(this);
        // Holds the head still while resting.
        lookControl = new LookControl(this) {
            @Override
            public void tick() {
                // Resetting lookAtCooldown while resting drops any pending look target, so the
                // head does not turn toward an old target after resting ends.
                if (DeviationEntity.this.isAlive() && DeviationEntity.this.isResting()) {
                    lookAtCooldown = 0;
                    return;
                }
                super.tick();
            }
        };
        personalityCooldown = CompanionPersonality.cooldown(random);
        // This lets navigation plan paths to targets below the surface.
        if (getNavigation() instanceof GroundPathNavigation ground) ground.setCanPathToTargetsBelowSurface(true);
    }

    public static AttributeSupplier.Builder attributes() {
        // A step height of 1.0 lets the companion walk up full blocks without jumping.
        return createMobAttributes().add(Attributes.MAX_HEALTH, 24.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0).add(Attributes.STEP_HEIGHT, 1.0);
    }

    /** Idle look goals only run while the companion is not busy. */
    @Override
    protected void registerGoals() {
        // Floating has the highest priority, so the companion keeps swimming even while a look
        // goal would run.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 5.0F) {
            @Override
            public boolean canUse() {
                // This idle condition is repeated in all four look-goal checks and must be kept
                // the same in each; any job, rest, safety, campfire or target state blocks idle
                // looking.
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
        super.defineSynchedData(b);
        // Energy starts full at 100; every other synced value starts at zero, false or empty.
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
     * Both sides read this from the synced stamp and the current game time, so the client needs no
     * separate reaction state.
     */
    public int reactionType() { return CompanionReactions.type(entityData.get(REACTION_STAMP), level().getGameTime()); }
    public float reactionTime(float partialTick) { return CompanionReactions.time(entityData.get(REACTION_STAMP), level().getGameTime(), partialTick); }
    /** Starts a reaction; feeding (type 1) has its own cooldown on top of the shared one. */
    public void react(int type) {
        // Feeding (type 1) checks only its own cooldown, so it can start while another reaction's
        // shared cooldown is still running; every accepted reaction then pushes the shared
        // cooldown 100 ticks out. For example, a type 2 reaction at tick 1000 blocks other
        // non-feed types until 1100, but a feed at 1050 is accepted and moves both cooldowns to
        // 1150.
        if (!(level() instanceof ServerLevel server) || !(isAlive() && !isRemoved() && !isNoAi() && owner != null)
                || !CompanionReactions.valid(type)) return;
        long now = server.getGameTime();
        if (type == 1) {
            if (now < feedReactionReadyAt) return;
            feedReactionReadyAt = now + 100L;
        } else if (now < reactionReadyAt) return;
        reactionReadyAt = now + 100L;
        entityData.set(REACTION_STAMP, CompanionReactions.stamp(now, type));
    }
    /**
     * Clears the synced stamp and both cooldowns, so the next reaction of any type can start at
     * once.
     */
    private void resetReactions() { entityData.set(REACTION_STAMP, 0L); feedReactionReadyAt = reactionReadyAt = 0L; }
    /** Clears the synced stamp once the reaction is over or the companion can no longer react. */
    private void tickReactions() {
        long stamp = entityData.get(REACTION_STAMP);
        // A reaction type of 0 means the stamp has run out, so the stamp is cleared once it
        // expires and also as soon as the companion dies, is removed, loses its AI or loses its
        // owner.
        if (stamp != 0L && (!isAlive() || isRemoved() || isNoAi() || owner == null
                || CompanionReactions.type(stamp, level().getGameTime()) == 0)) entityData.set(REACTION_STAMP, 0L);
    }

    public boolean isAtCampfire() { return entityData.get(CAMPFIRE).isPresent(); }
    public BlockPos campfirePosition() { return entityData.get(CAMPFIRE).orElse(null); }
    /**
     * This falls back to the retained position once the synced campfire is cleared, so visuals can
     * finish after the companion leaves its seat.
     */
    public BlockPos campfireVisualPosition() { return campfirePosition() != null ? campfirePosition() : retainedCampfire; }
    public BlockPos campfireSeat() { return campfire.seat(); }
    public float campfireBlend(float partial) { return Mth.lerp(partial, campfireBlendOld, campfireBlend); }
    /**
     * Standing up clears the synced campfire, which makes isAtCampfire false.
     */
    void campfirePose(boolean seated, BlockPos fire) { entityData.set(CAMPFIRE, seated ? Optional.of(fire) : Optional.empty()); }
    boolean walkToCampfireSeat(ServerLevel level, BlockPos seat) { return orders.walkToCampfireSeat(level, seat); }
    boolean safeCampfireSeat(ServerLevel level, BlockPos seat) { return orders.safeCampfireSeat(level, seat); }

    public boolean isRanger() { return kind == CompanionKind.RANGER; }
    public RangerWork ranger() { return ranger; }
    public boolean isPaused() { return paused; }
    /**
     * Returns null when the companion has no owner or when the owner is not in this level.
     */
    public Player ownerPlayer() { return owner == null ? null : level().getPlayerByUUID(owner); }
    /**
     * Movement values are sent as a byte and must fit in -128 to 127.
     */
    void rangerMovement(int movement) { entityData.set(RANGER_MOVEMENT, (byte) movement); }
    public int rangerMovement() { return entityData.get(RANGER_MOVEMENT); }
    public float rangerStrafe(float partialTick) { return Mth.lerp(partialTick, rangerStrafeOld, rangerStrafe); }
    public int bowDrawTicks() { return entityData.get(BOW_DRAW); }
    /**
     * The duration is written before the draw ticks, and it is 0 whenever the bow is not drawn or
     * the companion is not a ranger.
     */
    void rangerPose(int draw) {
        entityData.set(BOW_DRAW_DURATION, draw > 0 && ranger != null ? ranger.drawDuration() : 0);
        entityData.set(BOW_DRAW, draw);
        entityData.set(WORKING, draw > 0);
    }
    /**
     * The result is clamped to at least 1, so callers can divide by it even while the synced
     * duration is 0.
     */
    public int bowDrawDuration() { return Math.max(1, entityData.get(BOW_DRAW_DURATION)); }
    /**
     * The base draw time is 24 ticks, scaled by the companion's work-speed talent bonus for its
     * kind.
     */
    public int rangerDrawDuration() { return CompanionPerks.scaledTicks(24, CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.WORK_SPEED)); }
    /**
     * The base shot cooldown is 20 ticks, scaled by the same work-speed bonus as the draw time.
     */
    public int rangerShotCooldown() { return CompanionPerks.scaledTicks(20, CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.WORK_SPEED)); }

}

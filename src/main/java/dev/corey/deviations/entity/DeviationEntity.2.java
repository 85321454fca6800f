package dev.corey.deviations.entity;
import dev.corey.deviations.menu.CompanionPerksMenu;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DeviationEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> EXPERIENCE = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ENERGY = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WORKING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RESTING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLOOR_MINING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PLANTING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> PERSONALITY_TICKS = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FISHING_TICKS = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FISHING_DURATION = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> FISHING_CATCH_KIND = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<BlockPos>> FISHING_WATER = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> TALENTS_LO = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TALENTS_HI = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_TICKS = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_DURATION = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> WORK_VISUAL_ITEM = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> WOOD_BUNDLE_COUNT = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> WATERING_TARGET = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> PLANTING_TARGET = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> FARM_PACK = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);

    private float woodCarry, woodCarryOld;
    private final FishingAnimationClock workVisualClock;
    private final boolean beaver;
    private final CompanionKind kind;
    private final FarmingWork farm;
    private final FishingWork fishing;
    private final FishingAnimationClock fishingAnimationClock;
    /**
     * A value of -1 means no phase is retained.
     */
    private float retainedFishingPhase = -1;
    private int retainedFishingDuration;
    private UUID owner;
    private final SimpleContainer cargo = new SimpleContainer(9);
    private int mood = 100;
    private int energyRecoveryRemainder;
    private boolean recovering;
    private float rangerAim, rangerAimOld;
    private float rangerRest, rangerRestOld;
    private float workBlend, workBlendOld;
    private float plantingBlend, plantingBlendOld;
    private float workTime, workTimeOld;
    private boolean retainedMiningFloor;
    private int rangerReleaseTicks;
    /**
     * A value of -1 means the client clock is not running.
     */
    private float personalityClock = -1, personalityClockOld = -1;
    private float personalityBlend, personalityBlendOld;

    public int rangerShotEnergyCost() {
        int saving = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING);
        // This is a ceiling division, so any part of a point still costs a whole point. A saving
        // of 0 costs 3, 25 costs (225 + 99) / 100 = 3, 50 costs 2, and 100 costs 0.
        return (3 * (100 - saving) + 99) / 100;
    }

    void finishRangerBeeJar() {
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
        // Event 4 tells clients to start the ranger release animation.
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
        // Progress runs from 0 to 1 over the 8-tick release that starts in handleEntityEvent. It
        // is 0 at 8 ticks with no partial tick, and -1 means no release is playing.
        return rangerReleaseTicks > 0 ? (8 - rangerReleaseTicks + partialTick) / 8.0f : -1.0f;
    }

    public int personalityTicks() {
        return entityData.get(PERSONALITY_TICKS);
    }

    public float personalityTime(float partialTick) {
        int remaining = personalityTicks();
        // While the client is still blending, its own clock drives the animation, so it keeps
        // playing after the synced ticks reach zero.
        if (level().isClientSide() && personalityClock >= 0 && (personalityBlend > 0 || personalityBlendOld > 0)) {
            return Mth.lerp(partialTick, personalityClockOld, personalityClock);
        }
        if (remaining <= 0) {
            return -1;
        }
        // The animation runs 72 ticks and counts up as the synced ticks count down. At 72 ticks
        // remaining the time is 0, and at 1 remaining it is 71 plus the partial tick.
        return 72 - remaining + partialTick;
    }

    public float personalityAmount(float partialTick) {
        // The server has no blend state, so it reports either full or none.
        return level().isClientSide() ? Mth.lerp(partialTick, personalityBlendOld, personalityBlend) : personalityTicks() > 0 ? 1 : 0;
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Event 4 is handled here only for rangers. Every other kind passes it to the superclass.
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
        // The value is clamped to 0..5 before the cast, so it always fits the byte.
        entityData.set(FISHING_CATCH_KIND, (byte) Math.clamp(kind, 0, 5));
    }

    public BlockPos fishingWater() {
        return entityData.get(FISHING_WATER).orElse(null);
    }

    public float fishingPhase(float partialTick) {
        if (level().isClientSide() && fishingAnimationClock != null) {
            return fishingAnimationClock.phase(getFishingTicks(), getFishingDuration(), fishingWater(), partialTick);
        }
        // The phase is the fraction of the duration, capped at 1, and it is -1 when the companion
        // is not fishing. For example, 30 ticks of 60 gives 0.5.
        return getFishingTicks() > 0 && getFishingDuration() > 0
                ? Math.min(1, (getFishingTicks() + partialTick) / getFishingDuration())
                : -1;
    }

    public float fishingPosePhase(float partialTick) {
        // This getter updates the retained phase and duration as a side effect.
        // fishingPoseDuration relies on those values, so it should be read after this call.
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
        // Negative values are stored as 0, and a null water position clears the synced position.
        entityData.set(FISHING_TICKS, Math.max(0, ticks));
        entityData.set(FISHING_DURATION, Math.max(0, duration));
        entityData.set(FISHING_WATER, java.util.Optional.ofNullable(water));
        entityData.set(WORKING, ticks > 0);
        // Stopping resets the catch kind. Starting clears any work visual, which also zeroes the
        // wood bundle count.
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
        if (!isFarmer()) {
            return;
        }
        int[] counts = new int[5];
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            // Every listed seed type shares group 4. Items outside these groups are ignored.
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
            // The shift is by group * 2, so group g sits in bits 2g and 2g+1, and the five groups
            // fill the low 10 bits. For example, 9 wheat gives (9 + 7) / 8 = 2, 1 carrot gives 1,
            // and 40 seeds are capped at 3.
            packed |= Math.min(3, (counts[group] + 7) / 8) << group * 2;
        }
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
        if (isFarmer()) {
            entityData.set(WATERING_TARGET, Optional.ofNullable(target));
        }
    }

    public BlockPos plantingTarget() {
        return entityData.get(PLANTING_TARGET).orElse(null);
    }

    void farmPlantingTarget(BlockPos target) {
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
        return workVisualClock == null ? -1 : workVisualClock.phase(entityData.get(WORK_VISUAL_TICKS), entityData.get(WORK_VISUAL_DURATION),
                Integer.valueOf(workVisualAction()), partial);
    }

    void workVisual(int action, int ticks, int duration, ItemStack item) {
        // Only action 13 keeps the watering target, and only action 1 keeps the planting target.
        // Any other action clears them, and the setters change nothing for non-farmers.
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
        // The item is synced again only when it changes between empty and filled, or when its item
        // or components change. It is stored with a count of 1, so a change in count alone never
        // resyncs it.
        if (previous.isEmpty() != item.isEmpty()
                || !item.isEmpty() && !ItemStack.isSameItemSameComponents(previous, item)) {
            entityData.set(WORK_VISUAL_ITEM, item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
        }
    }

    void showWorkResult(int action, ItemStack item) {
        // Action 5 is checked with isFarmer before its plain case, so farmers get 30 ticks and
        // others get 12. Actions not listed get 8 ticks, and every result starts at tick 1.
        workVisual(action, 1, action == 15 ? 28 : action == 5 && isFarmer() ? 30 : action == 17 ? 36
                : action == 9 || action == 12 ? 16 : action == 11 ? 28 : action == 4 ? 40 : action == 5 ? 12 : 8, item);
    }

    private void clearWorkVisual() {
        workVisual(0, 0, 0, ItemStack.EMPTY);
        entityData.set(WOOD_BUNDLE_COUNT, 0);
    }

    void clearActiveWorkVisual() {
        // Result visuals are left to run out in tickWorkVisual.
        if (!WorkVisual.result(workVisualAction())) {
            clearWorkVisual();
        }
    }

    private void tickWorkVisual() {
        // Only result visuals advance here. Other visuals keep whatever ticks they were given.
        if (!WorkVisual.result(workVisualAction())) {
            return;
        }
        int ticks = entityData.get(WORK_VISUAL_TICKS) + 1;
        // A result stays visible from tick 1 through its duration, for example ticks 1 to 8 for a
        // duration of 8. It also ends early when the companion rests, reaches the campfire or
        // dies.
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
        // The floor pose is kept while the work blend fades, even after floor mining has stopped.
        return isFloorMining() || retainedMiningFloor && (workBlend > 0 || workBlendOld > 0);
    }

    public int getGatheringTicks() {
        return entityData.get(GATHERING);
    }

    public int getEnergy() {
        return entityData.get(ENERGY);
    }

    public int getMaxEnergy() {
        return CompanionTalents.maxEnergy(kind, talentRanks(), getCompanionLevel());
    }

    private void setEnergy(int energy) {
        entityData.set(ENERGY, WorkCycle.clampEnergy(energy, getMaxEnergy()));
        if (getEnergy() >= getMaxEnergy()) {
            energyRecoveryRemainder = 0;
        }
    }

    private void restoreEnergy(int energy, int remainder) {
        setEnergy(energy);
        // The remainder holds hundredths of an energy point, so it is kept in 0..99, and it is
        // zeroed when energy is full.
        energyRecoveryRemainder = getEnergy() >= getMaxEnergy() ? 0 : Math.clamp(remainder, 0, 99);
    }

    private void recoverEnergy(boolean comfortable) {
        int recovery = CompanionTalents.recoveryUnits(kind, talentRanks(), getCompanionLevel(), comfortable);
        // Recovery is counted in hundredths of an energy point. For example, a remainder of 70
        // plus 45 units gives +1 energy and a remainder of 15.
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
        return CompanionProgression.level(getExperience());
    }

    public int workDuration(int baseTicks) {
        return CompanionTalents.workTicks(baseTicks, kind, talentRanks(), getCompanionLevel());
    }

    public double arrowDamage() {
        // The base of 2.2 is scaled by a percentage bonus. For example, a bonus of 50 gives 3.3.
        return 2.2 * (100 + CompanionTalents.arrowBonus(talentRanks(), getCompanionLevel())) / 100.0;
    }

    public long talentRanks() {
        // The low word goes through toUnsignedLong so that its sign bit does not fill the upper 32
        // bits. For example, a low word of -1 gives 0x00000000FFFFFFFF rather than all ones, and
        // the high word is then ORed in above it.
        return Integer.toUnsignedLong(entityData.get(TALENTS_LO)) | ((long) entityData.get(TALENTS_HI) << 32);
    }

    private void setTalentRanks(long ranks) {
        entityData.set(TALENTS_LO, (int) ranks);
        // An unsigned shift moves the upper half down into an int. The cast in the line above
        // keeps only the low 32 bits, so talentRanks rebuilds the same long.
        entityData.set(TALENTS_HI, (int) (ranks >>> 32));
    }

    public int talentRank(int node) {
        return CompanionTalents.rank(talentRanks(), node);
    }

    public boolean hasTalent(int node) {
        return talentRank(node) > 0;
    }

    public int perkChoices() {
        return CompanionTalents.legacyProjection(kind, talentRanks());
    }

    public boolean hasPerk(int tier, int option) {
        return CompanionTalents.hasLegacy(kind, talentRanks(), tier, option);
    }

    public int availablePerks() {
        return CompanionTalents.available(talentRanks(), getCompanionLevel());
    }

    public boolean learnTalent(Player player, int node) {
        // Learning happens only on the server, for a player who canManage, and when canLearn
        // allows it. Attributes are reapplied right after the ranks change.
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
        if (level() instanceof ServerLevel && canManage(player)) {
            setTalentRanks(0);
            miningRhythm.clear();
            entityData.set(PERK_CHOICES, 0);
            perkXpRemainder = 0;
            perkEnergyCredit = 0;
            // Talent ranks are cleared before this call, so setting energy to itself clamps it to
            // the new, possibly lower, maximum. It also drops the recovery remainder when energy
            // is full.
            setEnergy(getEnergy());
            applyProgressionAttributes();
            clearTarget();
            return true;
        }
        return false;
    }

    public boolean choosePerk(Player player, int tier, int choice) {
        // The bounds are checked here, before legacyNode is looked up: tier 0..5 and choice 0..1.
        return tier >= 0 && tier < 6 && choice >= 0 && choice < 2
                && learnTalent(player, CompanionTalents.legacyNode(kind, tier, choice));
    }

    private void restoreTalents(long ranks) {
        // Ranks read from saved data go through sanitize for the current level before they are
        // synced.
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
        entityData.set(PERK_CHOICES, CompanionPerks.sanitize(choices, getCompanionLevel()));
        // Talents are restored before the two credits are checked, because those checks read
        // talentRanks(). A credit is kept, capped at 0..99, only when a talent that uses it is
        // present.
        restoreTalents(CompanionTalents.revise(kind, CompanionTalents.migrate(kind, choices, getCompanionLevel()), 0));
        perkEnergyCredit = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.ENERGY_SAVING) > 0
                ? Math.clamp(energyCredit, 0, 99)
                : 0;
        perkXpRemainder = CompanionTalents.bonus(kind, talentRanks(), CompanionPerks.Effect.JOB_XP) > 0
                || (isMiner() && (hasPerk(4, 0) || hasPerk(4, 1))) ? Math.clamp(xpRemainder, 0, 99) : 0;
    }
}

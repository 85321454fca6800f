package dev.corey.deviations.entity;
import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    private static final EntityDataAccessor<Boolean> WORKING = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PLANTING = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> PERSONALITY_TICKS = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WOOD_BUNDLE_COUNT = SynchedEntityData.defineId(DeviationEntity.class,
            EntityDataSerializers.INT);
    private final RangerWork ranger;
    private final boolean beaver;
    private final CompanionKind kind;
    private final FarmingWork farm;
    private final FishingWork fishing;
    private int arrivalTicks;
    private BlockPos home;
    private BlockPos target;
    private TreeFellingJob treeJob;
    private final SimpleContainer cargo = new SimpleContainer(9);
    private int mood = 100;
    private boolean forestryLocalSearch;
    private boolean paused;
    private boolean recovering;
    private boolean delivering;
    private int miningRadius = 32;
    private MiningSearch miningSearch;
    private final MiningContinuation miningContinuation = new MiningContinuation();
    private int forestryRadius = 16;
    private int forestryFilter = ForestryTarget.DEFAULT_MASK;
    private MiningSearch forestrySearch;
    private CompanionOrder order = CompanionOrder.WORK;
    private final CampfireGathering campfire;
    private final SecondaryWork secondary;
    private final CompanionRestSite restSite = new CompanionRestSite(this);

    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    private int personalityCooldown;

    private final CompanionSafety safety = new CompanionSafety(this);

    private boolean personalityEligible() {
        if (safety.active()) return false;
        if (this.isFarmer() && (this.workVisualAction() == 5 || this.workVisualAction() == 15)) return false;
        if (this.isMiner() && (this.workVisualAction() == 11 || this.workVisualAction() == 12)) return false;
        if (this.beaver && (this.workVisualAction() == 8 || this.workVisualAction() == 9 || this.workVisualAction() == 17)) return false;
        // Movement is measured against the previous tick's position (xo, zo) as well as the
        // velocity. 4.0E-6 is a squared distance, so the limit is 0.002 blocks per tick.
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
        // Any tick that fails eligibility ends a run in progress at once. An idle companion that
        // is not in a run just stops its cooldown countdown.
        if (!this.personalityEligible()) { this.cancelPersonality(); return; }
        int remaining = this.personalityTicks();
        if (remaining > 0) {
            // elapsed counts up from 1 while remaining counts down: remaining 72 gives elapsed 1,
            // and remaining 1 gives elapsed 72, the last tick of the run.
            int elapsed = 72 - remaining + 1;
            this.entityData.set(PERSONALITY_TICKS, remaining - 1);
            CompanionPersonality.effectsAt(this, elapsed);
            CompanionPersonality.soundAt(this, elapsed);
            // The cooldown is rerolled only on the final tick. Until it runs out, the else branch
            // below counts it down, and at zero or below a new 72-tick run starts.
            if (remaining == 1) this.personalityCooldown = CompanionPersonality.cooldown(this.random);
        } else if (--this.personalityCooldown <= 0) this.entityData.set(PERSONALITY_TICKS, 72);
    }

    private void cancelPersonality() {
        // With no run active, the cooldown is left as it is, so repeated cancels do not keep
        // pushing the next run back.
        if (this.personalityTicks() == 0) return;
        this.entityData.set(PERSONALITY_TICKS, 0);
        this.personalityCooldown = CompanionPersonality.cooldown(this.random);
    }

    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        if (this.isMiner() && this.hasTalent(7) && this.order == CompanionOrder.WORK && source.is(DamageTypes.FALL)) {
            // Rank r scales damage by 1 - 0.25r. Rank 2 halves fall damage. Reductions from
            // separate blocks below multiply together rather than add.
            amount *= 1.0F - this.talentRank(7) * 0.25F;
        }
        if (this.beaver && this.hasTalent(7) && this.order == CompanionOrder.WORK && source.is(DamageTypeTags.IS_PROJECTILE)) {
            amount *= 1.0F - this.talentRank(7) * 0.25F;
        }
        if (this.beaver && this.hasTalent(16) && this.order == CompanionOrder.WORK && source.getEntity() instanceof LivingEntity
                && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
                    || source.is(DamageTypes.PLAYER_ATTACK))) {
            // Rank 3 gives 1 - 0.3 = 0.7 of the damage, but only for melee-style damage with a
            // living source.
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
        // The companion's activities are cancelled only when damage actually landed, so blocked or
        // zero hits leave them running.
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

    private static boolean gemOre(BlockState state) {
        return state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE);
    }

    private int occupiedSlots() {
        // This counts non-empty slots out of 9, while cargoCount counts items.
        int n = 0; for (int i = 0; i < this.cargo.getContainerSize(); i++) if (!this.cargo.getItem(i).isEmpty()) n++;
        return n;
    }

    void farmPose(boolean working, boolean planting) {
        this.entityData.set(WORKING, working); this.entityData.set(PLANTING, planting);
        if (!working) this.clearActiveWorkVisual();
    }
    void walkHome() { this.navigateHome(); }
    void deliverFarmCargo() { if (this.cargoCount() > 0) this.delivering = true; }
    boolean canCarryFarmDrops(List<ItemStack> drops) {
        // The dry run fills copies so the real cargo is untouched. All drops must fit together,
        // not just each one alone.
        SimpleContainer trial = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) trial.setItem(i, this.cargo.getItem(i).copy());
        // addItem returns what did not fit. Any leftover means this set of drops cannot be
        // carried.
        for (ItemStack drop : drops) if (!trial.addItem(drop.copy()).isEmpty()) return false;
        return true;
    }
    void addFarmDrops(List<ItemStack> drops) {
        // The remainder from addItem is not kept here, so canCarryFarmDrops is the check that all
        // of the drops fit.
        for (ItemStack drop : drops) if (!drop.isEmpty()) this.cargo.addItem(drop);
    }
    void finishFarmAction(int cost) {
        this.spendJobEnergy(cost); this.mood = WorkCycle.clamp(this.mood - 1); this.entityData.set(GATHERING, 8);
        if (WorkCycle.mustRest(this.getEnergy())) this.recovering = true;
        // The 24 is a total item count across all stacks, not a number of slots.
        if (this.cargoCount() >= 24) this.delivering = true;
    }

    public int cargoCount() {
        int n = 0; for (int i = 0; i < this.cargo.getContainerSize(); i++) n += this.cargo.getItem(i).getCount(); return n;
    }
    public boolean returningCargo() { return this.delivering && this.cargoCount() > 0; }

    private final CompanionUtility companionUtility = new CompanionUtility(this);

    private List<BlockPos> miningLedger() {
        ArrayList<BlockPos> hints = new ArrayList<>();
        // The current target comes first. Then up to 64 continuation positions are added, with
        // duplicates skipped. The returned list cannot be modified.
        if (this.target != null && this.ledgerInRange(this.target)) hints.add(this.target.immutable());
        for (BlockPos pos : this.miningContinuation.snapshot(64))
            if (this.ledgerInRange(pos) && !hints.contains(pos) && hints.size() < 64) hints.add(pos);
        return List.copyOf(hints);
    }

    private boolean ledgerInRange(BlockPos pos) {
        // Math is done in long so squaring large coordinate offsets cannot overflow int. The
        // allowed area is a horizontal disc of miningRadius around home, from miningRadius below
        // home to 5 above it. With radius 32, an offset of (20, 25) gives 400 + 625 = 1025 > 1024,
        // so it is out.
        if (this.home == null || this.level().isOutsideBuildHeight(pos)) return false;
        long dx = (long) pos.getX() - this.home.getX();
        long dz = (long) pos.getZ() - this.home.getZ();
        long dy = (long) pos.getY() - this.home.getY();
        return Math.abs(dx) <= this.miningRadius && Math.abs(dz) <= this.miningRadius
                && dx * dx + dz * dz <= (long) this.miningRadius * this.miningRadius
                && dy >= -this.miningRadius && dy <= 5L;
    }

    private int miningSpeedBonus(BlockPos pos, BlockState state) {
        boolean ore = MiningTarget.matches(state, 511);
        boolean stone = CompanionQuarryPerks.eligible(state);
        // Bonuses add up. For a stone block below home with both level-3 perks, that is 35 + 35 +
        // 20 with perk (4,1). Ore adds 5 per talent rank, plus 15 with perk (4,0).
        return (this.hasPerk(3, 0) && this.home != null && pos.getY() < this.home.getY() ? 35 : 0)
                + (this.hasPerk(3, 1) && stone ? 35 : 0)
                + (ore ? this.talentRank(CompanionTalents.legacyNode(this.kind, 1, 0)) * 5 + (this.hasPerk(4, 0) ? 15 : 0) : 0)
                + (stone && this.hasPerk(4, 1) ? 20 : 0);
    }

    private void navigateHome() {
        // The order matters: rest site, then idle spot for a miner, then the fishing route. Each
        // one returns once it takes over. Only after those is home itself needed.
        if (this.needsRestSite()) {
            if (this.level() instanceof ServerLevel restingLevel && this.restSite.navigate(
                    restingLevel, this.isFisher() ? this.fishingReturnSpeed() : this.forestryReturnSpeed())) return;
        } else if (this.isMiner() && !this.delivering && this.cargoCount() == 0 && this.target == null
                && !this.secondaryBusy() && this.order == CompanionOrder.WORK
                && this.level() instanceof ServerLevel idleLevel && this.restSite.navigateIdle(idleLevel, 1.0)) return;
        if (this.fishing != null && this.level() instanceof ServerLevel server) { this.fishing.walkHome(server); return; }
        // Within 0.25 vertically and 1.5 blocks (2.25 squared), the companion counts as home and
        // navigation stops.
        if (this.onGround() && Math.abs(this.getY() - this.home.getY()) <= 0.25D
                && this.distanceToSqr(Vec3.atBottomCenterOf(this.home)) <= 2.25D) { this.getNavigation().stop(); return; }
        if (this.isMiner() && this.level() instanceof ServerLevel server) {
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
        // The speed-up applies only while heading back (delivering, paused or recovering), and
        // only if at least one slot holds logs or planks.
        if (this.beaver && this.hasTalent(19) && (this.delivering || this.paused || this.recovering))
            for (int slot = 0; slot < this.cargo.getContainerSize(); slot++)
                if (bundleWood(this.cargo.getItem(slot))) return 1.2;
        return 1.0;
    }

    private static boolean bundleWood(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(ItemTags.LOGS) || stack.is(ItemTags.PLANKS));
    }

    private void refreshWoodVisual() {
        if (!this.beaver || this.workVisualAction() == 9 || this.workVisualAction() == 17) return;
        if (this.isResting() || this.isAtCampfire() || this.isWorking() || !this.isAlive()) {
            if (this.workVisualAction() == 8) this.clearWorkVisual();
            return;
        }
        ItemStack chosen = ItemStack.EMPTY;
        for (int slot = 0; slot < this.cargo.getContainerSize(); slot++) {
            ItemStack stack = this.cargo.getItem(slot);
            // The largest wood stack is shown. On a tie, the earlier slot is kept.
            if (bundleWood(stack) && (chosen.isEmpty() || stack.getCount() > chosen.getCount())) chosen = stack;
        }
        if (chosen.isEmpty()) { if (this.workVisualAction() == 8) this.clearWorkVisual(); return; }
        // The synced bundle size is capped at 3 whatever the real count.
        this.workVisual(8, 1, 1, chosen); this.entityData.set(WOOD_BUNDLE_COUNT, Math.min(3, chosen.getCount()));
    }

    private boolean storageAcceptsCargo(ContainmentBlockEntity box) {
        for (int i = 0; i < this.cargo.getContainerSize(); i++) {
            ItemStack stack = this.cargo.getItem(i);
            if (stack.isEmpty()) continue;
            // An empty slot takes the item only if the limit is positive. True means some item can
            // go in somewhere, not that all cargo fits.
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
            // The count is captured before box.deposit, so moved reflects what left this slot.
            // Negative results are ignored in the total.
            int count = before.getCount();
            ItemStack remainder = box.deposit(before);
            this.cargo.setItem(i, remainder);
            int moved = count - remainder.getCount();
            movedCargo += Math.max(0, moved);
            // Only wood matching the first deposited wood item counts toward the bundle shown, so
            // mixed wood types report just the first one.
            if (this.beaver && moved > 0 && bundleWood(before) && (accepted.isEmpty() || ItemStack.isSameItemSameComponents(accepted, before))) {
                if (accepted.isEmpty()) accepted = before.copyWithCount(1); movedWood += moved;
            }
            // Miners and farmers show the first item that was actually moved.
            if ((this.isMiner() || this.isFarmer()) && moved > 0 && accepted.isEmpty()) accepted = before.copyWithCount(1);
        }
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
        // This scans a 5x4x5 box around home, 100 positions, from one below to two above. Unloaded
        // chunks are skipped. Each kind looks for its own block, and the final fallback is
        // torches.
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
        if (!this.beaver) return this.findMiningTarget(server, player);
        if (this.treeJob != null) {
            BlockPos next = this.treeJob.next(server);
            if (next != null) {
                // The stored work position is checked again on every step. If a new one cannot be
                // found, null is returned but the tree job is kept.
                if (!adjacentTreeWorkPosition(this.treeJob.root(), this.treeJob.workPosition())
                        || !this.safeWorkPosition(server, this.treeJob.workPosition())) {
                    BlockPos work = this.findTreeWorkPosition(server, this.treeJob.root());
                    if (work == null) return null; this.treeJob.workPosition(work);
                }
                return next;
            }
            // A finished tree sends the companion to deliver if it holds anything. Otherwise it
            // falls through to search for the next tree.
            this.finishTreeJob(server, player); if (this.occupiedSlots() > 0) { this.delivering = true; return null; }
        }
        // A filter of 0 matches nothing, so the search is dropped.
        if (this.forestryFilter == 0) { this.forestrySearch = null; if (this.occupiedSlots() > 0) this.delivering = true; return null; }
        if (this.forestrySearch == null) {
            // The search starts near the current position, within at most 8 blocks. When that
            // finishes, it widens to the full forestryRadius around home. After that finishes too,
            // the companion delivers any cargo.
            this.forestryLocalSearch = true;
            this.forestrySearch = MiningSearch.forForestry(this.blockPosition(), Math.min(8, this.forestryRadius), this.position());
        }
        this.forestrySearch.advance(p -> this.jobBrain.available(server, p) && this.validTreeSeed(server, player, p));
        // At most two candidates are checked per call, which spreads the work over ticks.
        for (int i = 0; i < 2 && this.forestrySearch.hasCandidates(); i++) {
            BlockPos p = this.forestrySearch.poll();
            // Each candidate is checked again because the world may have changed since it was
            // queued.
            if (!this.validTreeSeed(server, player, p)) continue;
            BlockPos root = TreeFellingJob.rootFor(server, p); if (root == null || !this.jobBrain.available(server, root)) continue;
            TreeFellingJob candidate = TreeFellingJob.discover(server, p, root.west(), pos -> server.mayInteract(player, pos));
            if (candidate == null) { this.jobBrain.fail(server, p); continue; }
            BlockPos workPosition = this.findTreeWorkPosition(server, root, candidate);
            if (workPosition == null) { this.jobBrain.fail(server, p); continue; }
            // A failed claim skips the tree without marking it failed, since another companion may
            // hold it.
            if (!this.jobBrain.claim(server, root)) continue; candidate.workPosition(workPosition); this.treeJob = candidate; this.forestrySearch = null;
            return this.treeJob.next(server);
        }
        if (this.forestrySearch.finished()) {
            if (this.forestryLocalSearch) { this.forestryLocalSearch = false; this.forestrySearch = MiningSearch.forForestry(this.home, this.forestryRadius, this.position()); }
            else { this.forestrySearch = null; if (this.occupiedSlots() > 0) this.delivering = true; }
        }
        return null;
    }

    private boolean validTreeSeed(ServerLevel server, Player player, BlockPos pos) {
        if (!server.hasChunkAt(pos) || !ForestryTarget.matches(server.getBlockState(pos), this.forestryFilter)
                || !server.mayInteract(player, pos)) return false;
        BlockPos root = TreeFellingJob.rootFor(server, pos);
        // The root must be between 4 below and 5 above home, and within a horizontal disc of
        // forestryRadius around home.
        if (root == null || root.getY() < this.home.getY() - 4 || root.getY() > this.home.getY() + 5) return false;
        int dx = root.getX() - this.home.getX(), dz = root.getZ() - this.home.getZ();
        return dx * dx + dz * dz <= this.forestryRadius * this.forestryRadius && server.mayInteract(player, root);
    }

}

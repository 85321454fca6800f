package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.recruitment.CompanionCoreReturns;
import dev.corey.deviations.recruitment.CompanionRoster;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class DeviationEntity extends PathfinderMob {
    /**
     * These values are synced to clients for rendering.
     */
    private static final EntityDataAccessor<Boolean> WORKING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLOOR_MINING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GATHERING = SynchedEntityData.defineId(DeviationEntity.class, EntityDataSerializers.INT);
    private final RangerWork ranger;
    private final boolean beaver;
    private final MiningRhythm miningRhythm = new MiningRhythm();
    private final FarmingWork farm;
    private final FishingWork fishing;
    private UUID owner;
    private UUID packingTicket;
    private boolean deathCoreReturned;
    private BlockPos home;
    private BlockPos target;
    private BlockPos miningWorkPosition;
    private TreeFellingJob treeJob;
    /**
     * The nine slots must match the trial copy in harvest.
     */
    private final SimpleContainer cargo = new SimpleContainer(9);
    private int mood = 100;
    private int progress;
    private int stuckTicks;
    private int scanCooldown;
    private int energyRecoveryRemainder;
    private int perkEnergyCredit;
    private int perkXpRemainder;
    private int workActionDuration;
    private boolean paused;
    private boolean recovering;
    private boolean delivering;
    private int miningRadius = 32;
    /**
     * 511 has nine bits set, one per mining family.
     */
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
    private final SecondaryWork secondary;
    private final CompanionRestSite restSite = new CompanionRestSite(this);
    private final CompanionJobBrain jobBrain = new CompanionJobBrain(this);
    private UUID bondstoneHomeId;
    private final CompanionUtility companionUtility = new CompanionUtility(this);

    private void harvest(ServerLevel server, Player player) {
        // The target is checked again because the block or the player's permission can change
        // between ticks.
        if (!validTarget(server, target) || !server.mayInteract(player, target)) { clearTarget(); return; }
        if (isMiner() && !MiningStairRoute.canMine(server, this, target, miningWorkPosition)) {
            if (miningPlan().enabled()) miningPlan().block(8);
            jobBrain.fail(server, target);
            getNavigation().stop();
            clearTarget();
            // This waits 20 ticks before searching again after an unreachable block.
            scanCooldown = 20;
            return;
        }
        BlockPos harvested = target;
        BlockState state = server.getBlockState(target);
        ItemStack tool = new ItemStack(beaver ? Items.DIAMOND_AXE : Items.DIAMOND_PICKAXE);
        boolean ore = !beaver && MiningTarget.matches(state, 511);
        // Fortune stacks one perk level with the gem talent: perk (5,0) gives 3, else perk (1,0)
        // gives 1, and talent 18 adds 1 on gem ore. Perk (5,0) with talent 18 on a gem ore gives
        // Fortune 4.
        if (isMiner() && ore && (hasPerk(1, 0) || hasPerk(5, 0)
                || hasTalent(18) && gemOre(state)))
            tool.enchant(server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.FORTUNE), (hasPerk(5, 0) ? 3
                    : hasPerk(1, 0) ? 1 : 0) + (hasTalent(18) && gemOre(state) ? 1 : 0));
        List<ItemStack> drops = Block.getDrops(state, server, target, null, this, tool);
        if (isMiner() && hasPerk(5, 1) && CompanionQuarryPerks.eligible(state))
            drops = CompanionQuarryPerks.bonusDrops(state, drops, true,
                    getRandom().nextInt(4) == 0);
        if (beaver && hasPerk(5, 0) && forestryPlanks)
            drops = CompanionForestryPerks.millDrops(drops, ForestryTarget.fromLog(state));
        // Try the drops on a copy of the cargo first; if they don't fit, go deliver instead of mining.
        SimpleContainer trial = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) trial.setItem(i, cargo.getItem(i).copy());
        // The drops are tried on a copy so the real cargo stays untouched when they don't fit. The
        // block is left standing and, for miners, remembered so mining resumes after delivery.
        for (ItemStack drop : drops) if (!trial.addItem(drop.copy()).isEmpty()) {
            delivering = true;
            if (isMiner()) miningContinuation.rememberTarget(target);
            clearTarget();
            return;
        }
        // Drops are computed above and go into cargo, so the block must not also drop them into
        // the world.
        boolean completed = server.destroyBlock(target, false, this);
        if (completed) {
            if (isMiner() && miningPlan().enabled()) miningPlan().mined(harvested);
            ItemStack minedDisplay = isMiner() ? drops.stream().filter(drop -> !drop.isEmpty())
                    .findFirst().map(drop -> drop.copyWithCount(1)).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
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
            // The cost never falls below 1. For example, a base of 3 on ore with talent 17 (minus
            // 2) and rank 2 of talent 16 below home (minus 2) gives -1, which is raised to 1.
            spendJobEnergy(beaver ? 4 : Math.max(1, WorkCycle.miningEnergy(ore)
                    - (ore && hasTalent(17) ? 2 : 0) - (home != null
                    && harvested.getY() < home.getY() ? talentRank(16) : 0)));
            mood = WorkCycle.clamp(mood - 2);
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.8, getZ(), 3, 0.2, 0.2, 0.2, 0.01);
        }
        if (WorkCycle.mustRest(getEnergy())) recovering = true;
        if (completed && jobBrain.shouldDeliver() && !finishingTree()) delivering = true;
        // Miners head home at 8 of 9 slots, or only when all 9 are full with talent 4. Other jobs
        // go at 3 slots.
        if (occupiedSlots() >= (isMiner() ? hasTalent(4) ? 9 : 8 : 3) && !finishingTree()) delivering = true;
        boolean treeFinished = false;
        if (treeJob != null) {
            BlockPos next = treeJob.next(server);
            if (next == null) {
                // The tree only counts as finished if its last block actually broke.
                treeFinished = completed;
                finishTreeJob(server, player);
            }
            // The next log of the same tree is taken straight away, skipping the usual clear and
            // rescan.
            if (next != null && !recovering && !delivering) {
                target = next;
                progress = 0;
                workActionDuration = 0;
                stuckTicks = 0;
                scanCooldown = 0;
                return;
            }
            // With a tree job, this overrides the flags set above: the companion delivers exactly
            // when it carries anything.
            delivering = occupiedSlots() > 0;
        }
        // Vein following only runs without an active mining plan, which chooses its own next
        // blocks.
        if (completed && isMiner() && !miningPlan().enabled()) rememberVein(server, player, harvested, state);
        clearTarget();
        // Miners rescan at once; other jobs wait 20 ticks.
        scanCooldown = isMiner() ? 0 : 20;
        if (treeFinished && !recovering && !paused && getEnergy() > 0 && occupiedSlots() > 0) {
            refreshWoodVisual();
            if (workVisualAction() == 8) showWorkResult(17, workVisualItem());
        }
        if (completed && isMiner() && !miningPlan().enabled() && !recovering && !delivering)
            continueVein(server, player);
    }

    private void rememberVein(ServerLevel server, Player player, BlockPos mined,
                              BlockState state) {
        // A block's family is the first of the first nine targets it matches, the same nine bits
        // as the 511 mask. Non-ore blocks start no vein.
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
        // At most two queued vein blocks are tried per call, to bound the work done in one tick.
        for (int i = 0; i < 2 && !miningContinuation.empty(); i++) {
            BlockPos candidate = miningContinuation.poll(position());
            if (!validTarget(server, candidate) || !server.mayInteract(player, candidate)
                    || !jobBrain.available(server, candidate)) continue;
            BlockPos work = findMiningWorkPosition(server, candidate);
            if (work != null && jobBrain.claim(server, candidate)) { target = candidate;
                miningWorkPosition = work; scanCooldown = 0; return; }
            // A candidate with a recorded approach is queued again rather than marked failed, so
            // it can be reached later.
            if (miningApproaches.containsKey(candidate)) miningContinuation.rememberTarget(candidate);
            else jobBrain.fail(server, candidate);
        }
    }

    /**
     * This resets every piece of work state and the synced flags, so clients stop the work
     * animation too. Each job helper is only present for its own job type.
     */
    private void clearTarget() {
        jobBrain.release();
        if (secondary != null) secondary.cancel();
        target = null; miningSearch = null; forestrySearch = null; miningWorkPosition = null;
        progress = 0; workActionDuration = 0; stuckTicks = 0; entityData.set(WORKING, false);
        entityData.set(FLOOR_MINING, false); if (isMiner()) clearActiveWorkVisual();
        if (farm != null) farm.clear(); if (fishing != null) fishing.clear();
        if (ranger != null) ranger.clear();
    }

    public boolean acceptsFood(ItemStack food) {
        return !food.isEmpty()
                && (food.is(favoriteFood()) || beaver && hasTalent(4) && food.is(Items.APPLE));
    }

    public Item favoriteFood() {
        return isFisher() ? Items.COD
                : isRanger() ? Items.SWEET_BERRIES
                : isFarmer() ? Items.CARROT : beaver ? Items.WHEAT : Items.BREAD;
    }

    public boolean canManage(Player player) {
        // 64 is the squared distance, so the player must be within 8 blocks.
        return isAlive() && !isRemoved() && level() == player.level() && isOwnedBy(player)
                && player.distanceToSqr(this) <= 64;
    }

    public boolean feed(Player player, ItemStack food) {
        // Feeding is refused when energy and mood are both full. The exception is a fisher with
        // talent 7 who is hurt, because food then heals.
        if (!(level() instanceof ServerLevel server)
                || !canManage(player) || !acceptsFood(food) || food.isEmpty()
                || getEnergy() >= getMaxEnergy() && mood >= 100
                && !(isFisher() && hasTalent(7) && getHealth() < getMaxHealth())) return false;
        mood = WorkCycle.clamp(mood + 20);
        // Energy gain is doubled from 10 to 20 for a miner with talent 20 or a beaver with talent
        // 4.
        setEnergy(getEnergy() + (isMiner() && hasTalent(20)
                || beaver && hasTalent(4) ? 20 : 10));
        // This heals 2 health per rank of talent 7.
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

    /**
     * Cargo is dropped before packing so no items are lost with the entity.
     */
    public boolean packIntoCore(Player player) {
        if (!(level() instanceof ServerLevel server) || !canManage(player)) return false;
        dropCargo(server);
        preparePackedCore(server);
        ItemStack packed = core();
        // If the player's inventory has no room, the core is dropped at the companion's position.
        if (!player.addItem(packed)) spawnAtLocation(server, packed);
        discard();
        return true;
    }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // This passes so normal name-tag renaming still works.
        if (held.is(Items.NAME_TAG)) return InteractionResult.PASS;
        // The client only reports success; the server makes every decision.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (owner == null) { player.sendOverlayMessage(Component.literal(
                "Use a companion core on a bondstone to establish a home.")); return InteractionResult.SUCCESS; }
        if (!isOwnedBy(player)) { player.sendOverlayMessage(Component.literal(
                "This companion belongs to another player.")); return InteractionResult.SUCCESS; }
        // The sneak check must come before the plain empty-hand case, or packing could never be
        // reached.
        if (player.isShiftKeyDown() && held.isEmpty()) { packIntoCore(player); return InteractionResult.SUCCESS; }
        if (held.isEmpty()) { openDetails(player); return InteractionResult.SUCCESS; }
        // Food is checked first. A whistle toggles between resuming and recalling, and any other
        // item opens details.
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
        for (ItemStack s : cargo.removeAllItems()) spawnAtLocation(server, s);
        if (farm != null) farm.dropSupplies(server);
    }

    private void preparePackedCore(ServerLevel server) {
        packingTicket = UUID.randomUUID();
        if (owner != null) CompanionRoster.get(server.getServer()).pack(this, packingTicket);
    }

    @Override protected void dropCustomDeathLoot(ServerLevel server, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(server, source, recentlyHit);
        dropCargo(server);
    }

    @Override public void die(DamageSource source) {
        super.die(source);
        // This flag stops a second core from being produced if death runs again. It is saved, so
        // it also survives a reload.
        if (level() instanceof ServerLevel server && (!isAlive() && !deathCoreReturned)) {
            deathCoreReturned = true;
            restSite.release();
            jobBrain.release();
            preparePackedCore(server);
            // An unowned companion has no roster entry, so its core simply drops where it died.
            if (owner == null) { spawnAtLocation(server, core()); return; }
            // The core is queued and returned later to the owner's bondstone once it has room.
            CompanionCoreReturns.get(server.getServer()).enqueue(packingTicket, owner,
                    bondstoneHomeId, server, home, core());
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(owner);
            if (player != null) player.sendOverlayMessage(Component.literal(
                    "Companion core saved. It will return when your Bondstone has room."));
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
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
        out.putInt("EnergyRestVersion", 1);
        out.putInt("EnergyRecoveryRemainder", energyRecoveryRemainder);
        out.putInt("CompanionOrder", order.id());
        // The stay position is only stored while the STAY order is active.
        if (order == CompanionOrder.STAY && orders.stayPosition() != null)
            out.store("StayPosition", Vec3.CODEC, orders.stayPosition());
        out.putInt("CompanionExperience", getExperience());
        out.putInt("TalentRevision", 10);
        out.putLong("TalentRanks", talentRanks());
        out.putInt("PerkChoices", perkChoices());
        out.putInt("PerkEnergyCredit", perkEnergyCredit);
        out.putInt("PerkXpRemainder", perkXpRemainder);
        // Settings for each job are saved only for the matching job type.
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
        // An empty tree job is not saved.
        if (treeJob != null && !treeJob.isEmpty()) treeJob.save(out.child("TreeJob"));
    }
}

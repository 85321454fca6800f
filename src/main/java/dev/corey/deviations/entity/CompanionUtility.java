/*
 * Runs work chores for a companion: it tends composters around its containment home, and it swaps
 * foraged items for seeds of the crops its farm is set to grow. One cooldown counter paces
 * composting. tickClock counts it down, compost sets it once its checks pass, and save/load or
 * writeCore/readCore persist it. Both compost and avoidDanger pass through the shared allowed
 * gate. That gate needs an owner who can build in the same level, and a working, unpaused
 * companion with energy and an available home, with mob griefing enabled.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class CompanionUtility {
    private final DeviationEntity mob;
    private int compostCooldown;

    public CompanionUtility(DeviationEntity mob) {
        this.mob = mob;
    }

    public void tickClock() {
        if (compostCooldown > 0) compostCooldown--;
    }

    public void save(ValueOutput out) {
        out.putInt("CompostCooldown", compostCooldown);
    }

    public void load(ValueInput in) {
        // Clamping keeps a loaded value within the longest cooldown compost ever sets (400).
        // Missing data gives 0, meaning ready.
        compostCooldown = Math.clamp(in.getIntOr("CompostCooldown", 0), 0, 400);
    }

    public void writeCore(net.minecraft.nbt.CompoundTag data) {
        data.putInt("CompostCooldown", compostCooldown);
    }

    public void readCore(net.minecraft.nbt.CompoundTag data) {
        compostCooldown = Math.clamp(data.getIntOr("CompostCooldown", 0), 0, 400);
    }

    /**
     * Every condition must hold. The getPlayerByUUID identity check rejects a Player reference
     * that is no longer the level's current player with that UUID.
     */
    private boolean allowed(ServerLevel level, net.minecraft.world.entity.player.Player owner) {
        return owner != null
            && owner.isAlive()
            && !owner.isSpectator()
            && owner.getAbilities().mayBuild
            && owner.level() == level
            && level.getPlayerByUUID(owner.getUUID()) == owner
            && mob.isOwnedBy(owner)
            && mob.isAlive()
            && !mob.isRemoved()
            && !mob.isNoAi()
            && !mob.isPaused()
            && !mob.isResting()
            && mob.getEnergy() > 0
            && mob.order() == CompanionOrder.WORK
            && mob.homeAvailable()
            && level.getGameRules().get(GameRules.MOB_GRIEFING)
            && !mob.isAtCampfire();
    }

    /**
     * Only beavers with talent 10 can use this. Because of short-circuiting, avoidWorkerDanger
     * runs only after the companion has passed the full work gate.
     */
    public boolean avoidDanger(ServerLevel level, net.minecraft.world.entity.player.Player owner) {
        return mob.isBeaver()
            && mob.hasTalent(10)
            && allowed(level, owner)
            && mob.avoidWorkerDanger(level, owner);
    }

    /**
     * The seeds that may be composted, in priority order. Each is fed only while home holds more
     * than 16 of it.
     */
    private static final List<Item> SEEDS = List.of(
        Items.WHEAT_SEEDS,
        Items.BEETROOT_SEEDS,
        Items.MELON_SEEDS,
        Items.PUMPKIN_SEEDS,
        Items.TORCHFLOWER_SEEDS,
        Items.PITCHER_POD
    );

    public boolean compost(
        ServerLevel level,
        net.minecraft.world.entity.player.Player owner,
        ContainmentBlockEntity home
    ) {
        // Besides the work gate, the companion must be on the ground within squared distance 10 of
        // its recorded home's centre. The home block entity at that position must be the one
        // passed in, and it must be owned by the owner.
        if (
            !mob.isFarmer()
            || (!mob.hasTalent(7) && !mob.hasTalent(10))
            || !mob.farm().compostingEnabled()
            || !allowed(level, owner)
            || compostCooldown > 0
            || !mob.onGround()
            || mob.secondaryMode() == SecondaryWorkMode.SECONDARY
            || home == null
            || !home.ownedBy(owner.getUUID())
            || !home.getBlockPos().equals(mob.home())
            || level.getBlockEntity(mob.home()) != home
            || mob.distanceToSqr(Vec3.atCenterOf(mob.home())) > 10
        ) return false;
        // The cooldown starts before the scan, so a scan that finds nothing is not retried every
        // tick. Talent 10 at rank 0 gives 400 ticks, rank 1 gives 300, and higher ranks give 160.
        compostCooldown = mob.talentRank(10) == 0 ? 400
            : mob.talentRank(10) == 1 ? 300 : 160;
        // Scans a 5x5x3 box around home. Only positions in loaded chunks that the owner may
        // interact with, and whose centre is within squared distance 9 of the companion, are used.
        for (int y = -1; y <= 1; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            var pos = mob.home().offset(x, y, z);
            if (!level.hasChunkAt(pos)
                || !level.mayInteract(owner, pos)
                || mob.distanceToSqr(Vec3.atCenterOf(pos)) > 9
            ) continue;
            var state = level.getBlockState(pos);
            if (!state.is(Blocks.COMPOSTER)) continue;
            int fill = state.getValue(ComposterBlock.LEVEL);
            // A full composter is emptied into bone meal; otherwise surplus seeds from home are fed into it
            if (fill == 8) {
                var drops = List.of(new ItemStack(Items.BONE_MEAL));
                // Emptying is skipped unless the bone meal fits in the companion's carried drops
                // and the block update succeeds.
                if (!mob.canCarryFarmDrops(drops)
                    || !level.setBlock(pos, state.setValue(ComposterBlock.LEVEL, 0), 3)
                ) continue;
                mob.addFarmDrops(drops);
                mob.deliverFarmCargo();
                level.playSound(null, pos, SoundEvents.COMPOSTER_EMPTY, net.minecraft.sounds.SoundSource.BLOCKS,
                    0.35f, 1);
                return true;
            }
            // Level 7 is the state waiting to turn full, so nothing is inserted there.
            if (fill >= 7) continue;
            for (var seed : SEEDS) {
                int total = 0, slot = -1;
                // Totals this seed across all home slots and keeps the last matching slot as the
                // one to draw from.
                for (int i = 0; i < home.getContainerSize(); i++) if (home.getItem(i).is(seed)) {
                    total += home.getItem(i).getCount();
                    slot = i;
                }
                // For example, a total of 16 wheat seeds is kept, while 17 lets one be composted.
                if (total <= 16 || slot < 0) continue;
                var sample = home.getItem(slot).copyWithCount(1);
                ComposterBlock.insertItem(mob, state, level, sample, pos);
                // An empty sample shows the composter accepted the item; otherwise the next seed
                // is tried.
                if (!sample.isEmpty()) continue;
                var after = level.getBlockState(pos);
                // Talent 7 adds a bonus layer with chance 0.15 per rank, so rank 2 gives 30%. The
                // state is re-read because insertion may already have changed the level.
                if (mob.hasTalent(7)
                    && after.is(Blocks.COMPOSTER)
                    && after.getValue(ComposterBlock.LEVEL) < 7
                    && mob.getRandom().nextFloat() < mob.talentRank(7) * 0.15f
                ) {
                    int full = after.getValue(ComposterBlock.LEVEL) + 1;
                    level.setBlock(pos, after.setValue(ComposterBlock.LEVEL, full), 3);
                    // The scheduled block tick is what moves the composter from level 7 to full.
                    if (full == 7) level.scheduleTick(pos, Blocks.COMPOSTER, 20);
                }
                // The seed leaves home only after the composter took the copy, so each fill costs
                // home exactly one item.
                home.removeItem(slot, 1);
                home.setChanged();
                mob.finishFarmAction(1);
                level.playSound(
                    null, pos, SoundEvents.COMPOSTER_FILL, net.minecraft.sounds.SoundSource.BLOCKS, 0.25f, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * With talent 1, a forage drop becomes a crop seed with chance rank/2: rank 1 half the time,
     * rank 2 or more every time. Mode 1 uses the single configured crop, while other modes pick at
     * random among crops whose bit is in the mask. An empty mask keeps the ordinary item.
     */
    public static ItemStack forageSeed(DeviationEntity clover, ItemStack ordinary) {
        if (!clover.isFarmer()
            || !clover.hasTalent(1)
            || clover.getRandom().nextInt(2) >= clover.talentRank(1)
        ) return ordinary;
        var farm = clover.farm();
        var selected = new ArrayList<FarmCrop>();
        if (farm.mode() == 1) selected.add(FarmCrop.byId(farm.cropId()));
        else for (var crop : FarmCrop.values()) if ((farm.mask() & crop.bit()) != 0) selected.add(crop);
        return selected.isEmpty()
            ? ordinary
            : new ItemStack(selected.get(clover.getRandom().nextInt(selected.size())).seed);
    }
}

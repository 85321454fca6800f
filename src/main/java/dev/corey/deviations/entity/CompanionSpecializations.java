/*
 * Supplies the perk texts for each companion kind and runs two of those perks on the server.
 * tendSaplings spends bone meal from the companion's home container on saplings listed by a
 * tree-felling job. openTreasureWater tests whether the water around a fishing spot forms an open
 * pool, and treasure rolls the vanilla fishing treasure loot table at that spot. The text methods
 * are plain switches over CompanionKind.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class CompanionSpecializations {
    private CompanionSpecializations() { }

    public static String utilityText(CompanionKind kind) {
        // A switch expression with no default must cover every CompanionKind constant, or the code
        // will not compile.
        return switch (kind) {
            case MINER -> "Take 25% / 50% less fall damage while on Work duty. Safe staircase and route rules still apply.";
            case BEAVER -> "Take 25% / 50% less projectile damage on Work duty, including empty trips and safe escapes. Melee and environmental damage are unchanged.";
            case FARMER -> "Unlock composting real surplus home seeds every 20 seconds with Composting On in More options. Keep 16 seeds per type. Each insertion costs 1 base energy and has a 15% / 30% chance of one extra compost level, capped at 7. No extra XP.";
            case RANGER -> "Damaging arrows weaken non-creeper hostiles for 2 / 4 seconds, reducing melee damage. Enemy arrow damage is unchanged. Blocked/friendly hits do nothing.";
            case FISHER -> "Feeding one real favorite cod also heals 1 / 2 hearts. Works when injured even at full energy; consuming food grants no XP.";
        };
    }

    public static String capstoneText(CompanionKind kind) {
        return switch (kind) {
            case MINER -> "Connected same-ore successes build +10% mining speed, up to +30%, within 60 seconds. Ore costs 2 less base energy. No extra drops; orders/reset clear rhythm.";
            case BEAVER -> "After a successful enabled replant, use up to 2 real bone meal from home when Use bone meal is On in More options. Each successful use costs 1 base energy; no extra XP or invented saplings. Growth is not guaranteed.";
            case FARMER -> "Watering gives the main crop an extra normal growth attempt and tends up to 2 eligible neighboring crops. Each neighbor uses 1 water charge and 1 base energy; no extra XP.";
            case RANGER -> "Your net suppresses 4 melee attack damage while attached, without a potion cloud. Also retain faster safe retreats. This reduces melee attack damage, not enemy projectiles, and never defuses creepers.";
            case FISHER -> "Two living fish qualify as a shoal for one extra fish. In a loaded open 5x5x3 fishing pool, shoal catches have a 10% chance of vanilla fishing treasure. Complete cargo must fit.";
        };
    }

    public static int tendSaplings(ServerLevel level, Player owner, DeviationEntity chipper, TreeFellingJob job) {
        // Returns 0 unless the owner is present and able to build, the companion is working and
        // can act, talent 17 and the bone-meal option are on, mob griefing is allowed, and home is
        // a loaded containment block owned by the owner.
        if (owner == null || !owner.isAlive() || owner.isSpectator() || !owner.getAbilities().mayBuild
                || !chipper.isOwnedBy(owner) || owner.level() != level || level.getPlayerByUUID(owner.getUUID()) != owner || !chipper.isAlive()
                || chipper.isRemoved() || !level.getGameRules().get(GameRules.MOB_GRIEFING)
                || !chipper.hasTalent(17) || !chipper.forestryBoneMeal() || chipper.isNoAi() || chipper.isPaused() || chipper.isResting()
                || chipper.order() != CompanionOrder.WORK || job == null || chipper.home() == null || !level.hasChunkAt(chipper.home())
                || !(level.getBlockEntity(chipper.home()) instanceof ContainmentBlockEntity box) || !box.ownedBy(owner.getUUID())) return 0;
        int used = 0;
        for (BlockPos pos : job.plantingPositions()) {
            // At most two bone meal are used across all saplings, and tending stops once energy is
            // 1 or less.
            if (used >= 2 || chipper.getEnergy() <= 1) break;
            // Positions are skipped when unloaded, not open to the owner, or no longer holding the
            // job's sapling.
            if (!level.hasChunkAt(pos) || !level.mayInteract(owner, pos) || !level.getBlockState(pos).is(job.type().sapling)) continue;
            for (int attempt = 0; attempt < 2 && used < 2 && chipper.getEnergy() > 1; attempt++) {
                int slot = -1;
                // The first bone meal slot in the home box is used each attempt.
                for (int i = 0; i < box.getContainerSize(); i++) if (box.getItem(i).is(Items.BONE_MEAL)) { slot = i; break; }
                if (slot < 0) break;
                var unit = box.getItem(slot).copyWithCount(1);
                // Bone meal is tried on a one-item copy. Only when growCrop succeeds and uses up
                // that copy is one item removed from the box and energy spent.
                if (!BoneMealItem.growCrop(unit, level, pos) || !unit.isEmpty()) break;
                box.removeItem(slot, 1); box.setChanged(); chipper.spendJobEnergy(1); used++;
                // The loop stops once the sapling is gone, which means it grew.
                if (!level.getBlockState(pos).is(job.type().sapling)) break;
            }
        }
        return used;
    }

    public static boolean openTreasureWater(ServerLevel level, Player owner, BlockPos water) {
        // Returns true only when every position in a 5×5 area, from two below the water up to one
        // above, passes the checks below. Any single failure returns false.
        if (owner == null || !owner.isAlive() || owner.isSpectator() || !owner.getAbilities().mayBuild || owner.level() != level || water == null) return false;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -2; y <= 1; y++) {
            BlockPos pos = water.offset(x, y, z);
            // Every one of the 100 positions must be loaded, open to the owner and free of block
            // entities.
            if (!level.hasChunkAt(pos) || !level.mayInteract(owner, pos) || level.getBlockEntity(pos) != null) return false;
            // The top layer must be air. The three layers below must all be water source blocks.
            if (y == 1) { if (!level.getBlockState(pos).isAir()) return false; }
            else if (!level.getFluidState(pos).is(FluidTags.WATER) || !level.getFluidState(pos).isSource()) return false;
        }
        return true;
    }

    public static List<ItemStack> treasure(ServerLevel level, DeviationEntity brook, BlockPos water) {
        // The roll uses the bobber point as origin, a new plain fishing rod as the tool and the
        // companion as the acting entity, with the companion's random source.
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, FishingWork.bobberPoint(water))
                .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD)).withParameter(LootContextParams.THIS_ENTITY, brook)
                .create(LootContextParamSets.FISHING);
        return level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING_TREASURE).getRandomItems(params, brook.getRandom());
    }
}

/*
 * Makes river bundle items for a fisher. roll() gates on talent rank 16 and picks a rarity tier,
 * then create() fills the matching bundle item from that rarity's loot table. visualKind() and
 * preview() convert between bundle items and the codes 3, 4 and 5 (common, uncommon, rare), with 0
 * meaning no bundle. An empty stack from roll() or create() means nothing was caught.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class BrookRiverBundles {
    private BrookRiverBundles() {
    }

    public static ItemStack roll(ServerLevel level, DeviationEntity brook, BlockPos waterPos) {
        int level16 = brook.talentRank(16);
        // The chance is 5% per rank. At rank 3 the roll passes when nextInt(100) is below 15,
        // which is 15% of calls. Non-fishers and rank 0 never get a bundle.
        if (!brook.isFisher() || level16 <= 0
                || brook.getRandom().nextInt(100) >= level16 * 5) return ItemStack.EMPTY;
        return create(level, brook, waterPos,
                tier(brook.getRandom().nextInt(100), brook.hasTalent(20)));
    }

    public static int visualKind(ItemStack stack) {
        return stack.is(Deviations.RIVER_BUNDLE_COMMON) ? 3
                : stack.is(Deviations.RIVER_BUNDLE_UNCOMMON) ? 4
                : stack.is(Deviations.RIVER_BUNDLE_RARE) ? 5 : 0;
    }

    public static ItemStack preview(int kind) {
        return kind == 3 ? new ItemStack(Deviations.RIVER_BUNDLE_COMMON)
                : kind == 4 ? new ItemStack(Deviations.RIVER_BUNDLE_UNCOMMON)
                : kind == 5 ? new ItemStack(Deviations.RIVER_BUNDLE_RARE) : ItemStack.EMPTY;
    }

    /**
     * With roll in 0..99 and no beachcomber, 0-69 is common, 70-94 uncommon and 95-99 rare, giving
     * 70/25/5%. With beachcomber the bands are 0-54, 55-89 and 90-99, giving 55/35/10%. A negative
     * roll falls into tier 0.
     */
    public static int tier(int roll, boolean beachcomber) {
        return roll < (beachcomber ? 55 : 70) ? 0 : roll < (beachcomber ? 90 : 95) ? 1 : 2;
    }

    public static ItemStack create(ServerLevel level, DeviationEntity brook, BlockPos waterPos, int tier) {
        // Only tiers 0, 1 and 2 exist. The tier picks both the loot table
        // gameplay/river_bundle_<rarity> and the bundle item.
        if (tier < 0 || tier > 2) throw new IllegalArgumentException("Unknown river bundle rarity");
        String rarity = tier == 0 ? "common" : tier == 1 ? "uncommon" : "rare";
        LootTable table = level.getServer().reloadableRegistries().getLootTable(ResourceKey.create(
                Registries.LOOT_TABLE, Deviations.id("gameplay/river_bundle_" + rarity)));
        // Loot is rolled in the chest parameter set, with the origin at the bobber point for the
        // water block and the fisher as the this-entity parameter.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, FishingWork.bobberPoint(waterPos))
                .withParameter(LootContextParams.THIS_ENTITY, brook)
                .create(LootContextParamSets.CHEST);
        ObjectArrayList<ItemStack> loot = table.getRandomItems(params, brook.getRandom());
        // An empty loot roll yields no bundle at all rather than an empty container item.
        if (loot.isEmpty()) return ItemStack.EMPTY;
        ItemStack bundle = new ItemStack(tier == 0 ? Deviations.RIVER_BUNDLE_COMMON
                : tier == 1 ? Deviations.RIVER_BUNDLE_UNCOMMON : Deviations.RIVER_BUNDLE_RARE);
        bundle.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(loot));
        return bundle;
    }
}

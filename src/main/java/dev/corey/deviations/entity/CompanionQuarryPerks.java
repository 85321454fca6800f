/*
 * Adds one extra copy of a plain stone block's usual drop when a quarry perk is both enabled and
 * has rolled a bonus. normalDrop maps six stone blocks to their usual item, eligible reports
 * whether a block has such a mapping, and bonusDrops uses the same mapping to find the drop to
 * duplicate. When no bonus applies, the given list is returned as is; otherwise a new list of
 * stack copies is built.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class CompanionQuarryPerks {
    private CompanionQuarryPerks() {
    }

    /**
     * Null means the block is not eligible for the bonus.
     */
    private static Item normalDrop(BlockState state) {
        if (state.is(Blocks.STONE)) return Items.COBBLESTONE;
        if (state.is(Blocks.DEEPSLATE)) return Items.COBBLED_DEEPSLATE;
        if (state.is(Blocks.GRANITE)) return Items.GRANITE;
        if (state.is(Blocks.DIORITE)) return Items.DIORITE;
        if (state.is(Blocks.ANDESITE)) return Items.ANDESITE;
        if (state.is(Blocks.TUFF)) return Items.TUFF;
        return null;
    }

    public static boolean eligible(BlockState state) {
        return normalDrop(state) != null;
    }

    public static List<ItemStack> bonusDrops(BlockState state, List<ItemStack> drops, boolean enabled, boolean rolledBonus) {
        if (!enabled || !rolledBonus) return drops;

        Item normal = normalDrop(state);
        if (normal == null) return drops;

        // Only the first non-empty stack of the usual item triggers the bonus; if none matches,
        // nothing is added.
        for (ItemStack drop : drops) {
            if (!drop.isEmpty() && drop.is(normal)) {
                List<ItemStack> result = new ArrayList<>(drops.size() + 1);
                for (ItemStack actual : drops) result.add(actual.copy());
                // The bonus stack always has a count of one, whatever the matched stack's size.
                result.add(drop.copyWithCount(1));
                return result;
            }
        }
        return drops;
    }
}

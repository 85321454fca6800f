/*
 * Adds one extra produce item to a crop's drops when the perk is learned and its bonus roll has
 * succeeded. `produce` names the item for each `FarmCrop`, and `bonusDrops` uses it both to find a
 * matching drop and to copy one item from it.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Harvest perk: one extra produce item when the bonus roll succeeded. */
public final class CompanionHarvestPerks {
    private CompanionHarvestPerks() {
    }

    public static Item produce(FarmCrop crop) {
        return switch (crop) {
            case WHEAT -> Items.WHEAT;
            case CARROTS -> Items.CARROT;
            case POTATOES -> Items.POTATO;
            case BEETROOT -> Items.BEETROOT;
        };
    }

    /**
     * Append one produce item when the drops already contain that crop's produce.
     */
    public static List<ItemStack> bonusDrops(FarmCrop crop, List<ItemStack> drops,
            boolean learned, boolean rolledBonus) {
        // In every case that adds nothing, the input list itself is returned.
        if (crop == null || !learned || !rolledBonus) {
            return drops;
        }
        // Only the first non-empty stack of the produce is used; drops with no produce get no
        // bonus.
        for (ItemStack drop : drops) {
            if (!drop.isEmpty() && drop.is(produce(crop))) {
                ArrayList<ItemStack> result = new ArrayList<>(drops.size() + 1);
                for (ItemStack actual : drops) {
                    result.add(actual.copy());
                }
                // Drops of two wheat and one seed become two wheat, one seed and one wheat; the
                // extra item is copied from the matched stack.
                result.add(drop.copyWithCount(1));
                return result;
            }
        }
        return drops;
    }
}

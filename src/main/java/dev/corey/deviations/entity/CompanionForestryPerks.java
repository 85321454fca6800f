/*
 * Turns a tree's log drops into planks of the same wood, one `ForestryTarget` at a time. `planks`
 * maps the tree to its plank item, and `millDrops` rebuilds the drop list around that mapping.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** One real log becomes four matching planks, split into stacks of at most 64. */
public final class CompanionForestryPerks {
    private CompanionForestryPerks() {
    }

    /**
     * The switch has no default, so every `ForestryTarget` constant needs a case here.
     */
    public static Item planks(ForestryTarget tree) {
        return switch (tree) {
            case OAK -> Items.OAK_PLANKS;
            case SPRUCE -> Items.SPRUCE_PLANKS;
            case BIRCH -> Items.BIRCH_PLANKS;
            case JUNGLE -> Items.JUNGLE_PLANKS;
            case ACACIA -> Items.ACACIA_PLANKS;
            case DARK_OAK -> Items.DARK_OAK_PLANKS;
            case MANGROVE -> Items.MANGROVE_PLANKS;
            case CHERRY -> Items.CHERRY_PLANKS;
            case PALE_OAK -> Items.PALE_OAK_PLANKS;
        };
    }

    /**
     * Mill the tree's log drops into planks. Logs carrying components and
     * unrelated drops are copied unchanged.
     */
    public static List<ItemStack> millDrops(List<ItemStack> drops, ForestryTarget tree) {
        // With no tree, the same list object comes back, not a copy.
        if (tree == null) {
            return drops;
        }
        ArrayList<ItemStack> result = new ArrayList<>();
        for (ItemStack drop : drops) {
            if (drop.is(tree.log.asItem()) && drop.getComponentsPatch().isEmpty()) {
                // The count is widened to long before it is multiplied; 20 logs give 80 planks,
                // added as stacks of 64 and 16.
                long remaining = (long) drop.getCount() * 4L;
                while (remaining > 0L) {
                    int count = (int) Math.min(64L, remaining);
                    result.add(new ItemStack(planks(tree), count));
                    remaining -= count;
                }
            } else {
                // Every other drop is copied, so the result never shares stacks with the input.
                result.add(drop.copy());
            }
        }
        return result;
    }
}

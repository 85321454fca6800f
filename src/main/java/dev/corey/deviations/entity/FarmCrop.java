/*
 * Lists the crops a companion farm can grow, pairs each crop block with the item planted for it,
 * and gives each crop a bit for the farm's crop mask.
 */
package dev.corey.deviations.entity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public enum FarmCrop {
    WHEAT("Wheat", (CropBlock) Blocks.WHEAT, Items.WHEAT_SEEDS),
    CARROTS("Carrots", (CropBlock) Blocks.CARROTS, Items.CARROT),
    POTATOES("Potatoes", (CropBlock) Blocks.POTATOES, Items.POTATO),
    BEETROOT("Beetroot", (CropBlock) Blocks.BEETROOTS, Items.BEETROOT_SEEDS);

    /**
     * Cached copy of values(), so lookups do not allocate a new array on each call.
     */
    private static final FarmCrop[] LOOKUP = values();

    public final String label;
    public final CropBlock block;
    public final Item seed;

    FarmCrop(String label, CropBlock block, Item seed) {
        this.label = label;
        this.block = block;
        this.seed = seed;
    }

    public int bit() {
        // The bit comes from declaration order: WHEAT 1, CARROTS 2, POTATOES 4, BEETROOT 8.
        // Reordering the constants changes what an existing mask value means.
        return 1 << ordinal();
    }

    public static FarmCrop from(BlockState state) {
        for (var crop : LOOKUP) if (state.is(crop.block)) return crop;
        // Returns null when the state is none of the listed crop blocks.
        return null;
    }

    public static FarmCrop byId(int id) {
        // Out-of-range ids clamp to the nearest end, so -3 gives WHEAT and 9 gives BEETROOT.
        return LOOKUP[Math.clamp(id, 0, LOOKUP.length - 1)];
    }
}

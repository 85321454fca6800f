// Stand-in for Minecraft's ComposterBlock: fills level by level from compostable items, ready at 8.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Minecraft's composter also plays a sound and shows particles when it fills, and hands out bone
 * meal when a full one is used; this stub does neither.
 */
public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;
    private static Map<Item, Float> compostables;

    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }

    // Filled on first use, after Items exists.
    private static synchronized Map<Item, Float> compostables() {
        if (compostables == null) {
            Map<Item, Float> map = new HashMap<>();
            // Minecraft composts many more items, such as leaves, kelp and cake, at chances up to
            // 1.0; any item not listed here is refused and stays in the stack.
            for (Item item : new Item[] {Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.TORCHFLOWER_SEEDS,
                    Items.PITCHER_POD, Items.SWEET_BERRIES, Items.OAK_SAPLING, Items.SPRUCE_SAPLING, Items.BIRCH_SAPLING, Items.JUNGLE_SAPLING,
                    Items.ACACIA_SAPLING, Items.DARK_OAK_SAPLING, Items.CHERRY_SAPLING, Items.PALE_OAK_SAPLING, Items.MANGROVE_PROPAGULE}) map.put(item, 0.3F);
            for (Item item : new Item[] {Items.WHEAT, Items.CARROT, Items.POTATO, Items.BEETROOT, Items.APPLE, Items.AZALEA}) map.put(item, 0.65F);
            for (Item item : new Item[] {Items.BREAD, Items.FLOWERING_AZALEA}) map.put(item, 0.85F);
            compostables = map;
        }
        return compostables;
    }

    // Takes one compostable item; the level rises by the item's chance (always into an empty composter). Level 7 ripens by a scheduled tick.
    public static BlockState insertItem(Entity entity, BlockState state, ServerLevel level, ItemStack stack, BlockPos pos) {
        int fill = state.getValue(LEVEL);
        Float chance = compostables().get(stack.getItem());
        if (fill >= 7 || chance == null) return state;
        stack.shrink(1);
        if (fill > 0 && level.random.nextDouble() >= chance) return state;
        BlockState after = state.setValue(LEVEL, fill + 1);
        level.setBlock(pos, after, UPDATE_ALL);
        if (fill + 1 == 7) level.scheduleTick(pos, state.getBlock(), 20);
        return after;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(LEVEL) == 7) level.setBlock(pos, state.setValue(LEVEL, 8), UPDATE_ALL);
    }
}

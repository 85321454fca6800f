// Stand-in for Minecraft's LeavesBlock: tree leaves, natural or placed (PERSISTENT), sometimes dropping a sapling.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Minecraft's leaves, there is no distance-to-log or waterlogged property, so natural
 * leaves never decay.
 */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    private final Supplier<? extends ItemLike> sapling;

    public LeavesBlock(Supplier<? extends ItemLike> sapling, BlockBehaviour.Properties properties) {
        super(properties);
        this.sapling = sapling;
        registerDefaultState(stateDefinition.any().setValue(PERSISTENT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PERSISTENT); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(PERSISTENT, true); }

    // One chance in twenty of the tree's sapling.
    @Override
    List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) { return random.nextInt(20) == 0 ? stackOf(sapling.get(), 1) : List.of(); }
}

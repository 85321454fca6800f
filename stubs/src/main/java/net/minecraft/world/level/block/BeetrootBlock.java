// Stand-in for Minecraft's BeetrootBlock: a crop with four ages instead of eight.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's class, random-tick growth and bone meal are not slowed here.
 */
public class BeetrootBlock extends CropBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public BeetrootBlock(BlockBehaviour.Properties properties, Supplier<? extends ItemLike> seed, Supplier<? extends ItemLike> produce) { super(properties, seed, produce); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    @Override
    protected IntegerProperty getAgeProperty() { return AGE; }
}

// Stand-in for Minecraft's CropBlock: a crop on farmland that ages to ripeness, done plainly.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final Supplier<? extends ItemLike> seed, produce;

    // Seed is what an unripe crop drops and what is replanted; produce is the ripe harvest.
    public CropBlock(BlockBehaviour.Properties properties, Supplier<? extends ItemLike> seed, Supplier<? extends ItemLike> produce) {
        super(properties);
        this.seed = seed;
        this.produce = produce;
        registerDefaultState(stateDefinition.any().setValue(getAgeProperty(), 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return getAgeProperty().getMax(); }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return box(0, 0, 0, 16, 2 + 14.0 * getAge(state) / getMaxAge(), 16);
    }

    /**
     * Minecraft also needs enough light or open sky for a crop to stay; this stub checks only for
     * farmland below.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return level.getBlockState(pos.below()).getBlock() instanceof FarmlandBlock; }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    // One stage at a time: one chance in three on moist farmland, one in six on dry.
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isMaxAge(state)) return;
        BlockState soil = level.getBlockState(pos.below());
        boolean moist = soil.getBlock() instanceof FarmlandBlock && soil.getValue(FarmlandBlock.MOISTURE) > 0;
        // Minecraft's growth chance also depends on light and on the moisture and crops of the
        // surrounding farmland; this stub looks only at the block directly below and never checks
        // light.
        if (random.nextInt(moist ? 3 : 6) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return !isMaxAge(state); }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, getStateForAge(Math.min(getMaxAge(), getAge(state) + 2 + random.nextInt(4))), UPDATE_CLIENTS);
    }

    // Unripe: one seed. Ripe: one produce, plus one seed (or one more produce, when the seed is the produce) and 3 + Fortune tries
    // at 4/7 each for another.
    @Override
    List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) {
        if (!isMaxAge(state)) return stackOf(seed.get(), 1);
        ItemLike grown = produce.get(), planted = seed.get();
        int extra = 1;
        for (int i = 0; i < 3 + fortune(tool); i++) if (random.nextInt(7) < 4) extra++;
        if (grown.asItem() == planted.asItem()) return stackOf(grown, 1 + extra);
        List<ItemStack> drops = new ArrayList<>(stackOf(grown, 1));
        drops.addAll(stackOf(planted, extra));
        return drops;
    }
}

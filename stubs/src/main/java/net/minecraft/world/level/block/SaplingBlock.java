// Stand-in for Minecraft's SaplingBlock: grows in two stages into a small tree of its log and leaves, done plainly.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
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

public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 12, 14);
    private final Supplier<Block> log, leaves;

    public SaplingBlock(Supplier<Block> log, Supplier<Block> leaves, BlockBehaviour.Properties properties) {
        super(properties);
        this.log = log;
        this.leaves = leaves;
        registerDefaultState(stateDefinition.any().setValue(STAGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(STAGE); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState soil = level.getBlockState(pos.below());
        return soil.is(BlockTags.DIRT) || soil.getBlock() instanceof FarmlandBlock;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Minecraft's sapling drops to air whenever it can no longer survive, whichever side
        // changed; this stub rechecks only when the change comes from below.
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { if (random.nextInt(7) == 0) advanceTree(level, pos, state, random); }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return true; }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return random.nextFloat() < 0.45F; }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { advanceTree(level, pos, state, random); }

    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) level.setBlock(pos, state.setValue(STAGE, 1), UPDATE_INVISIBLE);
        else growTree(level, pos, random);
    }

    // A trunk of four to six logs with two wide leaf layers under its top and a narrow cap; needs free space.
    private boolean growTree(ServerLevel level, BlockPos pos, RandomSource random) {
        // Minecraft grows the tree by placing its grower's configured tree feature; this stub
        // builds one fixed shape from the log and leaves suppliers.
        int height = 4 + random.nextInt(3);
        for (int y = 0; y <= height; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (y < height - 2 && (x != 0 || z != 0)) continue;
            BlockPos p = pos.offset(x, y, z);
            BlockState there = level.getBlockState(p);
            if (!p.equals(pos) && !there.isAir() && !there.canBeReplaced() && !there.is(BlockTags.LEAVES)) return false;
        }
        BlockState leaf = leaves.get().defaultBlockState();
        for (int y = height - 2; y <= height; y++) {
            int r = y == height ? 1 : 2;
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                BlockPos p = pos.offset(x, y, z);
                if (level.getBlockState(p).isAir() || level.getBlockState(p).canBeReplaced()) level.setBlock(p, leaf, UPDATE_ALL);
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(pos.above(y), log.get().defaultBlockState(), UPDATE_ALL);
        return true;
    }
}

/*
 * Defines a thin floor mat block that keeps one of the four horizontal facings and can only stand
 * on a sturdy floor. Placement takes its facing from the placer's view, and every state uses the
 * same 2.5-pixel slab shape. When the block below changes, updateShape re-runs canSurvive and
 * turns the mat into air once the floor no longer holds it up.
 */
package dev.corey.deviations.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin resting mat. A companion lies on it facing its FACING; it needs a sturdy floor below.
 */
public class RestMatBlock extends Block {
    /**
     * Reuses the vanilla horizontal facing property, so FACING only ever holds NORTH, SOUTH, EAST
     * or WEST.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    // 2.5 pixels high: a companion stands on it 5/32 of a block up.
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 2.5, 16.0);

    public RestMatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // States made without a placement context, such as defaultBlockState() passed straight to
        // setBlock, face NORTH.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here, or every setValue(FACING, ...) on this block's states would
        // throw, since the property would not belong to the state.
        builder.add(FACING);
    }

    /**
     * Example: a player looking north places a mat whose FACING is SOUTH.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape serves all four facings because the slab covers the whole square footprint.
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the top face of the block directly below counts: a grass block passes, while air
        // below fails.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Only a change on the DOWN side re-checks survival. Other neighbour updates fall through
        // to the default behaviour, so a mat is never removed because of blocks beside or above
        // it.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }
}

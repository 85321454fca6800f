// Stand-in for Minecraft's FarmlandBlock: tilled soil with a moisture level, trampled back to dirt.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FarmlandBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;
    private static final VoxelShape SHAPE = box(0, 0, 0, 16, 15, 16);

    public FarmlandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(MOISTURE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(MOISTURE); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    // Water within four blocks keeps it fully moist; otherwise it dries a step, and dry bare farmland turns to dirt.
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean water = false;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-4, 0, -4), pos.offset(4, 1, 4))) if (level.getFluidState(p).is(FluidTags.WATER)) { water = true; break; }
        int moisture = state.getValue(MOISTURE);
        // Minecraft also treats rain falling on the block above as water.
        if (water) { if (moisture < 7) level.setBlock(pos, state.setValue(MOISTURE, 7), UPDATE_CLIENTS); }
        else if (moisture > 0) level.setBlock(pos, state.setValue(MOISTURE, moisture - 1), UPDATE_CLIENTS);
        else if (!(level.getBlockState(pos.above()).getBlock() instanceof CropBlock)) turnToDirt(null, state, level, pos);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // Minecraft also needs the entity to be large enough and, unless it is a player, mob
        // griefing to be on, and it still deals fall damage; none of that applies here.
        if (!level.isClientSide() && entity instanceof LivingEntity && entity.getRandom().nextFloat() < fallDistance - 0.5) turnToDirt(entity, state, level, pos);
    }

    public static void turnToDirt(Entity entity, BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), UPDATE_ALL);
    }
}

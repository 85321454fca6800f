/*
 * Places and runs a two-block-tall block with a horizontal facing, whose lower half owns the
 * ContainmentBlockEntity and server ticker while the upper half only adds shape. Placement first
 * checks bonded-stone data on the item against BondstoneHomes and the space above, then
 * setPlacedBy fills the upper half and passes the item to the block entity. updateShape and
 * canSurvive keep the two halves paired. home resolves either half to the lower block entity,
 * which interaction uses to claim, open its menu, or recall companions.
 */
package dev.corey.deviations.block;

import com.mojang.serialization.MapCodec;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ContainmentBlock extends BaseEntityBlock {
    public static final MapCodec<ContainmentBlock> CODEC = simpleCodec(ContainmentBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Boxes are in pixel units (0 to 16) for the SOUTH facing, which is index 0 of the rotated
     * arrays.
     */
    private static final VoxelShape LOWER_SHAPE = Shapes.or(
            box(1.0, 0.0, 1.0, 15.0, 2.0, 15.0),
            box(2.0, 2.0, 2.0, 14.0, 3.75, 14.0),
            box(3.0, 3.75, 3.0, 13.0, 5.75, 13.0),
            box(4.5, 5.75, 4.5, 11.5, 16.0, 11.5),
            box(4.0, 5.75, 5.0, 4.5, 16.0, 11.0),
            box(11.5, 5.75, 5.0, 12.3, 16.0, 11.0),
            box(10.95, 5.75, 11.5, 11.5, 16.0, 11.72),
            box(10.4, 5.75, 11.5, 12.8, 5.95, 12.2),
            box(11.4, 3.75, 13.0, 13.35, 3.94, 13.6),
            box(12.3, 2.0, 14.0, 14.3, 2.18, 14.65));
    /**
     * Measured from the upper block's own origin, so y 0 here is y 16 of the lower block.
     */
    private static final VoxelShape UPPER_SHAPE = Shapes.or(
            box(4.5, 0.0, 4.5, 11.5, 11.7, 11.5),
            box(4.0, 0.0, 5.0, 4.5, 11.7, 11.0),
            box(11.5, 0.0, 5.0, 12.3, 11.7, 11.0),
            box(4.25, 4.1, 11.05, 11.75, 11.7, 11.65),
            box(4.75, 11.7, 5.0, 11.25, 12.6, 11.0),
            box(5.5, 12.6, 5.7, 10.5, 13.55, 10.3),
            box(6.3, 13.55, 6.4, 9.7, 14.5, 9.6),
            box(7.1, 14.5, 7.15, 8.9, 15.5, 8.85));

    /**
     * Built once at class load: index 0 is the source shape and each later index one more quarter
     * turn.
     */
    private static final VoxelShape[] LOWER_SHAPES = facingShapes(LOWER_SHAPE);
    private static final VoxelShape[] UPPER_SHAPES = facingShapes(UPPER_SHAPE);

    public ContainmentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos upperPos = context.getClickedPos().above();
        // Opposite of the player's horizontal look direction, so the front faces the player.
        BlockState lower = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        BlockState upper = lower.setValue(HALF, DoubleBlockHalf.UPPER);
        Player player = context.getPlayer();
        // The bonded-stone checks run only on the server with a known player; otherwise only the
        // space checks below apply.
        if (level instanceof ServerLevel server && player != null) {
            CompoundTag data = context.getItemInHand().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // A missing tag reads as a string uuid cannot parse, giving null, so a stack without
            // BondstoneId skips the registry check entirely.
            UUID id = BondstoneHomes.uuid(data.getStringOr("BondstoneId", ""));
            UUID owner = BondstoneHomes.uuid(data.getStringOr("Owner", ""));
            // With no stored dimension the current one is used, so the dimension comparison
            // passes.
            String dimension = data.getStringOr("BondstoneDimension", BondstoneHomes.dimension(server));
            // Rejected when bound to another owner, bound to another dimension, or refused by
            // mayPlace; a null owner skips only the owner test.
            if (id != null && ((owner != null && !owner.equals(player.getUUID())) || !dimension.equals(BondstoneHomes.dimension(server))
                    || !BondstoneHomes.get(server).mayPlace(id, player.getUUID(), server))) {
                player.sendOverlayMessage(Component.literal(
                        "This bonded stone must be relocated by its owner in the same dimension, and cannot be duplicated."));
                // Returning null cancels the placement.
                return null;
            }
        }
        // The upper cell must be inside build height and the world border, replaceable, free of
        // colliding entities for the upper state, and usable by this player.
        if (level.isOutsideBuildHeight(upperPos) || !level.getWorldBorder().isWithinBounds(upperPos)
                || !level.getBlockState(upperPos).canBeReplaced(context) || !level.isUnobstructed(upper, upperPos,
                player == null ? CollisionContext.empty() : CollisionContext.of(player))
                || (player != null && (!level.mayInteract(player, upperPos)
                || !player.mayUseItemAt(upperPos, Direction.UP, context.getItemInHand())))) {
            return null;
        }
        return lower;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] shapes = state.getValue(HALF) == DoubleBlockHalf.LOWER ? LOWER_SHAPES : UPPER_SHAPES;
        // Index order matches facingShapes: SOUTH 0, WEST 1, NORTH 2, EAST 3, each one more
        // quarter turn.
        int facing = switch (state.getValue(FACING)) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        return shapes[facing];
    }

    private static VoxelShape[] facingShapes(VoxelShape source) {
        VoxelShape[] shapes = new VoxelShape[4];
        shapes[0] = source;
        for (int turn = 1; turn < shapes.length; turn++) {
            shapes[turn] = rotateShape(shapes[turn - 1], 1);
        }
        return shapes;
    }

    // Rotates the shape a quarter turn around the vertical axis per step.
    private static VoxelShape rotateShape(VoxelShape source, int turns) {
        // Single-element arrays act as mutable holders, since the lambda may only capture
        // effectively final variables.
        VoxelShape[] rotated = {source};
        for (int i = 0; i < turns; i++) {
            VoxelShape[] result = {Shapes.empty()};
            // Maps x to 1 - z and z to x; for example a box x 0.25 to 0.5, z 0 to 0.1 becomes x
            // 0.9 to 1.0, z 0.25 to 0.5.
            rotated[0].forAllBoxes((x1, y1, z1, x2, y2, z2) -> result[0] = Shapes.or(result[0],
                    Shapes.box(1.0 - z2, y1, x1, 1.0 - z1, y2, x2)));
            rotated[0] = result[0];
        }
        return rotated[0];
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        DoubleBlockHalf half = state.getValue(HALF);
        Direction otherHalf = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
        // Only a change in the partner cell (above for lower, below for upper) is handled here.
        if (direction == otherHalf) {
            // While the partner half remains, its facing is copied so both halves stay aligned.
            if (neighbor.is(this) && neighbor.getValue(HALF) != half) {
                return state.setValue(FACING, neighbor.getValue(FACING));
            }
            // A lower half whose entity is not marked as tall bondstone stays when the upper cell
            // changes; in every other case a half with no partner turns to air.
            if (half == DoubleBlockHalf.LOWER && level.getBlockEntity(pos) instanceof ContainmentBlockEntity home
                    && !home.isTallBondstone()) return state;
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The lower half always survives; the upper needs a lower half of this block directly
        // below.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) return true;
        BlockState lower = level.getBlockState(pos.below());
        return lower.is(this) && lower.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, which home() relies on when resolving a clicked
        // half.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ContainmentBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The migration ticker runs only server side and only on the lower half.
        return !level.isClientSide() && state.getValue(HALF) != DoubleBlockHalf.UPPER
                ? createTickerHelper(type, Deviations.CONTAINMENT_ENTITY,
                (tickLevel, tickPos, tickState, tickEntity) -> ContainmentBlockEntity.tickMigration(tickLevel, tickPos, tickState, tickEntity))
                : null;
    }

    public static ContainmentBlockEntity home(Level level, BlockPos clicked) {
        BlockState state = level.getBlockState(clicked);
        if (!state.is(Deviations.CONTAINMENT_UNIT)) return null;
        // Either half resolves to the lower position; null when the clicked state is not this
        // block, the lower half is missing, or its entity is of another type.
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? clicked.below() : clicked;
        BlockState lower = level.getBlockState(base);
        return lower.is(Deviations.CONTAINMENT_UNIT) && lower.getValue(HALF) == DoubleBlockHalf.LOWER
                && level.getBlockEntity(base) instanceof ContainmentBlockEntity home ? home : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The five core items return PASS instead of falling through to useWithoutItem, so
        // clicking with one does not open the menu or claim the block.
        if (item.is(Deviations.RANGER_FOX_CORE) || item.is(Deviations.MINING_RAT_CORE)
                || item.is(Deviations.LOGGING_BEAVER_CORE) || item.is(Deviations.FARM_RABBIT_CORE)
                || item.is(Deviations.FISHING_OTTER_CORE)) {
            return InteractionResult.PASS;
        }
        return super.useItemOn(item, state, level, pos, player, hand, hit);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack item) {
        super.setPlacedBy(level, pos, state, who, item);
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
            if (level.getBlockEntity(pos) instanceof ContainmentBlockEntity home) {
                // Identity is restored from the placed item before the tall marker is set and the
                // placer claims the block.
                home.restoreIdentity(item);
                home.markTallBondstone();
                if (who instanceof Player player) home.claim(player);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // When the breaker's drops are suppressed, an owner still gets the relocation item,
        // dropped at the lower half's position.
        if (!level.isClientSide() && player.preventsBlockDrops()) {
            ContainmentBlockEntity home = home(level, pos);
            if (home != null && home.ownedBy(player.getUUID())) {
                popResource(level, home.getBlockPos(), home.relocationItem());
            }
        }
        // In that same case breaking the upper half removes the lower directly with flags 35 (3
        // plus drop suppression) and plays the block-break effect there.
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos base = pos.below();
            BlockState lower = level.getBlockState(base);
            if (lower.is(this) && lower.getValue(HALF) == DoubleBlockHalf.LOWER) {
                level.setBlock(base, Blocks.AIR.defaultBlockState(), 35);
                level.levelEvent(player, 2001, base, Block.getId(lower));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        ContainmentBlockEntity home = home(level, pos);
        // The client takes no action and still reports SUCCESS.
        if (!level.isClientSide() && home != null) {
            // claim returns false when another player already owns the block.
            if (!home.claim(player)) {
                player.sendOverlayMessage(Component.literal("This bondstone belongs to another player."));
            } else if (player.isShiftKeyDown()) {
                BlockPos base = home.getBlockPos();
                // Searches 96 blocks around the base for deviations owned by this player whose
                // home is this exact base.
                List<DeviationEntity> companions = level.getEntitiesOfClass(DeviationEntity.class,
                        new AABB(base).inflate(96.0),
                        e -> e.isOwnedBy(player) && base.equals(e.home()));
                companions.forEach(DeviationEntity::recall);
                player.sendOverlayMessage(Component.literal("Recalled " + companions.size() + " companions to rest."));
            } else {
                player.openMenu(home);
            }
        }
        // SUCCESS is returned whether or not anything happened, so the click is always consumed.
        return InteractionResult.SUCCESS;
    }
}

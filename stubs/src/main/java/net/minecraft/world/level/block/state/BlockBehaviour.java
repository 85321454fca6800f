// Stand-in for Minecraft's BlockBehaviour: a block's overridable behaviour and its Properties, done plainly.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    /**
     * Minecraft fails here when the properties have no block id set; this stub accepts a null id.
     */
    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    protected abstract MapCodec<? extends Block> codec();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected InteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected RenderShape getRenderShape(BlockState state) { return properties.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    /**
     * Minecraft also refuses replacement when the held item is this block's own item; this stub
     * ignores the context and returns only the replaceable flag.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable; }

    public static class Properties {
        boolean hasCollision = true, isAir, replaceable, canOcclude = true, hasLoot = true, fortuneBonus;
        float destroyTime, dropChance = 1.0F;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        Supplier<? extends ItemLike> drops;
        ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        /**
         * Minecraft's strength with one value sets explosion resistance as well as destroy time;
         * this stub sets only destroy time.
         */
        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }
        public Properties pushReaction(PushReaction pushReaction) { this.pushReaction = pushReaction; return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties noLootTable() { this.hasLoot = false; return this; }
        public Properties fortuneBonus() { this.fortuneBonus = true; return this; }
        public Properties drops(Supplier<? extends ItemLike> drops) { return drops(drops, 1.0F); }
        public Properties drops(Supplier<? extends ItemLike> drops, float chance) { this.drops = drops; this.dropChance = chance; return this; }
    }

    // Read by BlockState and by Block's drops; kept in this package.
    int lightEmission(BlockState state) { return properties.lightEmission.applyAsInt(state); }
    boolean isAirBlock() { return properties.isAir; }
    boolean isReplaceable() { return properties.replaceable; }
    PushReaction pushReaction() { return properties.pushReaction; }
    float destroyTime() { return properties.destroyTime; }
    boolean canOcclude() { return properties.canOcclude; }
    SoundType soundType() { return properties.soundType; }

    protected final boolean hasLoot() { return properties.hasLoot; }
    protected final ItemLike dropsLike() { return properties.drops == null ? null : properties.drops.get(); }
    protected final float dropChance() { return properties.dropChance; }
    protected final boolean fortuneBonus() { return properties.fortuneBonus; }
}

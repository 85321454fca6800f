// Stand-in for Minecraft's BlockState: a block plus its property values, done plainly.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    // Written as "namespace:path[name=value,...]".
    public static final Codec<BlockState> CODEC = Codec.STRING.xmap(BlockState::parse, BlockState::toString);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    private BlockBehaviour b() { return owner; }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return tag.contains(owner); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    public Collection<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().stateFor(changed);
    }

    public boolean isAir() { return b().isAirBlock(); }
    public boolean canBeReplaced() { return b().isReplaceable(); }
    public boolean canBeReplaced(BlockPlaceContext context) { return b().canBeReplaced(this, context); }
    public int getLightEmission() { return b().lightEmission(this); }
    public PushReaction getPistonPushReaction() { return b().pushReaction(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return b().destroyTime(); }
    public boolean canOcclude() { return b().canOcclude(); }
    public SoundType getSoundType() { return b().soundType(); }
    public RenderShape getRenderShape() { return b().getRenderShape(this); }
    public FluidState getFluidState() { return b().getFluidState(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return b().getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return b().getCollisionShape(this, level, pos, context); }

    // A face is sturdy when one collision box covers that whole face of the cell.
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        final double e = 1.0E-7;
        // Minecraft's check also accepts a face that several boxes cover only together; this stub
        // returns false for that case.
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            boolean spansX = box.minX <= e && box.maxX >= 1 - e, spansY = box.minY <= e && box.maxY >= 1 - e, spansZ = box.minZ <= e && box.maxZ >= 1 - e;
            boolean covers = switch (face) {
                case UP -> box.maxY >= 1 - e && spansX && spansZ;
                case DOWN -> box.minY <= e && spansX && spansZ;
                case NORTH -> box.minZ <= e && spansX && spansY;
                case SOUTH -> box.maxZ >= 1 - e && spansX && spansY;
                case WEST -> box.minX <= e && spansY && spansZ;
                case EAST -> box.maxX >= 1 - e && spansY && spansZ;
            };
            if (covers) return true;
        }
        return false;
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return b().updateShape(this, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return b().canSurvive(this, level, pos); }
    public BlockState rotate(Rotation rotation) { return b().rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return b().mirror(this, mirror); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { b().randomTick(this, level, pos, random); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { b().tick(this, level, pos, random); }

    public InteractionResult useItemOn(ItemStack item, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return b().useItemOn(item, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return b().useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    private static BlockState parse(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(open < 0 ? text : text.substring(0, open)));
        BlockState state = block.defaultBlockState();
        if (open >= 0) for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(kv[0]);
            if (property != null) state = with(state, property, kv[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }

    @Override
    public String toString() {
        // Minecraft wraps the id as "Block{namespace:path}" before the property list; this stub
        // prints the bare id.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return id;
        return id + getProperties().stream().map(p -> p.getName() + "=" + name(p)).collect(Collectors.joining(",", "[", "]"));
    }

    private <T extends Comparable<T>> String name(Property<T> property) { return property.getName(getValue(property)); }
}

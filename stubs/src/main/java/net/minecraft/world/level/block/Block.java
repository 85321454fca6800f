// Stand-in for Minecraft's Block: a block type with its states, placement hooks and plain drops.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Drops come from a loot-table file on the classpath, read once and evaluated in a reduced form,
 * or else from the Properties drop settings; the game evaluates full loot tables from loaded data.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_ALL = 3;
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private JsonObject lootTable;
    private boolean lootTableRead;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        synchronized (STATE_IDS) {
            for (BlockState state : stateDefinition.getPossibleStates()) STATE_IDS.put(state, STATE_IDS.size());
        }
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // Unlike the game's codec, no properties are encoded; decoding builds a new block from
        // default Properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /**
     * Only returns the state; the game's version also spawns the block's break particles first.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    /**
     * Empty here, whereas the game's Block.fallOn makes the entity take fall damage.
     */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {}

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    public static int getId(BlockState state) {
        synchronized (STATE_IDS) { Integer id = STATE_IDS.get(state); return id == null ? 0 : id; }
    }

    /**
     * Only the state, the level's random and the tool are used; position, block entity and entity
     * are ignored, whereas the game passes them to the loot table.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        return state.getBlock().dropsFor(state, level.random, tool);
    }

    // A loot table shipped on the classpath (data/<ns>/loot_table/blocks/<path>.json) decides; otherwise the block's
    // drop item: its own item unless Properties.drops names another.
    List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) {
        JsonObject table = lootTable();
        if (table != null) return fromTable(table, state, random);
        if (!hasLoot() || dropChance() < 1.0F && random.nextFloat() >= dropChance()) return List.of();
        ItemLike like = dropsLike();
        int count = fortuneBonus() ? Math.max(0, random.nextInt(fortune(tool) + 2) - 1) + 1 : 1;
        return stackOf(like == null ? this : like, count);
    }

    static int fortune(ItemStack tool) {
        ItemEnchantments enchantments = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        return BuiltInRegistries.ENCHANTMENT.get(Enchantments.FORTUNE).map(enchantments::getLevel).orElse(0);
    }

    private JsonObject lootTable() {
        if (!lootTableRead) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(this);
            if (id != null) try (InputStream in = Block.class.getResourceAsStream("/data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json")) {
                if (in != null) lootTable = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            lootTableRead = true;
        }
        return lootTable;
    }

    // Pools roll whole-number times over equally weighted item entries; a pool's block_state_property conditions must match.
    private static List<ItemStack> fromTable(JsonObject table, BlockState state, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (table.has("pools")) for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (pool.has("conditions") && !matches(pool.getAsJsonArray("conditions"), state)) continue;
            JsonArray entries = pool.getAsJsonArray("entries");
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int i = 0; i < rolls && !entries.isEmpty(); i++) {
                JsonObject entry = entries.get(random.nextInt(entries.size())).getAsJsonObject();
                if (entry.has("conditions") && !matches(entry.getAsJsonArray("conditions"), state) || !entry.has("name")) continue;
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
                // Each chosen entry adds exactly one item: entry functions such as set_count or
                // apply_bonus are not applied as in the game.
                if (item != null) drops.addAll(stackOf(item, 1));
            }
        }
        return drops;
    }

    private static boolean matches(JsonArray conditions, BlockState state) {
        for (JsonElement c : conditions) {
            JsonObject condition = c.getAsJsonObject();
            // Any other condition type, such as match_tool or survives_explosion, counts as met
            // here, while the game evaluates it.
            if (!condition.get("condition").getAsString().endsWith("block_state_property")) continue;
            if (condition.has("block") && !Identifier.parse(condition.get("block").getAsString()).equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
            if (condition.has("properties")) for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) return false;
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    static List<ItemStack> stackOf(ItemLike like, int count) {
        ItemStack stack = new ItemStack(like, count);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // No block-drops game rule is checked before the item spawns, unlike the game's method.
        if (level.isClientSide() || stack.isEmpty()) return;
        RandomSource random = level.random;
        double x = pos.getX() + 0.25 + random.nextDouble() * 0.5, y = pos.getY() + 0.25 + random.nextDouble() * 0.5 - 0.125,
                z = pos.getZ() + 0.25 + random.nextDouble() * 0.5;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}

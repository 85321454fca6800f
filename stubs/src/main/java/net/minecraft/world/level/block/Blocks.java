// Stand-in for Minecraft's Blocks: the vanilla blocks this mod and the stand-in items name, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Many blocks here are plain Block instances whose drops are set in Properties, where the game
 * uses dedicated block classes and loot tables, so behaviour and drops can differ as noted below.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollision().replaceable().noLootTable()));
    public static final Block STONE = register("stone", new Block(stone(1.5F).drops(() -> Items.COBBLESTONE)));
    public static final Block GRANITE = register("granite", new Block(stone(1.5F)));
    public static final Block DIORITE = register("diorite", new Block(stone(1.5F)));
    public static final Block ANDESITE = register("andesite", new Block(stone(1.5F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(stone(3.0F).drops(() -> Items.COBBLED_DEEPSLATE)));
    public static final Block TUFF = register("tuff", new Block(stone(1.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(stone(3.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(stone(-1.0F).noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(soil(0.6F).drops(() -> Blocks.DIRT)));
    public static final Block DIRT = register("dirt", new Block(soil(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(soil(0.5F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(soil(0.5F)));
    public static final Block PODZOL = register("podzol", new Block(soil(0.5F).drops(() -> Blocks.DIRT)));
    public static final Block MYCELIUM = register("mycelium", new Block(soil(0.6F).drops(() -> Blocks.DIRT)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(soil(0.1F)));
    public static final Block MUD = register("mud", new Block(soil(0.5F)));
    /**
     * Drops one clay ball; the game's clay drops four.
     */
    public static final Block CLAY = register("clay", new Block(soil(0.6F).drops(() -> Items.CLAY_BALL)));
    public static final Block SAND = register("sand", new FallingBlock(soil(0.5F).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(soil(0.5F).sound(SoundType.SAND)));
    /**
     * Without a loot-table file only gravel drops; the game's gravel instead drops flint about one
     * time in ten.
     */
    public static final Block GRAVEL = register("gravel", new FallingBlock(soil(0.6F).sound(SoundType.GRAVEL)));
    public static final Block FARMLAND = register("farmland", new FarmlandBlock(soil(0.6F).drops(() -> Blocks.DIRT)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(wood().noOcclusion()));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(soil(0.7F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollision().replaceable().noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollision().replaceable().noLootTable().pushReaction(PushReaction.DESTROY).lightLevel(s -> 15)));

    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F).drops(() -> Items.COAL).fortuneBonus()));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(stone(4.5F).drops(() -> Items.COAL).fortuneBonus()));
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(3.0F).drops(() -> Items.RAW_IRON).fortuneBonus()));
    /**
     * One raw copper plus the fortune bonus here, while the game's copper ore drops two to five
     * before fortune.
     */
    public static final Block COPPER_ORE = register("copper_ore", new Block(stone(3.0F).drops(() -> Items.RAW_COPPER).fortuneBonus()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(stone(3.0F).drops(() -> Items.RAW_GOLD).fortuneBonus()));
    /**
     * This ore and the lapis, emerald and nether quartz ores below name no other drop, so the
     * fallback gives the ore's own item, where the game's drop redstone dust, lapis, emeralds and
     * quartz.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(stone(4.5F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(stone(4.5F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(stone(3.0F).drops(() -> Items.DIAMOND).fortuneBonus()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(stone(4.5F).drops(() -> Items.DIAMOND).fortuneBonus()));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(stone(4.5F)));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(stone(3.0F)));

    public static final Block OAK_LOG = register("oak_log", new Block(wood()));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(wood()));
    public static final Block BIRCH_LOG = register("birch_log", new Block(wood()));
    public static final Block JUNGLE_LOG = register("jungle_log", new Block(wood()));
    public static final Block ACACIA_LOG = register("acacia_log", new Block(wood()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(wood()));
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(wood()));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(wood()));
    public static final Block PALE_OAK_LOG = register("pale_oak_log", new Block(wood()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new Block(wood()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood()));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood()));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood()));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(wood()));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(wood()));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood()));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(wood()));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(wood()));
    public static final Block PALE_OAK_PLANKS = register("pale_oak_planks", new Block(wood()));

    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(() -> Blocks.OAK_SAPLING, leaves()));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(() -> Blocks.SPRUCE_SAPLING, leaves()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(() -> Blocks.BIRCH_SAPLING, leaves()));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(() -> Blocks.JUNGLE_SAPLING, leaves()));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(() -> Blocks.ACACIA_SAPLING, leaves()));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(() -> Blocks.DARK_OAK_SAPLING, leaves()));
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock(() -> Blocks.MANGROVE_PROPAGULE, leaves()));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(() -> Blocks.CHERRY_SAPLING, leaves()));
    public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves", new LeavesBlock(() -> Blocks.PALE_OAK_SAPLING, leaves()));
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock(() -> Blocks.AZALEA, leaves()));
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(() -> Blocks.FLOWERING_AZALEA, leaves()));

    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(() -> Blocks.OAK_LOG, () -> Blocks.OAK_LEAVES, plant()));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(() -> Blocks.SPRUCE_LOG, () -> Blocks.SPRUCE_LEAVES, plant()));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(() -> Blocks.BIRCH_LOG, () -> Blocks.BIRCH_LEAVES, plant()));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(() -> Blocks.JUNGLE_LOG, () -> Blocks.JUNGLE_LEAVES, plant()));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(() -> Blocks.ACACIA_LOG, () -> Blocks.ACACIA_LEAVES, plant()));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(() -> Blocks.DARK_OAK_LOG, () -> Blocks.DARK_OAK_LEAVES, plant()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(() -> Blocks.MANGROVE_LOG, () -> Blocks.MANGROVE_LEAVES, plant()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(() -> Blocks.CHERRY_LOG, () -> Blocks.CHERRY_LEAVES, plant()));
    public static final Block PALE_OAK_SAPLING = register("pale_oak_sapling", new SaplingBlock(() -> Blocks.PALE_OAK_LOG, () -> Blocks.PALE_OAK_LEAVES, plant()));
    public static final Block AZALEA = register("azalea", new Block(Properties.of().sound(SoundType.GRASS).noOcclusion()));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new Block(Properties.of().sound(SoundType.GRASS).noOcclusion()));

    public static final Block SHORT_GRASS = register("short_grass", new Block(plant().replaceable().drops(() -> Items.WHEAT_SEEDS, 0.125F)));
    public static final Block FERN = register("fern", new Block(plant().replaceable().drops(() -> Items.WHEAT_SEEDS, 0.125F)));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable().drops(() -> Items.WHEAT_SEEDS, 0.125F)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(plant().replaceable().drops(() -> Items.WHEAT_SEEDS, 0.125F)));
    public static final Block SUNFLOWER = register("sunflower", new DoublePlantBlock(plant()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(plant()));
    /**
     * A plain block without the game's age property, so it drops one sweet berry in every state.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(plant().drops(() -> Items.SWEET_BERRIES)));
    /**
     * Only the collision shape matches the game's cactus; its contact damage and growth are absent
     * here.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4F).sound(SoundType.WOOL)) {
        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return box(1, 0, 1, 15, 15, 15);
        }
    });

    public static final Block WHEAT = register("wheat", new CropBlock(crop(), () -> Items.WHEAT_SEEDS, () -> Items.WHEAT));
    public static final Block CARROTS = register("carrots", new CropBlock(crop(), () -> Items.CARROT, () -> Items.CARROT));
    public static final Block POTATOES = register("potatoes", new CropBlock(crop(), () -> Items.POTATO, () -> Items.POTATO));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(crop(), () -> Items.BEETROOT_SEEDS, () -> Items.BEETROOT));

    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F).lightLevel(s -> 3)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(0.25F).noCollision().noLootTable()));
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollision().replaceable().noLootTable().pushReaction(PushReaction.DESTROY).lightLevel(s -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollision().replaceable().noLootTable().pushReaction(PushReaction.DESTROY).lightLevel(s -> 10)));
    /**
     * Gives one charcoal, whereas the game's campfire drops two.
     */
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(wood().noOcclusion().drops(() -> Items.CHARCOAL)
            .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
    /**
     * Drops nothing here; the game's soul campfire drops soul soil.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(wood().noOcclusion().noLootTable()
            .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)));
    public static final Block TORCH = register("torch", new Block(torch(14)));
    public static final Block WALL_TORCH = register("wall_torch", new Block(torch(14).drops(() -> Blocks.TORCH)));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(torch(10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new Block(torch(10).drops(() -> Blocks.SOUL_TORCH)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(torch(7)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new Block(torch(7).drops(() -> Blocks.REDSTONE_TORCH)));

    public static final Block COMPOSTER = register("composter", new ComposterBlock(wood().noOcclusion()));
    public static final Block BARREL = register("barrel", new Block(wood()));
    public static final Block CHEST = register("chest", new Block(wood().noOcclusion()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(Properties.of().strength(0.5F).sound(SoundType.GRASS)));
    public static final Block TARGET = register("target", new Block(Properties.of().strength(0.5F).sound(SoundType.GRASS)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().noLootTable()));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().strength(4.0F).noCollision().noLootTable()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, wood().noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(wood()));

    private Blocks() {}

    private static Properties stone(float strength) { return Properties.of().strength(strength).sound(SoundType.STONE); }
    private static Properties soil(float strength) { return Properties.of().strength(strength).sound(SoundType.GRAVEL); }
    private static Properties wood() { return Properties.of().strength(2.0F).sound(SoundType.WOOD); }
    private static Properties leaves() { return Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion(); }
    private static Properties plant() { return Properties.of().noCollision().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY); }
    private static Properties crop() { return plant().sound(SoundType.CROP); }
    private static Properties torch(int light) { return Properties.of().noCollision().sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY).lightLevel(s -> light); }

    private static <B extends Block> B register(String name, B block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block); }
}

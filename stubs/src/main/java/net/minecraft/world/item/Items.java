// Stand-in for Minecraft's Items: the vanilla items the mod names (and the logs it reaches through Block.asItem), registered here.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Minecraft's air item is a block item for the air block; here it is a plain item.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item ACACIA_LOG = registerBlock(Blocks.ACACIA_LOG);
    /**
     * In Minecraft, planks and the other block-prefixed items here made by Item::new (chests,
     * wool, cobblestone, crafting table, target and so on) are block items that place their block
     * and are found by byBlock; here they do neither.
     */
    public static final Item ACACIA_PLANKS = register("acacia_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item ACACIA_SAPLING = registerBlock(Blocks.ACACIA_SAPLING);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new, new Item.Properties());
    public static final Item ANDESITE = registerBlock(Blocks.ANDESITE);
    /**
     * Food here carries no food or consumable component, unlike Minecraft's, so it cannot be eaten
     * through these stubs.
     */
    public static final Item APPLE = register("apple", Item::new, new Item.Properties());
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    public static final Item AZALEA = register("azalea", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item BARREL = registerBlock(Blocks.BARREL);
    public static final Item BEEF = register("beef", Item::new, new Item.Properties());
    public static final Item BEETROOT = register("beetroot", Item::new, new Item.Properties());
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", p -> new BlockItem(Blocks.BEETROOTS, p), new Item.Properties());
    public static final Item BIRCH_LOG = registerBlock(Blocks.BIRCH_LOG);
    public static final Item BIRCH_PLANKS = register("birch_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item BIRCH_SAPLING = registerBlock(Blocks.BIRCH_SAPLING);
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item BOOK = register("book", Item::new, new Item.Properties());
    /**
     * Tools, weapons, armor and other single-stack items here set only a stack size of 1;
     * Minecraft gives them their own item classes and components such as durability, which these
     * lack.
     */
    public static final Item BOW = register("bow", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties());
    public static final Item BROWN_WOOL = register("brown_wool", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE);
    public static final Item CARROT = register("carrot", p -> new BlockItem(Blocks.CARROTS, p), new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item CHERRY_LOG = registerBlock(Blocks.CHERRY_LOG);
    public static final Item CHERRY_PLANKS = register("cherry_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CHERRY_SAPLING = registerBlock(Blocks.CHERRY_SAPLING);
    public static final Item CHEST = register("chest", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CHICKEN = register("chicken", Item::new, new Item.Properties());
    public static final Item CLAY_BALL = register("clay_ball", Item::new, new Item.Properties());
    public static final Item CLOCK = register("clock", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COBBLESTONE = register("cobblestone", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COBWEB = register("cobweb", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COD = register("cod", Item::new, new Item.Properties());
    public static final Item COMPOSTER = registerBlock(Blocks.COMPOSTER);
    public static final Item COOKED_COD = register("cooked_cod", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, new Item.Properties());
    public static final Item CRAFTING_TABLE = register("crafting_table", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DARK_OAK_LOG = registerBlock(Blocks.DARK_OAK_LOG);
    public static final Item DARK_OAK_PLANKS = register("dark_oak_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DARK_OAK_SAPLING = registerBlock(Blocks.DARK_OAK_SAPLING);
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item DIAMOND_AXE = register("diamond_axe", Item::new, new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_HOE = register("diamond_hoe", Item::new, new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", Item::new, new Item.Properties().stacksTo(1));
    public static final Item DIORITE = registerBlock(Blocks.DIORITE);
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final Item FISHING_ROD = register("fishing_rod", Item::new, new Item.Properties().stacksTo(1));
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item FLOWERING_AZALEA = register("flowering_azalea", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GRANITE = registerBlock(Blocks.GRANITE);
    public static final Item GREEN_WOOL = register("green_wool", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().stacksTo(16));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_HOE = register("iron_hoe", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().stacksTo(1));
    public static final Item JUNGLE_LOG = registerBlock(Blocks.JUNGLE_LOG);
    public static final Item JUNGLE_PLANKS = register("jungle_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item JUNGLE_SAPLING = registerBlock(Blocks.JUNGLE_SAPLING);
    public static final Item LEATHER_BOOTS = register("leather_boots", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LIGHT_BLUE_WOOL = register("light_blue_wool", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item LIME_WOOL = register("lime_wool", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item MANGROVE_LOG = registerBlock(Blocks.MANGROVE_LOG);
    public static final Item MANGROVE_PLANKS = register("mangrove_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item MANGROVE_PROPAGULE = registerBlock(Blocks.MANGROVE_PROPAGULE);
    /**
     * Minecraft's melon, pumpkin and torchflower seeds and pitcher pod are block items that plant
     * their crop; here they are plain items.
     */
    public static final Item MELON_SEEDS = register("melon_seeds", Item::new, new Item.Properties());
    public static final Item MINECART = register("minecart", Item::new, new Item.Properties().stacksTo(1));
    public static final Item MUTTON = register("mutton", Item::new, new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", Item::new, new Item.Properties());
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = register("oak_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item OAK_SAPLING = registerBlock(Blocks.OAK_SAPLING);
    public static final Item PALE_OAK_LOG = registerBlock(Blocks.PALE_OAK_LOG);
    public static final Item PALE_OAK_PLANKS = register("pale_oak_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item PALE_OAK_SAPLING = registerBlock(Blocks.PALE_OAK_SAPLING);
    public static final Item PITCHER_POD = register("pitcher_pod", Item::new, new Item.Properties());
    public static final Item PORKCHOP = register("porkchop", Item::new, new Item.Properties());
    public static final Item POTATO = register("potato", p -> new BlockItem(Blocks.POTATOES, p), new Item.Properties());
    public static final Item POTION = register("potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", Item::new, new Item.Properties());
    public static final Item RABBIT = register("rabbit", Item::new, new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", Item::new, new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", Item::new, new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", Item::new, new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    public static final Item SALMON = register("salmon", Item::new, new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().stacksTo(1));
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().stacksTo(1));
    public static final Item SPRUCE_LOG = registerBlock(Blocks.SPRUCE_LOG);
    public static final Item SPRUCE_PLANKS = register("spruce_planks", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SPRUCE_SAPLING = registerBlock(Blocks.SPRUCE_SAPLING);
    public static final Item SPYGLASS = register("spyglass", Item::new, new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item STRING = register("string", Item::new, new Item.Properties());
    public static final Item STRIPPED_OAK_LOG = register("stripped_oak_log", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SUNFLOWER = register("sunflower", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SWEET_BERRIES = register("sweet_berries", p -> new BlockItem(Blocks.SWEET_BERRY_BUSH, p), new Item.Properties());
    public static final Item TARGET = register("target", Item::new, new Item.Properties().useBlockDescriptionPrefix());
    public static final Item TORCH = registerBlock(Blocks.TORCH);
    public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds", Item::new, new Item.Properties());
    public static final Item TUFF = registerBlock(Blocks.TUFF);
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", p -> new BlockItem(Blocks.WHEAT, p), new Item.Properties());
    public static final Item YELLOW_WOOL = register("yellow_wool", Item::new, new Item.Properties().useBlockDescriptionPrefix());

    // Vanilla's saplings item tag, which the mod's shipped recipes name: it holds these items as soon as they exist.
    static {
        // Minecraft fills this tag from data packs once they load, and its saplings tag also lists
        // azalea and flowering azalea.
        TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("saplings")).bind(ACACIA_SAPLING, BIRCH_SAPLING, CHERRY_SAPLING,
                DARK_OAK_SAPLING, JUNGLE_SAPLING, MANGROVE_PROPAGULE, OAK_SAPLING, PALE_OAK_SAPLING, SPRUCE_SAPLING);
    }

    private Items() {}

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item registerBlock(Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }
}

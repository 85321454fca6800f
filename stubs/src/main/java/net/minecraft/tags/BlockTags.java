// Stand-in for Minecraft's BlockTags: the block tags this mod reads, each a fixed set of the stand-in's blocks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> OVERWORLD_NATURAL_LOGS = create("overworld_natural_logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> MOSS_BLOCKS = create("moss_blocks");
    public static final TagKey<Block> MUD = create("mud");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores");

    static {
        // Members are fixed and few here, while Minecraft's logs tag also holds wood, other
        // stripped logs and nether stems, and its flowers tag many more flowers.
        OVERWORLD_NATURAL_LOGS.bind(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG,
                Blocks.MANGROVE_LOG, Blocks.CHERRY_LOG, Blocks.PALE_OAK_LOG);
        LOGS.bind(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG,
                Blocks.MANGROVE_LOG, Blocks.CHERRY_LOG, Blocks.PALE_OAK_LOG, Blocks.STRIPPED_OAK_LOG);
        LEAVES.bind(Blocks.OAK_LEAVES, Blocks.SPRUCE_LEAVES, Blocks.BIRCH_LEAVES, Blocks.JUNGLE_LEAVES, Blocks.ACACIA_LEAVES, Blocks.DARK_OAK_LEAVES,
                Blocks.MANGROVE_LEAVES, Blocks.CHERRY_LEAVES, Blocks.PALE_OAK_LEAVES, Blocks.AZALEA_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES);
        DIRT.bind(Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.MOSS_BLOCK,
                Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS);
        MOSS_BLOCKS.bind(Blocks.MOSS_BLOCK);
        MUD.bind(Blocks.MUD);
        FLOWERS.bind(Blocks.WITHER_ROSE, Blocks.SUNFLOWER, Blocks.FLOWERING_AZALEA, Blocks.FLOWERING_AZALEA_LEAVES);
        IRON_ORES.bind(Blocks.IRON_ORE);
        COPPER_ORES.bind(Blocks.COPPER_ORE);
        GOLD_ORES.bind(Blocks.GOLD_ORE);
    }

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}

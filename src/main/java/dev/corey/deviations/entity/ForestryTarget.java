/*
 * Enumerates the tree types the beaver can fell, each tied to its log, sapling block and sapling
 * item, plus flags for square-trunk layouts. Each type owns one bit of an int filter mask by
 * ordinal. fromLog maps a placed log back to its type so matches can test a block against a
 * filter.
 */
package dev.corey.deviations.entity;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Vanilla tree types the Beaver can fell and replant. */
public enum ForestryTarget {
    OAK("Oak", Blocks.OAK_LOG, Blocks.OAK_SAPLING, false, false),
    SPRUCE("Spruce", Blocks.SPRUCE_LOG, Blocks.SPRUCE_SAPLING, false, true),
    BIRCH("Birch", Blocks.BIRCH_LOG, Blocks.BIRCH_SAPLING, false, false),
    JUNGLE("Jungle", Blocks.JUNGLE_LOG, Blocks.JUNGLE_SAPLING, false, true),
    ACACIA("Acacia", Blocks.ACACIA_LOG, Blocks.ACACIA_SAPLING, false, false),
    DARK_OAK("Dark Oak", Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_SAPLING, true, true),
    MANGROVE("Mangrove", Blocks.MANGROVE_LOG, Blocks.MANGROVE_PROPAGULE, false, false),
    CHERRY("Cherry", Blocks.CHERRY_LOG, Blocks.CHERRY_SAPLING, false, false),
    PALE_OAK("Pale Oak", Blocks.PALE_OAK_LOG, Blocks.PALE_OAK_SAPLING, true, true);

    /**
     * With nine constants this is 511, every type enabled. Bits follow declaration order, so
     * reordering or inserting constants changes which type an existing mask selects.
     */
    public static final int ALL_MASK = (1 << values().length) - 1;
    public static final int DEFAULT_MASK = ALL_MASK;
    public static final int DEFAULT_RADIUS = 16;
    /**
     * Cached because values() returns a new array on each call.
     */
    private static final ForestryTarget[] LOOKUP = values();

    public final String label;
    public final Block icon;
    public final Block log;
    public final Block sapling;
    public final Item item;
    public final boolean requiresSquare;
    public final boolean supportsSquare;

    ForestryTarget(
            String label,
            Block log,
            Block sapling,
            boolean requiresSquare,
            boolean supportsSquare
    ) {
        this.label = label;
        this.icon = log;
        this.log = log;
        this.sapling = sapling;
        this.item = sapling.asItem();
        this.requiresSquare = requiresSquare;
        this.supportsSquare = supportsSquare;
    }

    public int bit() {
        return 1 << ordinal();
    }

    public boolean enabled(int mask) {
        return (mask & bit()) != 0;
    }

    /**
     * Only these four radii are accepted; sanitizeRadius replaces anything else, such as 20 or 0,
     * with 16.
     */
    public static boolean validRadius(int radius) {
        return radius == 16 || radius == 32 || radius == 48 || radius == 64;
    }

    public static int sanitizeRadius(int radius) {
        return validRadius(radius) ? radius : DEFAULT_RADIUS;
    }

    public static boolean matches(BlockState state, int mask) {
        ForestryTarget type = fromLog(state);
        return type != null && type.enabled(mask);
    }

    public static ForestryTarget fromLog(BlockState state) {
        return fromLog(state.getBlock());
    }

    /**
     * Compares by identity against each log block and returns null for any block that is not one
     * of these logs, which matches treats as no match.
     */
    public static ForestryTarget fromLog(Block log) {
        for (ForestryTarget type : LOOKUP) {
            if (type.log == log) {
                return type;
            }
        }
        return null;
    }
}

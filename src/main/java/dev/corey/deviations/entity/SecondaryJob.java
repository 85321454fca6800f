/*
 * Five side jobs, each tied to one companion kind, each with a site check and a one-item loot
 * roll. eligible tests a position against the job's block rules. The positional roll reads the
 * habitat block there, or for WOODLAND the leaves found above the ground. It hands that block to
 * the random roll, which picks an item by stacked thresholds on a draw from 0 to 999, scaled by
 * companion level. Every block read goes through loadedState, so positions outside build height or
 * in unloaded chunks count as unusable.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public enum SecondaryJob {
    MINERALS(
            "Scavenge minerals",
            "Search exposed gravel for loose minerals. No blocks are mined."
    ),
    WOODLAND(
            "Gather woodland supplies",
            "Look beneath natural tree foliage for fallen sticks and saplings."
    ),
    SEEDS(
            "Forage seeds",
            "Search wild grass and flowers for wheat, beetroot, pumpkin and melon seeds."
    ),
    ARROW_SUPPLIES(
            "Gather arrow supplies",
            "Search woodland ground and gravel for feathers and flint."
    ),
    SHORE_CLAY(
            "Gather shoreline clay",
            "Collect small clay deposits beside shallow water without digging up the shore."
    );

    /**
     * The switch has no default, so a new CompanionKind constant will not compile until it is
     * mapped here.
     */
    public static SecondaryJob forKind(CompanionKind kind) {
        return switch (kind) {
            case MINER -> MINERALS;
            case BEAVER -> WOODLAND;
            case FARMER -> SEEDS;
            case RANGER -> ARROW_SUPPLIES;
            case FISHER -> SHORE_CLAY;
        };
    }

    private final String title;
    private final String description;

    SecondaryJob(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String title() { return title; }
    public String description() { return description; }
    /**
     * These three values are the same for every job: 400 ticks, 2 energy and 1 XP.
     */
    public int baseTicks() { return 400; }
    public int energyCost() { return 2; }
    public int baseXp() { return 1; }

    /**
     * The block at pos must be loaded, hold no fluid and have no block entity before any
     * job-specific rule is checked.
     */
    public boolean eligible(ServerLevel level, BlockPos pos) {
        var habitat = loadedState(level, pos);
        if (habitat == null || !habitat.getFluidState().isEmpty()
                || level.getBlockEntity(pos) != null) return false;
        // For SEEDS, pos is the plant itself and the block below must be loaded natural soil with
        // no fluid or block entity. For the other jobs, pos is the ground.
        if (this == SEEDS) {
            var soilPos = pos.below();
            var soil = loadedState(level, soilPos);
            return seedVegetation(habitat) && soil != null && naturalSoil(soil)
                    && soil.getFluidState().isEmpty() && level.getBlockEntity(soilPos) == null;
        }
        // The space above the ground must be air or seed vegetation with no collision, no fluid
        // and no block entity.
        if (!dryOpen(level, pos.above())) return false;
        return switch (this) {
            case MINERALS -> habitat.is(Blocks.GRAVEL);
            case WOODLAND -> naturalSoil(habitat) && nearbyNaturalLeaves(level, pos) != null;
            // Never reached, because SEEDS returned above; the case is needed only so the switch
            // covers every constant.
            case SEEDS -> false;
            case ARROW_SUPPLIES ->
                    habitat.is(Blocks.GRAVEL) || naturalSoil(habitat) && nearbyFoliage(level, pos);
            case SHORE_CLAY -> shorelineMaterial(habitat) && adjoiningShallowWater(level, pos);
        };
    }

    public ItemStack roll(RandomSource random, int companionLevel, BlockState habitat) {
        // Levels are clamped to 1–20, so bonuses stop growing past 20, and level 0 or below acts
        // as 1.
        var lvl = Math.clamp(companionLevel, 1, 20);
        var chance = random.nextInt(1_000);
        return new ItemStack(switch (this) {
            case MINERALS -> {
                // Thresholds stack on one draw. At level 20, iron is 22 and copper 48, so 0–21
                // gives raw iron, 22–69 copper, 70–219 coal, 220–669 flint and 670–999
                // cobblestone. Below level 5, only coal, flint and cobblestone occur.
                int iron = lvl >= 10 ? (lvl - 9) * 2 : 0;
                int copper = lvl >= 5 ? (lvl - 4) * 3 : 0;
                if (chance < iron) yield Items.RAW_IRON;
                if (chance < iron + copper) yield Items.RAW_COPPER;
                if (chance < iron + copper + 150) yield Items.COAL;
                if (chance < iron + copper + 600) yield Items.FLINT;
                yield Items.COBBLESTONE;
            }
            case WOODLAND -> {
                var sapling = saplingFor(habitat);
                // The sapling chance grows from 150 in 1000 at level 1 to 245 at level 20; a null
                // or unlisted leaf block always yields a stick.
                yield sapling != null && chance < 150 + (lvl - 1) * 5
                        ? sapling : Items.STICK;
            }
            case SEEDS -> {
                // At level 1, uncommon is 50: 0–49 pumpkin, 50–99 melon, 100–299 beetroot, the
                // rest wheat. At level 20 it is 88, which moves beetroot to 176–375.
                int uncommon = 50 + (lvl - 1) * 2;
                if (chance < uncommon) yield Items.PUMPKIN_SEEDS;
                if (chance < uncommon * 2) yield Items.MELON_SEEDS;
                if (chance < uncommon * 2 + 200) yield Items.BEETROOT_SEEDS;
                yield Items.WHEAT_SEEDS;
            }
            // A fixed 15 percent flint and 85 percent feather, whatever the level or habitat.
            case ARROW_SUPPLIES -> chance < 150 ? Items.FLINT : Items.FEATHER;
            case SHORE_CLAY -> Items.CLAY_BALL;
        }, 1);
    }

    public ItemStack roll(
            ServerLevel level, BlockPos pos, RandomSource random, int companionLevel
    ) {
        // WOODLAND passes the leaves found above the ground rather than the ground itself, so the
        // sapling matches the tree. With no leaves found, the habitat is null and the roll gives a
        // stick.
        var habitat = this == WOODLAND ? nearbyNaturalLeaves(level, pos) : loadedState(level, pos);
        return roll(random, companionLevel, habitat);
    }

    private static boolean naturalSoil(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.MOSS_BLOCK);
    }

    private static boolean seedVegetation(BlockState state) {
        var vegetation = state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)
                || state.is(BlockTags.FLOWERS);
        // Only the lower half of a two-block plant qualifies; upper halves are rejected.
        return vegetation && (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                == DoubleBlockHalf.LOWER);
    }

    private static boolean nearbyFoliage(ServerLevel level, BlockPos ground) {
        // Checks the four blocks beside the space above the ground, then falls back to leaves
        // overhead.
        for (var side : Direction.Plane.HORIZONTAL) {
            var plant = loadedState(level, ground.above().relative(side));
            if (plant != null && seedVegetation(plant) && plant.getFluidState().isEmpty()) {
                return true;
            }
        }
        return nearbyNaturalLeaves(level, ground) != null;
    }

    private static BlockState nearbyNaturalLeaves(ServerLevel level, BlockPos ground) {
        // Scans the column directly above first, from 2 to 6 blocks up. Then it tries heights 3
        // and 5 in each horizontal neighbour column, and the first match is returned.
        for (int height = 2; height <= 6; height++) {
            var leaves = loadedState(level, ground.above(height));
            if (naturalLeaves(leaves)) return leaves;
        }
        for (var side : Direction.Plane.HORIZONTAL) {
            for (int height = 3; height <= 5; height += 2) {
                var leaves = loadedState(level, ground.above(height).relative(side));
                if (naturalLeaves(leaves)) return leaves;
            }
        }
        return null;
    }

    /**
     * Leaves with persistent set, as the game marks placed leaves, are excluded, so only naturally
     * grown leaves count.
     */
    private static boolean naturalLeaves(BlockState state) {
        return state != null && state.is(BlockTags.LEAVES)
                && state.hasProperty(BlockStateProperties.PERSISTENT)
                && !state.getValue(BlockStateProperties.PERSISTENT);
    }

    /**
     * Returns null for any leaf type not listed, which makes the WOODLAND roll fall back to a
     * stick.
     */
    private static Item saplingFor(BlockState state) {
        if (state == null) return null;
        if (state.is(Blocks.OAK_LEAVES)) return Items.OAK_SAPLING;
        if (state.is(Blocks.SPRUCE_LEAVES)) return Items.SPRUCE_SAPLING;
        if (state.is(Blocks.BIRCH_LEAVES)) return Items.BIRCH_SAPLING;
        if (state.is(Blocks.JUNGLE_LEAVES)) return Items.JUNGLE_SAPLING;
        if (state.is(Blocks.ACACIA_LEAVES)) return Items.ACACIA_SAPLING;
        if (state.is(Blocks.DARK_OAK_LEAVES)) return Items.DARK_OAK_SAPLING;
        if (state.is(Blocks.MANGROVE_LEAVES)) return Items.MANGROVE_PROPAGULE;
        if (state.is(Blocks.CHERRY_LEAVES)) return Items.CHERRY_SAPLING;
        if (state.is(Blocks.PALE_OAK_LEAVES)) return Items.PALE_OAK_SAPLING;
        if (state.is(Blocks.AZALEA_LEAVES)) return Items.AZALEA;
        if (state.is(Blocks.FLOWERING_AZALEA_LEAVES)) return Items.FLOWERING_AZALEA;
        return null;
    }

    private static boolean shorelineMaterial(BlockState state) {
        return state.is(Blocks.CLAY) || state.is(Blocks.MUD) || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND);
    }

    private static boolean adjoiningShallowWater(ServerLevel level, BlockPos ground) {
        for (var side : Direction.Plane.HORIZONTAL) {
            var neighbor = ground.relative(side);
            // On any of the four sides, the water may sit level with the ground or one block
            // lower.
            if (shallowWater(level, neighbor) || shallowWater(level, neighbor.below()))
                return true;
        }
        return false;
    }

    // A still water source open to the sky with a solid floor within two blocks.
    private static boolean shallowWater(ServerLevel level, BlockPos surface) {
        var water = loadedState(level, surface);
        // Only a water source block counts: flowing water, waterlogged blocks and other fluids
        // fail, and the space above must be dry and open.
        if (water == null || !water.is(Blocks.WATER)
                || !water.getFluidState().is(FluidTags.WATER)
                || !water.getFluidState().isSource()
                || !dryOpen(level, surface.above())) return false;
        // Walks down at most two blocks. A fluid-free block ends the search, succeeding only if it
        // has collision; more water continues the walk, and anything else fails.
        for (int depth = 1; depth <= 2; depth++) {
            var bottom = surface.below(depth);
            var state = loadedState(level, bottom);
            if (state == null) return false;
            if (state.getFluidState().isEmpty()) {
                return !state.getCollisionShape(level, bottom).isEmpty();
            }
            if (!state.is(Blocks.WATER) || !state.getFluidState().is(FluidTags.WATER)) {
                return false;
            }
        }
        // Reached only when both blocks below are water, so water three or more deep is rejected.
        return false;
    }

    private static boolean dryOpen(ServerLevel level, BlockPos pos) {
        var state = loadedState(level, pos);
        return state != null && state.getFluidState().isEmpty()
                && (state.isAir() || seedVegetation(state))
                && state.getCollisionShape(level, pos).isEmpty()
                && level.getBlockEntity(pos) == null;
    }

    // Null when the position is outside the world or its chunk is not loaded.
    private static BlockState loadedState(ServerLevel level, BlockPos pos) {
        // Because every helper reads through here, an unloaded or out-of-world neighbour makes a
        // check fail rather than pass.
        return level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                ? null : level.getBlockState(pos);
    }
}

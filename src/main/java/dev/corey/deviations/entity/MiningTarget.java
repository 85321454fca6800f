/*
 * Lists the blocks a miner can be set to dig, nine ores and then six stones, and packs a selection
 * into an int mask with one bit per constant by ordinal. matches reports whether a block state
 * fits any selected target, and the radius helpers limit the mining radius to four allowed values.
 */
package dev.corey.deviations.entity;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Ores and stones a miner can be told to dig, selected by bit mask. */
public enum MiningTarget {
	COAL("Coal", Blocks.COAL_ORE), IRON("Iron", Blocks.IRON_ORE), COPPER("Copper", Blocks.COPPER_ORE), GOLD("Gold", Blocks.GOLD_ORE), REDSTONE("Redstone", Blocks.REDSTONE_ORE), LAPIS("Lapis", Blocks.LAPIS_ORE), DIAMOND("Diamond", Blocks.DIAMOND_ORE), EMERALD("Emerald", Blocks.EMERALD_ORE), QUARTZ("Quartz", Blocks.NETHER_QUARTZ_ORE),
	STONE("Stone", Blocks.STONE), DEEPSLATE("Deepslate", Blocks.DEEPSLATE), GRANITE("Granite", Blocks.GRANITE), DIORITE("Diorite", Blocks.DIORITE), ANDESITE("Andesite", Blocks.ANDESITE), TUFF("Tuff", Blocks.TUFF);

	/**
	 * DEFAULT_MASK 511 sets bits 0–8, the nine ore constants; ALL_MASK is 2^15 − 1 for the fifteen
	 * constants. Reordering constants changes which bit means which.
	 */
	public static final int DEFAULT_MASK = 511, ALL_MASK = (1 << values().length) - 1, DEFAULT_RADIUS = 32;
	public static boolean validRadius(int radius) {return radius == 16 || radius == 32 || radius == 48 || radius == 64;}
	/**
	 * Any radius other than 16, 32, 48 or 64 falls back to 32.
	 */
	public static int sanitizeRadius(int radius) {return validRadius(radius) ? radius : DEFAULT_RADIUS;}
	public final String label; public final Block icon;
	MiningTarget(String label, Block icon) {this.label = label; this.icon = icon;}
	public int bit() {return 1 << ordinal();}
	public boolean enabled(int mask) {return (mask & bit()) != 0;}
	public static boolean matches(BlockState state, int mask) {for (MiningTarget target : values()) if (target.enabled(mask) && target.matches(state)) return true; return false;}
	/**
	 * Coal, redstone, lapis, diamond and emerald also accept their deepslate variants. Iron,
	 * copper and gold use block tags, and every other constant must equal its icon block exactly.
	 */
	private boolean matches(BlockState state) {return switch (this) {case COAL -> state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE); case IRON -> state.is(BlockTags.IRON_ORES); case COPPER -> state.is(BlockTags.COPPER_ORES); case GOLD -> state.is(BlockTags.GOLD_ORES); case REDSTONE -> state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE); case LAPIS -> state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE); case DIAMOND -> state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE); case EMERALD -> state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE); default -> state.is(icon);};}
}

package dev.corey.deviations.entity;

/**
 * Pure stamina/mood arithmetic.
 */
public final class WorkCycle {
	/** Energy for digging one ore block. */
	public static final int ORE_ENERGY = 6;
	/** Energy for digging ordinary stone or earth. */
	public static final int STONE_ENERGY = 4;
	/** Energy for felling one log. */
	public static final int LOGGING_ENERGY = 4;
	/** Energy for one planting action. */
	public static final int PLANTING_ENERGY = 2;
	/** Energy for one harvest. */
	public static final int HARVEST_ENERGY = 4;
	/** Energy for one fishing cycle. */
	public static final int FISHING_ENERGY = 4;
	/** Energy for one ranger action. */
	public static final int RANGER_ENERGY = 3;

	private WorkCycle() {}

	public static int clamp(int value) {
		// Mood and plain energy range over 0..100.
		return Math.max(0, Math.min(100, value));
	}

	public static int clampEnergy(int value, int capacity) {
		// A negative capacity is treated as zero, so the result is zero.
		return Math.clamp(value, 0, Math.max(0, capacity));
	}

	/** Higher mood shortens the cycle, from 180 ticks down to 120. */
	public static int workTicks(int mood) {
		// Integer arithmetic: mood 50 gives 180 - 3000/100 = 150 ticks.
		return 180 - 60 * clamp(mood) / 100;
	}

	/** Ores cost more energy than ordinary ground. */
	public static int miningEnergy(boolean ore) {
		return ore ? ORE_ENERGY : STONE_ENERGY;
	}

	/** Spends six energy for one work cycle. */
	public static int energyAfterWork(int energy) {
		// The result is capped at 100 as well as floored at zero.
		return clamp(energy - 6);
	}

	/** Clamps energy to the capacity before spending six for one work cycle. */
	public static int energyAfterWork(int energy, int capacity) {
		// Capped by capacity rather than 100, so capacity may exceed 100.
		return Math.max(0, clampEnergy(energy, capacity) - 6);
	}

	/** Regains three energy when comfortable, otherwise two. */
	public static int recoverEnergy(int energy, boolean sheltered) {
		return clamp(energy + (sheltered ? 3 : 2));
	}

	public static boolean mustRest(int energy) {
		// Negative energy also forces rest.
		return energy <= 0;
	}
}

/*
 * Defines integer action codes for work visuals, tick durations for some of them, and a test for
 * which codes show a one-shot outcome.
 */
package dev.corey.deviations.entity;

/**
 * Action codes and durations for work visuals.
 */
public final class WorkVisual {
	public static final int NONE = 0;
	public static final int PLANT = 1;
	public static final int FERTILIZE = 2;
	public static final int HARVEST = 3;
	public static final int CATCH = 4;
	public static final int CROP = 5;
	public static final int PLANTED = 6;
	public static final int FERTILIZED = 7;
	/**
	 * Names ending in _TICKS are durations in ticks, not action codes, and their values can equal
	 * codes: CROP_TICKS is 12, like UNLOAD_RESOURCE.
	 */
	public static final int CATCH_TICKS = 40;
	public static final int CROP_TICKS = 12;
	public static final int SOIL_TICKS = 8;
	public static final int CARRY_WOOD = 8;
	public static final int UNLOAD_WOOD = 9;
	public static final int UNLOAD_TICKS = 16;
	public static final int MINING = 10;
	public static final int PICKUP_RESOURCE = 11;
	public static final int UNLOAD_RESOURCE = 12;
	public static final int PICKUP_TICKS = 28;
	public static final int WATER = 13;
	public static final int REFILL_WATER = 14;
	public static final int UNLOAD_CROPS = 15;
	public static final int STOW_TICKS = 30;
	public static final int FARM_UNLOAD_TICKS = 28;
	public static final int BEE_THROW = 18;
	public static final int NET_THROW = 16;
	public static final int TREE_FINISH = 17;
	public static final int TREE_FINISH_TICKS = 36;

	private WorkVisual() {}

	/** True for actions that show a one-shot outcome. */
	public static boolean result(int visual) {
		// The range covers codes 4 to 7 (CATCH, CROP, PLANTED, FERTILIZED), so any code placed in
		// that range becomes a result too; codes like MINING or BEE_THROW return false.
		return visual >= CATCH && visual <= FERTILIZED
				|| visual == UNLOAD_WOOD || visual == PICKUP_RESOURCE || visual == UNLOAD_RESOURCE
				|| visual == UNLOAD_CROPS || visual == TREE_FINISH;
	}
}

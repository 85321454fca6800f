/*
 * Recasts the staircase as a straight level tunnel whose landings run forward along facing at the
 * entrance height. The inherited checks, digging and walking therefore work along a line instead
 * of a spiral.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Straight level tunnel reusing the staircase's saving, hazard checks and worker logic. */
public final class MiningTunnel extends MiningStaircase {
	public MiningTunnel(DeviationEntity miner) {super(miner);}
	@Override public boolean tunnel() {return true;}
	@Override public BlockPos landing(int step) {return origin().relative(facing(), step);}
	/**
	 * Only the first block ahead must be in range; later sections stop with RANGE as the tunnel
	 * reaches the limit.
	 */
	@Override protected boolean entranceFits(BlockPos position, Direction entrance) {return within(position.relative(entrance));}
	@Override protected String coreKey() {return "MiningTunnel";}
	/**
	 * Cuts the middle block first, then the top, then floor level.
	 */
	@Override protected int cutHeight(int slot) {return switch (slot) {case 0 -> 1; case 1 -> 2; default -> 0;};}
	/**
	 * Refuses blocks inside the same miner's staircase footprint.
	 */
	@Override protected boolean allowsCut(BlockPos position) {return !miner.staircase().structure(position);}
	/**
	 * The protected box runs from one block behind the entrance to one past depth, one block to
	 * either side, and from one below to three above the entrance.
	 */
	@Override public boolean protects(BlockPos position) {if (origin() == null) return false; int dx = position.getX() - origin().getX(), dz = position.getZ() - origin().getZ(), forward = dx * facing().getStepX() + dz * facing().getStepZ(); Direction right = facing().getClockWise(); int side = dx * right.getStepX() + dz * right.getStepZ(); return forward >= -1 && forward <= depth() + 1 && Math.abs(side) <= 1 && position.getY() >= origin().getY() - 1 && position.getY() <= origin().getY() + 3;}
	public static String tunnelLabel(int status) {return switch (status) {case READY -> "Ready to tunnel"; case DIGGING -> "Clearing the next section"; case WALKING -> "Walking into the tunnel"; case COMPLETE -> "Tunnel complete"; case RANGE -> "Stopped: home range limit"; default -> label(status);};}
}

/*
 * Describes the first obstruction found at the next step of a mining cut, with a title and advice
 * per kind. find inspects the floor below the step, then the three cells from the step upward. It
 * returns a hazard positioned at the block that needs work, or null when none applies.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A specific observed mining obstruction and the construction action that resolves it. */
public record MiningHazard(MiningHazard.Kind kind, BlockPos pos) {
    public enum Kind {
        WATER("Water hazard", "Seal the water beside this cut."),
        LAVA("Lava hazard", "Seal the lava beside this cut."),
        CAVE_IN("Cave-in hazard", "Replace the falling ceiling with solid blocks."),
        FLOOR("Missing floor", "Build a solid, dry floor below the next step."),
        CAVE("Open cave ahead", "Fill the next landing with solid mineable blocks."),
        HOT_FLOOR("Hot floor", "Replace the magma below the next step."),
        BLOCKED("Blocked passage", "Clear the obstruction when it is safe.");

        public final String title;
        public final String help;

        Kind(String title, String help) {
            this.title = title;
            this.help = help;
        }
    }

    /**
     * Water and lava share 6 and floor and cave share 5, so the status alone does not tell those
     * pairs apart.
     */
    public int status() {
        return switch (kind) {
            case WATER, LAVA -> 6;
            case FLOOR, CAVE -> 5;
            default -> 7;
        };
    }

    private static MiningHazard fluid(ServerLevel level, BlockPos pos) {
        // Any fluid tagged lava is LAVA; every other fluid, not only water, is reported as WATER.
        return new MiningHazard(level.getFluidState(pos).is(FluidTags.LAVA)
                ? Kind.LAVA : Kind.WATER, pos.immutable());
    }

    /**
     * Checks run in a fixed order and the first hit wins: a fluid floor is reported before an
     * unsturdy one, and magma only once the floor is sturdy.
     */
    public static MiningHazard find(ServerLevel level, BlockPos next, int cleared) {
        if (!level.getFluidState(next.below()).isEmpty()) {
            return fluid(level, next.below());
        }
        if (!level.getBlockState(next.below()).isFaceSturdy(level, next.below(), Direction.UP)) {
            return new MiningHazard(Kind.FLOOR, next.below());
        }
        if (level.getBlockState(next.below()).is(Blocks.MAGMA_BLOCK)) {
            return new MiningHazard(Kind.HOT_FLOOR, next.below());
        }
        for (int i = 0; i < 3; i++) {
            BlockPos pos = next.above(i);
            BlockState state = level.getBlockState(pos);
            if (!level.getFluidState(pos).isEmpty()) {
                return fluid(level, pos);
            }
            // A falling block resting on any of the three cells is reported at that block, since
            // clearing beneath it would let it drop.
            if (level.getBlockState(pos.above()).getBlock() instanceof FallingBlock) {
                return new MiningHazard(Kind.CAVE_IN, pos.above());
            }
            if (level.getBlockEntity(pos) != null
                    || (!MiningStaircase.clearSpace(state) && !MiningStaircase.excavatable(state))) {
                return new MiningHazard(Kind.BLOCKED, pos);
            }
            // Fluid touching any face of a cell, above and below included, is reported at the
            // fluid's own position.
            for (Direction side : Direction.values()) {
                if (!level.getFluidState(pos.relative(side)).isEmpty()) {
                    return fluid(level, pos.relative(side));
                }
            }
        }
        return null;
    }
}

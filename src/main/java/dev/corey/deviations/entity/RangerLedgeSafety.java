/*
 * Trims a ranger's horizontal self-motion so its footprint keeps supporting floor beneath it,
 * leaving vertical motion and other kinds of move untouched. limit tests the x part, then the z
 * part, then both together, and for each unsupported part it binary-searches the largest fraction
 * that still has floor.
 */
package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side locomotion owns safety; AI may request a drop but motion may not commit it. */
final class RangerLedgeSafety {
    private static final int MAX_STEPS = 32;
    /**
     * Motion is sampled every 0.2 blocks, up to 32 samples (6.4 blocks). Floor may lie up to 1.05
     * below the feet, so a one-block step down still counts as support.
     */
    private static final double STEP = 0.2, MARGIN = 0.06, GROUND = 1.05;

    private RangerLedgeSafety() {}

    static Vec3 limit(DeviationEntity fox, Vec3 motion, MoverType type) {
        // Applies only to non-rising SELF or PLAYER moves of a live ranger that is grounded or
        // within 0.1 of a floor.
        if (!(fox.level() instanceof ServerLevel level)
                || !fox.isRanger() || fox.ranger() == null || !fox.isAlive()
                || fox.isNoAi() || (!fox.onGround() && !floor(level, fox, 0, 0, .1))
                || fox.isPassenger() || fox.isInWater() || fox.isInLava()
                || motion.y > 0 || type != MoverType.SELF && type != MoverType.PLAYER
                || motion.horizontalDistanceSqr() < 1.0E-12) return motion;

        double x = motion.x, z = motion.z;
        if (!supported(level, fox, x, 0)) x *= fraction(level, fox, x, 0);
        if (!supported(level, fox, 0, z)) z *= fraction(level, fox, 0, z);
        if (!supported(level, fox, x, z)) {
            double f = fraction(level, fox, x, z);
            x *= f;
            z *= f;
        }
        return new Vec3(x, motion.y, z);
    }

    private static double fraction(
            ServerLevel level, DeviationEntity fox, double x, double z) {
        double low = 0, high = 1;
        // Ten halvings fix the fraction to within 1/1024; low starts at 0, so no motion is the
        // fallback.
        for (int i = 0; i < 10; i++) {
            double mid = (low + high) * .5;
            if (supported(level, fox, x * mid, z * mid)) low = mid;
            else high = mid;
        }
        return low;
    }

    private static boolean supported(
            ServerLevel level, DeviationEntity fox, double x, double z) {
        double horizontal = Math.max(Math.abs(x), Math.abs(z));
        int steps = Math.max(
                1, (int) Math.ceil(horizontal / STEP));
        if (steps > MAX_STEPS) return false;
        for (int i = 1; i <= steps; i++)
            if (!floor(level, fox, x * i / steps, z * i / steps, GROUND))
                return false;
        return true;
    }

    private static boolean floor(
            ServerLevel level, DeviationEntity fox, double x, double z, double reach) {
        AABB box = fox.getBoundingBox();
        // The footprint is inset by 0.06, or by 15% of width if that is smaller, so overlapping a
        // floor edge by less than the inset does not count as support.
        double m = Math.min(MARGIN, fox.getBbWidth() * .15);
        AABB cells = new AABB(
                box.minX + m + x, box.minY - reach, box.minZ + m + z,
                box.maxX - m + x, box.minY + 1.0E-7, box.maxZ - m + z);
        // An unloaded chunk at either corner counts as no floor.
        return level.hasChunkAt(BlockPos.containing(
                cells.minX, cells.minY, cells.minZ))
                && level.hasChunkAt(BlockPos.containing(
                cells.maxX, cells.minY, cells.maxZ))
                && !level.noBlockCollision(fox, cells);
    }
}

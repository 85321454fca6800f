/*
 * Aims fox projectiles at a living target. For three body heights in turn, it checks the straight
 * line, solves the launch angle by bisection over a simulated flight, and then follows the arc
 * tick by tick against blocks, loaded chunks, the world border and the target's box. Arrows and
 * nets differ in speed, gravity, and whether drag and gravity act before or after each move.
 * clearArrowArc checks a given direction and stops at the target's horizontal distance instead of
 * requiring a hit.
 */
package dev.corey.deviations.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared entity-geometry solver. It tries points at increasing heights on the target's body in order;
 * a shot that cannot reach or is blocked declines instead of aiming somewhere easier.
 */
public final class RangerAim {
    /**
     * Fractions of the target's bounding-box height, tried lowest first.
     */
    private static final double[] BODY_POINTS = { 0.45D, 0.70D, 0.90D };

    private RangerAim() {}

    /**
     * direction has unit length; contact is the body point aimed at.
     */
    public record Shot(Vec3 direction, Vec3 contact) {}

    public static Shot arrow(ServerLevel level, DeviationEntity fox, LivingEntity target, Vec3 start) {
        // Arrow: speed 1.6, gravity 0.05, moving first and then applying drag and gravity.
        return choose(level, fox, target, start, 1.6D, 0.05D, false);
    }

    public static Shot net(ServerLevel level, DeviationEntity fox, LivingEntity target, Vec3 start) {
        // Net: speed 1.15, gravity 0.025, applying gravity and drag before each move.
        return choose(level, fox, target, start, 1.15D, 0.025D, true);
    }

    private static Shot choose(ServerLevel level, DeviationEntity fox, LivingEntity target,
            Vec3 start, double speed, double gravity, boolean beforeMove) {
        // The first point that passes both checks wins; null means no height worked.
        for (double fraction : BODY_POINTS) {
            Vec3 end = target.position().add(0.0D, target.getBbHeight() * fraction, 0.0D);
            if (fox.ranger().clearFlight(level, target, start, end)) {
                Vec3 direction = direction(start, end, speed, gravity, beforeMove);
                if (clearArc(level, fox, target, start, direction, speed, gravity, beforeMove, true)) {
                    return new Shot(direction, end);
                }
            }
        }
        return null;
    }

    private static Vec3 direction(Vec3 start, Vec3 end, double speed, double gravity, boolean beforeMove) {
        Vec3 delta = end.subtract(start);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // For a nearly vertical shot the aim is straight, with no angle solve.
        if (horizontal < 0.001D) return delta.normalize();
        // Bisects the angle in radians between -1.4 and 1.05, treating the height at range as
        // rising with the angle. Sixteen halvings narrow the 2.45 interval to about 3.7e-5.
        double low = -1.4D, high = 1.05D;
        for (int iteration = 0; iteration < 16; iteration++) {
            double angle = (low + high) * 0.5D;
            if (heightAt(horizontal, angle, speed, gravity, beforeMove) < delta.y) low = angle;
            else high = angle;
        }
        double angle = (low + high) * 0.5D;
        // Scales the horizontal part to length cos(angle), so the result has unit length.
        double flat = Math.cos(angle) / horizontal;
        return new Vec3(delta.x * flat, Math.sin(angle), delta.z * flat);
    }

    /**
     * Simulates up to 24 ticks and interpolates y at the exact range on the tick that crosses it.
     * Never reaching the range returns infinity, which the bisection reads as too high and answers
     * by lowering the angle.
     */
    private static double heightAt(double range, double angle, double speed,
            double gravity, boolean beforeMove) {
        double x = 0.0D, y = 0.0D, vx = Math.cos(angle) * speed, vy = Math.sin(angle) * speed;
        for (int tick = 0; tick < 24; tick++) {
            if (beforeMove) {
                vy = (vy - gravity) * 0.99D;
                vx *= 0.99D;
            }
            if (x + vx >= range) return y + vy * (range - x) / vx;
            x += vx;
            y += vy;
            if (!beforeMove) {
                vx *= 0.99D;
                vy = vy * 0.99D - gravity;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Projectile-like swept arc check for an arrow before it is created. */
    public static boolean clearArrowArc(ServerLevel level, DeviationEntity fox, LivingEntity target,
            Vec3 start, Vec3 direction) {
        return clearArc(level, fox, target, start, direction, 1.6D, 0.05D, false, false);
    }

    private static boolean clearArc(ServerLevel level, DeviationEntity fox, LivingEntity target,
            Vec3 start, Vec3 direction, double speed, double gravity,
            boolean beforeMove, boolean requireHit) {
        // The horizontal distance to the target's feet, used only when a hit is not required.
        double range = start.multiply(1.0D, 0.0D, 1.0D)
                .distanceTo(target.position().multiply(1.0D, 0.0D, 1.0D));
        Vec3 velocity = direction.normalize().scale(speed);
        Vec3 point = start;
        for (int tick = 0; tick < 24; tick++) {
            if (beforeMove) velocity = velocity.add(0.0D, -gravity, 0.0D).scale(0.99D);
            Vec3 next = point.add(velocity);
            boolean reached = false;
            if (!requireHit) {
                double previous = point.multiply(1.0D, 0.0D, 1.0D)
                        .distanceTo(start.multiply(1.0D, 0.0D, 1.0D));
                double following = next.multiply(1.0D, 0.0D, 1.0D)
                        .distanceTo(start.multiply(1.0D, 0.0D, 1.0D));
                // Cuts the segment at the range crossing. The 0.001 floor avoids dividing by zero
                // when there is no horizontal motion.
                if (following >= range) {
                    next = point.lerp(next, (range - previous)
                            / Math.max(0.001D, following - previous));
                    reached = true;
                }
            }
            // Hitting the target's box shortens the segment to the impact point.
            Optional<Vec3> impact = target.getBoundingBox().clip(point, next);
            if (impact.isPresent()) next = impact.get();
            // An unloaded chunk, a point outside the world border, or a blocked segment rejects
            // the arc.
            if (!level.hasChunkAt(BlockPos.containing(next))
                    || !level.getWorldBorder().isWithinBounds(BlockPos.containing(next))
                    || !fox.ranger().clearFlight(level, target, point, next)) return false;
            // The arc succeeds on hitting the box or reaching the range; 24 ticks with neither
            // fails.
            if (impact.isPresent() || reached) return true;
            point = next;
            if (!beforeMove) velocity = velocity.scale(0.99D).add(0.0D, -gravity, 0.0D);
        }
        return false;
    }
}

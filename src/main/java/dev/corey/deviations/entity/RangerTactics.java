/*
 * Scores a candidate spot for a ranger fighting a target, adding costs for travel, distance from a
 * 9-block range, exposure to threats and missing escape neighbours.
 */
package dev.corey.deviations.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Scores ranged-combat positions; lower is better. */
public final class RangerTactics {
    private RangerTactics() {}

    public static double score(ServerLevel level, DeviationEntity fox,
            LivingEntity target, Vec3 position, List<LivingEntity> threats) {
        // A spot 2 blocks from the fox and 9 from the target scores 4 × 0.25 + 0 = 1 before threat
        // costs.
        double score = position.distanceToSqr(fox.position()) * 0.25
                + Math.abs(Math.sqrt(position.distanceToSqr(target.position())) - 9);
        for (LivingEntity threat : threats) {
            if (!threat.isAlive() || threat.isRemoved()) continue;
            // Each live threat within 5 blocks adds 30, and a MISS on the ray means clear sight
            // from its eyes, adding 8.
            if (position.distanceToSqr(threat.position()) < 25) score += 30;
            BlockHitResult ray = level.clip(new ClipContext(threat.getEyePosition(),
                    position.add(0, .75, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, fox));
            if (ray.getType() == HitResult.Type.MISS) score += 8;
        }
        int escapes = 0;
        BlockPos feet = BlockPos.containing(position);
        for (Direction direction : Direction.Plane.HORIZONTAL)
            if (RangerHighGround.point(level, feet.relative(direction)) != null) ++escapes;
        // Each horizontal neighbour without a RangerHighGround point adds 5, up to 20.
        score += (4 - escapes) * 5;
        return score;
    }
}

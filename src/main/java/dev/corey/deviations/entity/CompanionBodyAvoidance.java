/*
 * Builds, for one pathing mob, boxes its feet must stay out of so its body does not overlap a
 * nearby companion that is resting, has no AI, is ordered to stay, or has finished navigating and
 * is almost still. snapshot() gathers up to 32 such companions, nearest first, within 12 blocks
 * horizontally and 4 vertically. clear() then tests each step between node centres against those
 * boxes. The shared EMPTY instance stands for nothing to avoid.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps path segments from running through nearby stationary companions. */
final class CompanionBodyAvoidance {
    static final CompanionBodyAvoidance EMPTY = new CompanionBodyAvoidance(List.of());
    private static final double RANGE = 12.0;
    private static final double CLEARANCE = 0.12;
    private static final int MAX_BODIES = 32;

    private final List<AABB> forbiddenFeet;

    private CompanionBodyAvoidance(List<AABB> forbiddenFeet) {
        this.forbiddenFeet = forbiddenFeet;
    }

    static CompanionBodyAvoidance snapshot(Mob mover) {
        // Only a DeviationEntity mover in a server level gets boxes; anything else avoids nothing.
        if (!(mover instanceof DeviationEntity) || !(mover.level() instanceof ServerLevel level)) return EMPTY;
        List<DeviationEntity> nearby = level.getEntitiesOfClass(DeviationEntity.class,
                mover.getBoundingBox().inflate(RANGE, 4.0, RANGE),
                other -> other != mover && other.isAlive() && !other.isRemoved() && stationary(other));
        if (nearby.isEmpty()) return EMPTY;
        nearby.sort(Comparator.comparingDouble(mover::distanceToSqr));
        ArrayList<AABB> boxes = new ArrayList<>();
        // Each body grows sideways by half the mover's width plus 0.12, so a 0.6-wide mover widens
        // each side by 0.42. It also extends down by the mover's height, so a feet point inside
        // means the two bodies overlap. The 1.0E-2 trims let bodies that only touch pass.
        double radius = mover.getBbWidth() / 2.0 + CLEARANCE;
        double height = mover.getBbHeight();
        for (int i = 0; i < Math.min(MAX_BODIES, nearby.size()); i++) {
            AABB body = nearby.get(i).getBoundingBox();
            // Feet positions inside this box would make the mover's body overlap the other body.
            boxes.add(new AABB(body.minX - radius, body.minY - height + 1.0E-2,
                    body.minZ - radius, body.maxX + radius, body.maxY - 1.0E-2, body.maxZ + radius));
        }
        return new CompanionBodyAvoidance(List.copyOf(boxes));
    }

    private static boolean stationary(DeviationEntity other) {
        // 4.0E-4 is 0.02 squared, so "almost still" means below 0.02 blocks per tick horizontally.
        return other.isResting() || other.isNoAi() || other.order() == CompanionOrder.STAY
                || other.getNavigation().isDone()
                        && other.getDeltaMovement().horizontalDistanceSqr() < 4.0E-4;
    }

    boolean empty() {
        return forbiddenFeet.isEmpty();
    }

    /**
     * Steps run between node block centres, at the supplied floor heights.
     */
    boolean clear(Node current, double currentFloor, Node next, double nextFloor) {
        Vec3 start = new Vec3(current.x + 0.5, currentFloor, current.z + 0.5);
        Vec3 end = new Vec3(next.x + 0.5, nextFloor, next.z + 0.5);
        for (AABB body : forbiddenFeet) {
            // Starting inside a body is allowed only when moving away from its centre;
            // ending inside or crossing one is not.
            if (body.contains(start)) {
                Vec3 center = body.getCenter();
                double sourceSq = sq(start.x - center.x) + sq(start.z - center.z);
                double targetSq = sq(end.x - center.x) + sq(end.z - center.z);
                double outward = (start.x - center.x) * (end.x - start.x)
                        + (start.z - center.z) * (end.z - start.z);
                // A start inside a box passes only if the step points away from the box centre and
                // ends farther away horizontally. For example, moving from 0.2 to 1.2 east of the
                // centre gives outward 0.2 and a distance squared of 1.44 against 0.04, so the
                // step is allowed.
                if (outward >= -1.0E-7 && targetSq > sourceSq + 1.0E-4) continue;
                return false;
            }
            // clip catches a step that cuts through a box with neither end inside it.
            if (body.contains(end) || body.clip(start, end).isPresent()) return false;
        }
        return true;
    }

    private static double sq(double value) {
        return value * value;
    }
}

/*
 * Move control for the ranger that limits turning to 9 degrees per tick. During a move, it cancels
 * horizontal motion while the heading is more than 30 degrees off the direction to the target.
 */
package dev.corey.deviations.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

final class RangerMoveControl extends MoveControl {
    RangerMoveControl(Mob mob) { super(mob); }

    @Override
    public void tick() {
        // Read before super.tick, which switches a MOVE_TO operation back to waiting.
        boolean moving = operation == Operation.MOVE_TO;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        super.tick();
        if (moving && dx * dx + dz * dz > 1.0E-7) {
            float desired = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
            // Large turns settle in place instead of carrying the previous
            // heading into a diagonal slide.
            if (Math.abs(Mth.wrapDegrees(desired - mob.getYRot())) > 30f) {
                mob.setSpeed(0);
                mob.setZza(0);
                mob.setXxa(0);
                mob.setDeltaMovement(mob.getDeltaMovement().multiply(0, 1, 0));
            }
        }
    }

    @Override
    protected float rotlerp(float current, float target, float max) {
        // At 9 degrees per tick, a 90 degree turn takes at least 10 ticks.
        return super.rotlerp(current, target, Math.min(max, 9.0f));
    }
}

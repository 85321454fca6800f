package dev.corey.deviations.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class CompanionArrival {
    private CompanionArrival() {
    }

    // Steers toward the point, slowing down as the horizontal distance shrinks.
    static void steer(DeviationEntity folk, Vec3 point, double pace) {
        double dx = point.x - folk.getX();
        double dz = point.z - folk.getZ();
        // Subtracting 90 turns the atan2 angle into entity yaw.
        float face = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // While still turning toward the point, stop horizontal motion; close to it, damp it.
        boolean turning = Math.abs(Mth.wrapDegrees(face - folk.getYRot())) > 30.0F;
        if (turning) {
            folk.setDeltaMovement(folk.getDeltaMovement().multiply(0, 1, 0));
        } else if (horizontal < 0.3) {
            folk.setDeltaMovement(folk.getDeltaMovement().multiply(0.5, 1, 0.5));
        }
        // Navigation never receives this waypoint; MoveControl steers directly.
        double speed = turning ? 0.0 : Math.clamp(horizontal * 1.25, 0.35, Math.max(0.35, pace));
        folk.getNavigation().stop();
        folk.getMoveControl().setWantedPosition(point.x, point.y, point.z, speed);
    }
}

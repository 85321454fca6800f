// Stand-in for Minecraft's MoveControl: turns the mob toward its wanted position and sets its walking speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.speedModifier = speedModifier;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    public void tick() {
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (operation == Operation.STRAFE) {
            mob.setSpeed(speed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed(speed);
            mob.setZza(speed);
            mob.setXxa(0.0F);
            // Minecraft's MoveControl also jumps when a colliding block ahead rises above the
            // mob's feet; this stub jumps only on this height and distance check.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth() * mob.getBbWidth())) {
                mob.setJumping(true);
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed(speed);
            mob.setZza(speed);
            // Minecraft also ends the jump when the mob is in a liquid that moves it; this stub
            // waits for ground only.
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
            mob.setXxa(0.0F);
        }
    }

    protected float rotlerp(float current, float target, float max) {
        float delta = Mth.clamp(Mth.wrapDegrees(target - current), -max, max);
        return Mth.wrapDegrees(current + delta);
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}

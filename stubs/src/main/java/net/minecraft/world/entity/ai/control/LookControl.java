// Stand-in for Minecraft's LookControl: turns the mob's head toward a point, or back to its body when idle.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    /**
     * Unlike Minecraft's LookControl, this tick never resets the pitch first and never clamps the
     * head yaw to the mob's maximum turn away from its body.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                float pitch = (float) -(Mth.atan2(dy, horizontal) * (180.0 / Math.PI));
                mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
        }
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        return from + Mth.clamp(Mth.wrapDegrees(to - from), -maxDelta, maxDelta);
    }
}

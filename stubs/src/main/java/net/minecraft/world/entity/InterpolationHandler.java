// Stand-in for Minecraft's InterpolationHandler: eases a client-side entity toward the position and rotation last received.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private static final int STEPS = 3;
    private final Entity entity;
    private Vec3 position;
    private float yRot, xRot;
    private int steps;

    public InterpolationHandler(Entity entity) { this.entity = entity; }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.steps = STEPS;
    }

    public float yRot() { return steps > 0 ? yRot : entity.getYRot(); }

    public void interpolate() {
        if (steps <= 0) return;
        double t = 1.0 / steps;
        entity.setPos(entity.position().lerp(position, t));
        entity.setYRot(entity.getYRot() + Mth.wrapDegrees(yRot - entity.getYRot()) * (float) t);
        entity.setXRot(Mth.lerp((float) t, entity.getXRot(), xRot));
        steps--;
    }
}

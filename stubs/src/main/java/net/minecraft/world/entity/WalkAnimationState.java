// Stand-in for Minecraft's WalkAnimationState: how far and how fast a living entity's legs have swung.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) { return Mth.lerp(partialTick, speedOld, speed); }
    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
}

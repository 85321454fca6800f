// Stand-in for Minecraft's LivingEntityRenderState: body, head and walk values of a living entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public float bodyRot, yRot, xRot;
    public float walkAnimationPos, walkAnimationSpeed;
    public float deathTime;
    public boolean hasRedOverlay;
    public boolean isInvisibleToPlayer;
    public Pose pose = Pose.STANDING;
}

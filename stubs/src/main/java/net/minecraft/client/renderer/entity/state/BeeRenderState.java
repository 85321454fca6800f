// Stand-in for Minecraft's BeeRenderState: the bee flags its model reads.
package net.minecraft.client.renderer.entity.state;

public class BeeRenderState extends LivingEntityRenderState {
    public boolean isAngry, hasStinger, isOnGround, hasNectar;
}

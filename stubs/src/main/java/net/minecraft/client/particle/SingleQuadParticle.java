// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one square of its sprite, sized and faded per frame.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

public abstract class SingleQuadParticle extends Particle {
    protected float alpha = 1.0F;
    protected float quadSize = 0.1F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) { return quadSize; }

    protected abstract Layer getLayer();

    // One square of the sprite at the particle's place between ticks, relative to the camera, tinted by alpha.
    @Override
    public void submit(SubmitNodeCollector collector, CameraRenderState camera, float partialTick) {
        float px = (float) (Mth.lerp(partialTick, xo, x) - camera.x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - camera.y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - camera.z);
        float half = getQuadSize(partialTick);
        int color = Mth.clamp((int) (alpha * 255.0F), 0, 255) << 24 | 0xFFFFFF;
        RenderType type = new RenderType("particle_" + getLayer().name().toLowerCase(java.util.Locale.ROOT), sprite.name());
        // The square lies flat in the x-y plane with whole-texture coordinates and a white color,
        // while Minecraft turns it to face the camera, uses the sprite's own region and tints it.
        collector.submitCustomGeometry(new com.mojang.blaze3d.vertex.PoseStack(), type, (pose, consumer) -> {
            consumer.addVertex(pose, px - half, py - half, pz).setUv(0, 1).setColor(color);
            consumer.addVertex(pose, px - half, py + half, pz).setUv(0, 0).setColor(color);
            consumer.addVertex(pose, px + half, py + half, pz).setUv(1, 0).setColor(color);
            consumer.addVertex(pose, px + half, py - half, pz).setUv(1, 1).setColor(color);
        });
    }

    public enum Layer {
        TRANSLUCENT
    }
}

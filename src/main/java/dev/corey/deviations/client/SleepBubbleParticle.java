/*
 * A translucent client particle that drifts with the velocity it was spawned with, ignoring
 * gravity and collisions. Each tick recomputes its alpha from how far it is through its life, and
 * each frame recomputes its quad size the same way: it swells early and eases down at the end. The
 * nested Provider builds one particle per spawn request with a sprite picked at random from its
 * sprite set.
 */
package dev.corey.deviations.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public final class SleepBubbleParticle extends SingleQuadParticle {
    private final float size;

    private SleepBubbleParticle(ClientLevel level, double x, double y, double z, double xd, double yd,
                                double zd, TextureAtlasSprite sprite, RandomSource random) {
        super(level, x, y, z, sprite);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // nextInt(9) yields 0 to 8, so each bubble lives 48 to 56 ticks.
        lifetime = 48 + random.nextInt(9);
        hasPhysics = false;
        gravity = 0.0F;
        friction = 0.98F;
        size = 0.10F + random.nextFloat() * 0.025F;
        alpha = 0.85F;
    }

    @Override
    public void tick() {
        super.tick();
        // The ease input stays 0 until 65% of the lifetime and reaches 1 at its end. For example,
        // with lifetime 50 and age 40 the input is (0.8 - 0.65) / 0.35, about 0.43.
        alpha = 0.85F * (1.0F - CompanionMotion.ease(Math.max(0.0F, (age / (float) lifetime - 0.65F) / 0.35F)));
    }

    @Override
    public float getQuadSize(float partialTick) {
        float progress = (age + partialTick) / lifetime;
        float growth = CompanionMotion.ease(Math.min(1.0F, progress / 0.30F));
        float release = CompanionMotion.ease(Math.max(0.0F, (progress - 0.88F) / 0.12F));
        // The growth input reaches 1 at 30% progress and the release input starts at 88%. With
        // growth 1 and release 1 the quad is size * 1.0 * 0.65.
        return size * (0.25F + 0.75F * growth) * (1.0F - 0.35F * release);
    }

    @Override
    protected Layer getLayer() { return Layer.TRANSLUCENT; }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double xd, double yd, double zd, RandomSource random) {
            return new SleepBubbleParticle(level, x, y, z, xd, yd, zd, sprites.get(random), random);
        }
    }
}

// Stand-in for Minecraft's ParticleOptions: one particle's type and settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

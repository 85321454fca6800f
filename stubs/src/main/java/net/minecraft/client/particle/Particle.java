// Stand-in for Minecraft's Particle: a short-lived point that drifts, falls and slows each tick.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected int age, lifetime = 20;
    protected boolean hasPhysics = true;
    protected float gravity, friction = 0.98F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = xo = x; this.y = yo = y; this.z = zo = z;
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
    }

    // With physics a particle stops where a block would hold it.
    public void move(double dx, double dy, double dz) {
        BlockPos next = BlockPos.containing(x + dx, y + dy, z + dz);
        // A solid block at the target point stops the particle outright, while Minecraft collides
        // the particle's box and slides it along the block.
        if (hasPhysics && !level.getBlockState(next).getCollisionShape(level, next).isEmpty()) { xd = yd = zd = 0; return; }
        x += dx; y += dy; z += dz;
    }

    public boolean isAlive() { return !removed; }

    public void remove() { removed = true; }

    public abstract void submit(SubmitNodeCollector collector, CameraRenderState camera, float partialTick);
}

// Stand-in for Minecraft's EntityRenderer: reads an entity into a render state, then submits what it draws.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    // The stand-in world has no light engine, so everything is drawn at full block and sky light.
    private static final int FULL_BRIGHT = 15728880;
    private static final double RENDER_DISTANCE = 64.0;

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    // Drawn when the camera is within the render distance of the culling box.
    public boolean shouldRender(T entity, CameraRenderState camera) {
        AABB box = getBoundingBoxForCulling(entity);
        double dx = Math.max(0, Math.max(box.minX - camera.x, camera.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - camera.y, camera.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - camera.z, camera.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz <= RENDER_DISTANCE * RENDER_DISTANCE;
    }

    protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }

    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 position = entity.getPosition(partialTick);
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.lightCoords = FULL_BRIGHT;
        state.isInvisible = entity.isInvisible();
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : 0;
    }

    public void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {}
}

// Stand-in for Minecraft's LivingEntityRenderer: poses and submits the model at the entity's body yaw, then runs its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    // No shadows are drawn, so the shadow radius is not kept.
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    @Override public M getModel() { return model; }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float headRot = entity.yHeadRotO + Mth.wrapDegrees(entity.yHeadRot - entity.yHeadRotO) * partialTick;
        state.bodyRot = entity.yBodyRotO + Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) * partialTick;
        state.yRot = Mth.wrapDegrees(headRot - state.bodyRot);
        // Pitch is taken at the current tick without interpolation, while Minecraft blends it
        // between ticks by the partial tick.
        state.xRot = entity.getXRot();
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        // The stand-in has no scale attribute and no babies.
        state.scale = 1.0F;
        state.ageScale = 1.0F;
        Player viewer = Minecraft.getInstance().player;
        state.isInvisibleToPlayer = state.isInvisible && (viewer == null || !viewer.isSpectator());
        state.pose = entity.getPose();
    }

    @Override
    public void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        poses.scale(state.scale, state.scale, state.scale);
        setupRotations(state, poses, state.bodyRot, state.scale);
        poses.scale(-1.0F, -1.0F, 1.0F);
        scale(state, poses);
        poses.translate(0.0F, -1.501F, 0.0F);
        // Invisible but shown to this player: translucent; invisible and glowing: outline only; otherwise not drawn.
        Identifier texture = getTextureLocation(state);
        boolean translucent = state.isInvisible && !state.isInvisibleToPlayer;
        RenderType type = !state.isInvisible ? model.renderType(texture)
                : translucent ? RenderTypes.entityTranslucentCullItemTarget(texture)
                : state.appearsGlowing() ? RenderTypes.outline(texture) : null;
        if (type != null) {
            // The white flash progress is fixed at zero, with no method a subclass can override as
            // in Minecraft.
            collector.submitModel(model, state, poses, type, state.lightCoords, getOverlayCoords(state, 0.0F),
                    translucent ? 0x26FFFFFF : -1, null, state.outlineColor, null);
        } else {
            model.setupAnim(state);
        }
        for (RenderLayer<S, M> layer : layers) layer.submit(poses, collector, state.lightCoords, state, state.yRot, state.xRot);
        poses.popPose();
        super.submit(state, poses, collector, camera);
    }

    protected void setupRotations(S state, PoseStack poses, float bodyRot, float scale) {
        // Only the body yaw is applied, while Minecraft also tips the body over as the death time
        // grows and turns sleeping or spinning entities.
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    protected void scale(S state, PoseStack poses) {}

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay));
    }
}

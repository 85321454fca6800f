// Stand-in for Minecraft's TippableArrowRenderer: draws an arrow as a shaft with a head and fletching, along its flight.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.projectile.arrow.Arrow;

public class TippableArrowRenderer extends EntityRenderer<Arrow, TippableArrowRenderer.State> {
    /**
     * The plain arrow texture is always used in this stub, unlike Minecraft's
     * TippableArrowRenderer, which switches to the tipped-arrow texture for arrows that carry an
     * effect colour.
     */
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/projectiles/arrow.png");
    private final ModelPart arrow;

    public static class State extends EntityRenderState {
        public float yRot, xRot;
    }

    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("arrow", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.5F, -0.5F, -8, 1, 1, 16)
                .texOffs(0, 0).addBox(-1.5F, -1.5F, -8, 3, 3, 2)
                .texOffs(0, 0).addBox(0, -2, 5, 0, 4, 3), PartPose.ZERO);
        arrow = LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(Arrow entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Rotations are read without partialTick here, unlike Minecraft's arrow renderer, which
        // interpolates them between ticks and adds a shake after a hit.
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
    }

    @Override
    public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        poses.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        poses.mulPose(Axis.XP.rotationDegrees(state.xRot));
        collector.submitModelPart(arrow, poses, RenderTypes.entityCutout(TEXTURE), state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        poses.popPose();
        super.submit(state, poses, collector, camera);
    }
}

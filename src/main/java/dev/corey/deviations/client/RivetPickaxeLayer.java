/*
 * Draws a pickaxe in the mining rat's right hand. The pickaxe is baked once from RivetPickaxeModel
 * and turned to follow the current work and resource poses, and the render type is chosen by
 * visibility.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.Deviations;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class RivetPickaxeLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    private static final Identifier TEXTURE = Deviations.id("textures/entity/rivet_pickaxe.png");
    private final ModelPart pickaxe = RivetPickaxeModel.createBodyLayer().bakeRoot();

    public RivetPickaxeLayer(
            RenderLayerParent<DeviationRenderState, EntityModel<DeviationRenderState>> renderer
    ) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            int packedLight,
            DeviationRenderState state,
            float yRotation,
            float xRotation
    ) {
        // Nothing is drawn for other models, without a pickaxe, or once rangerRest passes 0.25.
        if (!(getParentModel() instanceof MiningRatModel model) || !state.hasPickaxe || state.rangerRest > .25F) return;
        // spectator marks an invisible entity that the viewer can still see; other invisible
        // entities draw only as a glowing outline, or not at all.
        boolean spectator = state.isInvisible && !state.isInvisibleToPlayer;
        if (state.isInvisible && !spectator && !state.appearsGlowing()) return;
        pose.pushPose();
        model.translateToRightHand(pose);
        // The settled work amount scales the turns: at 1, a floor-mining swing tilts -0.48 rad
        // about x and yaws 0.32 rad, and the resource pose adds 0.60 rad times its own amount of
        // yaw.
        float amount = CompanionMotion.settle(state.workAmount);
        if (state.floorMining) pose.mulPose(Axis.XP.rotation(-.48F * amount));
        pose.mulPose(Axis.YP.rotation(.32F * amount));
        pose.mulPose(Axis.YP.rotation(.60F * MiningRatModel.resourcePoseAmount(state)));
        RenderType type = spectator ? RenderTypes.entityTranslucentCullItemTarget(TEXTURE)
                : state.isInvisible ? RenderTypes.outline(TEXTURE) : RenderTypes.entityCutout(TEXTURE);
        // The spectator colour 0x26FFFFFF is white with alpha 0x26 of 0xFF, about 15% opaque; -1
        // is opaque untinted white.
        collector.submitModelPart(pickaxe, pose, type, packedLight, LivingEntityRenderer.getOverlayCoords(state, 0), null,
                spectator ? 0x26FFFFFF : -1, null, state.outlineColor);
        pose.popPose();
    }
}

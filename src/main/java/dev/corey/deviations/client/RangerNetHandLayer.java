/*
 * Render layer that draws a small folded net in the ranger fox's net hand, only during the first
 * half of the net action. The folded net model part is fetched once from RangerNetRenderer and
 * drawn with that renderer's texture at 0.42 scale. The parent model must be a RangerFoxModel to
 * give the hand transform.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public final class RangerNetHandLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * Fetched once when the layer is built and reused for every submit.
     */
    private final ModelPart net = RangerNetRenderer.folded();

    public RangerNetHandLayer(DeviationRenderer parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector nodes, int light, DeviationRenderState state,
            float limbSwing, float limbSwingAmount) {
        // No net in hand while resting or at the campfire; during the net
        // action it is held folded for the first half of the phase only.
        if (state.isInvisible || state.resting || state.rangerRest > 0.05F
                || state.campfireAmount > 0.02F || state.workVisualAction != 16
                || state.workVisualPhase < 0.0F
                || state.workVisualPhase >= 0.5F
                || !(getParentModel() instanceof RangerFoxModel model)) {
            return;
        }
        matrices.pushPose();
        model.translateToNetHand(matrices);
        matrices.scale(0.42F, 0.42F, 0.42F);
        nodes.submitModelPart(net, matrices, RenderTypes.entityCutout(RangerNetRenderer.TEXTURE), light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F),
                null, 0xFFFFFFFF, null);
        matrices.popPose();
    }
}

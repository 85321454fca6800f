/*
 * Render layer that draws the bee jar in the ranger fox's jar hand while FernJarThrowMotion says
 * the jar is held. It does nothing for invisible entities or when the parent model is not a
 * RangerFoxModel, because only that model can move the pose to the hand. The jar is drawn animated
 * from the entity's age.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class RangerBeeJarHandLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    private final BeeJarModel jar = new BeeJarModel();

    public RangerBeeJarHandLayer(DeviationRenderer parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector nodes, int light,
            DeviationRenderState state, float limbSwing, float limbSwingAmount) {
        // The instanceof pattern also binds the fox model used for the hand transform below.
        if (state.isInvisible || !FernJarThrowMotion.holdingJar(state)
                || !(getParentModel() instanceof RangerFoxModel model)) {
            return;
        }
        matrices.pushPose();
        model.translateToJarHand(matrices);
        // Small offset and shrink so the jar sits in the hand
        matrices.translate(0.0, -0.015, -0.015);
        matrices.scale(0.8F, 0.8F, 0.8F);
        jar.jar(matrices, nodes, light, state.ageInTicks);
        matrices.popPose();
    }
}

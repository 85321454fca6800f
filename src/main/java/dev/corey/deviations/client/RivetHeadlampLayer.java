/*
 * Adds a glowing lamp lens to the mining rat model. When the headlamp is on and the entity is
 * visible, it moves the pose to the lamp position that the model supplies. It then submits only
 * the lens part with the eyes render type at fixed light, so the lens stays bright in darkness.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.Deviations;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class RivetHeadlampLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    public RivetHeadlampLayer(RenderLayerParent<DeviationRenderState, EntityModel<DeviationRenderState>> renderer) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            int packedLight,
            DeviationRenderState renderState,
            float yRotation,
            float xRotation
    ) {
        // Other parent models are skipped because the lamp position and lens part come from
        // MiningRatModel.
        if (!renderState.headlampOn || renderState.isInvisible || !(getParentModel() instanceof MiningRatModel model)) return;
        pose.pushPose();
        model.translateToLamp(pose);
        collector.submitModelPart(
                model.lampLens(),
                pose,
                RenderTypes.eyes(Deviations.id("textures/entity/mining_rat.png")),
                15728880, // full brightness
                OverlayTexture.NO_OVERLAY,
                null
        );
        pose.popPose();
    }
}

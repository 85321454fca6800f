/*
 * Draws the carried wood for the Logging Beaver: up to three copies of the work item, arranged as
 * a bundle, with band boxes wrapped around them. The constructor bakes one band part per
 * combination of logs or planks and count 1 to 3. On each frame, submit takes its scale from
 * visibility, moves to the model's wood-bundle anchor and draws the items, then draws the matching
 * band part under the same transform. bundleBottom is public so the band height can be read
 * outside this class, and lowering gives a separate factor for actions 9 and 17.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.Deviations;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Shows logs or planks in the Logging Beaver's cradled paws, bound together with ties.
 */
public final class WoodBundleLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * The bands are cut from the beaver's own entity texture at offset 96, 32 and drawn as cutout.
     */
    private static final Identifier TIE_TEXTURE =
            Deviations.id("textures/entity/logging_beaver.png");

    /**
     * Baked root holding six children named "logs_1" to "logs_3" and "boards_1" to "boards_3";
     * submit looks them up by name.
     */
    private final ModelPart ties;

    public WoodBundleLayer(final DeviationRenderer renderer) {
        super(renderer);
        final MeshDefinition mesh = new MeshDefinition();
        for (final boolean planks : new boolean[] {false, true}) {
            for (int count = 1; count <= 3; count++) {
                // For planks, the top and bottom are mirrored around Y 0, so count 2 gives -1.44
                // to 1.44; logs use fixed spans, -3.36 to 2.88 for three and -1.68 to 1.68
                // otherwise.
                final float topY = planks ? -(0.74F + (count - 1) * 0.7F) : (count == 3 ? -3.36F : -1.68F);
                final float bottomY = bundleBottom(count, planks);
                final float length = planks ? 2.76F : (count == 1 ? 1.68F : 3.32F);
                final CubeListBuilder bands = CubeListBuilder.create();
                // Each of the two bands at X -2.4 and 2.4 is four thin boxes: a top strip, a
                // bottom strip and two uprights at both Z ends, which close a loop around the
                // bundle.
                for (final float x : new float[] {-2.4F, 2.4F}) {
                    bands
                        .texOffs(96, 32).addBox(x - 0.12F, topY, -length, 0.24F, 0.16F, length * 2.0F)
                        .texOffs(96, 32).addBox(x - 0.12F, bottomY - 0.16F, -length, 0.24F, 0.16F, length * 2.0F)
                        .texOffs(96, 32).addBox(x - 0.12F, topY, -length, 0.24F, bottomY - topY, 0.16F)
                        .texOffs(96, 32).addBox(x - 0.12F, topY, length - 0.16F, 0.24F, bottomY - topY, 0.16F);
                }
                mesh.getRoot().addOrReplaceChild((planks ? "boards_" : "logs_") + count, bands, PartPose.ZERO);
            }
        }
        // The 128 by 144 texture size must match the beaver texture for offset 96, 32 to sample
        // the band pixels.
        ties = LayerDefinition.create(mesh, 128, 144).bakeRoot();
    }

    /**
     * Lower edge of the band loop in pixels; for example, three planks give 0.74 + 2 * 0.7 = 2.14.
     */
    public static float bundleBottom(final int count, final boolean planks) {
        return planks ? 0.74F + (count - 1) * 0.7F : (count == 3 ? 2.88F : 1.68F);
    }

    public static float lowering(final DeviationRenderState state) {
        if (state.workVisualAction == 17 && state.workVisualPhase >= 0.0F) {
            // The argument goes from 0 at phase 0.65 to 1 at 0.95.
            return 1.0F - CompanionMotion.settle((state.workVisualPhase - 0.65F) / 0.30F);
        }
        if (state.workVisualAction == 9 && state.workVisualPhase >= 0.0F) {
            // The first factor's argument reaches 1 at phase 0.55, and the second's runs from 0 at
            // 0.70 to 1 at 1.0.
            return CompanionMotion.settle(state.workVisualPhase / 0.55F)
                * (1.0F - CompanionMotion.settle((state.workVisualPhase - 0.70F) / 0.30F));
        }
        return 0.0F;
    }

    public static float visibility(final DeviationRenderState state) {
        // Zero whenever there is no wood, the entity is resting, at a campfire or dying, or the
        // action is not 8, 9 or 17; submit relies on this, so any drawn count is at least 1.
        if (state.woodBundleCount <= 0 || state.resting || state.rangerRest > 0.05F
                || state.campfireAmount > 0.02F || state.deathTime > 0.0F
                || state.workVisualAction != 8 && state.workVisualAction != 9
                    && state.workVisualAction != 17) {
            return 0.0F;
        }
        float bundle = CompanionMotion.settle(state.woodCarry)
            * (1.0F - CompanionMotion.settle(state.workAmount));
        if (state.workVisualAction == 17) {
            bundle *= ChipperHarvestMotion.gather(state.workVisualPhase);
        }
        if (state.workVisualAction == 9) {
            // For action 9 the bundle shrinks away as the phase moves from 0.55 to 0.73.
            bundle *= 1.0F - CompanionMotion.settle((state.workVisualPhase - 0.55F) / 0.18F);
        }
        return bundle;
    }

    @Override
    public void submit(final PoseStack poses, final SubmitNodeCollector collector, final int light,
                       final DeviationRenderState state, final float yaw, final float pitch) {
        final float visibility = visibility(state);
        if (!(getParentModel() instanceof LoggingBeaverModel model)
                || visibility <= 0.01F
                || state.workItem.isEmpty()
                || state.isInvisible) {
            return;
        }
        // Clamped because band parts exist only for counts 1 to 3.
        final int count = Math.min(3, state.woodBundleCount);
        poses.pushPose();
        model.translateToWoodBundle(poses, state);
        // Logs are turned a quarter turn about Y, and this turn also applies to the bands drawn
        // below.
        if (!state.woodPlanks) poses.mulPose(Axis.YP.rotationDegrees(90.0F));
        // Scaling the whole bundle by visibility makes it grow in and out instead of popping.
        poses.scale(visibility, visibility, visibility);
        for (int index = 0; index < count; index++) {
            // Offset centres the stack: three planks sit at -1.4, 0 and 1.4 pixels. Three logs put
            // items 0 and 1 side by side at Z ∓1.65 and Y 1.15, and item 2 centred at Y -1.7.
            final float offset = index - (count - 1) * 0.5F;
            final float height = state.woodPlanks ? offset * 1.4F : (count == 3 ? (index == 2 ? -1.7F : 1.15F) : 0.0F);
            final float side = state.woodPlanks || count == 1 ? 0.0F
                : count == 3 && index == 2 ? 0.0F : (index == 0 ? -1.65F : 1.65F);
            poses.pushPose();
            // Pixel offsets are divided by 16 to turn them into block units.
            poses.translate(0.0F, height / 16.0F, side / 16.0F);
            poses.mulPose(Axis.ZP.rotationDegrees(90.0F));
            poses.scale(state.woodPlanks ? 0.15F : 0.38F, 0.95F, state.woodPlanks ? 0.65F : 0.38F);
            state.workItem.submit(poses, collector, light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
            poses.popPose();
        }
        // Drawn after the item poses are popped but inside the bundle pose, so the bands keep the
        // rotation and visibility scale.
        collector.submitModelPart(ties.getChild((state.woodPlanks ? "boards_" : "logs_") + count), poses,
            RenderTypes.entityCutout(TIE_TEXTURE), light,
            LivingEntityRenderer.getOverlayCoords(state, 0.0F), null);
        poses.popPose();
    }
}

/*
 * Draws the entity's work item in a hand of the Fishing Otter, Farm Rabbit or Mining Rat. Parent
 * models of any other type draw nothing here. visibility works out a fade from the action number,
 * the phase and the walking speed. submit then picks a hand anchor, a scale and a tilt for that
 * action. For planting on the Farm Rabbit, submitSeeds draws a seed held in the hand and three
 * small seeds that move from the release point toward a crop position from PlantingPresentation.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class WorkItemLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * Kept only so submitSeeds can pass it to PlantingPresentation.cropInModelSpace.
     */
    private final DeviationRenderer renderer;

    public WorkItemLayer(final DeviationRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    public static float visibility(final DeviationRenderState state) {
        // A negative phase counts as no current action, and resting, campfire and dying states
        // hide the item as well.
        if (state.workVisualPhase < 0.0F || state.resting || state.rangerRest > 0.05F
                || state.campfireAmount > 0.02F || state.deathTime > 0.0F) return 0.0F;
        final float phase = state.workVisualPhase;
        // The easing argument reaches 1 at walk speed 0.125, so the item fades out as the entity
        // starts moving.
        final float stationary = 1.0F - CompanionMotion.ease(state.walkAnimationSpeed * 8.0F);
        final float held = switch (state.workVisualAction) {
            case 1 -> Math.max(PlantingPresentation.heldVisibility(state),
                PlantingPresentation.scatterVisibility(state));
            // Each case multiplies a fade-in by a fade-out; here the fade-in argument reaches 1 at
            // phase 0.10, and the fade-out runs from phase 0.70 to 0.85.
            case 2 -> CompanionMotion.ease(phase / 0.10F) * (1.0F - CompanionMotion.ease((phase - 0.70F) / 0.15F));
            case 4 -> CompanionMotion.ease(phase / 0.12F) * (1.0F - CompanionMotion.ease((phase - 0.72F) / 0.20F));
            case 5 -> CompanionMotion.settle(phase / 0.10F) * (1.0F - CompanionMotion.settle((phase - 0.61F) / 0.08F));
            case 11 -> CompanionMotion.settle((phase - 0.16F) / 0.12F) * (1.0F - CompanionMotion.settle((phase - 0.74F) / 0.10F));
            case 12 -> CompanionMotion.settle((phase - 0.18F) / 0.15F) * (1.0F - CompanionMotion.settle((phase - 0.66F) / 0.15F));
            case 15 -> CompanionMotion.settle((phase - 0.27F) / 0.08F) * (1.0F - CompanionMotion.settle((phase - 0.67F) / 0.12F));
            default -> 0.0F;
        };
        return stationary * held;
    }

    @Override
    public void submit(final PoseStack poses, final SubmitNodeCollector collector, final int light,
                       final DeviationRenderState state, final float yaw, final float pitch) {
        final float visibility = visibility(state);
        if (visibility <= 0.01F || state.workItem.isEmpty() || state.isInvisible) return;
        // Action 4 is never drawn on the otter by this layer, whatever its visibility.
        if (state.workVisualAction == 4 && getParentModel() instanceof FishingOtterModel) return;
        if (state.workVisualAction == 1 && getParentModel() instanceof FarmRabbitModel model) {
            submitSeeds(poses, collector, light, state, model);
            return;
        }
        if ((state.workVisualAction == 5 || state.workVisualAction == 15)
                && getParentModel() instanceof FarmRabbitModel model) {
            poses.pushPose();
            model.harvestHand(poses);
            // Harvest actions 5 and 15 use the rabbit's harvest hand at a fixed base scale of
            // 0.32, with no tilt.
            poses.scale(0.32F * visibility, 0.32F * visibility, 0.32F * visibility);
            state.workItem.submit(poses, collector, light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
            poses.popPose();
            return;
        }
        poses.pushPose();
        // The pose is pushed before the model check, so the fallback branch must pop it to keep
        // the stack balanced.
        if (getParentModel() instanceof FishingOtterModel model) {
            model.translateToWorkHand(poses);
        } else if (getParentModel() instanceof FarmRabbitModel model) {
            model.translateToWorkHand(poses);
        } else if (getParentModel() instanceof MiningRatModel model) {
            model.translateToWorkHand(poses);
        } else {
            poses.popPose();
            return;
        }
        final boolean mining = state.workVisualAction == 11 || state.workVisualAction == 12;
        // Base scales are 0.30 for mining, 0.28 for actions 1 and 2, 0.42 for action 4, and 0.36
        // otherwise; for example, action 11 at visibility 0.5 gives 0.15.
        final float baseScale = mining ? 0.30F
            : state.workVisualAction == 1 || state.workVisualAction == 2 ? 0.28F
            : state.workVisualAction == 4 ? 0.42F : 0.36F;
        final float scale = baseScale * visibility;
        if (mining) {
            // Action 11 starts raised and drops as the phase runs from 0 to 0.30. Action 12 lifts
            // as the phase runs from 0.55 to 0.75, by up to 1.2 pixels, which is 0.075 blocks.
            final float rise = state.workVisualAction == 11
                ? 1.0F - CompanionMotion.settle(state.workVisualPhase / 0.30F)
                : CompanionMotion.settle((state.workVisualPhase - 0.55F) / 0.20F);
            poses.translate(0.0F, rise * 1.2F / 16.0F, 0.0F);
        }
        if (state.workVisualAction == 1 || state.workVisualAction == 2) {
            // Actions 1 and 2 tilt the item about 1.05 radians forward around X.
            poses.mulPose(Axis.XP.rotation(1.05F));
        }
        poses.scale(scale, scale, scale);
        state.workItem.submit(
            poses,
            collector,
            light,
            LivingEntityRenderer.getOverlayCoords(state, 0.0F),
            state.outlineColor);
        poses.popPose();
    }

    private void submitSeeds(final PoseStack poses, final SubmitNodeCollector collector, final int light,
                             final DeviationRenderState state, final FarmRabbitModel model) {
        final int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        final float held = PlantingPresentation.heldVisibility(state);
        if (held > 0.01F) {
            poses.pushPose();
            model.seedReleaseHand(poses);
            // The held seed is tilted back 0.35 radians and drawn at most 0.16 in size, shrinking
            // with held.
            poses.mulPose(Axis.XP.rotation(-0.35F));
            final float size = 0.16F * held;
            poses.scale(size, size, size);
            state.workItem.submit(poses, collector, light, overlay, state.outlineColor);
            poses.popPose();
        }
        final float scatter = PlantingPresentation.scatterVisibility(state);
        if (scatter <= 0.01F) return;
        // A fresh stack starts at identity, so the release origin is found apart from the current
        // render pose and can be compared with the crop point.
        final PoseStack local = new PoseStack();
        model.plantingReleaseOrigin(local, state);
        final org.joml.Vector3f origin = local.last().pose()
            .transformPosition(new org.joml.Vector3f());
        final org.joml.Vector3f target =
            PlantingPresentation.cropInModelSpace(renderer, state);
        // Skip the scatter when there is no crop or it is implausibly far from the release point.
        if (target == null || !origin.isFinite() || !target.isFinite()
                || origin.distanceSquared(target) > 36.0F) return;
        final float progress = FarmRabbitModel.plantingReleaseProgress(state);
        // Three seeds follow the same progress but get their own index, so seedPoint and the spin
        // give each a different place and turn. Seed 0 is a bit larger, at 0.085 against 0.07.
        for (int index = 0; index < 3; index++) {
            final org.joml.Vector3f seed =
                PlantingPresentation.seedPoint(origin, target, progress, index, state.scale);
            poses.pushPose();
            poses.translate(seed.x, seed.y, seed.z);
            poses.mulPose(Axis.XP.rotation(0.45F + progress * 1.6F));
            poses.mulPose(Axis.ZP.rotation(index * 1.9F + progress * 0.8F));
            final float size = (index == 0 ? 0.085F : 0.07F) * scatter;
            poses.scale(size, size, size);
            state.workItem.submit(poses, collector, light, overlay, state.outlineColor);
            poses.popPose();
        }
    }
}

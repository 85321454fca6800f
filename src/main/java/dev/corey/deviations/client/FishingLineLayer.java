/*
 * Draws a fishing line and a small float for the fishing otter while it is actively fishing.
 * submit returns early unless the parent model is a FishingOtterModel and the state shows a
 * visible, living, non-resting fisher with a water offset. Otherwise it brings the rod tip and the
 * water point into one model space and picks a float position for the cast, waiting or reeling
 * phase. It then submits a 16-segment line and the float part. The float mesh is baked once in the
 * constructor and reused for every frame.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.FishingCastTiming;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FishingLineLayer
        extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * Kept as the concrete DeviationRenderer because submit needs its modelToWorld, and
     * FishingCatchLayer.hookPoint takes it as well.
     */
    private final DeviationRenderer renderer;
    private final ModelPart bobber;

    public FishingLineLayer(DeviationRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
        MeshDefinition mesh = new MeshDefinition();
        // Two stacked 2x2x1 halves with different texture offsets, plus a thin stem above them
        // from y -1.8 to -1.0; the UVs are measured against the 512x512 size given when baking.
        mesh.getRoot().addOrReplaceChild("float", CubeListBuilder.create()
                .texOffs(256, 0).addBox(-1f, -1f, -1f, 2, 1, 2)
                .texOffs(288, 0).addBox(-1f, 0f, -1f, 2, 1, 2)
                .texOffs(32, 0).addBox(-.2f, -1.8f, -.2f, .4f, .8f, .4f), PartPose.ZERO);
        bobber = LayerDefinition.create(mesh, 512, 512).bakeRoot();
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector submitter, int light,
                       DeviationRenderState state, float yaw, float pitch) {
        // An eased rangerRest of .1 or more counts as resting, so the line disappears early in the
        // rest transition rather than only at its end.
        if (!(getParentModel() instanceof FishingOtterModel model)
                || !state.fishing || state.fishingWaterOffset == null
                || state.resting || CompanionMotion.ease(state.rangerRest) >= .1f
                || state.deathTime > 0f || state.isInvisible) {
            return;
        }
        // A fresh stack starts at identity, so transforming the origin after translateToRodTip
        // yields the rod tip position in model space.
        PoseStack tipPose = new PoseStack();
        model.translateToRodTip(tipPose);
        Vector3f tip = tipPose.last().pose().transformPosition(new Vector3f());
        // The water offset is given in world terms; inverting modelToWorld puts it in the same
        // space as the tip, which is the space the line is drawn in.
        var worldToModel = renderer.modelToWorld(state).invert();
        Vec3 waterVec = state.fishingWaterOffset;
        Vector3f water = worldToModel.transformPosition(new Vector3f(
                (float) waterVec.x, (float) waterVec.y, (float) waterVec.z));
        // A tip or water point more than 10 units apart (squared distance over 100), or with any
        // non-finite component, draws nothing this frame.
        if (!tip.isFinite() || !water.isFinite() || tip.distanceSquared(water) > 100f) {
            return;
        }

        float phase = Math.max(0f, state.fishingPhase);
        Vector3f hookAnchor = null;
        Vector3f bobberTarget;
        // During the cast the float travels along an eased straight path from tip to water, with a
        // y offset of sin(eased*pi)*.65 that is 0 at both ends and reaches -.65 when eased is .5.
        float cast = FishingCastTiming.castProgress(phase, state.fishingDuration);
        if (cast < 1f) {
            float eased = CompanionMotion.ease(cast);
            bobberTarget = new Vector3f(tip).lerp(water, eased);
            bobberTarget.y -= (float) Math.sin(eased * Math.PI) * .65f;
        } else {
            // After the cast the float bobs at the water surface, and floatPosition pulls it
            // toward the tip as reel progress rises.
            Vector3f surfaceLocation = FishingReelMotion.waitingFloat(water, state.ageInTicks);
            bobberTarget = FishingReelMotion.floatPosition(
                    tip, surfaceLocation,
                    FishingCastTiming.reelProgress(phase, state.fishingDuration));
            // With a catch and reeling underway, the hook point from FishingCatchLayer takes over
            // and the float hangs .12 below it on y; a null hook keeps the reel position.
            if (state.fishingCatchKind > 0
                    && FishingCastTiming.elapsedReelTicks(phase, state.fishingDuration) > 0f) {
                Vector3f hook = FishingCatchLayer.hookPoint(renderer, model, state);
                if (hook != null) {
                    hookAnchor = hook;
                    bobberTarget = new Vector3f(hook).add(0f, -.12f, 0f);
                }
            }
        }
        Vector3f bobberPosition = bobberTarget;
        // The line ends at the hook when there is one, otherwise .1 below the float on y.
        Vector3f lineEnd = hookAnchor != null ? hookAnchor
                : new Vector3f(bobberPosition).add(0f, -.1f, 0f);
        float lineWidth = Minecraft.getInstance().gameRenderer.gameRenderState()
                .windowRenderState.appropriateLineWidth;

        // The callback receives the collector's pose; each segment adds two vertices, one pair per
        // line in the lines render type.
        submitter.submitCustomGeometry(poses, RenderTypes.lines(), (pose, vertex) -> {
            int color = 0xFFD8D2BA;
            Vector3f a = new Vector3f();
            Vector3f b = new Vector3f();
            Vector3f normal = new Vector3f();
            Vector3f transformed = new Vector3f();
            Vector3f point = new Vector3f();
            for (int segment = 0; segment < 16; ++segment) {
                float t1 = segment / 16f;
                float t2 = (segment + 1) / 16f;
                linePoint(tip, lineEnd, t1, a);
                linePoint(tip, lineEnd, t2, b);
                // The segment direction serves as the line normal; when tip and line end coincide
                // the segment has zero length, normalizing gives a non-finite vector, and the
                // segment is skipped.
                normal.set(b).sub(a).normalize();
                if (!normal.isFinite()) {
                    continue;
                }
                pose.transformNormal(normal, transformed);
                vertex.addVertex(pose.pose().transformPosition(a.x, a.y, a.z, point))
                        .setColor(color).setNormal(transformed.x, transformed.y, transformed.z)
                        .setLineWidth(lineWidth);
                vertex.addVertex(pose.pose().transformPosition(b.x, b.y, b.z, point))
                        .setColor(color).setNormal(transformed.x, transformed.y, transformed.z)
                        .setLineWidth(lineWidth);
            }
        });

        // Push and pop keep the float's translation from leaking into whatever is submitted later
        // with the same stack.
        poses.pushPose();
        poses.translate(bobberPosition.x, bobberPosition.y, bobberPosition.z);
        submitter.submitModelPart(bobber, poses,
                RenderTypes.entityCutout(Deviations.id("textures/entity/fishing_otter.png")),
                light, LivingEntityRenderer.getOverlayCoords(state, 0f), null);
        poses.popPose();
    }

    /** Point along the line with a slight upward sag in the middle. */
    private static Vector3f linePoint(Vector3f tip, Vector3f bobber, float t, Vector3f out) {
        // For example, t = .25 adds .1*sin(pi/4), about .071, to y; the offset is 0 at both ends
        // and .1 at the middle.
        out.set(tip).lerp(bobber, t);
        out.y += .1f * (float) Math.sin(t * Math.PI);
        return out;
    }
}

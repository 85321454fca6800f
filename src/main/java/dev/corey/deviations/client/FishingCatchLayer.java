/*
 * Renders what an otter has caught. Kinds 1 and 2 are a cod or salmon model baked from the vanilla
 * fish layers, and kind 3 or above is a parcel item state. While hooked, the catch sits at a point
 * swung from the water toward the paw. Otherwise it sits in the paw with a fading held visibility.
 * hand and hookPoint give the positions in model space, and FishingCatchMotion supplies the timing
 * and wobble.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.animal.fish.CodModel;
import net.minecraft.client.model.animal.fish.SalmonModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FishingCatchLayer
        extends
        RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    private final DeviationRenderer renderer;
    /**
     * These baked parts are shared by every entity this layer draws, so submit resets their pose
     * before each use.
     */
    private final ModelPart cod = CodModel.createBodyLayer().bakeRoot();
    private final ModelPart salmon = SalmonModel.createBodyLayer().bakeRoot();
    private static final Identifier COD = Identifier.withDefaultNamespace("textures/entity/fish/cod.png");
    private static final Identifier SALMON = Identifier.withDefaultNamespace("textures/entity/fish/salmon.png");

    public FishingCatchLayer(DeviationRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /**
     * A fresh PoseStack makes the result the paw's position in the model's own space, found by
     * transforming the origin.
     */
    public static Vector3f hand(FishingOtterModel model, DeviationRenderState state) {
        PoseStack transform = new PoseStack();
        model.translateToCatchHand(transform, state);
        Matrix4f pose = transform.last().pose();
        return pose.transformPosition(new Vector3f());
    }

    /**
     * Returns null when there is no water offset, when a position is not finite, or when the water
     * lies more than 10 units from the paw (squared distance over 100).
     */
    public static Vector3f hookPoint(
            DeviationRenderer renderer,
            FishingOtterModel model,
            DeviationRenderState state
    ) {
        if (state.fishingWaterOffset == null) return null;

        // The water offset is in world terms, so the inverted model-to-world matrix brings it into
        // the same space as hand.
        Vector3f water = renderer.modelToWorld(state)
                .invert()
                .transformPosition(
                        new Vector3f(
                                (float) state.fishingWaterOffset.x,
                                (float) state.fishingWaterOffset.y,
                                (float) state.fishingWaterOffset.z
                        )
                );
        Vector3f hand = hand(model, state);
        return water.isFinite() && hand.isFinite() && water.distanceSquared(hand) <= 100.0F
                ? FishingCatchMotion.hookPoint(
                        water,
                        hand,
                        state.fishingPhase,
                        state.fishingDuration
                )
                : null;
    }

    /**
     * The yaw turns by up to 0.35 times the settle value while held and stays at 0 when hooked.
     * The roll follows a quarter of the wobble. Scale is 0.4 times visible, so the parcel shrinks
     * as it fades.
     */
    public static void parcelPose(
            PoseStack pose,
            Vector3f point,
            DeviationRenderState state,
            float visible
    ) {
        pose.translate(point.x, point.y, point.z);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(180.0F));
        pose.mulPose(com.mojang.math.Axis.YP.rotation(
                FishingCatchMotion.hooked(state)
                        ? 0.0F
                        : CompanionMotion.settle(state.workVisualPhase / 0.28F) * 0.35F
        ));
        pose.mulPose(com.mojang.math.Axis.ZP.rotation(
                FishingCatchMotion.wobble(state) * 0.25F
        ));
        float scale = 0.4F * visible;
        pose.scale(scale, scale, scale);
        pose.translate(0.0F, -3.4F / 32.0F, 0.0F);
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            DeviationRenderState state,
            float yaw,
            float pitch
    ) {
        // Kinds at or below 0 never draw, because hooked needs a kind above 0 and heldVisibility
        // returns 0 for them.
        if (!(getParentModel() instanceof FishingOtterModel model)) return;
        boolean hooked = FishingCatchMotion.hooked(state);
        float visible = hooked ? 1.0F : FishingCatchMotion.heldVisibility(state);
        if (visible <= 0.01F) return;
        Vector3f point = hooked
                ? hookPoint(
                        renderer,
                        model,
                        state
                )
                : hand(model, state);
        if (point == null || !point.isFinite()) return;
        // Parcels draw through their own item state, then return before the fish path.
        if (state.fishingCatchKind >= 3) {
            if (state.fishingParcel.isEmpty()) return;
            pose.pushPose();
            parcelPose(pose, point, state, visible);
            state.fishingParcel.submit(
                    pose,
                    collector,
                    light,
                    LivingEntityRenderer.getOverlayCoords(state, 0.0F),
                    state.outlineColor
            );
            pose.popPose();
            return;
        }

        // Kind 2 is salmon; any other kind below 3 uses the cod.
        boolean salmon = state.fishingCatchKind == 2;
        ModelPart fish = salmon ? this.salmon : this.cod;
        // Assigning yRot alone would leave rotations from an earlier entity on the other children
        // of this shared part.
        fish.resetPose();
        float flex = FishingCatchMotion.wobble(state);
        fish.getChild(salmon ? "body_back" : "tail_fin").yRot = flex * 2.0F;
        // The settle argument reaches 1 at phase 0.28, turning the fish up to 1.35 rad for
        // inspection while it is held.
        float inspect = hooked
                ? 0.0F
                : CompanionMotion.settle(state.workVisualPhase / 0.28F);
        pose.pushPose();
        pose.translate(point.x, point.y, point.z);
        pose.mulPose(com.mojang.math.Axis.YP.rotation(inspect * 1.35F));
        pose.mulPose(com.mojang.math.Axis.XP.rotation(
                -1.35F + -0.22079623F * inspect + flex * 0.18F
        ));
        pose.mulPose(com.mojang.math.Axis.ZP.rotation(flex));

        float scale = (salmon ? 0.52F : 0.82F) * visible;
        pose.scale(scale, scale, scale);
        // These offsets run in the scaled space, so they shift the fish model relative to the
        // point.
        pose.translate(
                0.0F,
                salmon ? -40.0F / 32.0F : -44.0F / 32.0F,
                salmon ? 20.0F / 32.0F : 8.0F / 32.0F
        );
        collector.submitModelPart(
                fish,
                pose,
                RenderTypes.entityCutout(salmon ? SALMON : COD),
                light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F),
                null
        );
        pose.popPose();
    }
}

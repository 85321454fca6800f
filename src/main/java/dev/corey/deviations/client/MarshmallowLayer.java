/*
 * Draws a roasting stick with a marshmallow on its tip in a campfire companion's hand, growing
 * both with the state's campfireAmount. The constructor bakes two small models once, and submit
 * places them at the roasting hand and hands them to the collector with block textures.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class MarshmallowLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    private static final Identifier WOOD =
            Identifier.withDefaultNamespace("textures/block/oak_log.png");
    private static final Identifier WHITE =
            Identifier.withDefaultNamespace("textures/block/white_wool.png");
    private final ModelPart stick;
    private final ModelPart mallow;

    public MarshmallowLayer(RenderLayerParent<DeviationRenderState, EntityModel<DeviationRenderState>> renderer) {
        super(renderer);
        MeshDefinition mesh = new MeshDefinition();
        // Three segments of 6.12 units each are offset 6 apart so they overlap by 0.12, taper from
        // 0.50 to 0.42 to 0.34 wide, and run from z 0.12 to z -18.
        for (int i = 0; i < 3; i++) {
            float width = 0.50f - i * 0.08f;
            mesh.getRoot().addOrReplaceChild(
                    "twig_" + i,
                    CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-width / 2.0f, -width / 2.0f, -6.0f, width, width, 6.12f),
                    PartPose.offset(0.0f, 0.0f, -i * 6)
            );
        }
        // The side twig starts at z -14, partway along the last segment, angled off the main line.
        mesh.getRoot().addOrReplaceChild(
                "small_fork",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-0.14f, -0.14f, -2.1f, 0.28f, 0.28f, 2.1f),
                PartPose.offsetAndRotation(0.0f, 0.0f, -14.0f, 0.35f, -0.45f, 0.0f)
        );
        stick = LayerDefinition.create(mesh, 16, 16).bakeRoot();

        MeshDefinition food = new MeshDefinition();
        food.getRoot().addOrReplaceChild(
                "mallow",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-1.45f, -1.45f, -1.75f, 2.9f, 2.9f, 3.5f),
                PartPose.ZERO
        );
        mallow = LayerDefinition.create(food, 16, 16).bakeRoot();
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                       DeviationRenderState state, float yaw, float pitch) {
        // Drawing is skipped when the amount is at or below 0.02, when the parent model has no
        // roasting hand, or when the entity is invisible.
        if (state.campfireAmount <= 0.02f || !(getParentModel() instanceof CampfireModel model)) return;
        if (state.isInvisible) return;

        poses.pushPose();
        model.translateToRoastingHand(poses);
        // Tilts the stick by 0.90 radians about X and 0.12 about Y from the hand's pose.
        poses.mulPose(Axis.XP.rotation(0.90f));
        poses.mulPose(Axis.YP.rotation(0.12f));
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0f);

        // The inner push keeps the stick's scale out of the translate below, which applies its own
        // scaling.
        poses.pushPose();
        poses.scale(state.campfireAmount, state.campfireAmount, state.campfireAmount);
        collector.submitModelPart(stick, poses, RenderTypes.entityCutout(WOOD), light,
                overlay, null, -1, null, state.outlineColor);
        poses.popPose();

        // Moves to the stick tip: the segments end at z -18 model units, dividing by 16 converts
        // to blocks, and the amount scales it like the stick, so at 0.5 the offset is -0.5625.
        poses.translate(0.0f, 0.0f, -18.0f * state.campfireAmount / 16.0f);
        // Roll grows 0.018 radians per tick, a full turn in about 349 ticks; animationOffset keeps
        // companions from turning in step.
        float roll = (state.ageInTicks + state.animationOffset) * 0.018f;
        poses.mulPose(Axis.ZP.rotation(roll));
        poses.scale(state.campfireAmount, state.campfireAmount, state.campfireAmount);
        // The stick passes -1 as its color, while the marshmallow passes a fixed ARGB tint over
        // the wool texture.
        collector.submitModelPart(mallow, poses, RenderTypes.entityCutout(WHITE), light,
                overlay, null, 0xFFFFE4BE, null, state.outlineColor);
        poses.popPose();
    }
}

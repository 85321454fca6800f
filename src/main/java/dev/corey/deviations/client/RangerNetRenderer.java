/*
 * Draws a thrown net entity in two forms. While flying, it is a flat rope grid with corner weights
 * that tumbles about two axes. Once it has caught a living target, it becomes a tapered four-sided
 * net of cords and knots drawn around that target. extractRenderState copies the target's size,
 * body yaw and interpolated position into the State, and submit picks and scales the model from
 * those values. Both models are built in code once per renderer instance, and the culling box
 * follows the target.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.RangerNet;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RangerNetRenderer extends EntityRenderer<RangerNet, RangerNetRenderer.State> {
    public static final Identifier TEXTURE = Deviations.id("textures/entity/ranger_net.png");
    private final ModelPart flight = folded();
    private final ModelPart wrap = wrapped();

    /**
     * Per-frame snapshot filled by extractRenderState; width and height fall back to 0.6 and 1
     * when there is no target.
     */
    public static final class State extends EntityRenderState {
        boolean attached;
        float width;
        float height;
        float yaw;
    }
    public RangerNetRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override
    protected AABB getBoundingBoxForCulling(RangerNet entity) {
        LivingEntity target = entity.attachedTarget();
        // With a target, the box is the target's own box widened sideways by max(0.85, 1.1 ×
        // width) and by 0.1 vertically, e.g. width 0.6 gives 0.85 and width 1.4 gives 1.54, since
        // the wrapped net is drawn wider than the target.
        return target == null ? super.getBoundingBoxForCulling(entity).inflate(.4)
                : target.getBoundingBox().inflate(Math.max(.85, target.getBbWidth() * 1.1), .1, Math.max(.85, target.getBbWidth() * 1.1));
    }
    public static ModelPart folded() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder builder = CubeListBuilder.create();
        // p runs -6, -3, 0, 3, 6, so each pass adds one vertical and one horizontal 12-unit bar,
        // making a five-by-five grid; horizontal bars are 0.28 deep rather than 0.26 so their
        // faces never coincide with the vertical bars where they cross.
        for (int p = -6; p <= 6; p += 3) {
            builder.texOffs(0, 0).addBox(p - .13F, -6, -.13F, .26F, 12, .26F);
            builder.texOffs(0, 0).addBox(-6, p - .13F, -.14F, 12, .26F, .28F);
        }
        // Four weights, one at each grid corner (±6, ±6).
        for (int x : new int[]{-6, 6}) for (int y : new int[]{-6, 6}) builder.texOffs(0, 0).addBox(x - .35F, y - .35F, -.3F, .7F, .7F, .6F);
        mesh.getRoot().addOrReplaceChild("rope", builder, PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }
    private static ModelPart wrapped() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // One counter numbers every cord and knot on all four sides; addOrReplaceChild replaces a
        // child with the same name, so a reused number would drop a piece. Each side adds 24 ring
        // cords, 24 upright cords and 12 knots, so the counter ends at 240.
        int link = 0;
        for (int side = 0; side < 4; side++) {
            // Four rings at v = 0, 1/3, 2/3 and 1, each split into three spans drawn as two cords
            // through a shifted midpoint; the bottom ring's midpoint moves -0.15 in y with thicker
            // cord, the others +1.15, so the spans bow.
            for (int row = 0; row <= 3; row++) {
                for (int column = 0; column < 3; column++) {
                    float tv = row / 3F;
                    float start = column / 3F;
                    float end = (column + 1) / 3F;
                    float[] a = point(side, start, tv);
                    float[] b = point(side, end, tv);
                    float[] middle = point(side, (start + end) * .5F, tv);
                    middle[1] += row == 0 ? -.15F : 1.15F;
                    link = cord(root, link, a, middle, row == 0 ? 0.72F : 0.54F);
                    link = cord(root, link, middle, b, row == 0 ? 0.72F : 0.54F);
                }
            }
            // Upright lines at u = 0, 1/3, 2/3 and 1 run bottom to top in three segments, each
            // midpoint shifted 0.7 in y; the two edge lines are thicker at 0.66.
            for (int knot = 0; knot <= 3; knot++) {
                for (int segment = 0; segment < 3; segment++) {
                    float u = knot / 3F;
                    float start = segment / 3F;
                    float end = (segment + 1) / 3F;
                    float[] middle = point(side, u, (start + end) * .5F);
                    middle[1] += .7F;
                    link = cord(root, link, point(side, u, start), middle, knot == 0 || knot == 3 ? 0.66F : 0.54F);
                    link = cord(root, link, middle, point(side, u, end), knot == 0 || knot == 3 ? 0.66F : 0.54F);
                }
            }
            // Knots use u 0, 1/3 and 2/3 only, because point(side, 1, v) equals point(side + 1, 0,
            // v), so each corner knot comes from the next side.
            for (int knotRow = 0; knotRow <= 3; knotRow++) for (int knot = 0; knot < 3; knot++) {
                float[] point = point(side, knot / 3F, knotRow / 3F);
                root.addOrReplaceChild("knot" + link++, CubeListBuilder.create().texOffs(32, 32).addBox(-2.1F, -1.3F, -1.3F, 4.2F, 2.6F, 2.6F)
                        .texOffs(32, 32).addBox(-1.25F, -2.1F, -1.45F, 2.5F, 4.2F, 2.9F),
                        PartPose.offsetAndRotation(point[0], point[1], point[2], .25F, side * Mth.HALF_PI, .35F).withScale(.55F));
            }
        }
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }
    private static float[] point(int side, float u, float v) {
        // curve is the half-width of the square cross-section, shrinking from 25 at v = 0 to 8 at
        // v = 1 (13.7 at v = 0.5), and offset slides u from -curve to +curve. y falls from -1.05
        // to -16 as v goes from 0 to 1, plus a bulge of up to 1.1 mid-side and mid-height. Each
        // side puts that pair on a different face of the square, with u running around so the
        // faces meet at the corners.
        float curve = 25F - 17F * v - 2.8F * (float) Math.sin(v * Math.PI), offset = (u * 2F - 1F) * curve;
        float y = -1.05F - 14.95F * v + 1.1F * (float) Math.sin(u * Math.PI) * (float) Math.sin(v * Math.PI);
        return switch (side) {
            case 0 -> new float[]{offset, y, -curve};
            case 1 -> new float[]{curve, y, offset};
            case 2 -> new float[]{-offset, y, curve};
            default -> new float[]{-curve, y, -offset};
        };
    }
    private static int cord(PartDefinition root, int index, float[] a, float[] b, float thickness) {
        // The box runs along +z from the part origin at a; the pitch from rise over horizontal run
        // and the yaw from dx over dz turn that axis toward b.
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2], horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        float length = (float) Math.sqrt(horizontal * horizontal + dy * dy), scale = thickness * .5F;
        // The cross-section is 4 units before scaling, so it ends up 2 × thickness. Depth is
        // divided by scale so the scaled cord spans exactly a to b, e.g. thickness 0.54 and length
        // 10 give depth 37.04, scaled back to 10.
        root.addOrReplaceChild("cord" + index++, CubeListBuilder.create().texOffs(0, 0).addBox(-2, -2, 0, 4, 4, length / scale),
                PartPose.offsetAndRotation(a[0], a[1], a[2], (float) -Math.atan2(dy, horizontal),
                        (float) Math.atan2(dx, dz), 0).withScale(scale));
        // Returns the next free number so the callers can chain calls on one counter.
        return index;
    }
    @Override
    public State createRenderState() { return new State(); }
    @Override
    public void extractRenderState(RangerNet entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        LivingEntity target = entity.attachedTarget();
        // Needs both the entity's flag and a live target; a missing target falls back to the
        // flying form even when the flag is set.
        state.attached = entity.attached() && target != null;
        state.width = target == null ? .6F : target.getBbWidth();
        state.height = target == null ? 1F : target.getBbHeight();
        state.yaw = target == null ? 0 : target.yBodyRot;
        // Snapping the render position to the target's interpolated position keeps the wrapped net
        // moving with the target between ticks.
        if (state.attached) {
            Vec3 position = target.getPosition(partialTick);
            state.x = position.x;
            state.y = position.y;
            state.z = position.z;
        }
    }
    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.isInvisible) return;
        pose.pushPose();
        if (state.attached) {
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            // The negative y scale flips the model so its narrow top at y -16 lands above the
            // position. Height is 0.56 of the target's, capped at 1.25 (1.8 gives 1.008), and
            // width never drops below 0.6.
            pose.scale(Math.max(.6F, state.width), -Math.min(1.25F, state.height * .56F), Math.max(.6F, state.width));
        } else {
            // In flight the grid spins about y and z at different rates driven by entity age,
            // giving an uneven tumble.
            pose.mulPose(Axis.YP.rotation(state.ageInTicks * .12F));
            pose.mulPose(Axis.ZP.rotation(state.ageInTicks * .16F));
            pose.scale(.65F, .65F, .65F);
        }
        collector.submitModelPart(state.attached ? wrap : flight, pose, RenderTypes.entityCutout(TEXTURE),
                state.lightCoords, OverlayTexture.NO_OVERLAY, null, -1, null);
        // Popped before super.submit so the base renderer's own submissions do not inherit the
        // net's rotation and scale.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}

/*
 * Draws a harvest pack on the rabbit-like deviation's back, with crop bundles inside that appear
 * only when their stored amount is above zero. createLayer builds one baked mesh with straps, a
 * bag and five crop groups. The constructor bakes that mesh once. Each frame, submit anchors it to
 * the parent model's pack point, draws the straps and bag, then reads a packed int of 2-bit fill
 * levels to choose, lift and scale each crop group.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.Deviations;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws only when the parent model is a FarmRabbitModel, because it relies on that model's
 * translateToHarvestPack anchor.
 */
public final class CloverHarvestPackLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * Z offset in model pixels given only to the bag part, pulling it toward the back; the straps
     * and crop groups are placed without it.
     */
    private static final float BACK_FIT = -1.36F;
    private static final Identifier TEXTURE = Deviations.id("textures/entity/clover_harvest_pack.png");

    /**
     * Baked root holding the named children straps, bag and crop_0 to crop_4, which submit looks
     * up by name.
     */
    private final ModelPart pack;

    public CloverHarvestPackLayer(DeviationRenderer renderer) {
        super(renderer);
        this.pack = createLayer().bakeRoot();
    }

    /**
     * Sets the texture offset, then adds a cube without inflation, passing 0.25 as both
     * texture-scale factors; returns the same builder so calls can share it.
     */
    private static CubeListBuilder box(CubeListBuilder b, int u, int v, float x, float y, float z,
                                       float sx, float sy, float sz) {
        return b.texOffs(u, v).addBox(x, y, z, sx, sy, sz, CubeDeformation.NONE, 0.25F, 0.25F);
    }

    public static LayerDefinition createLayer() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        var bag = CubeListBuilder.create();
        // The bag is an open box: front and back walls at z 4.75 and 7.70, two side walls, and a
        // floor at y 3.45, each about 0.38 thick.
        box(bag, 0, 0, -3.35F, -1.45F, 4.75F, 6.7F, 5.35F, 0.38F);
        box(bag, 0, 0, -3.35F, -1.45F, 7.70F, 6.7F, 5.35F, 0.38F);
        box(bag, 0, 0, -3.35F, -1.45F, 5.13F, 0.38F, 5.35F, 2.57F);
        box(bag, 0, 0, 2.97F, -1.45F, 5.13F, 0.38F, 5.35F, 2.57F);
        box(bag, 0, 16, -2.97F, 3.45F, 5.13F, 5.94F, 0.40F, 2.57F);
        box(bag, 32, 0, -2.65F, -0.72F, 8.1F, 5.30F, 3.95F, 0.14F);
        // Two vertical puffs on the outer back face, at x -2.38 and 1.78, each with two small
        // studs 0.18 further in.
        for (float puff : new float[]{-2.38F, 1.78F}) {
            box(bag, 0, 16, puff, -1.5F, 8.28F, 0.6F, 5.45F, 0.18F);
            box(bag, 32, 16, puff + 0.18F, -0.95F, 8.49F, 0.22F, 0.30F, 0.12F);
            box(bag, 32, 16, puff + 0.18F, 2.70F, 8.49F, 0.22F, 0.30F, 0.12F);
        }
        // A lid slab across the top, then four rim bars at y -1.9 bordering the opening.
        box(bag, 32, 0, -3.50F, 3.53F, 4.6F, 7.0F, 0.48F, 3.65F);
        box(bag, 32, 16, -3.62F, -1.9F, 4.48F, 7.24F, 0.6F, 0.7F);
        box(bag, 32, 16, -3.62F, -1.9F, 7.65F, 7.24F, 0.6F, 0.7F);
        box(bag, 32, 16, -3.62F, -1.9F, 5.18F, 0.7F, 0.6F, 2.47F);
        box(bag, 32, 16, 2.92F, -1.9F, 5.18F, 0.7F, 0.6F, 2.47F);
        var straps = CubeListBuilder.create();
        // One strap set per side at x = ±2.9: a front drop, a bar running 7.2 along z, and a rear
        // drop, plus a buckle.
        for (int side : new int[]{-1, 1}) {
            float x = side * 2.9F;
            box(straps, 0, 16, x - 0.34F, -0.96F, -3.72F, 0.68F, 4.86F, 0.22F);
            box(straps, 0, 16, x - 0.34F, -0.96F, -3.50F, 0.68F, 0.22F, 7.20F);
            box(straps, 0, 16, x - 0.34F, -0.96F, 3.70F, 0.68F, 5.04F, 0.22F);
            box(straps, 32, 16, x - 0.40F, 3.02F, -3.99F, 0.80F, 0.60F, 0.19F);
        }
        // Straps keep PartPose.ZERO, so only the bag is shifted by BACK_FIT.
        root.addOrReplaceChild("straps", straps, PartPose.ZERO);
        root.addOrReplaceChild("bag", bag, PartPose.offset(0, 0, BACK_FIT));

        // Wheat: three stalks, each topped with an ear.
        var wheat = root.addOrReplaceChild("crop_0", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-1.85F, -0.25F, 5.5899997F, -0.12F, 0, -0.17F));
        // Stalks grow 0.24 taller each: heights 2.35, 2.59 and 2.83. They spread along x by
        // (i-1)*0.47 (-0.47, 0, 0.47), zig-zag in z (0, 0.2, 0) and lean by roll -0.1, 0 and 0.1.
        for (int i = 0; i < 3; i++) {
            float height = 2.35F + i * 0.24F;
            var stem = CubeListBuilder.create();
            // The stem spans y from -height to 0.60, so its top sits at -height.
            box(stem, 0, 32, -0.075F, -height, -0.075F, 0.150F, height + 0.60F, 0.150F);
            var s = wheat.addOrReplaceChild("stalk_" + i, stem,
                    PartPose.offsetAndRotation((i - 1) * 0.47F, 0, (i % 2) * 0.20F, 0,
                            0, (i - 1) * 0.10F));
            var ear = CubeListBuilder.create();
            box(ear, 12, 32, -0.120F, -1.30F, -0.120F, 0.240F, 1.45F, 0.240F);
            // Five rows of grain 0.25 apart, staggered left and right, with the right grain 0.1
            // higher.
            for (int row = 0; row < 5; row++) {
                float y = -1.12F + row * 0.25F;
                box(ear, 12, 32, -0.32F, y, -0.19F, 0.27F, 0.23F, 0.38F);
                box(ear, 12, 32, 0.05F, y - 0.1F, -0.19F, 0.27F, 0.23F, 0.38F);
            }
            box(ear, 12, 32, -0.080F, -1.60F, -0.080F, 0.160F, 0.35F, 0.160F);
            // The ear is a child of its stalk, so it follows the stalk's lean, and its pivot sits
            // 0.30 below the stem top.
            s.addOrReplaceChild("ear", ear, PartPose.offset(0, -height + 0.30F, 0));
        }

        // Carrots: two roots, each with three leaf sprigs.
        var carrots = root.addOrReplaceChild("crop_1", CubeListBuilder.create(),
                PartPose.offsetAndRotation(1.68F, -0.10F, 5.39F, 0.10F, 0, 0.27F));
        for (int i = 0; i < 2; i++) {
            var root_ = CubeListBuilder.create();
            box(root_, 32, 32, -0.40F, -2.72F, -0.35F, 0.80F, 0.88F, 0.70F);
            box(root_, 32, 32, -0.29F, -1.89F, -0.25F, 0.58F, 1.20F, 0.50F);
            box(root_, 32, 32, -0.17F, -0.73F, -0.15F, 0.34F, 0.78F, 0.30F);
            // The two roots mirror each other, with small offsets and roll -0.14 and 0.12.
            var c = carrots.addOrReplaceChild("carrot_" + i, root_,
                    PartPose.offsetAndRotation(i == 0 ? -0.39F : 0.39F, i == 0 ? -0.06F : 0.15F,
                            i == 0 ? -0.12F : 0.20F, 0, 0, i == 0 ? -0.14F : 0.12F));
            // Three sprigs share one pivot near the root's top at y -2.62. Yaw steps 0, 0.9 and
            // 1.8 radians, and pitch and roll fan out symmetrically around the middle sprig.
            for (int leaf = 0; leaf < 3; leaf++) {
                var blades = CubeListBuilder.create();
                box(blades, 0, 48, -0.060F, -1.20F, -0.060F, 0.120F, 1.30F, 0.120F);
                box(blades, 0, 48, -0.23F, -1.53F, -0.08F, 0.46F, 0.85F, 0.16F);
                box(blades, 0, 48, -0.32F, -1.23F, -0.085F, 0.64F, 0.38F, 0.17F);
                box(blades, 0, 48, -0.14F, -1.83F, -0.07F, 0.28F, 0.35F, 0.14F);
                c.addOrReplaceChild("leaf_" + leaf, blades, PartPose.offsetAndRotation(
                        0, -2.62F, 0, (leaf - 1) * 0.28F, leaf * 0.9F,
                        (leaf - 1) * 0.42F));
            }
        }

        // Potatoes: two knobbly tubers.
        var potatoes = root.addOrReplaceChild("crop_2", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-1.35F, -0.15F, 4.5899997F, 0, 0.14F, -0.10F));
        for (int i = 0; i < 2; i++) {
            var tuber = CubeListBuilder.create();
            box(tuber, 16, 48, -0.46F, -2.43F, -0.46F, 0.92F, 0.90F, 0.92F);
            // One knob on each x side and one on each z side, so each tuber has four.
            for (int side : new int[]{-1, 1}) {
                box(tuber, 16, 48, side < 0 ? -0.67F : 0.44F, -2.24F, -0.31F, 0.23F, 0.52F, 0.62F);
                box(tuber, 16, 48, -0.31F, -2.24F, side < 0 ? -0.67F : 0.44F, 0.62F, 0.52F, 0.23F);
            }
            box(tuber, 16, 48, -0.32F, -2.64F, -0.32F, 0.64F, 0.24F, 0.64F);
            box(tuber, 16, 48, -0.34F, -1.56F, -0.34F, 0.68F, 0.26F, 0.68F);
            box(tuber, 24, 48, -0.24F, -2.18F, -0.71F, 0.14F, 0.13F, 0.06F);
            box(tuber, 24, 48, 0.08F, -2.66F, 0.05F, 0.14F, 0.04F, 0.16F);
            // Each tuber gets its own offset, yaw and roll so the pair does not look copied.
            potatoes.addOrReplaceChild("potato_" + i, tuber, PartPose.offsetAndRotation(
                    i == 0 ? -0.34F : 0.57F, i == 0 ? -0.06F : 0.36F,
                    i == 0 ? -0.12F : 0.28F, 0, i == 0 ? -0.20F : 0.24F,
                    i == 0 ? -0.13F : 0.17F));
        }

        // Beetroot: one bulb with three leaves.
        var beet = CubeListBuilder.create();
        box(beet, 32, 48, -0.46F, -2.64F, -0.43F, 0.92F, 0.98F, 0.86F);
        // Side lobes on the x and z faces, like the potato knobs.
        for (int side : new int[]{-1, 1}) {
            box(beet, 32, 48, side < 0 ? -0.64F : 0.44F, -2.49F, -0.30F, 0.20F, 0.65F, 0.60F);
            box(beet, 32, 48, -0.30F, -2.49F, side < 0 ? -0.58F : 0.41F, 0.60F, 0.65F, 0.17F);
        }
        box(beet, 32, 48, -0.40F, -2.86F, -0.32F, 0.80F, 0.25F, 0.64F);
        box(beet, 32, 48, -0.38F, -1.69F, -0.29F, 0.76F, 0.40F, 0.58F);
        box(beet, 32, 48, -0.110F, -1.32F, -0.100F, 0.220F, 0.46F, 0.200F);
        var beetroot = root.addOrReplaceChild("crop_3", beet,
                PartPose.offsetAndRotation(1.15F, -0.10F, 4.49F, 0.12F, 0, -0.14F));
        // Leaves rise from y -2.74 on the bulb and fan out: yaw 0, 0.8 and 1.6, with pitch and
        // roll symmetric around the middle leaf.
        for (int i = 0; i < 3; i++) {
            var leaf = CubeListBuilder.create();
            box(leaf, 32, 48, -0.065F, -1.15F, -0.065F, 0.130F, 1.22F, 0.130F);
            box(leaf, 0, 48, -0.36F, -1.58F, -0.10F, 0.72F, 0.82F, 0.20F);
            box(leaf, 0, 48, -0.24F, -1.88F, -0.085F, 0.48F, 0.35F, 0.17F);
            box(leaf, 0, 48, -0.060F, -1.66F, -0.125F, 0.120F, 0.93F, 0.070F);
            beetroot.addOrReplaceChild("leaf_" + i, leaf, PartPose.offsetAndRotation(
                    (i - 1) * 0.09F, -2.74F, 0, (i - 1) * 0.28F, i * 0.8F, (i - 1) * 0.48F));
        }

        // Seeds: a low, broad mound.
        var seeds = CubeListBuilder.create();
        box(seeds, 48, 48, -0.65F, -1.83F, -0.51F, 1.30F, 1.25F, 1.02F);
        box(seeds, 48, 48, -0.48F, -2.01F, -0.37F, 0.96F, 0.22F, 0.74F);
        box(seeds, 48, 48, -0.29F, -2.22F, -0.23F, 0.58F, 0.27F, 0.46F);
        box(seeds, 0, 16, -0.32F, -2.17F, -0.27F, 0.64F, 0.13F, 0.54F);
        // Unlike the other groups, the seed mound has no rotation and no child parts.
        root.addOrReplaceChild("crop_4", seeds, PartPose.offset(0, -0.30F, 5.54F));
        // Texture space is declared as 256x256.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Each group owns 2 bits of contents, so the result is always 0 to 3. For example, contents
     * 0b1001 gives 1 for group 0 and 2 for group 1. Groups 0 to 4 use the low 10 bits.
     */
    public static int fill(int contents, int group) {
        return (contents >>> (group * 2)) & 3;
    }

    /**
     * Turns a fill level into all-or-nothing visibility: 0 when the group is empty, otherwise 1.
     */
    public static float contentVisibility(DeviationRenderState state, int group) {
        int amount = fill(state.farmPackContents, group);
        return amount == 0 ? 0 : 1;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       DeviationRenderState state, float limbYaw, float tickTime) {
        // Returns before pushPose, so the stack stays balanced on this path.
        if (state.isInvisible || !(getParentModel() instanceof FarmRabbitModel clover)) return;
        pose.pushPose();
        // Everything below is drawn relative to the parent model's pack anchor, so the pack
        // follows that model's pose.
        clover.translateToHarvestPack(pose);
        // The bob applies only during visual action 5, when not resting and with campfireAmount at
        // or below 0.02. The pat curve is scaled to 0.035 pixels and divided by 16 to get blocks.
        if (state.workVisualAction == 5 && !state.resting
                && state.campfireAmount <= 0.02F) {
            // Small bob of the pack while patting.
            pose.translate(0, CloverGardenPolish.pat(state.workVisualPhase) * 0.035F / 16.0F, 0);
        }
        var type = RenderTypes.entityCutout(TEXTURE);
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0);
        // Straps and bag draw whenever this layer draws, whatever the contents.
        collector.submitModelPart(pack.getChild("straps"), pose, type, light, overlay, null);
        collector.submitModelPart(pack.getChild("bag"), pose, type, light, overlay, null);
        // The loop runs over exactly the five crop groups built in createLayer.
        for (int group = 0; group < 5; group++) {
            var crop = pack.getChild("crop_" + group);
            float content = contentVisibility(state, group);
            // Empty groups are skipped, so they submit nothing.
            if (content <= 0.01F) continue;
            int fill = fill(state.farmPackContents, group);
            // Fuller groups sit higher and are scaled up around their pivot.
            pose.pushPose();
            // Divided by 16 to turn pixels into blocks. The offset is (3 - fill) * 0.15 pixels:
            // fill 3 gives 0, and fill 1 gives 0.30.
            pose.translate(0, (3 - fill) * 0.15F / 16.0F, 0);
            // Moving to the part's pivot, scaling, then moving back keeps the pivot fixed while
            // the crop grows around it.
            pose.translate(crop.x / 16.0F, crop.y / 16.0F, crop.z / 16.0F);
            // Scale grows linearly with fill: 1 gives 0.865, 2 gives 0.93, 3 gives 0.995.
            float grow = 0.8F + 0.065F * fill;
            pose.scale(grow, grow, grow);
            pose.translate(-crop.x / 16.0F, -crop.y / 16.0F, -crop.z / 16.0F);
            collector.submitModelPart(crop, pose, type, light, overlay, null);
            // Popping per group stops one crop's lift and scale from adding onto the next.
            pose.popPose();
        }
        // Matches the pushPose after the early return, undoing the anchor and the bob.
        pose.popPose();
    }

}

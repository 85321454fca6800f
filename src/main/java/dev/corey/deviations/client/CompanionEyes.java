/*
 * Builds the layered eye geometry for companion heads and updates it each frame. add creates an
 * "eyes" part with open (holding a nested gaze layer), closed and pleased layers, each containing
 * boxes for both eyes. Per frame, expression rescales the open and pleased layers, look slides the
 * gaze layer, and finish chooses the visible layer from the eyes part's own vertical scale. finish
 * narrows the pleased visibility that expression sets, so expression must run first; all three
 * look up children by the names add creates.
 */
package dev.corey.deviations.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

final class CompanionEyes {
    private CompanionEyes() {
    }

    /**
     * offset is the distance of each eye from the centre, and size and baseHeight set the eye
     * width and height. The layers sit at increasingly negative z, so later layers draw in front
     * of earlier ones. All boxes sample texture row 128, and the pleased boxes have fixed heights
     * that do not follow baseHeight.
     */
    static void add(PartDefinition head, float offset, float y, float z,
                    float size, float baseHeight) {
        PartDefinition eyes = head.addOrReplaceChild("eyes", CubeListBuilder.create(), PartPose.offset(0F, y, z));
        CubeListBuilder open = CubeListBuilder.create();
        CubeListBuilder gaze = CubeListBuilder.create();
        CubeListBuilder closed = CubeListBuilder.create();
        CubeListBuilder pleased = CubeListBuilder.create();
        // Sides −1 and 1 place one eye on each side of x = 0 in the same builder, so every layer
        // is a single part covering both eyes.
        for (int side : new int[]{-1, 1}) {
            float x = side * offset;
            open
                    .texOffs(0, 128).addBox(x - size * 0.34F, -baseHeight * 0.50F, -0.100F,
                            size * 0.68F, baseHeight, 0.160F)
                    .texOffs(0, 128).addBox(x - size * 0.50F, -baseHeight * 0.34F, -0.110F,
                            size, baseHeight * 0.68F, 0.170F)
                    .texOffs(16, 128).addBox(x - size * 0.32F, -baseHeight * 0.38F, -0.170F,
                            size * 0.64F, baseHeight * 0.76F, 0.130F)
                    .texOffs(32, 128).addBox(x - size * 0.32F, baseHeight * 0.04F, -0.210F,
                            size * 0.64F, baseHeight * 0.32F, 0.100F);
            gaze
                    .texOffs(48, 128).addBox(x - size * 0.18F, -baseHeight * 0.32F, -0.250F,
                            size * 0.36F, baseHeight * 0.62F, 0.100F)
                    .texOffs(64, 128).addBox(x - size * 0.29F, -baseHeight * 0.30F, -0.300F,
                            size * 0.22F, baseHeight * 0.22F, 0.090F)
                    .texOffs(80, 128).addBox(x + size * 0.19F, baseHeight * 0.20F, -0.280F,
                            size * 0.11F, baseHeight * 0.11F, 0.080F);
            pleased
                    .texOffs(0, 128).addBox(x - size * 0.22F, -baseHeight * 0.16F, -0.320F,
                            size * 0.44F, 0.160F, 0.120F)
                    .texOffs(0, 128).addBox(x - size * 0.38F, -baseHeight * 0.07F, -0.320F,
                            size * 0.18F, 0.170F, 0.120F)
                    .texOffs(0, 128).addBox(x + size * 0.20F, -baseHeight * 0.07F, -0.320F,
                            size * 0.18F, 0.170F, 0.120F)
                    .texOffs(0, 128).addBox(x - size * 0.48F, baseHeight * 0.02F, -0.320F,
                            size * 0.12F, 0.160F, 0.120F)
                    .texOffs(0, 128).addBox(x + size * 0.36F, baseHeight * 0.02F, -0.320F,
                            size * 0.12F, 0.160F, 0.120F);
            closed
                    .texOffs(0, 128).addBox(x - size * 0.44F, -0.100F, -0.140F,
                            size * 0.88F, 0.200F, 0.120F)
                    .texOffs(0, 128).addBox(x - size * 0.30F, 0.080F, -0.140F,
                            size * 0.60F, 0.100F, 0.120F);
        }
        // gaze is a child of open, so it inherits open's scale and is hidden whenever open is
        // hidden.
        eyes.addOrReplaceChild("open", open, PartPose.ZERO).addOrReplaceChild("gaze", gaze, PartPose.ZERO);
        eyes.addOrReplaceChild("closed", closed, PartPose.ZERO);
        eyes.addOrReplaceChild("pleased", pleased, PartPose.ZERO);
    }

    /**
     * Inputs are clamped to ±1, so the gaze moves at most 0.105 sideways and 0.065 vertically.
     */
    static void look(ModelPart eyes, float yaw, float pitch) {
        ModelPart gaze = eyes.getChild("open").getChild("gaze");
        gaze.x = Mth.clamp(yaw, -1F, 1F) * 0.105F;
        gaze.y = Mth.clamp(pitch, -1F, 1F) * 0.065F;
    }

    static void expression(ModelPart eyes, float happy, float focused, float surprised) {
        ModelPart open = eyes.getChild("open");
        ModelPart pleased = eyes.getChild("pleased");
        // Focus squints the eyes to 70% of their height; surprise then pulls that height toward
        // 1.14 and widens them by 4%. Happiness multiplies the height and reaches its full 0.65 at
        // happy 0.5 because of the doubling. Example: happy 0.25 gives a factor of lerp(0.5, 1,
        // 0.65) = 0.825.
        open.yScale = Mth.lerp(focused, 1F, 0.70F);
        open.yScale = Mth.lerp(surprised, open.yScale, 1.14F);
        open.xScale = Mth.lerp(surprised, 1F, 1.04F);
        open.yScale *= Mth.lerp(Math.min(1F, happy * 2F), 1F, 0.65F);
        // The pleased layer appears only above 0.42 happiness, and its height grows from 0.70 to 1
        // as happiness rises.
        pleased.visible = happy > 0.42F;
        pleased.yScale = Mth.lerp(happy, 0.70F, 1F);
    }

    /**
     * The eyes count as shut when their vertical scale is at or below 0.20. In that case only the
     * lids show, pleased stays visible only if it already was and the eyes are open, and open
     * shows only when neither shut nor pleased applies.
     */
    static void finish(ModelPart eyes) {
        boolean shut = eyes.yScale <= 0.20F;
        ModelPart pleased = eyes.getChild("pleased");
        pleased.visible = pleased.visible && !shut;
        eyes.getChild("open").visible = !shut && !pleased.visible;
        ModelPart lids = eyes.getChild("closed");
        lids.visible = shut;
        // Lids inherit the eyes part's squash, so dividing by it restores their height. Example:
        // yScale 0.1 gives a lid scale of 10. The 0.04 floor caps the factor at 25 and avoids
        // dividing by zero.
        lids.yScale = 1F / Math.max(0.04F, eyes.yScale);
    }
}

/*
 * Draws a warning entity as a flat sheet of paper made from thin coloured boxes, with text printed
 * on its face. extractRenderState copies the attached face and the title from the entity into
 * State, and submit reads only that State. submit turns the sheet away from its surface, or lays
 * it flat when the face is UP, then submits every layer in array order with a shared white texture
 * tinted by the layer colour. After that it undoes the model's Y flip and draws a centred heading,
 * the wrapped title lines and a smaller signature in scaled-down font space.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.entity.MiningWarning;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class MiningWarningRenderer extends EntityRenderer<MiningWarning, MiningWarningRenderer.State> {
    /**
     * A plain white texture, so what each layer shows comes from the tint colour it is submitted
     * with.
     */
    private static final Identifier PAPER = Identifier.fromNamespaceAndPath("minecraft",
            "textures/block/white_concrete.png");
    private final Font font;

    // One baked model per colour, tinted when submitted.
    private record Layer(ModelPart part, int color) {
    }

    /**
     * Baked once per renderer and reused every frame. Each entry's z and depth put its boxes at
     * their own distance from the back of the sheet: the border spans -0.09 to 0.09, the face 0.1
     * to 0.14, and later entries mostly sit further out, up to 0.55 + 0.06. This keeps overlapping
     * rectangles at separate depths so they do not flicker against each other.
     */
    private final Layer[] layers = {
            layer(-2638453, edge()),
            layer(-2337, face()),
            layer(-2771329, boxes(0.16F, 0.04F,
                    new float[][]{{3.1F, -5.8F, 0.6F, 0.6F}, {3.1F, -5.2F, 1.2F, 0.6F}, {3.1F, -4.6F, 1.8F, 0.6F}})),
            layer(-1046, boxes(0.22F, 0.06F,
                    new float[][]{{3.3F, -5.5F, 0.5F, 0.5F}, {3.3F, -5.0F, 1.0F, 0.5F}, {3.3F, -4.5F, 1.5F, 0.5F}})),
            layer(-7905212, boxes(0.12F, 0.18F, new float[][]{{-0.55F, -6.12F, 1.1F, 1.75F}})),
            layer(-2841749, boxes(0.3F, 0.12F, new float[][]{{-0.38F, -6.12F, 0.76F, 1.5F}})),
            layer(-1457779, boxes(0.43F, 0.02F, new float[][]{{-0.25F, -5.95F, 0.25F, 0.85F}})),
            layer(-8041939, boxes(0.44F, 0.1F, new float[][]{{-0.25F, -4.95F, 0.5F, 0.5F}})),
            layer(-3504810, boxes(0.55F, 0.06F, new float[][]{{-0.18F, -4.89F, 0.3F, 0.3F}})),
            layer(-2704760, boxes(0.16F, 0.02F,
                    new float[][]{{-4.7F, -3.2F, 0.45F, 0.25F}, {4.25F, 1.75F, 0.35F, 0.25F},
                            {-4.65F, 1.2F, 0.25F, 0.6F}})),
            layer(-3767203, boxes(0.17F, 0.02F,
                    new float[][]{{-2.9F, -2.15F, 5.35F, 0.12F}, {2.65F, -2.15F, 0.4F, 0.12F}})),
            layer(-9084852, boxes(0.17F, 0.025F,
                    new float[][]{{-4.35F, 3.1F, 0.8F, 1.1F}, {-2.05F, 3.1F, 0.8F, 1.1F},
                            {-3.8F, 3.55F, 2.0F, 1.75F}, {-3.5F, 5.3F, 1.4F, 0.3F}})),
            layer(-5070198, boxes(0.2F, 0.02F,
                    new float[][]{{-4.1F, 3.35F, 0.35F, 0.5F}, {-1.8F, 3.35F, 0.35F, 0.5F},
                            {-3.55F, 3.8F, 1.5F, 1.25F}})),
            layer(-1648713, boxes(0.23F, 0.02F,
                    new float[][]{{-3.35F, 4.75F, 1.1F, 0.55F}})),
            layer(-11977422, boxes(0.26F, 0.02F,
                    new float[][]{{-3.5F, 4.2F, 0.3F, 0.35F}, {-2.4F, 4.2F, 0.3F, 0.35F},
                            {-2.95F, 4.85F, 0.35F, 0.25F}})),
            layer(-4356286, boxes(0.25F, 0.02F,
                    new float[][]{{-3.75F, 3.3F, 2.15F, 0.4F}, {-3.45F, 2.75F, 1.55F, 0.6F}})),
            layer(-1656219, boxes(0.28F, 0.02F,
                    new float[][]{{-3.5F, 3.1F, 1.6F, 0.3F}, {-3.25F, 2.9F, 1.05F, 0.4F}})),
            layer(-9608111, boxes(0.31F, 0.02F,
                    new float[][]{{-2.95F, 2.9F, 0.55F, 0.55F}})),
            layer(-5716, boxes(0.34F, 0.02F,
                    new float[][]{{-2.8F, 3.05F, 0.25F, 0.25F}}))
    };

    /**
     * Filled by extractRenderState each frame and read only by submit; yaw is in degrees, and
     * title is the text wrapped under the heading.
     */
    public static final class State extends EntityRenderState {
        float yaw;
        boolean floor;
        String title;
    }

    public MiningWarningRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.font = context.getFont();
    }

    /**
     * Wraps the boxes in a single child part at the zero pose and bakes it right away. The 16 by
     * 16 texture size sets how the box UVs, all taken from offset 0,0, map onto the white texture.
     */
    private static Layer layer(int color, CubeListBuilder cubes) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("paper", cubes, PartPose.ZERO);
        return new Layer(LayerDefinition.create(mesh, 16, 16).bakeRoot(), color);
    }

    // Flat boxes at depth z; each rectangle is {x, y, width, height}.
    private static CubeListBuilder boxes(float z, float depth, float[][] rectangles) {
        // Each rectangle becomes one box at the same z and depth, so a group of rectangles acts as
        // one flat shape of one colour.
        CubeListBuilder cubes = CubeListBuilder.create();
        for (float[] r : rectangles) {
            cubes.texOffs(0, 0).addBox(r[0], r[1], z, r[2], r[3], depth);
        }
        return cubes;
    }

    // Outer border of the paper.
    private static CubeListBuilder edge() {
        // Starts at z -0.09 with depth 0.18, so it ends at 0.09, just behind the face at 0.1 that
        // covers it.
        return boxes(-0.09F, 0.18F,
                new float[][]{{-5.25F, -5.5F, 10.5F, 10.75F}, {-4.75F, -6.0F, 8.5F, 0.5F},
                        {-4.75F, 5.25F, 3.0F, 0.5F}, {-1.25F, 5.25F, 5.5F, 0.75F}, {4.25F, 5.25F, 0.5F, 0.5F}});
    }

    // Paper face inside the border.
    private static CubeListBuilder face() {
        // Each rectangle is slightly smaller than the matching border rectangle, so a rim of the
        // border colour shows around the face.
        return boxes(0.1F, 0.04F,
                new float[][]{{-5.0F, -5.25F, 10.0F, 10.5F}, {-4.75F, -5.8F, 8.25F, 0.55F},
                        {-4.5F, 5.25F, 2.5F, 0.25F}, {-1.0F, 5.25F, 5.0F, 0.5F}, {4.25F, 5.0F, 0.25F, 0.25F}});
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiningWarning warning, State state, float partialTicks) {
        super.extractRenderState(warning, state, partialTicks);
        // Only a warning on the UP face counts as a floor; every other face is handled as a wall.
        state.floor = warning.face() == Direction.UP;
        // A floor sheet needs no yaw because the X rotation in submit lays it flat. On walls the
        // face's yaw is negated, for example EAST (270) gives -270 and WEST (90) gives -90.
        state.yaw = state.floor ? 0F : -warning.face().toYRot();
        state.title = warning.kind().title;
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector nodes,
            CameraRenderState camera) {
        matrices.pushPose();
        // Face away from the surface the warning is attached to
        matrices.mulPose(Axis.YP.rotationDegrees(state.yaw));
        if (state.floor)
            matrices.mulPose(Axis.XP.rotationDegrees(-90F)); // Lay flat on the floor
        // Inner pose, so the Y flip below applies only to the paper layers and is undone before
        // the text.
        matrices.pushPose();
        // Model boxes use negative y for the top of the sheet, so flipping y puts those rectangles
        // above the origin in world space.
        matrices.scale(1F, -1F, 1F);
        for (Layer layer : layers)
            nodes.submitModelPart(layer.part(), matrices,
                    RenderTypes.entityCutout(PAPER), state.lightCoords, OverlayTexture.NO_OVERLAY,
                    null, layer.color(), null);
        matrices.popPose();
        // Text just in front of the paper face
        matrices.translate(0, 0.18, 0.024);
        // Font units become 0.008 blocks, and y is negated because font y grows downward. The wrap
        // width of 72 below is therefore about 0.58 blocks.
        matrices.scale(0.008F, -0.008F, 0.008F);
        // Heading at font y -5, above the first title line at y 10.
        text(nodes, matrices, "WARNING", -5.0F, -6536142, state.lightCoords);
        int y = 10;
        // Title lines are centred one by one and spaced 10 font units apart. A long title takes
        // several lines, for example three lines at y 10, 20 and 30.
        for (FormattedCharSequence line : font.split(Component.literal(state.title), 72)) {
            nodes.order(1).submitText(matrices, -font.width(line) / 2.0F, y,
                    line, false, Font.DisplayMode.POLYGON_OFFSET, state.lightCoords, -11451342, 0, 0);
            y += 10;
        }
        // Smaller signature below the title
        matrices.translate(16.0F, 44.0F, 0.0F);
        matrices.scale(0.75F, 0.75F, 1.0F);
        text(nodes, matrices, "- Rivet", 0.0F, -9019324, state.lightCoords);
        // Closes the outer pose opened at the start, before the base class submits its own output.
        matrices.popPose();
        super.submit(state, matrices, nodes, camera);
    }

    /**
     * Draws one unwrapped literal string centred on x 0 at the given y, with the same depth-offset
     * display mode as the title lines.
     */
    private void text(SubmitNodeCollector nodes, PoseStack matrices, String text, float y,
            int color, int light) {
        nodes.order(1).submitText(matrices, -font.width(text) / 2.0F, y, Component.literal(text).getVisualOrderText(),
                false, Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
    }
}

// Stand-in for Minecraft's SubmitNodeCollector: records every submitted model, part, item, text and custom geometry with its render type and pose; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class SubmitNodeCollector {
    public final List<Node> nodes;
    private final int order;

    public SubmitNodeCollector() { this(new ArrayList<>(), 0); }

    private SubmitNodeCollector(List<Node> nodes, int order) { this.nodes = nodes; this.order = order; }

    // A view of the same record whose submissions carry the given order.
    public SubmitNodeCollector order(int order) { return new SubmitNodeCollector(nodes, order); }

    public void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, TextureAtlasSprite sprite) {
        submitModelPart(part, poses, type, light, overlay, sprite, -1, null, 0);
    }

    public void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, TextureAtlasSprite sprite,
                                int tint, CrumblingOverlay crumbling) {
        submitModelPart(part, poses, type, light, overlay, sprite, tint, crumbling, 0);
    }

    public void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, TextureAtlasSprite sprite,
                                int tint, CrumblingOverlay crumbling, int outlineColor) {
        // The sprite and crumbling overlay are not kept in the node, while Minecraft draws the
        // part's texture from the sprite's atlas area and adds the crumbling overlay.
        nodes.add(new PartNode(order, null, part, type, new Matrix4f(poses.last().pose()), light, overlay, tint, outlineColor, cubes(part, poses)));
    }

    // Poses the model from the state first, as drawing it would.
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay, int tint,
                                TextureAtlasSprite sprite, int outlineColor, CrumblingOverlay crumbling) {
        model.setupAnim(state);
        // The sprite and crumbling overlay are dropped here too.
        nodes.add(new PartNode(order, model, model.root(), type, new Matrix4f(poses.last().pose()), light, overlay, tint, outlineColor,
                cubes(model.root(), poses)));
    }

    public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) {
        List<Vertex> vertices = new ArrayList<>();
        renderer.render(poses.last(), new Recorder(vertices));
        nodes.add(new GeometryNode(order, type, new Matrix4f(poses.last().pose()), vertices));
    }

    public void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode,
                           int light, int color, int backgroundColor, int outlineColor) {
        nodes.add(new TextNode(order, new Matrix4f(poses.last().pose()), x, y, text, shadow, mode, light, color, backgroundColor, outlineColor));
    }

    public void submitItem(PoseStack poses, ItemStack stack, int light, int overlay, int outlineColor) {
        nodes.add(new ItemNode(order, new Matrix4f(poses.last().pose()), stack.copy(), light, overlay, outlineColor));
    }

    // Every visible box with the pose it is drawn at, taken now, since models are shared and re-posed.
    private static List<PlacedCube> cubes(ModelPart part, PoseStack poses) {
        List<PlacedCube> cubes = new ArrayList<>();
        part.visit(poses, (pose, path, index, cube) -> cubes.add(new PlacedCube(path, cube, new Matrix4f(pose.pose()))));
        return cubes;
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record CrumblingOverlay(int progress) {
    }

    public sealed interface Node permits PartNode, GeometryNode, TextNode, ItemNode {
        int order();
    }

    public record PlacedCube(String path, ModelPart.Cube cube, Matrix4f pose) {
    }

    public record PartNode(int order, Model<?> model, ModelPart part, RenderType renderType, Matrix4f pose, int light, int overlay,
                           int tint, int outlineColor, List<PlacedCube> cubes) implements Node {
    }

    public record GeometryNode(int order, RenderType renderType, Matrix4f pose, List<Vertex> vertices) implements Node {
    }

    public record TextNode(int order, Matrix4f pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode,
                           int light, int color, int backgroundColor, int outlineColor) implements Node {
    }

    public record ItemNode(int order, Matrix4f pose, ItemStack stack, int light, int overlay, int outlineColor) implements Node {
    }

    public static final class Vertex {
        public float x, y, z, u, v, normalX, normalY, normalZ, lineWidth;
        public int color = -1, overlay, light;
    }

    private record Recorder(List<Vertex> vertices) implements VertexConsumer {
        private Vertex last() { return vertices.get(vertices.size() - 1); }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x; vertex.y = y; vertex.z = z;
            vertices.add(vertex);
            return this;
        }
        @Override public VertexConsumer setColor(int argb) { last().color = argb; return this; }
        @Override public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }
        @Override public VertexConsumer setOverlay(int overlay) { last().overlay = overlay; return this; }
        @Override public VertexConsumer setLight(int light) { last().light = light; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { Vertex v = last(); v.normalX = x; v.normalY = y; v.normalZ = z; return this; }
        @Override public VertexConsumer setLineWidth(float width) { last().lineWidth = width; return this; }
    }
}

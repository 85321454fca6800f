// Stand-in for Minecraft's ModelPart: a posed tree of boxes, done plainly.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public void setInitialPose(PartPose pose) { initialPose = pose; loadPose(pose); }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    // Puts this part and every part below it back to the pose it was baked with.
    public void resetPose() {
        loadPose(initialPose);
        children.values().forEach(ModelPart::resetPose);
    }

    // Offsets are in sixteenths of a block; rotation is Z, then Y, then X.
    public void translateAndRotate(PoseStack poses) {
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) poses.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poses.scale(xScale, yScale, zScale);
    }

    // Calls the visitor for every cube of every visible part, with the pose of its part and its path below this part ("" for this part, "/a/b" below).
    public void visit(PoseStack poses, Visitor visitor) { visit(poses, visitor, ""); }

    private void visit(PoseStack poses, Visitor visitor, String path) {
        if (!visible) return;
        poses.pushPose();
        translateAndRotate(poses);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(poses.last(), path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(poses, visitor, path + "/" + name));
        poses.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    // One box, in sixteenths of a block, with its texture offset and the faces it shows.
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public final int texU, texV;
        public final java.util.Set<Direction> faces;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, java.util.Set<Direction> faces) {
            this.texU = texU; this.texV = texV; this.faces = faces;
            minX = x - growX; minY = y - growY; minZ = z - growZ;
            maxX = x + width + growX; maxY = y + height + growY; maxZ = z + depth + growZ;
        }
    }
}

// Stand-in for blaze3d's PoseStack: a stack of model matrices, done plainly with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f())); }

    public void pushPose() { poses.push(new Pose(new Matrix4f(last().pose))); }
    public void popPose() { poses.pop(); }
    public Pose last() { return poses.peek(); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }
    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); }

    public static final class Pose {
        private final Matrix4f pose;

        private Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }

        public Vector3f transformNormal(Vector3f normal, Vector3f out) {
            return transformNormal(normal.x, normal.y, normal.z, out);
        }

        // Normals go through the inverse transpose of the matrix's 3x3 part, then are made unit length again.
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return new Matrix3f(pose).invert().transpose().transform(out.set(x, y, z)).normalize();
        }
    }
}

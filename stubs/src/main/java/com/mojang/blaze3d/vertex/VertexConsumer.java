// Stand-in for blaze3d's VertexConsumer: a sink of vertices and their attributes.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/**
 * Pose overloads transform positions and normals, then pass them on to the plain setters.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose().transformPosition(x, y, z, new Vector3f()));
    }

    default VertexConsumer addVertex(Vector3f position) { return addVertex(position.x, position.y, position.z); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }
}

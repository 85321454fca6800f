/*
 * Builds the geometry of a glass bee jar once, as lists of colored quads in static fields, and
 * submits them to the renderer each frame. band makes a ring of quads between two radii and
 * heights, and cap makes a disc as a fan of wedges, each stored as a quad that repeats its center
 * vertex. metal, glass, residue, paper and paperBack combine these pieces into the jar's parts.
 * jar submits the lid and residue, then three small bees moving on sine paths, then the label
 * back, the glass and the label front; bee submits a single bee. Shapes are written in sixteenths
 * of a block, and v converts them to block units.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.corey.deviations.Deviations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class BeeJarModel {
    /**
     * A plain white texture, so each quad's vertex color alone sets how it looks.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_wool.png");
    public static final Identifier LABEL = Deviations.id("textures/entity/bee_jar_label.png");

    private record V(float x, float y, float z, float u, float v) {
    }

    /**
     * Four vertices in drawing order, plus one ARGB color and one flat normal shared by all four.
     */
    private record Q(V a, V b, V c, V d, int color, float nx, float ny, float nz) {
    }

    private static V v(float x, float y, float z, float u, float v) {
        // Converts pixel units to block units: x = 8 becomes 0.5.
        return new V(x / 16, y / 16, z / 16, u, v);
    }

    /**
     * Built once at class load, in declaration order. PAPER must be built before PAPER_BACK, which
     * reads it.
     */
    private static final List<Q> METAL = metal();
    private static final List<Q> GLASS = glass();
    private static final List<Q> RESIDUE = residue();
    private static final List<Q> PAPER = paper();
    private static final List<Q> PAPER_BACK = paperBack();

    /**
     * Each of the slices spans 2π/slices radians. Angle 0 points to -z and angles turn toward +x,
     * since x = sin and z = -cos. Each quad runs from radius top at topY to radius bottom at
     * bottomY. Its normal is horizontal at the slice's mid-angle, so slanted bands are lit like
     * vertical walls. When stripe is set, even-numbered slices use a fixed color in place of
     * color.
     */
    private static void band(List<Q> out, int slices, float top, float topY,
                             float bottom, float bottomY, int color, boolean stripe) {
        for (int i = 0; i < slices; i++) {
            float t0 = (float) (Math.PI * 2d * i / slices);
            float t1 = (float) (Math.PI * 2d * (i + 1) / slices);
            float tm = (t0 + t1) * 0.5f;
            float s0 = (float) Math.sin(t0);
            float c0 = (float) Math.cos(t0);
            float s1 = (float) Math.sin(t1);
            float c1 = (float) Math.cos(t1);
            int shade = stripe && i % 2 == 0 ? 0xFF9C7D3D : color;
            out.add(new Q(v(s0 * top, topY, -c0 * top, 0, 1), v(s1 * top, topY, -c1 * top, 1, 1),
                    v(s1 * bottom, bottomY, -c1 * bottom, 1, 0),
                    v(s0 * bottom, bottomY, -c0 * bottom, 0, 0), shade,
                    (float) Math.sin(tm), 0, -(float) Math.cos(tm)));
        }
    }

    /**
     * UVs map the disc onto the texture's unit square. When top is true, the winding is center,
     * p2, p1 with normal (0, -1, 0); otherwise it is center, p1, p2 with normal (0, 1, 0).
     */
    private static void cap(List<Q> out, int slices, float radius, float y, int color, boolean top) {
        for (int i = 0; i < slices; i++) {
            float a = (float) (Math.PI * 2d * i / slices);
            float b = (float) (Math.PI * 2d * (i + 1) / slices);
            V center = v(0, y, 0, 0.5f, 0.5f);
            V p1 = v((float) Math.sin(a) * radius, y, -(float) Math.cos(a) * radius,
                    (float) (0.5 + 0.5 * Math.sin(a)), (float) (0.5 - 0.5 * Math.cos(a)));
            V p2 = v((float) Math.sin(b) * radius, y, -(float) Math.cos(b) * radius,
                    (float) (0.5 + 0.5 * Math.sin(b)), (float) (0.5 - 0.5 * Math.cos(b)));
            out.add(top ? new Q(center, p2, p1, center, color, 0, -1, 0)
                    : new Q(center, p1, p2, center, color, 0, 1, 0));
        }
    }

    /**
     * The lid uses 24 slices. It has a striped rim, two narrow bands at the rim's edges, a taper
     * in to the top disc and a thin ring on that disc, all at about y = -6.1 to -6.9.
     */
    private static List<Q> metal() {
        ArrayList<Q> out = new ArrayList<>();
        band(out, 24, 2.65f, -6.14f, 2.65f, -6.72f, 0xFFB99C55, true);
        band(out, 24, 2.70f, -6.12f, 2.70f, -6.23f, 0xFF8C7138, false);
        band(out, 24, 2.70f, -6.65f, 2.70f, -6.77f, 0xFFD2B569, false);
        band(out, 24, 2.65f, -6.77f, 2.43f, -6.91f, 0xFFD8BE79, false);
        cap(out, 24, 2.43f, -6.91f, 0xFFC5AB66, true);
        band(out, 24, 1.95f, -6.925f, 2.08f, -6.925f, 0xFFAB8D47, false);
        return List.copyOf(out);
    }

    /**
     * The glass uses 12 slices against the lid's 24, and its alpha bytes below FF make it
     * see-through. Its bands run from the base near y = 0 down to the neck at -6.17, and two thin
     * outer rings sit near the neck.
     */
    private static List<Q> glass() {
        ArrayList<Q> out = new ArrayList<>();
        band(out, 12, 2.38f, 0.32f, 2.78f, -0.04f, 0x55C9E2DC, false);
        band(out, 12, 2.78f, -0.04f, 2.78f, -4.73f, 0x27C9E3DF, false);
        band(out, 12, 2.78f, -4.73f, 2.55f, -5.05f, 0x36D2E9E3, false);
        band(out, 12, 2.55f, -5.05f, 2.22f, -5.65f, 0x38D7ECE5, false);
        band(out, 12, 2.22f, -5.65f, 2.22f, -6.17f, 0x47CFE6DF, false);
        band(out, 12, 2.34f, -5.72f, 2.34f, -5.86f, 0x65DFEFE6, false);
        band(out, 12, 2.32f, -6.04f, 2.32f, -6.14f, 0x65DFEFE6, false);
        cap(out, 12, 2.38f, 0.27f, 0x39D1E7DD, false);
        // Adds two narrow vertical strips at ±0.7 radians. Each is 0.036 radians wide and sits at
        // radius 2.80, just outside the glass wall at 2.78.
        for (float angle : new float[]{-0.7f, 0.7f}) {
            float a = angle - 0.018f;
            float b = angle + 0.018f;
            float inner = 2.80f;
            out.add(new Q(v((float) Math.sin(a) * inner, -0.70f, -(float) Math.cos(a) * inner, 0, 1),
                    v((float) Math.sin(b) * inner, -0.70f, -(float) Math.cos(b) * inner, 1, 1),
                    v((float) Math.sin(b) * inner, -4.40f, -(float) Math.cos(b) * inner, 1, 0),
                    v((float) Math.sin(a) * inner, -4.40f, -(float) Math.cos(a) * inner, 0, 0),
                    0x70F0F9EF, 0, 0, -1));
        }
        return List.copyOf(out);
    }

    /**
     * A thin translucent layer at the jar base, inside the glass radius.
     */
    private static List<Q> residue() {
        ArrayList<Q> out = new ArrayList<>();
        band(out, 12, 2.35f, 0.20f, 2.35f, -0.04f, 0x8FBC8A39, false);
        cap(out, 12, 2.35f, -0.04f, 0x88CAA04D, true);
        return List.copyOf(out);
    }

    // Per-column vertical offset that gives the label slightly uneven edges at its ends.
    private static float edge(int column) {
        // Only columns 0, 1, 7 and 8, the vertex columns at the label's two ends, get an offset;
        // the others get 0.
        return column == 0 ? 0.09f : column == 1 ? -0.025f : column == 7 ? 0.025f
                : column == 8 ? 0.08f : 0;
    }

    /**
     * The label has 8 columns spread over 1.72 radians and centred on angle 0, and column i maps u
     * from i/8 to (i+1)/8. The first and last vertex columns sit at radius 2.89 and 2.91 instead
     * of 2.84, and edge shifts their heights, so the label's ends stand off the glass.
     */
    private static List<Q> paper() {
        ArrayList<Q> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            float u0 = i / 8f;
            float u1 = (i + 1) / 8f;
            float a = (u0 - 0.5f) * 1.72f;
            float b = (u1 - 0.5f) * 1.72f;
            float ra = i == 0 ? 2.89f : 2.84f;
            float rb = i == 7 ? 2.91f : 2.84f;
            float ax = (float) Math.sin(a) * ra;
            float az = -(float) Math.cos(a) * ra;
            float bx = (float) Math.sin(b) * rb;
            float bz = -(float) Math.cos(b) * rb;
            out.add(new Q(v(ax, -0.87f + edge(i), az, u0, 1), v(bx, -0.87f + edge(i + 1), bz, u1, 1),
                    v(bx, -4.02f + edge(i + 1), bz, u1, 0), v(ax, -4.02f + edge(i), az, u0, 0),
                    0xFFFFFFFF, (float) Math.sin((a + b) * 0.5f), 0, -(float) Math.cos((a + b) * 0.5f)));
        }
        return List.copyOf(out);
    }

    private static List<Q> paperBack() {
        ArrayList<Q> out = new ArrayList<>();
        // Listing the vertices as d, c, b, a reverses the winding and makes a back face. The
        // normal's horizontal part is negated, and each vertex moves 0.7% toward the axis so it
        // sits just behind the front label.
        for (Q q : PAPER) {
            out.add(new Q(back(q.d), back(q.c), back(q.b), back(q.a), 0xFFE9D7B8,
                    -q.nx, 0, -q.nz));
        }
        return List.copyOf(out);
    }

    private static V back(V v) {
        return new V(v.x * 0.993f, v.y, v.z * 0.993f, v.u, v.v);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, V v, int color,
                               int light, float nx, float ny, float nz) {
        consumer.addVertex(pose, v.x, v.y, v.z).setColor(color).setUv(v.u, v.v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    private static void mesh(List<Q> quads, PoseStack poseStack, SubmitNodeCollector collector,
                             int light, Identifier texture, boolean translucent) {
        // Translucent parts use entityTranslucent and the others entityCutout. The four vertices
        // of each quad are emitted in order, sharing the quad's color and normal.
        collector.submitCustomGeometry(poseStack, translucent ? RenderTypes.entityTranslucent(texture)
                : RenderTypes.entityCutout(texture), (pose, consumer) -> {
            for (Q q : quads) {
                vertex(consumer, pose, q.a, q.color, light, q.nx, q.ny, q.nz);
                vertex(consumer, pose, q.b, q.color, light, q.nx, q.ny, q.nz);
                vertex(consumer, pose, q.c, q.color, light, q.nx, q.ny, q.nz);
                vertex(consumer, pose, q.d, q.color, light, q.nx, q.ny, q.nz);
            }
        });
    }

    /**
     * One instance is shared by every bee that this model draws.
     */
    private final NativeBeeVisuals bees = new NativeBeeVisuals();

    public void jar(PoseStack pose, SubmitNodeCollector collector, int light, float time) {
        mesh(METAL, pose, collector, light, WHITE, false);
        mesh(RESIDUE, pose, collector, light, WHITE, true);
        for (int i = 0; i < 3; i++) {
            pose.pushPose();
            // Bee i circles at radius 0.065 with phase i*2 around a point 0.275 below the origin,
            // bobs by 0.025 with phase i, and turns at 0.06 radians per unit of time.
            pose.translate(Math.sin(time * 0.08d + i * 2) * 0.065,
                    -0.275d + Math.sin(time * 0.12d + i) * 0.025,
                    Math.cos(time * 0.08d + i * 2) * 0.065);
            pose.mulPose(Axis.YP.rotation(time * 0.06f + i * 2));
            pose.scale(0.28f, 0.28f, 0.28f);
            // The bees are drawn at 0.28 scale, and adding i*5 to the time keeps their animations
            // out of step.
            bees.submit(pose, collector, light, time + i * 5, false);
            pose.popPose();
        }
        mesh(PAPER_BACK, pose, collector, light, WHITE, false);
        mesh(GLASS, pose, collector, light, WHITE, true);
        mesh(PAPER, pose, collector, light, LABEL, false);
    }

    public void bee(PoseStack pose, SubmitNodeCollector collector, int light, float time) {
        bees.submit(pose, collector, light, time, true);
    }
}

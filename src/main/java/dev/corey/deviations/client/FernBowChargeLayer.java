/*
 * Draws a glowing bow charge effect on a ranger fox: three elliptical bands, eight orbiting
 * glints, fourteen inward-drifting sparks and a nock point, all as custom vertices in the
 * lightning render type. The static visibility and ringVisibility gates turn the render state into
 * alpha factors using the FernBowMotion curves. submit moves the pose to the bow through the
 * parent RangerFoxModel, then emits quads through band and square, which both go through vertex.
 * Every quad is emitted twice with opposite winding, so the effect has eight vertices per quad.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public final class FernBowChargeLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    /**
     * Sets both the number of band segments and the size of the cosine and sine tables built
     * below.
     */
    private static final int SEGMENTS = 32;
    private static final int SPARKS = 14;
    private static final int GLINTS = 8;
    /**
     * The tables hold SEGMENTS + 1 entries so band can read index i + 1 on the last segment; entry
     * 32 is the angle 2π, which closes the ring back onto entry 0.
     */
    private static final float[] COS = new float[SEGMENTS + 1];
    private static final float[] SIN = new float[SEGMENTS + 1];
    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            float value = i * Mth.TWO_PI / SEGMENTS;
            COS[i] = Mth.cos(value);
            SIN[i] = Mth.sin(value);
        }
    }

    public FernBowChargeLayer(DeviationRenderer renderer) {
        super(renderer);
    }

    /**
     * Returns 0 whenever the fox is hidden, dying, resting, sitting at a campfire, has no scale,
     * is barely aiming, or has work action 16 or 18 active. Otherwise it returns the release glow
     * once the arrow has been loosed, or the draw charge before that.
     */
    public static float visibility(DeviationRenderState state) {
        if (state.isInvisible
                || state.deathTime > 0.0F
                || state.resting
                || state.rangerRest > 0.02F
                || state.campfireAmount > 0.02F
                || state.scale <= 0.0F
                || state.bowAim < 0.25F
                || state.workVisualAction == 16
                || state.workVisualAction == 18) {
            return 0.0F;
        }
        // A negative bowRelease means the string is still being drawn.
        return state.bowRelease >= 0.0F
                ? FernBowMotion.releaseGlow(state.bowRelease)
                : FernBowMotion.charge(state.bowDraw);
    }

    /**
     * Before release, the rings also wait on FernBowMotion.ring, whose argument only rises past 0
     * once bowDraw passes 0.84. After release they follow the plain visibility.
     */
    public static float ringVisibility(DeviationRenderState state) {
        float visible = visibility(state);
        return visible * (state.bowRelease >= 0.0F ? 1.0F : FernBowMotion.ring(state.bowDraw));
    }

    /**
     * Comes to (96 + 16 + 28 + 2) × 8 = 1136, which is the most submit can emit in one call, when
     * both ring checks pass.
     */
    public static int maximumVertexCount() {
        // three bands, two quads per glint and spark, two nock quads; eight vertices each
        return (SEGMENTS * 3 + GLINTS * 2 + SPARKS * 2 + 2) * 8;
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            int lightCoordinates,
            DeviationRenderState state,
            float yaw,
            float pitch
    ) {
        // Skips all drawing when the effect is nearly invisible, or when the parent model is not a
        // RangerFoxModel and so has no translateToBow.
        float visible = visibility(state);
        if (visible <= 0.01F || !(getParentModel() instanceof RangerFoxModel model)) {
            return;
        }
        float ring = ringVisibility(state);
        float release = state.bowRelease;
        // The modulo applies only to animationOffset, so the offset is wrapped below 97 while
        // ageInTicks is added in full.
        float time = state.ageInTicks + state.animationOffset % 97.0F;
        // translateToBow changes the shared pose, so it is bracketed by push and pop to keep the
        // bow transform out of later layers.
        pose.pushPose();
        model.translateToBow(pose);
        // The geometry callback captures ring, release, time and visible, which are computed once
        // per submit.
        collector.submitCustomGeometry(pose, RenderTypes.lightning(), (transform, vertices) -> {
            // After release, rise comes from settle(release / 0.6). It widens the ellipse by up to
            // 0.22 times rise and pushes it a further 0.13 times rise toward negative z.
            float rise = release >= 0.0F ? CompanionMotion.settle(release / 0.6F) : 0.0F;
            float scale = release >= 0.0F ? 1.0F + rise * 0.22F : 1.0F;
            float horizontal = 0.245F * scale;
            float vertical = 0.465F * scale;
            float depth = -0.045F - (release >= 0.0F ? 0.13F * rise : 0.0F);
            // The three bands go from wide and faint to thin and bright. Each one steps 0.0005
            // further toward negative z, so they never lie in one plane.
            if (ring > 0.005F) {
                band(vertices, transform, horizontal, vertical, depth, 0.054F, color(ring * 0.30F, 0x218ADF));
                band(vertices, transform, horizontal, vertical, depth - 0.0005F, 0.029F, color(ring * 0.70F, 0x27DFFF));
                band(vertices, transform, horizontal, vertical, depth - 0.0010F, 0.007F, color(ring * 0.95F, 0xDAFDFF));
            }
            if (ring > 0.005F) {
                // Eight glints sit on the ring ellipse and turn by 0.035 rad per tick. pulse
                // swings between 0.1 and 1.0, and the 1.7 rad step per glint keeps their flashes
                // out of step.
                for (int i = 0; i < GLINTS; i++) {
                    float angle = i * Mth.TWO_PI / GLINTS + time * 0.035F;
                    float x = Mth.cos(angle) * horizontal;
                    float y = Mth.sin(angle) * vertical;
                    float pulse = 0.55F + 0.45F * Mth.sin(time * 0.4F + i * 1.7F);
                    square(vertices, transform, x, y, depth - 0.002F, 0.047F, color(ring * pulse * 0.28F, 0x22CFFF));
                    square(vertices, transform, x, y, depth - 0.003F, 0.022F, color(ring * pulse * 0.94F, 0xDDFFFF));
                }
            }
            // Each spark has its own phase offset by i times 0.618034 and its own angle step, so
            // the fourteen sparks stay spread apart in time and around the bow.
            for (int i = 0; i < SPARKS; i++) {
                float phase = fraction(time * 0.047F + i * 0.618034F);
                float angle = i * 2.399963F + time * 0.09F;
                // radius shrinks from 0.41 at phase 0 toward 0.11 as phase nears 1, so each spark
                // drifts inward, and y is stretched by 1.25.
                float radius = 0.11F + (1.0F - phase) * 0.30F;
                float x = Mth.cos(angle) * radius;
                float y = Mth.sin(angle) * radius * 1.25F;
                // The first settle argument reaches 1 at phase 0.12, a fade-in. The second goes
                // from 0 at phase 0.8 to 1 at phase 1, a fade-out before the spark wraps to the
                // outside again.
                float fade = CompanionMotion.settle(phase / 0.12F)
                        * (1.0F - CompanionMotion.settle((phase - 0.8F) / 0.2F));
                float size = 0.018F + 0.015F * fraction(i * 0.414214F);
                float alpha = visible * fade;
                square(vertices, transform, x, y, depth - 0.030F, size * 2.4F, color(alpha * 0.18F, 0x37AFFF));
                square(vertices, transform, x, y, depth - 0.031F, size, color(alpha * 0.88F, 0xB5F8FF));
            }
            // Before release the nock follows the draw, from 0.78 to 1 of STRING_PULL. After
            // release it follows the snap-back of FernBowMotion.string. The /16 turns model pixels
            // into pose units.
            float nock = (release >= 0.0F
                    ? FernBowMotion.string(release, state.bowDraw) * FernBowMotion.STRING_PULL
                    : FernBowMotion.nockPull(FernBowMotion.pull(state.bowDraw), pitch)) / 16.0F;
            square(vertices, transform, 0.0F, 0.0F, -0.7725F + nock, 0.030F, color(visible * 0.22F, 0x35B9FF));
            square(vertices, transform, 0.0F, 0.0F, -0.7735F + nock, 0.012F, color(visible * 0.92F, 0xE7FFFF));
        });
        pose.popPose();
    }

    /**
     * Keeps only the fractional part, taking floor even for negatives; for example -0.3 minus
     * floor -1 gives 0.7.
     */
    private static float fraction(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Packs the alpha into the top byte over the rgb. For example, alpha 0.5 gives 127 (0x7F), so
     * with 0x27DFFF the result is 0x7F27DFFF; values beyond 0 to 1 are clamped.
     */
    private static int color(float alpha, int rgb) {
        return (Mth.clamp((int) (alpha * 255.0F), 0, 255) << 24) | rgb;
    }

    /**
     * Builds an elliptical ring of width 2 × half, centred on the horizontal and vertical radii,
     * from SEGMENTS quads. Each quad runs from the inner to the outer edge and is then repeated in
     * reverse order.
     */
    private static void band(VertexConsumer vertices, PoseStack.Pose transform, float horizontal,
            float vertical, float z, float half, int color) {
        for (int i = 0; i < SEGMENTS; i++) {
            vertex(vertices, transform, COS[i] * (horizontal - half),
                    SIN[i] * (vertical - half), z, color);
            vertex(vertices, transform, COS[i] * (horizontal + half),
                    SIN[i] * (vertical + half), z, color);
            vertex(vertices, transform, COS[i + 1] * (horizontal + half),
                    SIN[i + 1] * (vertical + half), z, color);
            vertex(vertices, transform, COS[i + 1] * (horizontal - half),
                    SIN[i + 1] * (vertical - half), z, color);
            vertex(vertices, transform, COS[i + 1] * (horizontal - half),
                    SIN[i + 1] * (vertical - half), z, color);
            vertex(vertices, transform, COS[i + 1] * (horizontal + half),
                    SIN[i + 1] * (vertical + half), z, color);
            vertex(vertices, transform, COS[i] * (horizontal + half),
                    SIN[i] * (vertical + half), z, color);
            vertex(vertices, transform, COS[i] * (horizontal - half),
                    SIN[i] * (vertical - half), z, color);
        }
    }

    /**
     * Emits an axis-aligned square of side size centred on x, y in the plane z. The last four
     * vertices reverse the first four to give the opposite winding.
     */
    private static void square(VertexConsumer vertices, PoseStack.Pose transform, float x,
            float y, float z, float size, int color) {
        float half = size * 0.5F;
        vertex(vertices, transform, x - half, y - half, z, color);
        vertex(vertices, transform, x + half, y - half, z, color);
        vertex(vertices, transform, x + half, y + half, z, color);
        vertex(vertices, transform, x - half, y + half, z, color);
        vertex(vertices, transform, x - half, y + half, z, color);
        vertex(vertices, transform, x + half, y + half, z, color);
        vertex(vertices, transform, x + half, y - half, z, color);
        vertex(vertices, transform, x - half, y - half, z, color);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose transform, float x,
            float y, float z, int color) {
        vertices.addVertex(transform, x, y, z).setColor(color);
    }
}

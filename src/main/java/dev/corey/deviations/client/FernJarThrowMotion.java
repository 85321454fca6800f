/*
 * Animates a jar throw for work action 18 by blending a table of keyframed rotation offsets over
 * an 18-tick timeline driven by workVisualPhase. active gates the motion, holdingJar marks its
 * first half, and apply adds the smoothed offsets onto the arm, elbow, support limb and torso. It
 * also counter-turns the head and tail against the torso.
 */
package dev.corey.deviations.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class FernJarThrowMotion {
    private FernJarThrowMotion() {
    }

    /**
     * Each row holds a tick, then arm x, y and z, elbow x, support x, y and z, torso pitch and
     * torso yaw. The ticks strictly increase, so no span is zero.
     */
    private static final float[][] KEYS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, -0.10F, 0.55F, 0.45F, -0.05F, -0.10F, -0.03F, -0.03F, 0.00F, 0.015F},
            {3, -0.95F, 0.45F, 0.30F, -0.45F, -0.50F, -0.10F, -0.10F, -0.02F, 0.060F},
            {6, -1.55F, 0.95F, -0.20F, -0.80F, -0.85F, -0.24F, -0.12F, -0.055F, 0.160F},
            {7, -1.70F, 1.05F, -0.22F, -0.85F, -0.80F, -0.22F, -0.10F, -0.050F, 0.170F},
            {9, -1.30F, 0.50F, 0.10F, -0.05F, -0.52F, -0.10F, -0.08F, 0.075F, -0.120F},
            {11, -0.72F, -0.10F, 0.22F, 0.08F, -0.26F, -0.06F, -0.04F, 0.090F, -0.140F},
            {15, -0.16F, -0.04F, 0.05F, 0.02F, -0.08F, -0.02F, 0.00F, 0.020F, -0.030F},
            {18, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    public static boolean active(DeviationRenderState state) {
        return state.workVisualAction == 18
                && Float.isFinite(state.workVisualPhase)
                && state.workVisualPhase >= 0.0F
                && state.workVisualPhase <= 1.0F
                && !state.resting
                && CompanionRestMotion.body(state) < 0.05F
                && state.campfireAmount <= 0.02F;
    }

    public static boolean holdingJar(DeviationRenderState state) {
        return active(state) && state.workVisualPhase < 0.5F;
    }

    /**
     * Returns false without touching the parts when inactive. Because it adds with +=, it must run
     * after the parts' base pose is set.
     */
    public static boolean apply(
            DeviationRenderState state,
            ModelPart body,
            ModelPart head,
            ModelPart arm,
            ModelPart elbow,
            ModelPart support,
            ModelPart tail
    ) {
        if (!active(state)) {
            return false;
        }
        // This finds the first key whose tick is not below tick. For example, phase 0.4 gives tick
        // 7.2, which lands between keys 7 and 9. There t is 0.1, and smoothstep turns that into
        // 0.028.
        float tick = state.workVisualPhase * 18.0F;
        int index = 1;
        while (index < KEYS.length - 1 && tick > KEYS[index][0]) {
            index++;
        }
        float[] a = KEYS[index - 1];
        float[] b = KEYS[index];
        float t = Mth.clamp((tick - a[0]) / (b[0] - a[0]), 0.0F, 1.0F);
        t = t * t * (3.0F - 2.0F * t);
        arm.xRot += value(a, b, 1, t);
        arm.yRot += value(a, b, 2, t);
        arm.zRot += value(a, b, 3, t);
        elbow.xRot += value(a, b, 4, t);
        support.xRot += value(a, b, 5, t);
        support.yRot += value(a, b, 6, t);
        support.zRot += value(a, b, 7, t);
        float torsoPitch = value(a, b, 8, t);
        float torsoYaw = value(a, b, 9, t);
        body.xRot += torsoPitch;
        body.yRot += torsoYaw;
        // The head takes back 65% of torso pitch and 85% of torso yaw, so it stays nearly level
        // while the body twists.
        head.xRot -= torsoPitch * 0.65F;
        head.yRot -= torsoYaw * 0.85F;
        tail.yRot -= torsoYaw * 0.65F;
        return true;
    }

    private static float value(float[] a, float[] b, int index, float t) {
        return Mth.lerp(t, a[index], b[index]);
    }
}

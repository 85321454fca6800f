/*
 * Blends a head, eyes and arm pose toward a campfire stance, weighted by the state's settled
 * campfireAmount. The targets sway slowly with age plus animation offset, and the eyes take a
 * blink value. A weight of zero or less returns at once and leaves the parts untouched.
 */
package dev.corey.deviations.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class CampfirePresentation {
    private CampfirePresentation() {
    }

    public static void pose(
            final DeviationRenderState state,
            final ModelPart head,
            final ModelPart eyes,
            final ModelPart arm
    ) {
        final float amount = CompanionMotion.settle(state.campfireAmount);
        if (amount <= 0.0F) return;
        final float time = state.ageInTicks + state.animationOffset;
        // Each lerp starts from the part's current rotation, so a weight of 1 replaces whatever
        // pose was set before this call.
        head.xRot = Mth.lerp(amount, head.xRot, 0.12F + Mth.sin(time * 0.045F) * 0.025F);
        head.zRot = Mth.lerp(amount, head.zRot, Mth.sin(time * 0.035F) * 0.035F);
        eyes.yScale = Mth.lerp(amount, eyes.yScale, CompanionMotion.blink(time, 173F));
        arm.xRot = Mth.lerp(amount, arm.xRot, -1.10F + Mth.sin(time * 0.045F) * 0.025F);
        arm.yRot = Mth.lerp(amount, arm.yRot, -0.12F);
        arm.zRot = Mth.lerp(amount, arm.zRot, 0.05F + Mth.sin(time * 0.04F) * 0.015F);
    }
}

/*
 * Gives the timing curves for a fishing catch: when it counts as hooked, how it rises, bites and
 * is reeled to the paw, how long it stays visible while held, and how it wobbles. Reel time comes
 * from FishingCastTiming.elapsedReelTicks, so hookPoint, bite and retrieve stay in step with the
 * cast.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.FishingCastTiming;

import org.joml.Vector3f;

public final class FishingCatchMotion {
    private FishingCatchMotion() {
    }

    public static float stow(float phase) {
        return CompanionMotion.settle((phase - 0.42F) / 0.38F);
    }

    /**
     * This is the sine of π times the eased fraction of the first 6 reel ticks, and 0 after tick
     * 6.
     */
    public static float bite(float phase, int duration) {
        float time = FishingCastTiming.elapsedReelTicks(phase, duration);
        return time <= 6.0F
                ? (float) Math.sin(Math.PI * CompanionMotion.ease(time / 6.0F))
                : 0.0F;
    }

    public static float retrieve(float phase, int duration) {
        int reel = FishingCastTiming.reelTicks(duration);
        float time = FishingCastTiming.elapsedReelTicks(phase, duration);
        // The argument is 0 at reel tick 4 and 1 at the full reel. Math.max keeps the divisor at
        // least 1 when the reel is 4 ticks or shorter.
        return CompanionMotion.settle((time - 4.0F) / Math.max(1, reel - 4));
    }

    public static boolean available(DeviationRenderState state) {
        return !state.resting
                && state.rangerRest < 0.05F
                && state.campfireAmount < 0.02F
                && state.deathTime <= 0.0F
                && !state.isInvisible
                && state.walkAnimationSpeed < 0.08F;
    }

    public static boolean hooked(DeviationRenderState state) {
        return available(state)
                && state.fishing
                && state.fishingCatchKind > 0
                && state.fishingWaterOffset != null
                && FishingCastTiming.elapsedReelTicks(
                        state.fishingPhase,
                        state.fishingDuration
                ) >= 2.0F;
    }

    public static float heldVisibility(DeviationRenderState state) {
        if (!available(state)
                || state.workVisualAction != 4
                || state.workVisualPhase < 0.0F
                || state.workVisualPhase > 1.0F
                || state.fishingCatchKind <= 0) {
            return 0.0F;
        }
        // The settle argument goes from 0 at phase 0.72 to 1 at phase 0.88, fading the held catch
        // out.
        return 1.0F - CompanionMotion.settle((state.workVisualPhase - 0.72F) / 0.16F);
    }

    public static Vector3f hookPoint(Vector3f water, Vector3f hand, float phase, int duration) {
        float stow = retrieve(phase, duration);
        Vector3f point = new Vector3f(water)
                .add(0.0F, 0.12F + bite(phase, duration) * 0.08F, 0.0F)
                .lerp(hand, stow);
        // The sine is 0 at stow 0 and 1 and peaks at 0.32 when stow is 0.5, so the path sags only
        // mid-swing.
        point.y -= (float) Math.sin(Math.PI * stow) * 0.32F;
        return point;
    }

    public static float wobble(DeviationRenderState state) {
        float time = state.fishing
                ? FishingCastTiming.elapsedReelTicks(state.fishingPhase, state.fishingDuration)
                : state.workVisualPhase * 40.0F + 24.0F;
        // When not fishing, the amplitude falls by 0.16 times the settle value, which rises until
        // phase 0.12. While fishing, it stays at 0.24.
        float amplitude = state.fishing
                ? 0.24F
                : 0.24F - 0.16F * CompanionMotion.settle(state.workVisualPhase / 0.12F);
        return (float) Math.sin(time * 1.1F) * amplitude;
    }
}

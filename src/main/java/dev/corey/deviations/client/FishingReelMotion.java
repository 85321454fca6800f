package dev.corey.deviations.client;

import dev.corey.deviations.entity.FishingCastTiming;

import org.joml.Vector3f;

/** Reel amount, visible crank angle, and floating-bobber geometry. */
public final class FishingReelMotion {
    /** Height above the rod tip at which the float settles once fully reeled in. */
    public static final float FLOAT_HANG = .2f;
    private static final float CRANK_RATE = .75f;
    private static final float CRANK_STARTUP = 3f;

    private FishingReelMotion() {
    }

    public static float reelAmount(float elapsedTicks, int duration) {
        return CompanionMotion.ease(FishingCastTiming.reelProgress(elapsedTicks, duration));
    }

    /** Crank rotation for the current reel progress. */
    public static float crankAngle(float elapsedTicks, int duration) {
        return crankAt(FishingCastTiming.elapsedReelTicks(elapsedTicks, duration));
    }

    /** Crank angle after 24 reel ticks. */
    public static float completedCrankAngle() {
        return crankAt(24f);
    }

    /**
     * Over the first 3 reel ticks the crank speed ramps from 0 up to the full rate, then turns at
     * CRANK_RATE per tick. The ramp adds 1.5 ticks' worth at t = 1, where its slope is exactly 1,
     * so the curve joins the linear part without a kink. Examples: 3 ticks gives -1.125, and 24
     * ticks gives -0.75 * (1.5 + 21) = -16.875.
     */
    private static float crankAt(float reelTicks) {
        float t = Math.clamp(reelTicks / CRANK_STARTUP, 0f, 1f);
        float ramp = CRANK_STARTUP * (t * t * t - .5f * t * t * t * t);
        return -CRANK_RATE * (ramp + Math.max(0f, reelTicks - CRANK_STARTUP));
    }

    /** The float bobbing gently at the water surface while waiting. */
    public static Vector3f waitingFloat(Vector3f water, float age) {
        // The float bobs 0.025 around the water point, with a period of about 52 ticks (2π /
        // 0.12).
        return new Vector3f(water).add(0f, -(float) Math.sin(age * .12f) * .025f, 0f);
    }

    /** Interpolates water entry/reel and eases the floating head in at the tip. */
    public static Vector3f floatPosition(Vector3f tip, Vector3f water, float reel) {
        float t = Math.clamp(reel, 0f, 1f);
        float position = CompanionMotion.ease(t);
        // The reel range 0.55..1 is stretched to 0..1 before easing, so the float lifts only in
        // the last 45% of the reel.
        float emergence = CompanionMotion.ease((t - .55f) / .45f);
        Vector3f result = new Vector3f(water).lerp(tip, position);
        // This replaces the y from the lerp. The float keeps to water level, then rises to
        // FLOAT_HANG above the tip.
        result.y = water.y + (tip.y + FLOAT_HANG - water.y) * emergence;
        return result;
    }
}

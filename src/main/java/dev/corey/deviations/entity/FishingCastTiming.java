/*
 * Splits a fishing cast of a given duration into a throw phase that ends at the splash tick and a
 * reel phase at the end. It converts a 0..1 animation phase into progress within each phase.
 */
package dev.corey.deviations.entity;

public final class FishingCastTiming {
    public static final int MAX_CAST_TICKS = 36;
    public static final int MAX_REEL_TICKS = 24;

    private FishingCastTiming() {
    }

    public static int splashTick(int duration) {
        // Takes 15% of the duration, rounded up, limited to between 2 and 36 ticks; a duration of
        // 100 gives 15.
        return Math.min(MAX_CAST_TICKS, Math.max(2, (int) Math.ceil(Math.max(0, duration) * .15)));
    }

    public static float castProgress(float phase, int duration) {
        if (duration <= 0 || !Float.isFinite(phase)) return 0;
        return Math.clamp(phase * duration / splashTick(duration), 0, 1);
    }

    public static int reelStartTick(int duration) {
        if (duration <= 0) return 0;
        // Reeling covers the last 24 ticks, but starts at least one tick after the splash and no
        // later than the final tick. For example, 100 gives 76, and 10 gives 3 because the splash
        // is at 2.
        return Math.min(duration - 1, Math.max(splashTick(duration) + 1, duration - MAX_REEL_TICKS));
    }

    public static int reelTicks(int duration) {
        return duration <= 0 ? 0 : duration - reelStartTick(duration);
    }

    public static float elapsedReelTicks(float phase, int duration) {
        if (duration <= 0 || !Float.isFinite(phase)) return 0;
        float elapsed = Math.clamp(phase, 0, 1) * duration - reelStartTick(duration);
        return Math.clamp(elapsed, 0, reelTicks(duration));
    }

    public static float reelProgress(float phase, int duration) {
        int ticks = reelTicks(duration);
        // A reel of zero ticks, which happens when duration is 0 or less, reports 0 instead of
        // dividing by zero.
        return ticks == 0 ? 0 : elapsedReelTicks(phase, duration) / ticks;
    }
}

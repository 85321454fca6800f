/*
 * Drives a repeating 18-tick tool swing. lift and contact give animation curves, time stretches
 * only the final blow so it lands at the end of a job, and impact reports the tick each blow
 * strikes.
 */
package dev.corey.deviations.entity;

import net.minecraft.util.Mth;

public final class MiningMotion {
    public static final int PERIOD = 18;
    public static final int IMPACT_TICK = 11;

    private MiningMotion() {
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    public static float lift(float ticks) {
        // Wrapping keeps p in 0..18 even for negative ticks. The tool rises over six ticks, holds,
        // strikes at 11, then rebounds to 0.12.
        float p = ((ticks % PERIOD) + PERIOD) % PERIOD;
        if (p < 6.0F) return smooth(p / 6.0F);
        if (p < 8.0F) return 1.0F;
        if (p < 11.0F) return 1.0F - smooth((p - 8.0F) / 3.0F);
        if (p < 13.0F) return 0.12F * smooth((p - 11.0F) / 2.0F);
        return 0.12F * (1.0F - smooth((p - 13.0F) / 5.0F));
    }

    public static float contact(float ticks) {
        float p = ((ticks % PERIOD) + PERIOD) % PERIOD;
        return p < IMPACT_TICK ? smooth((p - 9.5F) / 1.5F)
                : 1.0F - smooth((p - IMPACT_TICK) / 3.5F);
    }

    /** Drives non-final blows at 18 ticks, then lengthens only the final blow-to-collapse gap. */
    public static float time(float progress, int duration) {
        if (duration <= 0) {
            return progress;
        }
        // For duration 60, finalStart is 36 and the last 24 ticks are squeezed into 11, so the
        // final impact lands exactly at tick 60.
        int finalStart = Math.max(0, (duration - IMPACT_TICK) / PERIOD) * PERIOD;
        return progress < finalStart ? progress : finalStart + Mth.clamp(
                (progress - finalStart) / (duration - finalStart), 0.0F, 1.0F) * IMPACT_TICK;
    }

    /** True on the tick where the swing crosses its impact point. */
    public static boolean impact(int ticks, int duration) {
        if (ticks <= 0) {
            return false;
        }
        int now = (int) (time(ticks, duration) + 0.0001F);
        int before = (int) (time(ticks - 1, duration) + 0.0001F);
        return now != before && now % PERIOD == IMPACT_TICK;
    }
}

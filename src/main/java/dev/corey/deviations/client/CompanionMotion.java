/*
 * Supplies easing and periodic curves that time companion animation. ease and settle map progress,
 * clamped to 0–1, onto S-curves, and the remaining functions turn a tick count or gait phase into
 * a wave, lift or blink factor, several of them using those two curves. None of them keeps state.
 */
package dev.corey.deviations.client;

import net.minecraft.util.Mth;

public final class CompanionMotion {
    private CompanionMotion() {
    }

    /**
     * Cubic smoothstep 3p² − 2p³; ease(0.25) = 0.15625.
     */
    public static float ease(float progress) {
        progress = Mth.clamp(progress, 0F, 1F);
        return progress * progress * (3F - 2F * progress);
    }

    /**
     * Quintic 6p⁵ − 15p⁴ + 10p³, whose slope and curvature are both zero at 0 and 1; settle(0.25)
     * = 0.103515625.
     */
    public static float settle(float progress) {
        progress = Mth.clamp(progress, 0F, 1F);
        return progress * progress * progress * (progress * (progress * 6F - 15F) + 10F);
    }

    /**
     * Squares the positive half of the sine and returns 0 for the negative half.
     */
    public static float footLift(float swing) {
        float lift = Math.max(0F, Mth.sin(swing));
        return lift * lift;
    }

    /**
     * The double modulo wraps gait into [0, 1) even for negative values. The first swing fraction
     * moves from 1 to −1 with settle, and the rest returns from −1 to 1 with ease.
     */
    public static float stride(float gait, float swing) {
        float cycle = (gait / (float) (Math.PI * 2D) % 1F + 1F) % 1F;
        return cycle < swing
                ? 1F - 2F * settle(cycle / swing)
                : -1F + 2F * ease((cycle - swing) / (1F - swing));
    }

    /**
     * A squared sine hump over the swing fraction of the cycle, 0 for the rest. Example: swing 0.4
     * at cycle 0.2 gives sin(π/2)² = 1.
     */
    public static float walkLift(float gait, float swing) {
        float cycle = (gait / (float) (Math.PI * 2D) % 1F + 1F) % 1F;
        if (cycle >= swing) {
            return 0F;
        }
        float lift = Mth.sin(cycle / swing * (float) Math.PI);
        return lift * lift;
    }

    /**
     * Squaring gives a non-negative bob that peaks twice per 2π of gait.
     */
    public static float strideBob(float gait) {
        float lift = Mth.sin(gait);
        return lift * lift;
    }

    /**
     * An 80-tick cycle that rises from −1 to 1 over the first 40% and falls back over the
     * remaining 60%.
     */
    public static float sleepBreath(float ageInTicks) {
        float phase = (ageInTicks % 80F + 80F) % 80F / 80F;
        return phase < 0.4F
                ? -1F + 2F * ease(phase / 0.4F)
                : 1F - 2F * ease((phase - 0.4F) / 0.6F);
    }

    /**
     * interval must be at least 1, because its integer part is the floorMod divisor. The
     * fractional tick is added back so the blink moves smoothly between ticks.
     */
    public static float blink(float ageInTicks, float interval) {
        float phase = Math.floorMod((int) ageInTicks, (int) interval)
                + (ageInTicks - (int) ageInTicks);
        float closed;
        // Closes over 2.5 ticks, holds until 3.5, and reopens by tick 7.
        if (phase < 2.5F) {
            closed = settle(phase / 2.5F);
        } else if (phase < 3.5F) {
            closed = 1F;
        } else if (phase < 7F) {
            closed = 1F - settle((phase - 3.5F) / 3.5F);
        } else {
            closed = 0F;
        }
        // Every even-numbered interval adds a second, partial blink between ticks 12 and 17,
        // peaking at 0.75 closure at 14.5, which gives a scale of 0.325.
        if (phase > 12F && phase < 17F && ((int) (ageInTicks / interval) & 1) == 0) {
            float second = Mth.sin((phase - 12F) * (float) Math.PI / 5F);
            closed = Math.max(closed, second * second * 0.75F);
        }
        // Returns 1 for open eyes and 0.10 at full closure.
        return 1F - 0.90F * closed;
    }

    public static float breath(float ageInTicks, float speed) {
        // One full sine cycle every speed ticks.
        return Mth.sin(ageInTicks * ((float) (Math.PI * 2D) / speed));
    }

    public static float earFlick(float ageInTicks, float interval) {
        // For the first 9 ticks of each interval, a half-sine envelope times a full sine gives a
        // flick one way and then back.
        float phase = ageInTicks % interval;
        return phase < 9F
                ? Mth.sin(phase * (float) Math.PI / 9F)
                        * Mth.sin(phase * (float) Math.PI / 4.5F)
                : 0F;
    }

    /**
     * Eases up over the first 32% of the period, holds until 58%, and eases down over the
     * remaining 42%.
     */
    public static float reach(float ageInTicks, float period) {
        float phase = ageInTicks % period / period;
        if (phase < 0.32F) {
            return ease(phase / 0.32F);
        }
        return phase < 0.58F ? 1F : 1F - ease((phase - 0.58F) / 0.42F);
    }

    /**
     * Uses the forward amount while sin(gait) is positive and the backward amount otherwise; the
     * result is 0 at gait 0. Example: gait π/2 with forward 0.8 and swing 0.5 gives 0 + 0.8 − 0.5
     * = 0.3.
     */
    public static float soleLift(float gait, float swing, float forward, float backward) {
        float wave = Mth.sin(gait);
        float thrown = wave > 0F ? forward : backward;
        return Math.max(0F, Mth.cos(gait) * swing + Math.abs(wave) * thrown - swing);
    }
}

/*
 * Smooths a fishing cast animation from an authoritative tick count, predicting up to six ticks
 * ahead between updates. tick advances the prediction by one per call. phase blends previous and
 * current by the partial tick into a 0..1 fraction of the cast duration. Both first resynchronise
 * through observe, which restarts the clock on a new cast and resets it on non-positive or missing
 * input.
 */
package dev.corey.deviations.entity;

import java.util.Objects;

public final class FishingAnimationClock {
    public static final int MAX_PREDICTION_TICKS = 6;

    private float previous = -1;
    private float current = -1;
    private int observedTicks;
    private int duration;
    private Object waterKey;

    public void tick(int authoritativeTicks, int castDuration, Object castWater) {
        observe(authoritativeTicks, castDuration, castWater);
        if (current < 0) return;
        previous = current;
        // Prediction stops at the cast duration and at six ticks past the last observed count. For
        // example, observed 10 with duration 40 lets current reach 16.
        float limit = Math.min(duration, observedTicks + MAX_PREDICTION_TICKS);
        current = Math.min(limit, current + 1);
    }

    public float phase(int authoritativeTicks, int castDuration,
                       Object castWater, float partialTick) {
        observe(authoritativeTicks, castDuration, castWater);
        if (current < 0) return -1;
        float partial = Math.clamp(partialTick, 0, 1);
        // Returns -1 when no cast is active. duration is positive here because observe resets
        // otherwise.
        return Math.min(1, (previous + (current - previous) * partial) / duration);
    }

    public void reset() {
        current = previous = -1;
        duration = observedTicks = 0;
        waterKey = null;
    }

    private void observe(int authoritativeTicks, int castDuration,
                         Object castWater) {
        if (authoritativeTicks <= 0 || castDuration <= 0 || castWater == null) {
            reset();
            return;
        }
        // A lower tick count, a changed duration or different water marks a new cast, so the clock
        // jumps straight to the reported tick instead of blending.
        if (current < 0 || authoritativeTicks < observedTicks
            || castDuration != duration
            || !Objects.equals(castWater, waterKey)) {
            observedTicks = authoritativeTicks;
            duration = castDuration;
            waterKey = castWater;
            current = Math.min(authoritativeTicks, castDuration);
            previous = current;
            return;
        }
        if (authoritativeTicks > observedTicks) {
            observedTicks = authoritativeTicks;
            // max keeps a prediction that ran ahead of the new authoritative tick from snapping
            // back.
            current = Math.max(current, Math.min(authoritativeTicks, duration));
        }
    }
}

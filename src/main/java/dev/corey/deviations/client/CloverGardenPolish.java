/*
 * Gives a sine-squared pulse for phases strictly between 0.56 and 0.70, peaking at 1 at 0.63, and
 * 0 elsewhere.
 */
package dev.corey.deviations.client;

public final class CloverGardenPolish {

    private CloverGardenPolish() {
    }

    public static float pat(final float phase) {
        if (phase <= 0.56F || phase >= 0.70F) return 0.0F;
        final float t = (phase - 0.56F) / 0.14F;
        final float wave = (float) Math.sin(t * Math.PI);
        return wave * wave;
    }
}

// Stand-in for Minecraft's Mth: the math helpers this mod calls, done plainly.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2.0F;
    public static final float TWO_PI = PI * 2.0F;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float EPSILON = 1.0E-5F;

    private Mth() {}

    /**
     * Math.sin and Math.cos give exact values in this stub, while Minecraft's Mth.sin and Mth.cos
     * read a precomputed table, so results differ slightly.
     */
    public static float sin(double a) { return (float) Math.sin(a); }
    public static float cos(double a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }
    public static float wrapDegrees(float d) { float w = d % 360.0F; if (w >= 180.0F) w -= 360.0F; if (w < -180.0F) w += 360.0F; return w; }
    public static double wrapDegrees(double d) { double w = d % 360.0; if (w >= 180.0) w -= 360.0; if (w < -180.0) w += 360.0; return w; }
    public static int wrapDegrees(int d) { int w = d % 360; if (w >= 180) w -= 360; if (w < -180) w += 360; return w; }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float approach(float from, float to, float step) { step = Math.abs(step); return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from); }
    public static float approachDegrees(float from, float to, float step) { return approach(from, from + degreesDifference(from, to), step); }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }
}

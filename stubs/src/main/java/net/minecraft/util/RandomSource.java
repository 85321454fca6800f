// Stand-in for Minecraft's RandomSource: a seeded random, done plainly over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    int nextInt();
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    default int nextInt(int min, int max) { return min + nextInt(max - min); }
    default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }
    default float triangle(float mean, float spread) { return mean + spread * (nextFloat() - nextFloat()); }

    final class Simple implements RandomSource {
        private final Random random;
        Simple(Random random) { this.random = random; }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}

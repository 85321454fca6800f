// Stand-in for Minecraft's ProblemReporter: where save/load problems are told; DISCARDING drops them.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}

// Stand-in for Minecraft's InteractionResult: the outcome of a use or interaction, done plainly.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS, TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}

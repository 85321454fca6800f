// Stand-in for Minecraft's Tag: one node of a saved-data tree, done plainly.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}

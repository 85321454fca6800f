// Stand-in for Minecraft's ShortTag: one short value.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public Number box() { return value; }
    @Override public ShortTag copy() { return this; }
}

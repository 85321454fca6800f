// Stand-in for Minecraft's FluidState: a fluid kind and amount (8 is full), done plainly.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type.isSource(); }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(type); }

    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount; }
    @Override public int hashCode() { return type.hashCode() * 31 + amount; }
}

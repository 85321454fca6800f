// Stand-in for Minecraft's ItemContainerContents: the stacks held inside an item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /**
     * Keeps trailing empty stacks; the game drops those after the last filled slot and gives EMPTY
     * when none is filled.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) copies.add(stack.copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    public Stream<ItemStack> allItemsCopyStream() { return items.stream().map(ItemStack::copy); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }
    @Override public int hashCode() { return items.size(); }
}

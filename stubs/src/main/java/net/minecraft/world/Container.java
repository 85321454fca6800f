// Stand-in for Minecraft's Container: numbered item slots, done plainly.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    void setItem(int slot, ItemStack stack);
    void setChanged();

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }
    default int getMaxStackSize() { return DEFAULT_MAX_STACK_SIZE; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    /**
     * This stub always returns true, while Minecraft's Container leaves stillValid abstract, so
     * each container does its own player check.
     */
    default boolean stillValid(Player player) { return true; }
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}
    default void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
}

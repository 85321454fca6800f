// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and an offhand slot, done plainly.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    private NonNullList<ItemStack> listFor(int slot) { return slot < INVENTORY_SIZE ? items : slot < SLOT_OFFHAND ? armor : offhand; }
    private int indexFor(int slot) { return slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? slot - INVENTORY_SIZE : slot - SLOT_OFFHAND; }

    @Override public int getContainerSize() { return INVENTORY_SIZE + 4 + 1; }
    @Override public ItemStack getItem(int slot) { return listFor(slot).get(indexFor(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { listFor(slot).set(indexFor(slot), stack); }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }
    /**
     * Does nothing here, whereas Minecraft's Inventory counts each change.
     */
    @Override public void setChanged() {}

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    /**
     * Merges only into main-slot stacks in index order and then fills empty main slots, whereas
     * Minecraft's add first tries the selected and offhand stacks.
     */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack present = items.get(i);
            if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack)) continue;
            int moved = Math.min(stack.getCount(), getMaxStackSize(present) - present.getCount());
            if (moved <= 0) continue;
            present.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            items.set(i, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        return stack.isEmpty();
    }
}

// Stand-in for Minecraft's SimpleContainer: a fixed list of item slots.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return size; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        setChanged();
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }
    /**
     * This body is empty in the stub, while Minecraft's SimpleContainer notifies each registered
     * listener here.
     */
    @Override public void setChanged() {}
    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }
    @Override public void clearContent() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }

    public List<ItemStack> getItems() { return items; }

    // Merges into matching stacks first, then fills empty slots; returns what did not fit.
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(slot) - slot.getCount());
                if (move > 0) {
                    slot.grow(move);
                    rest.shrink(move);
                    setChanged();
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.split(getMaxStackSize(rest)));
                setChanged();
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack slot : items) {
            if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < getMaxStackSize(slot)) return true;
        }
        return false;
    }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!items.get(i).isEmpty()) out.add(items.get(i));
            items.set(i, ItemStack.EMPTY);
        }
        return out;
    }

    public void storeAsItemList(ValueOutput.TypedOutputList<ItemStack> list) {
        for (ItemStack stack : items) if (!stack.isEmpty()) list.add(stack);
    }

    public void fromItemList(ValueInput.TypedInputList<ItemStack> list) {
        clearContent();
        for (ItemStack stack : list) addItem(stack);
    }
}

// Stand-in for Minecraft's AbstractContainerMenu: slots, synced data, the carried stack and clicks, done plainly.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { return stateId = (stateId + 1) & 32767; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }
    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }
    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }
    public Slot getSlot(int index) { return slots.get(index); }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            lastSlots.set(i, copy);
            items.add(copy);
        }
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, lastCarried.copy(), data);
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, lastCarried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, slot.get());
        }
    }

    // The client copy receives what the server menu sent.
    public void setItem(int slot, int stateId, ItemStack stack) {
        slots.get(slot).set(stack);
        this.stateId = stateId;
    }
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.addItem(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, thrown);
                player.drop(thrown, true);
            }
            // CLONE, QUICK_CRAFT and PICKUP_ALL do nothing here, whereas Minecraft handles
            // creative cloning, drag-splitting and double-click collecting.
            default -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        // Skips the item's own click behaviour that Minecraft tries first, such as a bundle taking
        // or giving items.
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                ItemStack taken = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                slot.onTake(player, taken);
                carried = taken;
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                slot.onTake(player, here);
                carried = here;
            }
        }
        slot.setChanged();
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        Inventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(button);
        ItemStack here = slot.getItem();
        if (held.isEmpty() && here.isEmpty()) return;
        if (!here.isEmpty() && !slot.mayPickup(player)) return;
        // Refuses a held stack larger than the slot holds, whereas Minecraft places the part that
        // fits and keeps the rest or moves it back to the inventory.
        if (!held.isEmpty() && (!slot.mayPlace(held) || held.getCount() > slot.getMaxStackSize(held))) return;
        inventory.setItem(button, here);
        slot.set(held);
        if (!here.isEmpty()) slot.onTake(player, here);
        inventory.setChanged();
    }

    // Merges into matching stacks in [start, end) first, then into the first empty slot.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(backwards ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int move = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                if (move > 0) {
                    stack.shrink(move);
                    here.grow(move);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(backwards ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}

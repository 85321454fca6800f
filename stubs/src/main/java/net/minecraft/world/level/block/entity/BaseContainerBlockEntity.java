// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding item slots that a player can open.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> getItems();
    protected abstract void setItems(NonNullList<ItemStack> items);
    protected abstract Component getDefaultName();
    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    /**
     * Always true in this stub, unlike Minecraft, where a lock on the container can refuse the
     * player.
     */
    public boolean canOpen(Player player) { return true; }

    /**
     * A custom name set on the block entity is ignored here; Minecraft returns it when present and
     * falls back to the default name only otherwise.
     */
    public Component getName() { return getDefaultName(); }

    @Override
    public Component getDisplayName() { return getName(); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return canOpen(player) ? createMenu(containerId, inventory) : null; }

    @Override
    public ItemStack getItem(int slot) { return getItems().get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItems().get(slot);
        ItemStack taken = stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    // Usable while this is still the block entity in the world and the player is within eight blocks.
    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() { for (int i = 0; i < getItems().size(); i++) getItems().set(i, ItemStack.EMPTY); }

    // The contents spill into the world when the block goes.
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) for (ItemStack stack : getItems()) if (!stack.isEmpty()) Block.popResource(level, pos, stack.copy());
    }
}

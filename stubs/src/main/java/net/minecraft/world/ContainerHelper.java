// Stand-in for Minecraft's ContainerHelper: saves and loads a slot list as an "Items" list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Items", ItemStackWithSlot.CODEC);
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) list.add(new ItemStackWithSlot(i, items.get(i)));
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ItemStackWithSlot entry : input.listOrEmpty("Items", ItemStackWithSlot.CODEC)) {
            if (entry.isValidInContainer(items.size())) items.set(entry.slot(), entry.stack());
        }
    }
}

// Stand-in for Minecraft's ItemStackWithSlot: a stack saved together with its slot number.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(entry -> {
        CompoundTag tag = (CompoundTag) ItemStack.CODEC.encode(entry.stack());
        tag.putByte("Slot", (byte) entry.slot());
        return tag;
    }, tag -> new ItemStackWithSlot(((CompoundTag) tag).getByteOr("Slot", (byte) 0) & 255, ItemStack.CODEC.decode(tag)));

    public boolean isValidInContainer(int size) { return slot >= 0 && slot < size; }
}

// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced values this mod and host use.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Each serializer here only copies, while the game's also carry a stream codec for sending values.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = v -> v;
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Long> LONG = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<String> STRING = v -> v;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<Component> COMPONENT = v -> v;
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = v -> v;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = v -> v;
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = v -> v;
    public static final EntityDataSerializer<Direction> DIRECTION = v -> v;

    private EntityDataSerializers() {}
}

// Stand-in for Minecraft's EnumProperty: a block-state property over enum constants, done plainly.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) { super(name, values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, List.of(clazz.getEnumConstants())); }
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, List.of(values)); }
}

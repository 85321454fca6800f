// Stand-in for Minecraft's NonNullList: a fixed-size list filled with a default value.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    protected NonNullList(List<E> list) { this.list = list; }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E defaultValue) { Object[] a = new Object[size]; Arrays.fill(a, defaultValue); return new NonNullList<>(Arrays.asList((E[]) a)); }

    @Override public E get(int i) { return list.get(i); }
    /**
     * Null is stored without complaint here, while Minecraft's NonNullList rejects null in both
     * set and withSize.
     */
    @Override public E set(int i, E v) { return list.set(i, v); }
    @Override public int size() { return list.size(); }
}

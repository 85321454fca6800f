// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Equals any List of equal tags and prints as a Java list, not SNBT.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    public ListTag() { this(new ArrayList<>()); }
    public ListTag(List<Tag> list) { this.list = list; }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public ListTag copy() { ListTag t = new ListTag(); for (Tag e : list) t.add(e.copy()); return t; }
}

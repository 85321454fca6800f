// Stand-in for Minecraft's TagKey: a named, fixed set of registry entries, done plainly.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private static final Map<String, TagKey<?>> TAGS = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    /**
     * Members live on the key here and are tested by identity, while in Minecraft a TagKey is only
     * a name and the registry's holders carry membership.
     */
    private final Set<Object> members = Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
    private final List<T> ordered = new java.util.ArrayList<>();

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) { this.registry = registry; this.location = location; }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return (TagKey<T>) TAGS.computeIfAbsent(registry.identifier() + "#" + location, k -> new TagKey<>(registry, location));
    }

    @SafeVarargs
    public final TagKey<T> bind(T... values) {
        for (T v : values) if (members.add(v)) ordered.add(v);
        return this;
    }
    public boolean contains(Object value) { return members.contains(value); }
    public Stream<T> stream() { return ordered.stream(); }
    public Identifier location() { return location; }
    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}

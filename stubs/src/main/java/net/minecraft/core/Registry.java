// Stand-in for Minecraft's Registry: values by Identifier in registration order, done plainly.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keys = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        synchronized (registry) {
            // Only a repeated identifier is refused in this stub. Minecraft's registry also
            // rejects one value registered under two keys, and any registration after the registry
            // is frozen; this stub never freezes.
            if (registry.byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration " + key);
            registry.byId.put(key.identifier(), value);
            registry.keys.put(value, key);
            registry.byNumber.add(value);
            registry.holders.computeIfAbsent(value, v -> new Holder.Reference<>(registry, v));
        }
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    public T getValue(Identifier id) { return byId.get(id); }
    public T getValue(ResourceKey<T> key) { return byId.get(key.identifier()); }
    public Identifier getKey(T value) { ResourceKey<T> k = keys.get(value); return k == null ? null : k.identifier(); }
    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(keys.get(value)); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> key) { return byId.containsKey(key.identifier()); }
    public Set<Identifier> keySet() { return byId.keySet(); }
    public int size() { return byNumber.size(); }
    public int getId(T value) { return byNumber.indexOf(value); }
    public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null; }
    public Stream<T> stream() { return byNumber.stream(); }
    @Override public Iterator<T> iterator() { return byNumber.iterator(); }

    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) { return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v)); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> h = holders.get(value); return h != null && keys.containsKey(value) ? h : Holder.direct(value); }
    public Optional<Holder.Reference<T>> get(Identifier id) { T v = byId.get(id); return v == null ? Optional.empty() : Optional.of(holders.get(v)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}

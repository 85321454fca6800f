// Stand-in for Minecraft's ResourceKey: a registry name plus an entry name, done plainly.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) { this.registryName = registryName; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registryName + "/" + id, k -> new ResourceKey<>(registryName, id));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return intern(registry.identifier, id); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return intern(Identifier.withDefaultNamespace("root"), id); }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}

// Stand-in for Minecraft's Holder: a value, optionally known by its registry key, done plainly.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    default boolean is(TagKey<T> tag) { return tag.contains(value()); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
    default boolean is(Holder<T> other) { return other.value() == value(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private ResourceKey<T> key;
        private final T value;

        public Reference(Registry<T> owner, T value) { this.owner = owner; this.value = value; }
        public Reference(ResourceKey<T> key, T value) { this.owner = null; this.key = key; this.value = value; }

        public ResourceKey<T> key() {
            // When the key was never set, this stub looks it up in the owning registry on first
            // use, whereas Minecraft's Reference throws for a key that was never bound.
            if (key == null && owner != null) key = owner.getResourceKey(value).orElseThrow(() -> new IllegalStateException("Unregistered " + value));
            return key;
        }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() {
            if (key == null && owner != null) return owner.getResourceKey(value);
            return Optional.ofNullable(key);
        }
        @Override public String toString() { return "Reference{" + unwrapKey().map(ResourceKey::toString).orElse("?") + "=" + value + "}"; }
    }
}

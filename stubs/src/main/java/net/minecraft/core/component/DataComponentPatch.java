// Stand-in for Minecraft's DataComponentPatch: an item's changes against its default data.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }

    public static Builder builder() { return new Builder(); }
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) changes.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return changes.entrySet(); }
    public int size() { return changes.size(); }
    public boolean isEmpty() { return changes.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }
    @Override public int hashCode() { return changes.hashCode(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { changes.put(type, Optional.of(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { changes.put(type, Optional.empty()); return this; }
        public DataComponentPatch build() { return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes)); }
    }
}

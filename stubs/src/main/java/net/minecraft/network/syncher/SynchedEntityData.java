// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor id, done plainly.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final DataItem<?>[] items;

    private SynchedEntityData(DataItem<?>[] items) { this.items = items; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id = 0;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                Integer next = NEXT_ID.get(c);
                if (next != null) { id = next; break; }
            }
            // There is no cap on ids here, while the game rejects ids above 254.
            NEXT_ID.put(clazz, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) { return (DataItem<T>) items[accessor.id()]; }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }
    /**
     * Just stores the value, while the game also marks it dirty and calls the entity's
     * onSyncedDataUpdated when it changes.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) { item(accessor).value = value; }

    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) out.add(item.pack());
        return out;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        // Sets values without the game's serializer check or update callbacks on the entity.
        for (DataValue<?> v : values) ((DataItem) items[v.id()]).value = v.value();
    }

    public record DataValue<T>(int id, T value) {}

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer().copy(value)); }
    }

    public static class Builder {
        private final Object owner;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            while (items.size() <= accessor.id()) items.add(null);
            if (items.get(accessor.id()) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            items.set(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }
        public SynchedEntityData build() {
            for (int i = 0; i < items.size(); i++) if (items.get(i) == null) throw new IllegalStateException(owner.getClass() + " has not defined synched data value " + i);
            return new SynchedEntityData(items.toArray(new DataItem<?>[0]));
        }
    }
}

// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one instance per type id.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) data.computeIfAbsent(type.id(), id -> type.constructor().get());
    }
}

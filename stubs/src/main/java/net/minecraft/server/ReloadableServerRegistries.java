// Stand-in for Minecraft's ReloadableServerRegistries: loot tables read from the classpath, vanilla ones fixed.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.computeIfAbsent(key, Holder::load);
        }

        private static LootTable load(ResourceKey<LootTable> key) {
            // The fishing treasure table here yields only a bow or a fishing rod, while
            // Minecraft's draws from a longer list of treasure items.
            if (key == BuiltInLootTables.FISHING_TREASURE) {
                return new LootTable(List.of(new LootTable.Pool(1, 1, List.of(
                        new LootTable.Entry(Items.BOW, 1, 1, 1), new LootTable.Entry(Items.FISHING_ROD, 1, 1, 1)))));
            }
            Identifier id = key.identifier();
            String path = "/data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
            try (InputStream in = ReloadableServerRegistries.class.getResourceAsStream(path)) {
                if (in == null) return LootTable.EMPTY;
                return LootTable.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

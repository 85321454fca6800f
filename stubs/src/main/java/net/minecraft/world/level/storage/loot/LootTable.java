// Stand-in for Minecraft's LootTable: weighted pools of item entries, read from plain loot table JSON.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    public record Entry(Item item, int weight, int minCount, int maxCount) {}

    public record Pool(int minRolls, int maxRolls, List<Entry> entries) {}

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /**
     * Entries are picked by plain weight with only their count range applied; unlike Minecraft,
     * conditions, luck, quality and other functions are ignored and oversized stacks are not
     * split.
     */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            int rolls = between(random, pool.minRolls(), pool.maxRolls());
            for (int roll = 0; roll < rolls && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick >= 0) continue;
                    int count = between(random, entry.minCount(), entry.maxCount());
                    if (entry.item() != null && count > 0) items.add(new ItemStack(entry.item(), count));
                    break;
                }
            }
        }
        return items;
    }

    private static int between(RandomSource random, int min, int max) {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                // Every entry type but empty is read as one item by name, so tag and nested loot
                // table entries are not expanded as they are in Minecraft.
                Item item = entry.get("type").getAsString().endsWith("empty") ? null
                        : BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                int[] count = {1, 1};
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    if (function.get("function").getAsString().endsWith("set_count")) count = range(function.get("count"));
                }
                entries.add(new Entry(item, weight, count[0], count[1]));
            }
            int[] rolls = pool.has("rolls") ? range(pool.get("rolls")) : new int[] {1, 1};
            pools.add(new Pool(rolls[0], rolls[1], entries));
        }
        return new LootTable(pools);
    }

    private static int[] range(JsonElement value) {
        if (value.isJsonPrimitive()) return new int[] {value.getAsInt(), value.getAsInt()};
        JsonObject object = value.getAsJsonObject();
        return new int[] {(int) object.get("min").getAsFloat(), (int) object.get("max").getAsFloat()};
    }
}

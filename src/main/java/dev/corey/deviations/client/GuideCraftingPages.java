/*
 * Loads the mod's bundled crafting recipe JSON so field guide pages can show them. The constructor
 * asks HearthFieldGuide for a recipe id on each page from 0 to 22 and reads every one at once, so
 * a missing or malformed recipe throws IllegalStateException during construction rather than when
 * the page is shown. read flattens shaped and shapeless recipes into a nine-slot grid of
 * Ingredient values. An ingredient holds either one item or every item in a tag, and shown cycles
 * through the alternatives.
 */
package dev.corey.deviations.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.corey.deviations.guide.HearthFieldGuide;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Crafting recipes bundled with the mod, shown on field guide pages. */
public final class GuideCraftingPages {
    /** One required item in a 3x3 crafting shape. */
    public record Ingredient(List<ItemStack> alternatives, boolean tag) {
        /**
         * floorMod keeps the index in range for any cycle value: with 3 alternatives, cycle 7
         * gives index 1 and cycle -1 gives index 2; no alternatives gives EMPTY.
         */
        public ItemStack shown(long cycle) {
            return alternatives.isEmpty() ? ItemStack.EMPTY
                    : alternatives.get(Math.floorMod(cycle, alternatives.size()));
        }
    }

    /** The authored crafting shape and its output. */
    public record Recipe(String id, List<Ingredient> grid, ItemStack result,
                         boolean shapeless) {
    }

    /**
     * Pages without a recipe are never put in the map, which is why get returns null for them.
     */
    private final Map<Integer, Recipe> pages = new HashMap<>();

    public GuideCraftingPages() {
        for (int page = 0; page < 23; ++page) {
            String id = HearthFieldGuide.recipeForPage(page);
            if (id != null) {
                pages.put(page, read(id));
            }
        }
    }

    /** The recipe shown on {@code page}, or null if none applies. */
    public Recipe get(int page) {
        return pages.get(page);
    }

    private static Recipe read(String id) {
        String resource = "/data/deviations/recipe/" + id + ".json";
        // The leading slash makes this an absolute classpath path; getResourceAsStream yields null
        // when it is absent, which is turned into an IOException below.
        try (InputStream stream = GuideCraftingPages.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IOException("Missing bundled recipe " + id);
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean shapeless = json.get("type").getAsString()
                    .equals("minecraft:crafting_shapeless");
            // One shared empty Ingredient fills every slot that the recipe leaves unset.
            Ingredient empty = new Ingredient(List.of(), false);
            List<Ingredient> grid = new ArrayList<>(Collections.nCopies(9, empty));
            if (shapeless) {
                JsonArray ingredients = json.getAsJsonArray("ingredients");
                for (int i = 0; i < ingredients.size(); ++i) {
                    // Shapeless ingredients fill slots 0, 1, 2 in order; each must be a plain
                    // string, and more than nine would overflow the grid, both failures ending in
                    // the wrapped exception.
                    grid.set(i, ingredient(ingredients.get(i).getAsString()));
                }
            } else {
                JsonObject keys = json.getAsJsonObject("key");
                JsonArray pattern = json.getAsJsonArray("pattern");
                for (int y = 0; y < pattern.size(); ++y) {
                    String row = pattern.get(y).getAsString();
                    for (int x = 0; x < row.length(); ++x) {
                        char key = row.charAt(x);
                        if (key != ' ') {
                            // Slots are row-major, so pattern row 1, column 2 maps to slot 5; a
                            // space leaves the empty ingredient in place.
                            grid.set(y * 3 + x, ingredient(
                                    keys.get(String.valueOf(key)).getAsString()));
                        }
                    }
                }
            }
            JsonObject result = json.getAsJsonObject("result");
            Item item = BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(result.get("id").getAsString()));
            // count defaults to 1 when absent; List.copyOf stores an unmodifiable grid in the
            // record.
            return new Recipe(id, List.copyOf(grid), new ItemStack(item,
                    result.has("count") ? result.get("count").getAsInt() : 1), shapeless);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot show Hearth Folk recipe " + id, failure);
        }
    }

    private static Ingredient ingredient(String id) {
        // A leading "#" marks a tag: choices are every registry item whose built-in holder is in
        // that tag, in registry stream order; when no item matches, the list is empty and shown
        // returns EMPTY.
        if (id.startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM,
                    Identifier.parse(id.substring(1)));
            List<ItemStack> choices = BuiltInRegistries.ITEM.stream()
                    .filter(item -> item.builtInRegistryHolder().is(tag))
                    .map(ItemStack::new).toList();
            return new Ingredient(choices, true);
        }
        return new Ingredient(List.of(new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(
                Identifier.parse(id)))), false);
    }
}

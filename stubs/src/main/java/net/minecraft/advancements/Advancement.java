// Stand-in for Minecraft's Advancement: its parent, criterion names and requirement groups.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Set<String> criteria, List<List<String>> requirements) {
    public static Advancement fromJson(JsonObject json) {
        Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Set<String> criteria = json.has("criteria") ? Set.copyOf(json.getAsJsonObject("criteria").keySet()) : Set.of();
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : group.getAsJsonArray()) names.add(name.getAsString());
                requirements.add(names);
            }
        } else {
            for (String name : criteria) requirements.add(List.of(name));
        }
        // Nothing here checks that requirement names match the criteria, unlike Minecraft, which
        // rejects an advancement where they disagree.
        return new Advancement(parent, criteria, requirements);
    }
}

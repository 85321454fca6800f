// Stand-in for Minecraft's ServerAdvancementManager: advancements read from the classpath's advancement JSON files.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> loaded = new HashMap<>();

    public AdvancementHolder get(Identifier id) {
        // Each advancement is read from the classpath on its first request, and a miss is cached
        // as null, while Minecraft loads them all on data reload.
        if (!loaded.containsKey(id)) loaded.put(id, load(id));
        return loaded.get(id);
    }

    private static AdvancementHolder load(Identifier id) {
        String path = "/data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getResourceAsStream(path)) {
            if (in == null) return null;
            return new AdvancementHolder(id, Advancement.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for Minecraft's SoundManager: keeps the sounds playing in a list; a sound plays only if its namespace's sounds.json names it.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();
    private final Map<String, JsonObject> soundLists = new HashMap<>();

    /**
     * No audio is played: the sound is only added to a list. Minecraft reads sounds.json through
     * resource packs, while this stub reads it only from the classpath.
     */
    public void play(SoundInstance sound) {
        if (isKnown(sound.getIdentifier())) playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    private boolean isKnown(Identifier id) {
        return soundLists.computeIfAbsent(id.getNamespace(), SoundManager::read).has(id.getPath());
    }

    private static JsonObject read(String namespace) {
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

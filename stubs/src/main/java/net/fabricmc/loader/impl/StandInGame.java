// Stand-in for Fabric Loader's game side: calls the mod's main entrypoints from fabric.mod.json and runs the server.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

public final class StandInGame {
    private static String modId;

    private StandInGame() {}

    public static synchronized MinecraftServer start() {
        if (modId == null) initialize();
        return new MinecraftServer();
    }

    public static String modId() {
        return modId;
    }

    public static void run(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
        server.stop();
    }

    private static void initialize() {
        ClassLoader loader = StandInGame.class.getClassLoader();
        JsonObject mod;
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        modId = mod.get("id").getAsString();
        JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        if (!entrypoints.has("main")) return;
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                ((ModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitialize();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
    }
}

// Stand-in for Fabric Loader's game side: calls the mod's entrypoints from fabric.mod.json, starts the client and runs the server.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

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

    // The client's own player joins first when nobody has, so the client runs with the server.
    public static void run(MinecraftServer server, int ticks) {
        if (server.getPlayerList().getPlayers().isEmpty())
            server.getPlayerList().placeNewPlayer(new ServerPlayer(server.overworld(), UUID.randomUUID(), "Player"));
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
        // Unlike Fabric Loader, this stub also runs the main entrypoints and then the client ones
        // in the same process, with no split by side.
        for (Object entry : entrypoints(entrypoints, "main", loader)) ((ModInitializer) entry).onInitialize();
        startClient(entrypoints, loader);
    }

    // The client game: it joins the first player of each server, runs its entrypoints and ticks after every server tick.
    private static void startClient(JsonObject entrypoints, ClassLoader loader) {
        Minecraft client = Minecraft.getInstance();
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!joined(client, server)) client.join(handler.player);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (joined(client, server)) client.tick();
        });
        for (Object entry : entrypoints(entrypoints, "client", loader)) ((ClientModInitializer) entry).onInitializeClient();
        DynamicLightsContext lights = new DynamicLightsContext();
        for (Object entry : entrypoints(entrypoints, "lambdynlights:initializer", loader))
            ((DynamicLightsInitializer) entry).onInitializeDynamicLights(lights);
        lights.entityLightSourceManager().reload();
    }

    private static boolean joined(Minecraft client, MinecraftServer server) {
        return client.player != null && server.getPlayerList().getPlayer(client.player.getUUID()) != null;
    }

    private static List<Object> entrypoints(JsonObject entrypoints, String key, ClassLoader loader) {
        List<Object> instances = new ArrayList<>();
        if (!entrypoints.has(key)) return instances;
        for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
            // Only a plain class name with a no-argument constructor works here. The object form's
            // adapter key is ignored, and a Class::member reference fails in Class.forName,
            // whereas Fabric Loader's default adapter accepts it.
            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                instances.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return instances;
    }
}

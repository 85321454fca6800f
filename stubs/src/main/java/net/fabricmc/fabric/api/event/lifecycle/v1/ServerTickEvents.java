// Stand-in for Fabric API's ServerTickEvents: fired after each level tick and after each server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Only the end events exist here; Fabric's class also has start-of-tick events for the server and
 * each level.
 */
public final class ServerTickEvents {
    public static final Event<EndWorldTick> END_LEVEL_TICK = new Event<>(listeners -> level -> {
        for (EndWorldTick listener : listeners) listener.onEndTick(level);
    });
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
        for (EndTick listener : listeners) listener.onEndTick(server);
    });

    private ServerTickEvents() {}

    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}

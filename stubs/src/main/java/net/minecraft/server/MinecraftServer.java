// Stand-in for Minecraft's MinecraftServer: one overworld, a player list, advancements, loot tables and game rules.
package net.minecraft.server;

import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

public class MinecraftServer {
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private int tickCount;

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld is listed here, while Minecraft's server also holds the nether, the end
     * and any other loaded dimension.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return registries; }

    public GameRules getGameRules() { return gameRules; }

    public int getTickCount() { return tickCount; }

    /**
     * Only END_SERVER_TICK fires here, while Fabric also fires START_SERVER_TICK before
     * Minecraft's tick.
     */
    public void tick() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}

// Stand-in for Minecraft's PlayerList: the players on the server; joining fires the Fabric JOIN event.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        // Joining here only adds the player to the list and the level and fires JOIN, and no login
        // packets are sent.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() {}, server);
    }
}

// Stand-in for Minecraft's LocalPlayer: the client's player, standing in the client level for the server player it mirrors.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}

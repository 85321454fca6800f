// Stand-in for Minecraft's MultiPlayerGameMode: sends the client player's menu clicks to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    // Reaches the server menu only while it is the one open under that id and still valid for the player.
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }

    public void handleSlotClick(int containerId, int slot, int button) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu == null) return;
        menu.clicked(slot, button, ContainerInput.PICKUP, serverPlayer);
        menu.broadcastChanges();
    }

    public void handleContainerClose(int containerId) {
        if (serverPlayer.containerMenu.containerId == containerId) serverPlayer.closeContainer();
    }

    private AbstractContainerMenu openMenu(int containerId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(serverPlayer) ? menu : null;
    }
}

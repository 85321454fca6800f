// Stand-in for Minecraft's ClientPacketListener: handles the packets the server sends this client.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    // Opens the book in the named hand, if the stack there is a written book.
    public void handleOpenBook(ClientboundOpenBookPacket packet) {
        BookViewScreen.BookAccess book = BookViewScreen.BookAccess.fromItem(minecraft.player.getItemInHand(packet.getHand()));
        if (book != null) minecraft.gui.setScreen(new BookViewScreen(book));
    }
}

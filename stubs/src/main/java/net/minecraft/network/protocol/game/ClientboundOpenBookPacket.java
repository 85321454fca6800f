// Stand-in for Minecraft's ClientboundOpenBookPacket: tells the client to open the book held in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

public class ClientboundOpenBookPacket {
    private final InteractionHand hand;

    public ClientboundOpenBookPacket(InteractionHand hand) { this.hand = hand; }

    public InteractionHand getHand() { return hand; }
}

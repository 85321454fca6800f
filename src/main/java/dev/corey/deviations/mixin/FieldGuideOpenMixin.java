/*
 * After the client finishes handling the open-book packet, checks the item in the packet's hand.
 * If it is the field guide, opens HearthFieldGuideScreen. Because the injection is at TAIL,
 * whatever screen vanilla opened is replaced. With no local player, nothing changes.
 */
package dev.corey.deviations.mixin;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.client.HearthFieldGuideScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class FieldGuideOpenMixin {
    @Inject(method = "handleOpenBook", at = @At("TAIL"))
    private void hearthFolkOpenIllustratedGuide(ClientboundOpenBookPacket packet, CallbackInfo callback) {
        var client = Minecraft.getInstance();
        if (client.player != null && client.player.getItemInHand(packet.getHand()).is(Deviations.FIELD_GUIDE)) {
            client.gui.setScreen(new HearthFieldGuideScreen(null));
        }
    }
}

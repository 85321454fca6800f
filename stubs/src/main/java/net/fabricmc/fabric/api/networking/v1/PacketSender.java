// Stand-in for Fabric API's PacketSender: the joined player's packet channel; nothing is sent here.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

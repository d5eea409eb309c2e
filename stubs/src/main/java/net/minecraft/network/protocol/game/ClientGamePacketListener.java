// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener: the client's play packet listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.Packet: a packet for a listener type.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf: the buffer type play payloads are coded on.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection on
// the server; mod payloads are encoded by their StreamCodec and the bytes go to the client's end.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.apache.logging.log4j.LogManager;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientPacketListener client) {
        this.player = player;
        this.client = client;
        player.connection = this;
        player.inventoryMenu.setSynchronizer(client::handleContainerSetSlot);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    // Vanilla packets: the stand-in client shares the world's state and needs only the selected hotbar slot.
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetCarriedItemPacket carried) {
            client.handleSetCarriedItem(carried);
        }
    }

    /** NeoForge: a mod payload, sent only over a channel the client registered. */
    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.find(payload.type().id());
        if (registration == null || !hasChannel(payload.type())) {
            LogManager.getLogger("Network").error("Payload {} not sent: the client has no channel for it", payload.type().id());
            return;
        }
        ByteBuf bytes = Unpooled.buffer();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec())
                .encode(new RegistryFriendlyByteBuf(bytes), payload);
        client.receive(payload.type().id(), bytes);
    }

    // NeoForge: whether the client registered this payload channel when it joined.
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return client.hasChannel(type.id());
    }
}

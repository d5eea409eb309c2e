// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to clients.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Each payload is sent on its own, whereas NeoForge bundles several into one packet.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) {
            player.connection.send(p);
        }
    }
}

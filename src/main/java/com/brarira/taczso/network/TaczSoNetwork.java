/*
 * Connects ServerPolicy to NeoForge networking. It registers an optional server-to-client channel,
 * sends the config-built policy to each player at login, and resends it to every online player
 * when the common config reloads. On the client, a received policy is stored through
 * ServerPolicy.set, and clear restores the defaults.
 */
package com.brarira.taczso.network;

import com.brarira.taczso.config.TaczSoConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TaczSoNetwork {

    /**
     * Passed to the registrar as the version of the payload channel.
     */
    private static final String VERSION = "2";

    private TaczSoNetwork() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(TaczSoNetwork::onRegisterPayloads);
        modBus.addListener(TaczSoNetwork::onConfigChanged);
        NeoForge.EVENT_BUS.addListener(TaczSoNetwork::onLogin);
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets peers without this channel still connect. playToClient means only the
        // server sends this payload.
        event.registrar(VERSION).optional()
                .playToClient(ServerPolicy.TYPE, ServerPolicy.STREAM_CODEC, TaczSoNetwork::receive);
    }

    private static void receive(ServerPolicy policy, IPayloadContext context) {
        // enqueueWork defers the store to the main thread rather than the network thread that
        // decoded the packet.
        context.enqueueWork(() -> ServerPolicy.set(policy));
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, ServerPolicy.fromConfig());
        }
    }

    private static void onConfigChanged(ModConfigEvent.Reloading event) {
        // Reloading fires for other configs too. Only the common spec feeds fromConfig.
        if (event.getConfig().getSpec() != TaczSoConfig.COMMON_SPEC) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // There is no running server, for example on a client outside a world, so there is nobody
        // to send to.
        if (server == null) {
            return;
        }
        // Runs on the server thread so the player list is read there. The policy is built once and
        // shared by every player.
        server.execute(() -> {
            ServerPolicy policy = ServerPolicy.fromConfig();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                send(player, policy);
            }
        });
    }

    private static void send(ServerPlayer player, ServerPolicy policy) {
        // Clients without the mod don't register the optional channel
        if (!player.connection.hasChannel(ServerPolicy.TYPE)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, policy);
    }

    /**
     * Resets the holder to NONE, the same value it starts with.
     */
    public static void clear() {
        ServerPolicy.set(ServerPolicy.NONE);
    }
}

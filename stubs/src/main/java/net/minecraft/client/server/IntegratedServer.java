// Stand-in for Minecraft 1.21.1's net.minecraft.client.server.IntegratedServer: the singleplayer server, on a thread of
// its own that runs its task queue; the local player joins it at start.
package net.minecraft.client.server;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class IntegratedServer extends MinecraftServer {
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private ClientPacketListener client;

    /** Starts the server and logs the local player in; clientHasChannel: the client registered the mods' channels. */
    public static IntegratedServer start(Minecraft minecraft, boolean clientHasChannel) {
        IntegratedServer server = new IntegratedServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.client = new ClientPacketListener(minecraft, clientHasChannel);
        server.thread.start();
        CompletableFuture.runAsync(() -> {
            ServerPlayer player = new ServerPlayer();
            new ServerGamePacketListenerImpl(player, server.client);
            server.getPlayerList().getPlayers().add(player);
            LogManager.getLogger("Server").info("Player joined (mod channels: {})", clientHasChannel);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }, server::execute).join();
        return server;
    }

    private void run() {
        while (running) {
            // The loop only drains queued tasks every 5 ms and ticks no world, unlike the game's
            // server, which ticks its levels twenty times a second.
            runAllTasks();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void halt() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.close();
        ServerLifecycleHooks.handleServerStopped(this);
    }
}

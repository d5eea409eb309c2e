// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of the play
// connection. Mod payloads arrive on its network thread, are decoded and handed to their handler.
package net.minecraft.client.multiplayer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.netty.buffer.ByteBuf;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    private static final Logger LOGGER = LogManager.getLogger("Network");
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Netty Client IO");
        t.setDaemon(true);
        return t;
    });
    private final Minecraft minecraft;
    private final boolean modChannels;
    private final IPayloadContext context;

    /** modChannels: the client registered the mods' payload channels (false for a client without them). */
    public ClientPacketListener(Minecraft minecraft, boolean modChannels) {
        this.minecraft = minecraft;
        this.modChannels = modChannels;
        this.context = task -> CompletableFuture.runAsync(task, minecraft::execute);
    }

    public boolean hasChannel(ResourceLocation id) {
        return modChannels && PayloadRegistrar.find(id) != null;
    }

    public void receive(ResourceLocation id, ByteBuf bytes) {
        network.execute(() -> handle(id, bytes));
    }

    @SuppressWarnings("unchecked")
    private void handle(ResourceLocation id, ByteBuf bytes) {
        try {
            PayloadRegistrar.Registration<?> registration = PayloadRegistrar.find(id);
            CustomPacketPayload payload = registration.codec().decode(new RegistryFriendlyByteBuf(bytes));
            LOGGER.info("Received payload {}", payload);
            ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(payload, context);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle payload {}", id, e);
        }
    }

    public void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {
        minecraft.execute(() -> minecraft.player.getInventory().selected = packet.slot());
    }

    // A slot of the player's inventory changed on the server; the stand-in hands over the stack itself.
    public void handleContainerSetSlot(ItemStack stack, int slot) {
        minecraft.execute(() -> minecraft.player.getInventory().setItem(slot, stack));
    }

    public void close() {
        network.shutdown();
    }
}

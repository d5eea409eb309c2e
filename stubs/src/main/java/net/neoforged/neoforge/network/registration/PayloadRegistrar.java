// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: records the payload types of a
// channel version; the registrations of every mod are kept here for the connection.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One payload type that the server may send to the client. */
    public record Registration<T extends CustomPacketPayload>(String version, boolean optional, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final List<Registration<?>> PAYLOADS = new CopyOnWriteArrayList<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** The registration of that payload id, or null. */
    public static Registration<?> find(ResourceLocation id) {
        return PAYLOADS.stream().filter(r -> r.type().id().equals(id)).findFirst().orElse(null);
    }

    /** Peers without this channel may still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        PAYLOADS.add(new Registration<>(version, optional, type, reader, handler));
        return this;
    }
}

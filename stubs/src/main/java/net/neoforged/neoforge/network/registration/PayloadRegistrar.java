// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: records the payload types of a channel version.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One payload type that the server may send to the client. */
    public record Registration<T extends CustomPacketPayload>(String version, boolean optional, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private final String version;
    private final boolean optional;
    private final List<Registration<?>> out;

    public PayloadRegistrar(String version, boolean optional, List<Registration<?>> out) {
        this.version = version;
        this.optional = optional;
        this.out = out;
    }

    /** Peers without this channel may still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, out);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        out.add(new Registration<>(version, optional, type, reader, handler));
        return this;
    }
}

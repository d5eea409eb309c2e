/*
 * A record of server-chosen settings that serves both as a network payload and as a process-wide
 * holder of the latest value. fromConfig builds one from the common config, and write and read
 * move it over the wire. set and current swap a volatile static field that starts at NONE, so
 * readers see the defaults until a packet arrives.
 */
package com.brarira.taczso.network;

import com.brarira.taczso.config.TaczSoConfig;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerPolicy(
        boolean pipAllowed,
        TaczSoConfig.Policy glass,
        TaczSoConfig.Policy reticle,
        TaczSoConfig.Policy worldBlur,
        double maxGunPullback,
        double maxMagnification
) implements CustomPacketPayload {

    /**
     * current holds this before any policy is set and after TaczSoNetwork.clear.
     */
    public static final ServerPolicy NONE = new ServerPolicy(true, TaczSoConfig.Policy.PLAYER, TaczSoConfig.Policy.PLAYER, TaczSoConfig.Policy.PLAYER, 0.9, 0.0);

    static final CustomPacketPayload.Type<ServerPolicy> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("taczso", "policy"));
    static final StreamCodec<FriendlyByteBuf, ServerPolicy> STREAM_CODEC = StreamCodec.of((buf, p) -> p.write(buf), ServerPolicy::read);

    /**
     * volatile, so a value stored by set on one thread is seen by current on any other thread.
     */
    private static volatile ServerPolicy current = NONE;

    public static ServerPolicy current() {
        return current;
    }

    static void set(ServerPolicy policy) {
        current = policy;
    }

    public static ServerPolicy fromConfig() {
        TaczSoConfig.Common c = TaczSoConfig.COMMON;
        return new ServerPolicy(
                c.pipAllowed.get(), c.glass.get(), c.reticle.get(), c.worldBlur.get(),
                c.maxGunPullback.get(), c.maxMagnification.get());
    }

    @Override
    public Type<ServerPolicy> type() {
        return TYPE;
    }

    /**
     * The order of the fields is the wire format and must match read exactly. writeEnum sends each
     * Policy as its ordinal, so reordering the Policy constants changes how both sides decode
     * them.
     */
    void write(FriendlyByteBuf buf) {
        buf.writeBoolean(pipAllowed);
        buf.writeEnum(glass);
        buf.writeEnum(reticle);
        buf.writeEnum(worldBlur);
        buf.writeDouble(maxGunPullback);
        buf.writeDouble(maxMagnification);
    }

    static ServerPolicy read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three readEnum calls fill
        // glass, reticle and worldBlur in the order write sent them.
        return new ServerPolicy(buf.readBoolean(),
                buf.readEnum(TaczSoConfig.Policy.class),
                buf.readEnum(TaczSoConfig.Policy.class),
                buf.readEnum(TaczSoConfig.Policy.class),
                buf.readDouble(),
                buf.readDouble());
    }
}

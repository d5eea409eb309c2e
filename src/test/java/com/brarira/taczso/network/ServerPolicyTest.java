/*
 * Encodes one ServerPolicy into a plain Netty buffer with its stream codec, decodes it back and
 * requires the result to equal the original, so no field is lost or reordered.
 */
package com.brarira.taczso.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarira.taczso.config.TaczSoConfig.Policy;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class ServerPolicyTest {

    @Test
    void payloadKeepsEveryField() {
        // Three different Policy values and two different doubles, so swapping two same-typed
        // fields in the codec would change the decoded value.
        ServerPolicy sent = new ServerPolicy(false, Policy.ON, Policy.OFF, Policy.PLAYER, 0.35, 4.0);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ServerPolicy.STREAM_CODEC.encode(buf, sent);
        assertEquals(sent, ServerPolicy.STREAM_CODEC.decode(buf));
    }
}

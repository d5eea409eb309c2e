// Stand-in for TaCZ's com.tacz.guns.api.TimelessAPI: looks up the loaded gun pack indexes; the stand-in's default pack
// has a 4x and an 8x scope (the 8x also 12x), night-vision and thermal 4x scopes, a red dot and a holographic sight.
package com.tacz.guns.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, ClientAttachmentIndex> ATTACHMENTS = new HashMap<>();

    static {
        scope("scope_4x", 0.028F, -0.42F, null, 4);
        scope("scope_8x", 0.022F, -0.5F, null, 8, 12);
        scope("scope_nv_4x", 0.028F, -0.42F, "NIGHT_VISION_GREEN", 4);
        scope("scope_thermal_4x", 0.028F, -0.42F, "THERMAL_WHITE_HOT", 4);
        // The optics of TaCZ's default pack that the mod's GlassAutoTest names take these shapes too.
        for (String id : new String[]{"scope_acog_ta31", "scope_elcan_4x", "scope_hamr"}) {
            scope(id, 0.028F, -0.42F, null, 4);
        }
        scope("scope_standard_8x", 0.022F, -0.5F, null, 8);
        scope("scope_1873_6x", 0.022F, -0.5F, null, 6);
        scope("scope_lpvo_1_6", 0.028F, -0.42F, null, 1, 6);
        for (String id : new String[]{"red_dot", "sight_t2", "sight_srs_02", "sight_okp7"}) {
            sight(id, 0.012F, 0.009F, -0.22F, new BedrockPart().ring(0, 0.0012F, -0.22F, 255, 30, 30));
        }
        for (String id : new String[]{"holographic", "sight_exp3", "sight_552", "sight_uh1"}) {
            sight(id, 0.02F, 0.014F, -0.24F, new BedrockPart().ring(0.0055F, 0.0068F, -0.24F, 255, 40, 40)
                    .ring(0, 0.0009F, -0.24F, 255, 40, 40));
        }
    }

    /** A scope with its eyepiece at 0.18 blocks in front of the aiming eye and a duplex reticle. */
    private static void scope(String id, float r, float back, String vision, float... zoom) {
        float z = -0.18F;
        BedrockPart division = new BedrockPart();
        for (int s = -1; s <= 1; s += 2) {
            // Each arm from its lower to its upper corner, so every face winds the same way.
            float a0 = s > 0 ? 0.35F * r : -r, a1 = s > 0 ? r : -0.35F * r;
            division.rect(a0, -0.0004F, a1, 0.0004F, z, 0, 0, 0)
                    .rect(-0.0004F, a0, 0.0004F, a1, z, 0, 0, 0);
        }
        BedrockPart body = new BedrockPart().tube(0.04F, z, back, 45, 45, 50);
        BedrockAttachmentModel model = BedrockAttachmentModel.optic(true, ocular(new BedrockPart().ring(0, r, 0, 8, 8, 8), z),
                division, new BedrockPart().ring(r, 0.04F, z, 30, 30, 34), body);
        if (vision != null) {
            model.setScopeLensConfig(new Gson().fromJson("{\"vision_mode\":\"" + vision + "\"}", ScopeLensConfig.class));
        }
        ATTACHMENTS.put(ResourceLocation.fromNamespaceAndPath("tacz", id), new ClientAttachmentIndex(zoom, true, model));
    }

    /** A sight: a window of half size w x h with a frame 0.004 thick, on a base. */
    private static void sight(String id, float w, float h, float z, BedrockPart reticle) {
        float t = 0.004F;
        int[] c = {40, 40, 44};
        BedrockPart body = new BedrockPart().box(-w - t, -h - t, z - 0.005F, -w, h + t, z + 0.005F, c)
                .box(w, -h - t, z - 0.005F, w + t, h + t, z + 0.005F, c)
                .box(-w, h, z - 0.005F, w, h + t, z + 0.005F, c)
                .box(-w, -h - t, z - 0.005F, w, -h, z + 0.005F, c)
                .box(-0.01F, -0.11F, z - 0.01F, 0.01F, -h - t, z + 0.005F, c);
        BedrockAttachmentModel model = BedrockAttachmentModel.optic(false,
                ocular(new BedrockPart().rect(-w, -h, w, h, 0, 0, 0, 0), z), reticle, null, body);
        ATTACHMENTS.put(ResourceLocation.fromNamespaceAndPath("tacz", id), new ClientAttachmentIndex(new float[]{1}, false, model));
    }

    /** An ocular's bone sits at its centre, so its pose is the lens's. */
    private static BedrockPart ocular(BedrockPart part, float z) {
        part.z = z * 16;
        return part;
    }

    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(attachmentId == null ? null : ATTACHMENTS.get(attachmentId));
    }
}

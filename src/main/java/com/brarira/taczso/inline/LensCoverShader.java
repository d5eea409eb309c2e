package com.brarira.taczso.inline;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The two lens cover programs drawn by LensMask.addCover: taczso:lens_cover writes r = 1 where the
 * gun covers the pixel, taczso:lens_cover_keep writes alpha where it is covered now and in last
 * frame's cover (Sampler1). Sampler0 is the depth texture.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LensCoverShader {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Shader packs draw the hand below this depth; without a pack the hand follows a depth clear. */
    private static final float PACK_HAND_DEPTH = 0.56F;

    @Nullable
    private static ShaderInstance cover;
    @Nullable
    private static ShaderInstance keep;
    private static Uniform coverDepth;
    private static Uniform keepDepth;

    private LensCoverShader() {
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        cover = null;
        keep = null;
        register(event, "lens_cover", true);
        register(event, "lens_cover_keep", false);
    }

    private static void register(RegisterShadersEvent event, String name, boolean first) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("taczso", name), DefaultVertexFormat.POSITION), loaded -> {
                Uniform depth = loaded.getUniform("CoverDepth");
                if (depth == null) {
                    LOGGER.error("[TaCZ-SO] The lens cover shader {} lacks CoverDepth; the lens edge follows the aperture alone", name);
                } else if (first) {
                    cover = loaded;
                    coverDepth = depth;
                } else {
                    keep = loaded;
                    keepDepth = depth;
                }
            });
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[TaCZ-SO] The lens cover shader {} failed to load; the lens edge follows the aperture alone", name, e);
        }
    }

    /** The first (cover) or second (keep) program, set for the pack's depth or the main depth; null until loaded. */
    @Nullable
    public static ShaderInstance get(boolean pack, boolean first) {
        ShaderInstance shader = first ? cover : keep;
        if (shader != null) {
            (first ? coverDepth : keepDepth).set(pack ? PACK_HAND_DEPTH : 1.0F);
        }
        return shader;
    }
}

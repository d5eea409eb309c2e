/*
 * Rewrites the shader source that Sodium's ShaderLoader passes to ShaderParser.parseShader, so
 * that LensShaderPatcher's chunk patches are in place before parsing.
 */
package com.brarira.taczso.mixin.embeddium;

import com.llamalad7.mixinextras.sugar.Local;
import com.brarira.taczso.inline.LensShaderPatcher;

import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Patches Sodium's opaque block-layer chunk shaders, picked by resource name, before they are
 * parsed.
 */
@Mixin(value = ShaderLoader.class, remap = false)
public class ShaderLoaderMixin {

    @ModifyArg(
            method = "loadShader",
            at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/shader/ShaderParser;parseShader(Ljava/lang/String;Lme/jellysquid/mods/sodium/client/gl/shader/ShaderConstants;)Ljava/lang/String;"),
            index = 0,
            remap = false)
    private static String taczso$patchChunkShader(String code, @Local(argsOnly = true) ResourceLocation path) {
        // Null inputs, and any location whose m_135827_ is not "sodium", pass through unchanged.
        if (path == null || code == null || !"sodium".equals(path.m_135827_())) return code;
        // This flag is checked on every load, so turning chunk patching off affects every shader
        // loaded afterwards.
        if (!LensShaderPatcher.chunkPatching()) return code;
        String file = path.m_135815_();
        String patched;
        if ("blocks/block_layer_opaque.vsh".equals(file)) {
            patched = LensShaderPatcher.patchVertex(code, path.toString());
        } else if ("blocks/block_layer_opaque.fsh".equals(file) && LensShaderPatcher.wantsFragmentEdge()) {
            patched = LensShaderPatcher.patchFragment(code, path.toString());
        } else {
            // Other shaders, and the fragment shader unless a fragment edge is wanted, stay as they are.
            return code;
        }
        // If the patcher returns null, the unpatched source is used, so parseShader never gets
        // null from this method.
        return patched != null ? patched : code;
    }
}

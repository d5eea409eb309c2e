/*
 * Rewrites the GLSL source that Sodium's shader loader hands to its parser, for the opaque block
 * layer shaders only. The loaded resource name picks the case and LensShaderPatcher does the
 * patching. Every skipped or failed case returns the unchanged source.
 */
package com.brarira.taczso.mixin.sodium;

import com.llamalad7.mixinextras.sugar.Local;
import com.brarira.taczso.inline.LensShaderPatcher;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Patches Sodium's opaque block layer shaders through {@link LensShaderPatcher} before they are
 * parsed.
 */
@Mixin(value = ShaderLoader.class, remap = false)
public class ShaderLoaderMixin {

    // Arg 0 of parseShader is the GLSL source before parsing.
    @ModifyArg(
            method = "loadShader",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gl/shader/ShaderParser;parseShader(Ljava/lang/String;Lnet/caffeinemc/mods/sodium/client/gl/shader/ShaderConstants;)Lnet/caffeinemc/mods/sodium/client/gl/shader/ShaderParser$ParsedShader;"
            ),
            index = 0, remap = false)
    private static String taczso$patchChunkShader(String source, @Local(argsOnly = true) ResourceLocation name) {
        // Only Sodium's own namespace is touched, and nothing is patched while chunk patching is
        // off.
        if (name == null || source == null || !"sodium".equals(name.getNamespace())) {
            return source;
        }
        if (!LensShaderPatcher.chunkPatching()) {
            return source;
        }
        String patched;
        // The vertex shader is patched whenever chunk patching is on, and the fragment shader only
        // when wantsFragmentEdge also holds; any other Sodium shader passes through.
        if ("blocks/block_layer_opaque.vsh".equals(name.getPath())) {
            patched = LensShaderPatcher.patchVertex(source, name.toString());
        } else if ("blocks/block_layer_opaque.fsh".equals(name.getPath())
                && LensShaderPatcher.wantsFragmentEdge()) {
            patched = LensShaderPatcher.patchFragment(source, name.toString());
        } else {
            return source;
        }
        // A null from the patcher falls back to the original source.
        return patched != null ? patched : source;
    }
}

package com.brarira.taczso.mixin.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.taczso.inline.LensShaderPatcher;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * If the patched chunk shader fails to build, turns chunk patching off and builds the unpatched
 * shader instead. If the unpatched shader fails as well, patching is turned back on and the
 * unpatched error is rethrown with the patched one attached.
 */
@Mixin(value = ShaderChunkRenderer.class, remap = false)
public abstract class ShaderChunkRendererMixin {

    @WrapOperation(
            method = "compileProgram",
            at = @At(value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/ShaderChunkRenderer;createShader(Ljava/lang/String;Lnet/caffeinemc/mods/sodium/client/render/chunk/shader/ChunkShaderOptions;)Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram;"),
            remap = false)
    private GlProgram<ChunkShaderInterface> taczso$buildUnpatchedOnFailure(
            ShaderChunkRenderer self, String variant, ChunkShaderOptions options,
            Operation<GlProgram<ChunkShaderInterface>> original) {
        // With patching already off, there is nothing to fall back to, so errors propagate as they
        // are.
        if (!LensShaderPatcher.chunkPatching()) {
            return original.call(self, variant, options);
        }
        try {
            return original.call(self, variant, options);
        } catch (RuntimeException patched) {
            // Patching must be off before the retry, because the shader loader hook only patches
            // while chunkPatching() is true.
            LensShaderPatcher.setChunkPatching(false);
            GlProgram<ChunkShaderInterface> program;
            try {
                program = original.call(self, variant, options);
            } catch (RuntimeException plain) {
                // The unpatched shader fails too, so the failure isn't the patch's doing.
                LensShaderPatcher.setChunkPatching(true);
                // The patched failure is attached as suppressed so both errors appear in one
                // trace.
                plain.addSuppressed(patched);
                throw plain;
            }
            // Patching stays off only when the unpatched build succeeds, because only then is the
            // patch shown to be the cause.
            LensShaderPatcher.chunkPatchFailed(variant, patched);
            return program;
        }
    }
}

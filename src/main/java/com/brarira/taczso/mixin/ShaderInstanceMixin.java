/*
 * Registers each core ShaderInstance with the inline pass once its constructor returns, keyed by
 * its linked program id. The registration records whether its vertex stage was lens-patched and
 * whether an Iris shader pack is in use. close removes the same id again.
 */
package com.brarira.taczso.mixin;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.inline.LensShaderPatcher;
import com.tacz.guns.compat.iris.IrisCompat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers each linked core shader with the inline pass, and forgets it when closed. */
@Mixin(value = ShaderInstance.class, remap = false)
public abstract class ShaderInstanceMixin {
    @Shadow
    @Final
    private int programId;

    @Shadow
    @Final
    private Program vertexProgram;

    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V",
            at = @At("RETURN"), remap = false)
    private void taczso$register(ResourceProvider provider, ResourceLocation location, VertexFormat format,
                                 CallbackInfo ci) {
        // The pack state is read once, at link time, and is stored with the program.
        InlineScopePass.registerProgram(programId, LensShaderPatcher.isVertexPatched(vertexProgram.getName()),
                IrisCompat.isUsingRenderPack());
    }

    @Inject(method = "close", at = @At("HEAD"), remap = false)
    private void taczso$unregister(CallbackInfo ci) {
        // Runs at HEAD, while programId still names the live program.
        InlineScopePass.unregisterProgram(programId);
    }
}

/*
 * Hooks Lambent's light pass so its shader programs and sources pass through LambentCompat.
 * Program creation is bracketed by beginProgram at entry and by linked, with the returned program
 * id, at exit. Each compile call may be cancelled and replaced by a shader that LambentCompat
 * compiles from patched source; on any failure the original compile runs unchanged.
 */
package com.brarira.taczso.mixin.compat.lambent;

import com.brarira.taczso.compat.lambent.LambentCompat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the shaders of Lambent's light passes through {@link LambentCompat}: program linking is
 * reported to it, and each shader source may be patched and compiled by it instead.
 */
@Mixin(targets = "com.brarira.lambent.client.render.LightPass", remap = false)
public abstract class LightPassMixin {

    @Shadow(remap = false)
    @Final
    private static String DEFINES;

    @Inject(method = "program", at = @At("HEAD"), remap = false)
    private static void taczso$beginProgram(Minecraft mc, ResourceLocation vertexId,
            ResourceLocation fragmentId, String[] attributes, CallbackInfoReturnable<Integer> cir) {
        LambentCompat.beginProgram();
    }

    @Inject(method = "program", at = @At("RETURN"), remap = false)
    private static void taczso$linked(Minecraft mc, ResourceLocation vertexId,
            ResourceLocation fragmentId, String[] attributes, CallbackInfoReturnable<Integer> cir) {
        LambentCompat.linked(cir.getReturnValueI());
    }

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taczso$compile(Minecraft mc, ResourceLocation id, int type,
            CallbackInfoReturnable<Integer> cir) {
        String source;
        try (InputStream in = mc.getResourceManager().getResourceOrThrow(id).open()) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // An unreadable resource leaves the call uncancelled, so Lambent compiles the shader
            // itself.
            return;
        }
        // Insert the defines after the first line.
        int line = source.indexOf('\n') + 1;
        // With no newline, indexOf gives -1, so line is 0 and the defines go first; with "#version
        // 150\n" at the start, line is 13 and the defines follow the version directive.
        source = source.substring(0, line) + DEFINES + source.substring(line);

        String patched = LambentCompat.patch(id.getPath(), type, source);
        // A null patch here, or a negative shader id below, leaves the original compile to run.
        if (patched == null) {
            return;
        }

        int shader = LambentCompat.compile(id.toString(), type, patched);
        if (shader >= 0) {
            cir.setReturnValue(shader);
        }
    }
}

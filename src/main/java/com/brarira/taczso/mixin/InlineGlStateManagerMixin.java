/*
 * Hooks three static GlStateManager entry points so that InlineScopePass sees each indexed draw,
 * program switch and framebuffer bind made through the manager. The program and framebuffer hooks
 * only report state at the head of the call. The draw hook may skip the original call entirely.
 */
package com.brarira.taczso.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.brarira.taczso.inline.InlineScopePass;
import org.lwjgl.opengl.GL30;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlStateManager.class, remap = false)
public class InlineGlStateManagerMixin {

    @Inject(method = "_drawElements", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taczso$drawBothViews(int mode, int count, int type, long indices,
                                             CallbackInfo ci) {
        // A true result cancels the manager's own draw, so the original draw call does not run
        // after the pass returns.
        if (InlineScopePass.drawElements(mode, count, type, indices)) {
            ci.cancel();
        }
    }

    @Inject(method = "_glUseProgram", at = @At("HEAD"), remap = false)
    private static void taczso$trackProgram(int program, CallbackInfo ci) {
        InlineScopePass.setCurrentProgram(program);
    }

    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), remap = false)
    private static void taczso$trackFramebuffer(int target, int framebuffer, CallbackInfo ci) {
        // GL_FRAMEBUFFER binds both the read and draw targets, so it changes the draw target too.
        // GL_READ_FRAMEBUFFER binds are not reported.
        if (target == GL30.GL_DRAW_FRAMEBUFFER || target == GL30.GL_FRAMEBUFFER) {
            InlineScopePass.setDrawFramebuffer(framebuffer);
        }
    }
}

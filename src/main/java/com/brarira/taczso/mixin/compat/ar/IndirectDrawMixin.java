/*
 * Redirects Accelerated Rendering's indirect draw so the commands at the given buffer offset are
 * issued for the normal view. When beginChunkDraw allows it, they are issued again with the scope
 * view bound.
 */
package com.brarira.taczso.mixin.compat.ar;

import com.brarira.taczso.inline.InlineScopePass;

import org.lwjgl.opengl.GL40;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.indirect.IndirectDrawContextPool$DrawContext", remap = false)
public abstract class IndirectDrawMixin {

    @Redirect(method = "drawElements", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL46;glDrawElementsIndirect(IIJ)V"), remap = false)
    private void taczso$drawBothViews(int mode, int type, long indirect) {
        InlineScopePass.syncCurrentProgram();
        boolean both = InlineScopePass.beginChunkDraw();
        // This draw always runs, whatever beginChunkDraw returned.
        GL40.glDrawElementsIndirect(mode, type, indirect);
        if (!both) {
            return;
        }
        InlineScopePass.bindScopeView();
        try {
            // The same indirect offset is reused, so both views read identical draw commands.
            GL40.glDrawElementsIndirect(mode, type, indirect);
        } finally {
            // The normal view is rebound in finally, even when the repeated draw throws.
            InlineScopePass.bindNormalView();
        }
    }
}

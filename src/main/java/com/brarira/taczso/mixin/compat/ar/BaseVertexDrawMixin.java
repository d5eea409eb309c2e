/*
 * Redirects Accelerated Rendering's base-vertex draw so one draw can be issued twice: once for the
 * normal view, then again with the scope view bound. The normal view is rebound afterwards.
 */
package com.brarira.taczso.mixin.compat.ar;

import com.brarira.taczso.inline.InlineScopePass;

import org.lwjgl.opengl.GL32;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.basevertex.BaseVertexDrawContextPool$DrawContext", remap = false)
public abstract class BaseVertexDrawMixin {

    @Redirect(method = "drawElements", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL46;glDrawElementsBaseVertex(IIIJI)V"), remap = false)
    private void taczso$drawBothViews(int mode, int count, int type, long indices, int basevertex) {
        // The current program is synced before beginChunkDraw decides whether the second view is
        // drawn.
        InlineScopePass.syncCurrentProgram();
        boolean both = InlineScopePass.beginChunkDraw();
        // The first draw always runs; only a true result adds the second one.
        GL32.glDrawElementsBaseVertex(mode, count, type, indices, basevertex);
        if (!both) {
            return;
        }
        InlineScopePass.bindScopeView();
        try {
            GL32.glDrawElementsBaseVertex(mode, count, type, indices, basevertex);
        } finally {
            // Placed in finally so the normal view is restored even if the second draw throws.
            InlineScopePass.bindNormalView();
        }
    }
}

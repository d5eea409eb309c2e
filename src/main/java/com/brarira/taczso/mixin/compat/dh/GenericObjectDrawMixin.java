/*
 * Redirects both Distant Horizons generic-object draws (instanced and direct box groups) so each
 * can be repeated with InlineScopePass's scope view bound. beginOwnTargetDraw decides whether the
 * repeat happens, given DhCompat's drawsBothViews flag. The normal view is rebound after each
 * repeat.
 */
package com.brarira.taczso.mixin.compat.dh;

import com.brarira.taczso.compat.dh.DhCompat;
import com.brarira.taczso.inline.InlineScopePass;
import com.seibel.distanthorizons.lwjgl.ILWJGLService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.seibel.distanthorizons.common.render.openGl.generic.GlGenericObjectRenderer", remap = false)
public abstract class GenericObjectDrawMixin {

    @Redirect(method = "renderBoxGroupInstanced", at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/lwjgl/ILWJGLService;glDrawElementsInstanced(IIIII)V"), remap = false)
    private void taczso$drawInstancedBothViews(ILWJGLService gl, int mode, int indexCount, int type, int indices, int instanceCount) {
        // A false result leaves only the single original instanced draw.
        boolean both = InlineScopePass.beginOwnTargetDraw(DhCompat.drawsBothViews());
        gl.glDrawElementsInstanced(mode, indexCount, type, indices, instanceCount);
        if (!both) {
            return;
        }
        InlineScopePass.bindScopeView();
        try {
            // The same index offset and instance count are used, so the scope view gets the
            // identical set of boxes.
            gl.glDrawElementsInstanced(mode, indexCount, type, indices, instanceCount);
        } finally {
            // Placed in finally so the normal view is rebound even if the repeated draw throws.
            InlineScopePass.bindNormalView();
        }
    }

    @Redirect(method = "renderBoxGroupDirect", at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/lwjgl/ILWJGLService;glDrawElements(IIII)V"), remap = false)
    private void taczso$drawDirectBothViews(ILWJGLService gl, int mode, int indexCount, int type, int indices) {
        // Same decision as the instanced path; a false result leaves one direct draw.
        boolean both = InlineScopePass.beginOwnTargetDraw(DhCompat.drawsBothViews());
        gl.glDrawElements(mode, indexCount, type, indices);
        if (!both) {
            return;
        }
        InlineScopePass.bindScopeView();
        try {
            // This repeats the direct draw with identical arguments while the scope view is bound.
            gl.glDrawElements(mode, indexCount, type, indices);
        } finally {
            InlineScopePass.bindNormalView();
        }
    }
}

/*
 * Wraps Flywheel's indirect multi-draw so that, when InlineScopePass.beginChunkDraw says so at the
 * start, the same call runs a second time with the scope view bound, and then the normal view is
 * bound again. Two static flags carry that decision from the HEAD hook to the RETURN hook and stop
 * the repeated call from repeating itself.
 */
package com.brarira.taczso.mixin.compat.flywheel;

import com.brarira.taczso.inline.InlineScopePass;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Repeats Flywheel's indirect draw once more with the scope view bound. */
@Mixin(value = GlCompat.class, remap = false)
public abstract class GlCompatMixin {
    /**
     * Set only while the second draw runs; the nested call passes through both hooks, which return
     * at once.
     */
    @Unique
    private static boolean taczso$repeating;

    @Unique
    private static boolean taczso$active;

    @Inject(method = "safeMultiDrawElementsIndirect", at = @At("HEAD"), remap = false)
    private static void taczso$prepareViews(GlProgram program, int mode, int type,
            int start, int end, long stride, CallbackInfo ci) {
        if (taczso$repeating) return;
        // Decided once per outer draw and used at most once, by the RETURN hook.
        taczso$active = InlineScopePass.beginChunkDraw();
    }

    @Inject(method = "safeMultiDrawElementsIndirect", at = @At("RETURN"), remap = false)
    private static void taczso$drawScopeView(GlProgram program, int mode, int type,
            int start, int end, long stride, CallbackInfo ci) {
        if (taczso$repeating || !taczso$active) return;
        taczso$active = false;
        taczso$repeating = true;
        InlineScopePass.bindScopeView();
        // The finally block binds the normal view and clears the flag even if the repeat throws,
        // so later draws are neither left in the scope view nor skipped for good.
        try {
            GlCompat.safeMultiDrawElementsIndirect(program, mode, type, start, end, stride);
        } finally {
            InlineScopePass.bindNormalView();
            taczso$repeating = false;
        }
    }
}

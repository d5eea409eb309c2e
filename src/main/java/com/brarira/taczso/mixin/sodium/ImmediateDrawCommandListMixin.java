/*
 * Repeats Sodium's immediate multi-draw once more with the in-scope batch. At the head of each
 * draw, InlineScopePass.beginChunkDraw decides whether a repeat is wanted. After the normal draw
 * returns, the matching in-scope batch from ScopeSectionCuller is drawn with the scope view bound,
 * and the normal view is then rebound. A static flag keeps the nested draw call from triggering
 * the hooks again.
 */
package com.brarira.taczso.mixin.sodium;

import com.brarira.taczso.compat.sodium.ScopeSectionCuller;
import com.brarira.taczso.inline.InlineScopePass;

import net.caffeinemc.mods.sodium.client.gl.device.DrawCommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlIndexType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repeats Sodium's multi-draw with the in-scope batch while the scope view is
 * bound, then restores the normal view.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.device.GLRenderDevice$ImmediateDrawCommandList",
        remap = false)
public abstract class ImmediateDrawCommandListMixin {

    /**
     * Static, so the guard holds across every instance while the nested draw runs, since that
     * nested call re-enters both injections.
     */
    @Unique private static boolean taczso$repeating;
    /**
     * Per instance, this carries the beginChunkDraw decision from the head of a draw to its
     * return.
     */
    @Unique private boolean taczso$active;

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("HEAD"), remap = false)
    private void taczso$prepareViews(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        // During the nested draw, beginChunkDraw is not called again, so the outer decision is not
        // overwritten.
        if (taczso$repeating) return;
        taczso$active = InlineScopePass.beginChunkDraw();
    }

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("RETURN"), remap = false)
    private void taczso$drawScopeView(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (taczso$repeating || !taczso$active) return;
        // Cleared before any early return, so a later draw cannot reuse this decision.
        taczso$active = false;

        MultiDrawBatch scopeBatch = ScopeSectionCuller.scopeBatchFor(batch);
        // An empty in-scope batch skips the view switch and the second draw entirely.
        if (scopeBatch.isEmpty()) return;

        // Set before the nested call, so both injections return at once for that call.
        taczso$repeating = true;
        InlineScopePass.bindScopeView();
        try {
            ((DrawCommandList) (Object) this)
                    .multiDrawElementsBaseVertex(scopeBatch, indexType);
        } finally {
            // In finally, the normal view and the guard are restored even if the nested draw
            // throws; otherwise later draws would be skipped or drawn in the scope view.
            InlineScopePass.bindNormalView();
            taczso$repeating = false;
        }
    }
}

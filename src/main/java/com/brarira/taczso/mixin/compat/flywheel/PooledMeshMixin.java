/*
 * Repeats every Flywheel pooled mesh draw a second time with the scope view bound, but only when
 * InlineScopePass.beginChunkDraw returns true at the start of that draw. The two flags are static,
 * so one state is shared by all meshes. Draws are expected to happen one after another, HEAD then
 * RETURN, with no other mesh drawing in between.
 */
package com.brarira.taczso.mixin.compat.flywheel;

import com.brarira.taczso.inline.InlineScopePass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Repeats each Flywheel pooled mesh draw once more with the scope view bound. */
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.MeshPool$PooledMesh",
        remap = false)
public abstract class PooledMeshMixin {

    @Unique
    private static boolean taczso$repeating;

    @Unique
    private static boolean taczso$active;

    /**
     * Shadowed so the repeat can call the mesh's own draw. That nested call enters both hooks
     * again, and they return early while taczso$repeating is set.
     */
    @Shadow
    public abstract void draw(int instanceCount);

    @Inject(method = "draw", at = @At("HEAD"), remap = false)
    private void taczso$prepareViews(int instanceCount, CallbackInfo ci) {
        if (taczso$repeating) return;
        taczso$active = InlineScopePass.beginChunkDraw();
    }

    @Inject(method = "draw", at = @At("RETURN"), remap = false)
    private void taczso$drawScopeView(int instanceCount, CallbackInfo ci) {
        if (taczso$repeating || !taczso$active) return;
        taczso$active = false;
        taczso$repeating = true;
        InlineScopePass.bindScopeView();
        try {
            // The same instance count is passed, so the scope view gets exactly the instances the
            // first draw produced.
            draw(instanceCount);
        } finally {
            InlineScopePass.bindNormalView();
            taczso$repeating = false;
        }
    }
}

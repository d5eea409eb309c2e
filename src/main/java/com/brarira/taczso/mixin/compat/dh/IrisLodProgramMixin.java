/*
 * Registers the GL program id of each Iris LOD and generic render program with InlineScopePass
 * once its constructor returns. The id is unregistered when the program is freed.
 */
package com.brarira.taczso.mixin.compat.dh;

import com.brarira.taczso.inline.InlineScopePass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.irisshaders.iris.compat.dh.IrisLodRenderProgram", "net.irisshaders.iris.compat.dh.IrisGenericRenderProgram"}, remap = false)
public abstract class IrisLodProgramMixin {

    @Shadow(remap = false)
    @Final
    private int id;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void taczso$register(CallbackInfo ci) {
        // ensureReady runs first on every construction, so registerProgram is never reached before
        // it.
        InlineScopePass.ensureReady();
        // Both flags are passed as true for both targeted program classes.
        InlineScopePass.registerProgram(this.id, true, true);
    }

    @Inject(method = "free", at = @At("HEAD"), remap = false)
    private void taczso$unregister(CallbackInfo ci) {
        // Runs at HEAD, so the pass drops the id before the program's own free logic runs.
        InlineScopePass.unregisterProgram(this.id);
    }
}

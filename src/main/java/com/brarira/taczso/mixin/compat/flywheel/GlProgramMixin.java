/*
 * Removes a Flywheel program's handle from InlineScopePass at the start of deleteInternal, the
 * counterpart of the registration done when ProgramLinker links the program.
 */
package com.brarira.taczso.mixin.compat.flywheel;

import com.brarira.taczso.inline.InlineScopePass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.engine_room.flywheel.backend.gl.shader.GlProgram", remap = false)
public abstract class GlProgramMixin {
    @Inject(method = "deleteInternal", at = @At("HEAD"), remap = false)
    private void taczso$unregister(int handle, CallbackInfo ci) {
        InlineScopePass.unregisterProgram(handle);
    }
}

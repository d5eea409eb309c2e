/*
 * After Flywheel links a program, this makes sure InlineScopePass is ready and then registers the
 * new program's handle with fixed flag arguments; GlProgramMixin removes the same handle when the
 * program is deleted.
 */
package com.brarira.taczso.mixin.compat.flywheel;

import com.brarira.taczso.inline.InlineScopePass;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.engine_room.flywheel.backend.compile.core.ProgramLinker",
        remap = false)
public abstract class ProgramLinkerMixin {
    @Inject(method = "link", at = @At("RETURN"), remap = false)
    private void taczso$register(CallbackInfoReturnable<GlProgram> cir) {
        GlProgram program = cir.getReturnValue();
        // A null result from link has no handle, so nothing is registered.
        if (program == null) return;
        InlineScopePass.ensureReady();
        InlineScopePass.registerProgram(program.handle(), true, false);
    }
}

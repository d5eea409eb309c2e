/*
 * Wraps the IrisRenderingPipeline constructor call inside createPipeline. The patch marker is
 * reset first, so irisPatchedSinceReset reflects only this build. A failure with nothing patched
 * is rethrown unchanged. After patching, it disables Iris patching, passes the exception and pack
 * name, and builds once more, letting any second failure propagate. With require = 0, loading
 * continues if the call is not found.
 */
package com.brarira.taczso.mixin.iris;

import com.brarira.taczso.inline.LensShaderPatcher;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Builds the Iris pipeline patched; if that fails after any Iris program was patched, disables
 * Iris patching and builds once more.
 */
@Mixin(value = Iris.class, remap = false)
public class PipelineFallbackMixin {

    @Redirect(
            method = "createPipeline",
            at = @At(value = "NEW",
                    target = "net/irisshaders/iris/pipeline/IrisRenderingPipeline"),
            remap = false, require = 0)
    private static IrisRenderingPipeline taczso$build(ProgramSet programSet) {
        LensShaderPatcher.resetIrisPatched();
        try {
            return new IrisRenderingPipeline(programSet);
        } catch (RuntimeException e) {
            if (!LensShaderPatcher.irisPatchedSinceReset()) throw e;
            LensShaderPatcher.disableIrisPatching(e, Iris.getCurrentPackName());
            return new IrisRenderingPipeline(programSet);
        }
    }
}

/*
 * Routes each shader built by Distant Horizons' three-argument GlShaderProgram constructor through
 * DhCompat.patch. It falls back to the unpatched source when patch returns null or when compiling
 * the patched source throws. A static field carries the path of the loaded file from the loadFile
 * redirect to the GlShader construction redirect. Link, bind, unbind and free events are then
 * reported to DhCompat by program id.
 */
package com.brarira.taczso.mixin.compat.dh;

import com.brarira.taczso.compat.dh.DhCompat;
import com.brarira.taczso.inline.LensShaderPatcher;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlShaderProgram.class, remap = false)
public abstract class ShaderProgramMixin {

    @Shadow(remap = false)
    @Final
    public int id;

    @Unique
    private static String taczso$path = "";

    @Redirect(method = "<init>(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V", at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/common/render/openGl/glObject/shader/GlShader;loadFile(Ljava/lang/String;Z)Ljava/lang/String;"), remap = false)
    private String taczso$notePath(String path, boolean useMCDirectory) {
        // The path is stored before loading, so the compile redirect can pass it to patch and to
        // the failure report.
        taczso$path = path;
        return GlShader.loadFile(path, useMCDirectory);
    }

    @Redirect(method = "<init>(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V", at = @At(value = "NEW", target = "com/seibel/distanthorizons/common/render/openGl/glObject/shader/GlShader"), remap = false)
    private GlShader taczso$compile(int type, String source) {
        String path = taczso$path;
        // A null result means no patch applies, and the original source is compiled below.
        var patched = DhCompat.patch(type, path, source);
        if (patched != null) {
            try {
                GlShader shader = new GlShader(type, patched);
                // compiled is reported only after the patched GlShader was built without throwing.
                DhCompat.compiled(type);
                return shader;
            } catch (RuntimeException error) {
                // A failed patched compile is reported with the source path, then execution falls
                // through to compile the unpatched source, so the program still gets a shader.
                LensShaderPatcher.patchFailed("Distant Horizons", path, error.getMessage());
            }
        }
        // Reached when patch returned null or the patched shader threw a RuntimeException.
        return new GlShader(type, source);
    }

    @Inject(method = "<init>(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V", at = @At("RETURN"), remap = false)
    private void taczso$register(String vertexPath, String fragmentPath, String[] attributeNames, CallbackInfo ci) {
        // Reported at constructor return, after both shaders are built and the id is assigned.
        DhCompat.linked(this.id);
    }

    @Inject(method = "bind", at = @At("RETURN"), remap = false)
    private void taczso$bind(CallbackInfo ci) {
        DhCompat.bound(this.id);
    }

    @Inject(method = "unbind", at = @At("RETURN"), remap = false)
    private void taczso$unbind(CallbackInfo ci) {
        // Unbinding is reported as program 0.
        DhCompat.bound(0);
    }

    @Inject(method = "free", at = @At("HEAD"), remap = false)
    private void taczso$free(CallbackInfo ci) {
        // Runs at HEAD, so DhCompat is told of the id before the program's own free logic runs.
        DhCompat.freed(this.id);
    }
}

package com.brarira.taczso.mixin.compat.flywheel;

import com.brarira.taczso.inline.LensShaderPatcher;

import dev.engine_room.flywheel.backend.gl.GlCompat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Patches Flywheel's shader sources before compilation: the depth pyramid compute shader, and the
 * vertex and fragment stages of programs that contain {@code _flw_main}. If a patched source fails
 * to compile, the original source is compiled instead.
 */
@Mixin(targets = "dev.engine_room.flywheel.backend.compile.core.Compilation",
        remap = false)
public abstract class CompilationMixin {

    /** Pre-patch source of the current redirect; restored only if our patch fails to compile. */
    @Unique
    private static String taczso$original;

    /**
     * Returns the patched source, or null to submit the original unchanged. Compute shaders are
     * always passed to the depth pyramid patch. Other stages are patched only if they contain
     * "_flw_main(".
     */
    @Unique
    private static String taczso$patch(int shader, String source) {
        // The stage is read back from the GL shader object, so it must already have been created
        // with its type.
        int type = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE);
        if (type == GL43.GL_COMPUTE_SHADER) {
            return LensShaderPatcher.patchFlywheelDepthPyramid(source);
        }
        // Comes after the compute check so the depth pyramid shader is patched without the
        // "_flw_main(" marker.
        if (!source.contains("_flw_main(")) {
            return null;
        }
        if (type == GL20.GL_VERTEX_SHADER) {
            return LensShaderPatcher.patchRedrawVertex(source, "flywheel");
        }
        // Fragment stages without this opt-in, and any other stage, return null and keep the
        // original.
        if (type == GL20.GL_FRAGMENT_SHADER && LensShaderPatcher.wantsFragmentEdge()) {
            return LensShaderPatcher.patchFragment(source, "flywheel");
        }
        return null;
    }

    @Redirect(method = "compile",
            at = @At(value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/backend/gl/GlCompat;"
                            + "safeShaderSource(ILjava/lang/CharSequence;)V"),
            remap = false)
    private void taczso$patchSource(int shader, CharSequence source) {
        // Cleared first so a skipped or failed patch leaves nothing for the fallback to resubmit.
        taczso$original = null;
        String original = source.toString();
        String patched = null;
        try {
            patched = taczso$patch(shader, original);
        } catch (RuntimeException e) {
            LensShaderPatcher.patchFailed("Flywheel", "shader", e.toString());
        }
        // Set only when source was changed, so the fallback never recompiles a shader it did not
        // alter.
        if (patched != null) taczso$original = original;
        GlCompat.safeShaderSource(shader, patched != null ? patched : original);
    }

    @Redirect(method = "compile",
            at = @At(value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/backend/compile/core/Compilation;"
                            + "compiledSuccessfully(I)Z"),
            remap = false)
    private boolean taczso$fallBack(int shader) {
        boolean compiled = GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE;
        // Always clear: a stale value from an early-returning case must never survive into the
        // next compile, or its original source would be resubmitted.
        String original = taczso$original;
        taczso$original = null;
        if (!compiled && original != null) {
            // Never let a patcher bug erase a working program.
            LensShaderPatcher.patchFailed("Flywheel", "shader",
                    GL20.glGetShaderInfoLog(shader));
            GlCompat.safeShaderSource(shader, original);
            GL20.glCompileShader(shader);
            // This status replaces Flywheel's own check, so if the original also fails Flywheel
            // still sees the failure.
            return GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE;
        }
        return compiled;
    }
}

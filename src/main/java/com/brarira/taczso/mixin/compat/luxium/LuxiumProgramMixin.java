/*
 * Hooks Program.compileShaderInternal for the stages LuxiumCompat.handles. It reads the whole
 * source, asks LuxiumCompat for a patched version and compiles that. If the compile throws
 * IOException, the failure is reported and the original source is compiled instead. Returning
 * without setting a value lets the normal compile run, which is what happens for every stage this
 * hook doesn't handle.
 */
package com.brarira.taczso.mixin.compat.luxium;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;
import com.brarira.taczso.compat.luxium.LuxiumCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Compiles Luxium's shader stages ({@code luxium:*}) with {@link LuxiumCompat}'s patches; a patched stage the
 * driver rejects is reported and compiled again from its original source. Their ShaderInstances are registered
 * with the inline pass like vanilla's.
 */
@Mixin(value = Program.class, remap = false)
public abstract class LuxiumProgramMixin {
    /** Set while this hook compiles, so its own compile calls pass straight through. */
    @Unique
    private static final ThreadLocal<Boolean> taczso$luxiumCompiling = ThreadLocal.withInitial(() -> false);

    /**
     * A shadow stub: calls bind to the real method, so this body does not run.
     */
    @Shadow
    protected static int compileShaderInternal(Program.Type type, String name, InputStream stream, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        throw new AssertionError();
    }

    @Inject(method = "compileShaderInternal", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taczso$compileLuxium(Program.Type type, String name, InputStream stream, String sourceName,
                                             GlslPreprocessor preprocessor, CallbackInfoReturnable<Integer> cir)
            throws IOException {
        // The nested compile calls below re-enter this injector at HEAD. The per-thread flag makes
        // them pass straight through instead of patching again.
        if (taczso$luxiumCompiling.get() || !LuxiumCompat.handles(name)) {
            return;
        }
        // This consumes the incoming stream, so each path below compiles from a string rather than
        // from that stream.
        String source = IOUtils.toString(stream, StandardCharsets.UTF_8);
        // A null result means no patch, and the original source is compiled below.
        String patched = LuxiumCompat.patch(name, type, source);
        taczso$luxiumCompiling.set(true);
        try {
            if (patched != null) {
                try {
                    cir.setReturnValue(compileShaderInternal(type, name, taczso$luxiumStream(patched), sourceName, preprocessor));
                    // Returning here skips the fallback compile.
                    return;
                } catch (IOException e) {
                    // Only IOException falls back. Any other exception propagates after the flag
                    // is reset.
                    LuxiumCompat.compileFailed(name, e.getMessage());
                }
            }
            cir.setReturnValue(compileShaderInternal(type, name, taczso$luxiumStream(source), sourceName, preprocessor));
        } finally {
            // The reset sits in finally so a throwing compile can't leave the guard set, which
            // would make later compiles on this thread skip the patch.
            taczso$luxiumCompiling.set(false);
        }
    }

    @Unique
    private static InputStream taczso$luxiumStream(String source) {
        return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
    }
}

package com.brarira.taczso.mixin;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;
import com.brarira.taczso.inline.LensShaderPatcher;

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
 * Compiles Minecraft's own shader stages with the INLINE patches: the vertex stage always, the
 * fragment stage when the lens edge is wanted; a patched stage the driver rejects is compiled again
 * from its original source.
 */
@Mixin(value = Program.class, remap = false)
public abstract class ProgramMixin {
    /** Set while this hook compiles, so its own compile calls pass straight through. */
    @Unique
    private static final ThreadLocal<Boolean> taczso$compiling = ThreadLocal.withInitial(() -> false);

    @Shadow
    protected static int compileShaderInternal(Program.Type type, String name, InputStream stream, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        throw new AssertionError();
    }

    @Inject(method = "compileShaderInternal", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taczso$compilePatched(Program.Type type, String name, InputStream stream, String sourceName,
                                              GlslPreprocessor preprocessor, CallbackInfoReturnable<Integer> cir)
            throws IOException {
        // Other mods' programs carry their namespace; only vanilla's are patched here.
        if (taczso$compiling.get() || name.indexOf(':') >= 0 && !name.startsWith("minecraft:")) {
            return;
        }
        String source = IOUtils.toString(stream, StandardCharsets.UTF_8);
        String patched = type == Program.Type.VERTEX ? LensShaderPatcher.patchVertex(source, name)
                : LensShaderPatcher.wantsFragmentEdge() ? LensShaderPatcher.patchFragment(source, name) : null;
        taczso$compiling.set(true);
        try {
            if (patched != null) {
                try {
                    cir.setReturnValue(compileShaderInternal(type, name, taczso$stream(patched), sourceName, preprocessor));
                    return;
                } catch (IOException e) {
                    LensShaderPatcher.patchFailed(type, name, e);
                }
            }
            cir.setReturnValue(compileShaderInternal(type, name, taczso$stream(source), sourceName, preprocessor));
        } finally {
            taczso$compiling.set(false);
        }
    }

    @Unique
    private static InputStream taczso$stream(String source) {
        return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
    }
}

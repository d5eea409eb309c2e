/*
 * Post-processes the stage sources Iris returns when it transforms shader pack programs, handing
 * them to LensShaderPatcher and swapping in the patched map. Vanilla, Sodium and Distant Horizons
 * programs go through the shared taczso$patch, which patches vertex, geometry and fragment
 * together. Composite passes only get their fragment stage patched. Whenever the source map is
 * null or the patcher returns null, Iris's own result is left in place.
 */
package com.brarira.taczso.mixin.iris;

import com.brarira.taczso.inline.LensShaderPatcher;

import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the programs Iris transforms for the active shader pack through {@link LensShaderPatcher}.
 */
@Mixin(value = TransformPatcher.class, remap = false)
public class TransformPatcherMixin {

    /** Vanilla and Sodium programs. */
    @Inject(method = {"patchVanilla", "patchSodium"}, at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczso$patchInline(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        // Vanilla and Sodium programs pass byInstance as true; Distant Horizons programs pass
        // false below.
        taczso$patch(cir, /*byInstance*/ true);
    }

    /** Distant Horizons terrain and generic programs. Optional: {@code require = 0}, so a missing
     *  target does not fail mixin application. */
    @Inject(method = {"patchDHTerrain", "patchDHGeneric"}, at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void taczso$patchLods(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        taczso$patch(cir, /*byInstance*/ false);
    }

    /** The pack's composite passes; only the fragment stage is patched. */
    @Inject(method = "patchComposite", at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczso$patchComposite(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) {
            return;
        }
        String patched = LensShaderPatcher.patchIrisComposite(sources.get(PatchShaderType.FRAGMENT), "shader pack pass");
        if (patched == null) {
            return;
        }
        // The result goes into a fresh EnumMap holding every original stage with only the fragment
        // replaced, and that map is returned instead of Iris's.
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        copy.put(PatchShaderType.FRAGMENT, patched);
        cir.setReturnValue(copy);
    }

    @Unique
    private static void taczso$patch(CallbackInfoReturnable<Map<PatchShaderType, String>> cir, boolean byInstance) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) {
            return;
        }
        // Tessellation counts as present when either tessellation stage has source; those stages
        // themselves are not passed to the patcher.
        boolean tessellation = sources.get(PatchShaderType.TESS_CONTROL) != null
                || sources.get(PatchShaderType.TESS_EVAL) != null;
        String[] patched = LensShaderPatcher.patchIrisProgram(
                sources.get(PatchShaderType.VERTEX),
                sources.get(PatchShaderType.GEOMETRY),
                sources.get(PatchShaderType.FRAGMENT),
                tessellation, "shader pack program", byInstance);
        if (patched == null) {
            return;
        }
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        // The patcher's array holds vertex, geometry and fragment at indices 0, 1 and 2; vertex
        // and fragment are always written back.
        copy.put(PatchShaderType.VERTEX, patched[0]);
        // A null geometry result keeps whatever geometry entry the original map had, including
        // none.
        if (patched[1] != null) {
            copy.put(PatchShaderType.GEOMETRY, patched[1]);
        }
        copy.put(PatchShaderType.FRAGMENT, patched[2]);
        cir.setReturnValue(copy);
    }
}

/*
 * Hooks Iris's TransformPatcher so that each patch method's returned map of shader sources by
 * stage goes through LensShaderPatcher and is swapped for a patched copy. Composite passes get
 * only their fragment stage rewritten. Vanilla, Sodium and the two DH methods share one helper
 * that patches vertex, geometry and fragment together, differing only in the byInstance flag. A
 * null map or a null patcher result leaves the original return value in place.
 */
package com.brarira.taczso.mixin.oculus.newly;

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

@Mixin(value = TransformPatcher.class, remap = false)
public class TransformPatcherMixin {

    @Inject(method = "patchComposite", at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczso$patchComposite(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) return;
        String patched = LensShaderPatcher.patchIrisComposite(
                sources.get(PatchShaderType.FRAGMENT), "shader pack pass");
        // A null result means no change, so Iris keeps its own map.
        if (patched == null) return;
        // The replacement is a new EnumMap filled from the original, so every stage not
        // overwritten below keeps its source.
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        copy.put(PatchShaderType.FRAGMENT, patched);
        cir.setReturnValue(copy);
    }

    @Inject(method = {"patchVanilla", "patchSodium"}, at = @At("RETURN"),
            cancellable = true, remap = false)
    private static void taczso$patchInline(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        taczso$patch(cir, true);
    }

    /**
     * With require = 0, injection does not fail when neither DH method exists in the loaded Iris.
     */
    @Inject(method = {"patchDHTerrain", "patchDHGeneric"}, at = @At("RETURN"),
            cancellable = true, remap = false, require = 0)
    private static void taczso$patchLods(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        taczso$patch(cir, false);
    }

    @Unique
    private static void taczso$patch(CallbackInfoReturnable<Map<PatchShaderType, String>> cir, boolean byInstance) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) return;
        // The flag is true if either tessellation stage has source; those stages are passed
        // through unchanged.
        boolean tessellation = sources.get(PatchShaderType.TESS_CONTROL) != null
                || sources.get(PatchShaderType.TESS_EVAL) != null;
        String[] patched = LensShaderPatcher.patchIrisProgram(
                sources.get(PatchShaderType.VERTEX),
                sources.get(PatchShaderType.GEOMETRY),
                sources.get(PatchShaderType.FRAGMENT),
                tessellation, "shader pack program", byInstance);
        if (patched == null) return;
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        copy.put(PatchShaderType.VERTEX, patched[0]);
        // Geometry is overwritten only when the patcher returns one, so a missing geometry stage
        // is not added as null.
        if (patched[1] != null) {
            copy.put(PatchShaderType.GEOMETRY, patched[1]);
        }
        copy.put(PatchShaderType.FRAGMENT, patched[2]);
        cir.setReturnValue(copy);
    }
}

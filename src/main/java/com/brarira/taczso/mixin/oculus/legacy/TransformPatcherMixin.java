/*
 * Runs after Oculus builds its per-stage source maps. Composite passes get only their fragment
 * stage patched, while vanilla and Sodium programs get their vertex, geometry and fragment stages
 * patched together.
 */
package com.brarira.taczso.mixin.oculus.legacy;

import com.brarira.taczso.inline.LensShaderPatcher;

import java.util.EnumMap;
import java.util.Map;

import net.coderbot.iris.pipeline.transform.PatchShaderType;
import net.coderbot.iris.pipeline.transform.TransformPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the lens patches to the sources Oculus's transform patcher returns for composite passes
 * and for vanilla and Sodium programs, replacing the result with a patched copy.
 */
@Mixin(value = TransformPatcher.class, remap = false)
public class TransformPatcherMixin {

    @Inject(method = "patchComposite", at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczso$patchComposite(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        // A null map from Oculus is returned as it is.
        if (sources == null) return;
        String fragment = LensShaderPatcher.patchIrisComposite(sources.get(PatchShaderType.FRAGMENT), "shader pack pass");
        if (fragment == null) return;
        // Copying into a new EnumMap avoids writing into the map Oculus returned and keeps every
        // stage that isn't patched here.
        Map<PatchShaderType, String> patched = new EnumMap<>(PatchShaderType.class);
        patched.putAll(sources);
        patched.put(PatchShaderType.FRAGMENT, fragment);
        cir.setReturnValue(patched);
    }

    /**
     * One handler serves both methods because each returns the same stage-keyed map.
     */
    @Inject(method = {"patchVanilla", "patchSodium"}, at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczso$patchInline(CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) return;
        String[] stages = LensShaderPatcher.patchIrisProgram(
                sources.get(PatchShaderType.VERTEX),
                sources.get(PatchShaderType.GEOMETRY),
                sources.get(PatchShaderType.FRAGMENT),
                false, "shader pack program", true);
        // The returned array holds the vertex, geometry and fragment stages at 0, 1 and 2,
        // matching the order passed in. A null array replaces nothing.
        if (stages == null) return;
        Map<PatchShaderType, String> patched = new EnumMap<>(PatchShaderType.class);
        patched.putAll(sources);
        patched.put(PatchShaderType.VERTEX, stages[0]);
        // A null geometry result keeps the copied geometry entry, if there is one, while vertex
        // and fragment are always overwritten.
        if (stages[1] != null) patched.put(PatchShaderType.GEOMETRY, stages[1]);
        patched.put(PatchShaderType.FRAGMENT, stages[2]);
        cir.setReturnValue(patched);
    }
}

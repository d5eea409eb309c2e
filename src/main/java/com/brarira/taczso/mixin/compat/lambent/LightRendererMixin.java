/*
 * Wraps Lambent's afterLevel light rendering so LambentCompat.beginLights runs at its entry and
 * endLights at its return.
 */
package com.brarira.taczso.mixin.compat.lambent;

import com.brarira.taczso.compat.lambent.LambentCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets Lambent's {@code afterLevel} light rendering with {@link LambentCompat}'s begin and end
 * hooks.
 */
@Mixin(targets = "com.brarira.lambent.client.render.LightRenderer", remap = false)
public abstract class LightRendererMixin {

    @Inject(method = "afterLevel", at = @At("HEAD"), remap = false)
    private static void taczso$beginLights(CallbackInfo ci) {
        LambentCompat.beginLights();
    }

    /**
     * A RETURN injection does not run when afterLevel exits by throwing, so endLights is then
     * skipped after beginLights.
     */
    @Inject(method = "afterLevel", at = @At("RETURN"), remap = false)
    private static void taczso$endLights(CallbackInfo ci) {
        LambentCompat.endLights();
    }
}

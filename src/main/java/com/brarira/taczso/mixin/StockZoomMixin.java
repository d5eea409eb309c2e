package com.brarira.taczso.mixin;

import com.brarira.taczso.PipScope;
import com.brarira.taczso.PipScopeMode;
import com.brarira.taczso.config.PipSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.tacz.guns.client.event.CameraSetupEvent;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * TaCZ's whole-screen zoom: off while the mod shows a magnified scope in its lens, otherwise held to
 * the server's maximum magnification like the lens itself.
 */
@Mixin(value = CameraSetupEvent.class, remap = false)
public abstract class StockZoomMixin {

    @WrapOperation(method = "applyScopeMagnification", at = @At(value = "INVOKE",
            target = "Lcom/tacz/guns/util/math/MathUtil;magnificationToFov(DD)D"), remap = false)
    private static double taczso$holdZoom(double magnification, double fov, Operation<Double> original,
                                          @Local ClientAttachmentIndex index) {
        if (PipScope.mode() != PipScopeMode.OFF && index.isScope()) {
            return fov;
        }
        return original.call(PipSettings.magnification(magnification), fov);
    }
}

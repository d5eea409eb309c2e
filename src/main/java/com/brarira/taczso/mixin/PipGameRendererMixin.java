/*
 * Around each world render, this can run a second, nested renderLevel call for the scope picture,
 * then runs the end-of-world steps. The HEAD hook refreshes the zoom and prepares the frame. When
 * a real PiP render is needed, it renders the level once more under PipScopeRenderer's PiP state
 * before the normal render continues. While that state holds, getFov is replaced by a value
 * derived from the zoom. Iris shadow passes skip both renderLevel hooks.
 */
package com.brarira.taczso.mixin;

import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.compat.iris.IrisCompat;
import com.tacz.guns.util.math.MathUtil;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PipGameRendererMixin {
    @Shadow
    public abstract void renderLevel(DeltaTracker deltaTracker);

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void taczso$renderPipPass(DeltaTracker deltaTracker, CallbackInfo ci) {
        if (IrisCompat.isRenderShadow()) {
            return;
        }
        // The nested renderLevel below re-enters this hook, and this check stops it from
        // recursing.
        if (PipScopeRenderer.isRenderingPip()) {
            return;
        }

        PipScopeRenderer.refreshZoom(deltaTracker.getGameTimeDeltaPartialTick(true));
        InlineScopePass.prepareFrame();
        if (!PipScopeRenderer.needsRealPipRender()) {
            return;
        }

        PipScopeRenderer.beginRealPipRender();
        try {
            // In the inner call, this HEAD hook returns at the isRenderingPip check, so only the
            // vanilla body runs there under the PiP state.
            renderLevel(deltaTracker);
            PipScopeRenderer.captureAndClearForNormalRender();
        } finally {
            // This runs on both the normal and the exceptional path, so an exception in the nested
            // render still reaches it.
            PipScopeRenderer.abortRealPipRender();
        }
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void taczso$pipFov(Camera camera, float partialTicks, boolean useFovSetting, CallbackInfoReturnable<Double> cir) {
        // Only calls that use the FOV setting, and only during the PiP render, are changed. The
        // vanilla result is passed in as the base FOV.
        if (!useFovSetting || !PipScopeRenderer.isRenderingPip()) {
            return;
        }
        cir.setReturnValue(MathUtil.magnificationToFov(PipScopeRenderer.getCurrentZoom(), cir.getReturnValue()));
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void taczso$replayShaderPip(DeltaTracker deltaTracker, CallbackInfo ci) {
        if (IrisCompat.isRenderShadow()) {
            return;
        }
        // These five steps run in this order at the end of every non-shadow renderLevel, including
        // the nested PiP one.
        InlineScopePass.endWorld();
        InlineScopePass.captureCover();
        PipScopeRenderer.renderShaderPip();
        InlineScopePass.blurWorld();
        InlineScopePass.probeAperture();
    }
}

/*
 * Pauses the inline world pass around the hand: InlineScopePass.suspend runs just before
 * renderLevel calls renderItemInHand and resume runs just after it returns, so the pass is paused
 * for exactly that draw.
 */
package com.brarira.taczso.mixin;

import com.brarira.taczso.inline.InlineScopePass;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The hand is never spliced into the scope view: the world pass pauses while it draws. */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class InlineHandMixin {
    /**
     * The full descriptor of renderItemInHand(Camera, float, Matrix4f). Both injections share it,
     * so the suspend and the resume land on the same call.
     */
    @Unique
    private static final String HAND =
            "Lnet/minecraft/client/renderer/GameRenderer;renderItemInHand(Lnet/minecraft/client/Camera;FLorg/joml/Matrix4f;)V";

    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = HAND), remap = false)
    private void taczso$suspend(CallbackInfo ci) {
        InlineScopePass.suspend();
    }

    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = HAND, shift = At.Shift.AFTER), remap = false)
    private void taczso$resume(CallbackInfo ci) {
        InlineScopePass.resume();
    }
}

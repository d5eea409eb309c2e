/*
 * Before TaCZ positions the first-person gun, this moves the gun back along the eye's view axis.
 * The distance comes from aim and refit progress, and it is reported to InlineScopePass even when
 * it is zero.
 */
package com.brarira.taczso.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FirstPersonRenderGunEvent.class, remap = false)
public class PipFirstPersonRenderGunEventMixin {

    @Inject(method = "applyFirstPersonPositioningTransform", at = @At("HEAD"), remap = false)
    private static void taczso$pullGunBack(PoseStack poseStack, BedrockGunModel model, ItemStack currentGunItem,
                                           float aimingProgress, float refitProgress, CallbackInfo ci) {
        // Refit progress scales aiming down: at aimingProgress 1 and refitProgress 0.5 the input
        // is 0.5, and a full refit gives 0.
        float pullback = PipScopeRenderer.gunPullback(aimingProgress * (1.0f - refitProgress));
        // The value is noted before the early return, so the pass also sees a zero pullback.
        InlineScopePass.notePullback(pullback);
        if (pullback <= 0.0f) {
            return;
        }

        // Combining the model-view matrix with the current pose maps pose-local coordinates into
        // eye space, where z is the view axis.
        Matrix4f toEye = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        // The inverse maps the eye-space z offset back into pose-local coordinates.
        // transformDirection ignores translation, so only the direction and length are converted.
        Vector3f move = toEye.invert().transformDirection(new Vector3f(0.0f, 0.0f, pullback));
        poseStack.translate(move.x, move.y, move.z);
    }
}

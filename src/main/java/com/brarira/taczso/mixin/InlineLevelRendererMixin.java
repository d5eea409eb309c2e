package com.brarira.taczso.mixin;

import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.inline.TerrainCheck;

import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the inline world pass once the level's buffers are cleared, keeps depth testing at the sky,
 * closes the pass at the end of the level, and lets the terrain check watch vanilla's section layers
 * (Sodium's renderer reports its own).
 */
@Mixin(value = LevelRenderer.class, remap = false)
public abstract class InlineLevelRendererMixin {

    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V", ordinal = 0, shift = At.Shift.AFTER),
            remap = false)
    private void taczso$beginWorld(CallbackInfo ci) {
        InlineScopePass.beginWorld();
    }

    @Inject(method = "renderSky", at = @At("HEAD"), remap = false)
    private void taczso$beforeSky(CallbackInfo ci) {
        InlineScopePass.beforeSky();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), remap = false)
    private void taczso$endLevel(CallbackInfo ci) {
        InlineScopePass.endLevel();
    }

    @Inject(method = "renderSectionLayer", at = @At("HEAD"), remap = false)
    private void taczso$beginTerrain(CallbackInfo ci) {
        if (!ModList.get().isLoaded("sodium")) {
            TerrainCheck.beginPass();
        }
    }

    @Inject(method = "renderSectionLayer", at = @At("RETURN"), remap = false)
    private void taczso$endTerrain(CallbackInfo ci) {
        if (!ModList.get().isLoaded("sodium")) {
            TerrainCheck.endPass();
        }
    }
}

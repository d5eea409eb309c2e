package com.brarira.taczso.mixin;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.tacz.guns.client.renderer.scope.ScopeThermalRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads TaCZ's thermal target so the inline pass can tell its framebuffer from the world's.
 */
@Mixin(value = ScopeThermalRenderer.class, remap = false)
public interface ScopeThermalRendererAccessor {
    @Accessor(value = "target", remap = false)
    static TextureTarget taczso$getTarget() {
        throw new AssertionError();
    }
}

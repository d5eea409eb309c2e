/*
 * Exposes the flipped array and two flag fields of Iris ShadowRenderTargets. The getter returns
 * the field's own array, so saved flip states are copied back into it instead of replacing it.
 */
package com.brarira.taczso.mixin.iris;

import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ShadowRenderTargets.class, remap = false)
public interface ShadowRenderTargetsAccessor {
    @Accessor("flipped")
    boolean[] taczso$getFlipped();
    @Accessor("fullClearRequired")
    boolean taczso$isFullClearRequired();
    @Accessor("fullClearRequired")
    void taczso$setFullClearRequired(boolean required);
    @Accessor("translucentDepthDirty")
    boolean taczso$isTranslucentDepthDirty();
    @Accessor("translucentDepthDirty")
    void taczso$setTranslucentDepthDirty(boolean dirty);
}

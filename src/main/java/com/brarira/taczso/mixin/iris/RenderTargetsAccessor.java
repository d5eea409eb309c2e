/*
 * Gives read and write access to three private boolean fields of Iris RenderTargets.
 * IrisRenderingPipelineMixin uses each getter and setter pair to save one set of flags and write
 * back another around the PiP render.
 */
package com.brarira.taczso.mixin.iris;

import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and restores Iris render-target state flags. */
@Mixin(value = RenderTargets.class, remap = false)
public interface RenderTargetsAccessor {
    @Accessor("fullClearRequired")
    boolean taczso$isFullClearRequired();

    @Accessor("fullClearRequired")
    void taczso$setFullClearRequired(boolean required);

    @Accessor("translucentDepthDirty")
    boolean taczso$isTranslucentDepthDirty();

    @Accessor("translucentDepthDirty")
    void taczso$setTranslucentDepthDirty(boolean dirty);

    @Accessor("handDepthDirty")
    boolean taczso$isHandDepthDirty();

    @Accessor("handDepthDirty")
    void taczso$setHandDepthDirty(boolean dirty);
}

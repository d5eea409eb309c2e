/*
 * Tells InlineScopePass which Sodium GL program is current. Registration happens only the first
 * time a handle is bound, and it records whether an Iris render pack is in use at that moment.
 * Unbind reports handle 0. Delete removes the handle before the program is destroyed, so a later
 * program given the same handle registers again.
 */
package com.brarira.taczso.mixin.sodium;

import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.compat.iris.IrisCompat;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.caffeinemc.mods.sodium.client.gl.GlObject;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports Sodium program binds, unbinds and deletions to {@link InlineScopePass};
 * each program handle is registered the first time it is bound.
 */
@Mixin(value = GlProgram.class, remap = false)
public abstract class GlProgramMixin extends GlObject {

    /**
     * Static, so it is shared by every GlProgram instance and keyed by GL handle rather than by
     * object.
     */
    @Unique
    private static final IntOpenHashSet taczso$seen = new IntOpenHashSet();

    @Inject(method = "bind", at = @At("RETURN"), remap = false)
    private void taczso$bind(CallbackInfo ci) {
        int handle = this.handle();
        // add is true only when the handle was absent, which limits registerProgram to one call
        // per handle between deletions.
        if (taczso$seen.add(handle)) {
            // The render-pack flag is captured only at this first bind and is not refreshed on
            // later binds of the same handle.
            InlineScopePass.registerProgram(handle, true, IrisCompat.isUsingRenderPack());
        }
        InlineScopePass.setCurrentProgram(handle);
    }

    @Inject(method = "unbind", at = @At("RETURN"), remap = false)
    private void taczso$unbind(CallbackInfo ci) {
        // Handle 0 is GL's value for no program bound.
        InlineScopePass.setCurrentProgram(0);
    }

    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void taczso$delete(CallbackInfo ci) {
        // Injected at HEAD, so the handle is read before delete runs.
        int handle = this.handle();
        taczso$seen.remove(handle);
        InlineScopePass.unregisterProgram(handle);
    }
}

/*
 * Exposes the holder's buffers array so IrisRenderingPipelineMixin can record each buffer's id and
 * size; that caller checks the array and each slot for null.
 */
package com.brarira.taczso.mixin.iris;

import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ShaderStorageBufferHolder.class, remap = false)
public interface ShaderStorageBufferHolderAccessor {
    @Accessor("buffers")
    ShaderStorageBuffer[] taczso$getBuffers();
}

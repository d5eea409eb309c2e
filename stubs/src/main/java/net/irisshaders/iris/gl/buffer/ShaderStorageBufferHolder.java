// Stand-in for Iris's net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder: a pack's SSBOs by binding index.
package net.irisshaders.iris.gl.buffer;

import java.util.Map;

public class ShaderStorageBufferHolder {
    // Indexed by binding; unused indices stay null.
    private ShaderStorageBuffer[] buffers;

    public ShaderStorageBufferHolder(Map<Integer, Long> sizes) {
        buffers = new ShaderStorageBuffer[sizes.keySet().stream().mapToInt(i -> i + 1).max().orElse(0)];
        sizes.forEach((index, size) -> buffers[index] = new ShaderStorageBuffer(index, size));
    }

    public void setupBuffers() {
        for (ShaderStorageBuffer buffer : buffers) if (buffer != null) buffer.bind();
    }

    public void destroyBuffers() {
        for (ShaderStorageBuffer buffer : buffers) if (buffer != null) buffer.destroy();
        buffers = null;
    }
}

// Stand-in for Iris's net.irisshaders.iris.gl.buffer.ShaderStorageBuffer: one zeroed GL SSBO at a binding index.
package net.irisshaders.iris.gl.buffer;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

public class ShaderStorageBuffer {
    private final int index;
    private final int id;
    private final long size;

    public ShaderStorageBuffer(int index, long size) {
        this.index = index;
        this.size = size;
        this.id = GL45.glCreateBuffers();
        GL45.glNamedBufferData(id, size, GL15.GL_DYNAMIC_DRAW);
        GL45.glClearNamedBufferData(id, GL30.GL_R8, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }

    public void bind() {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, index, id);
    }

    public int getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public void destroy() {
        GL15.glDeleteBuffers(id);
    }
}

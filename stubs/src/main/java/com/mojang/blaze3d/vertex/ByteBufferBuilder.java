// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder: a growable native byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer data;

    public ByteBufferBuilder(int capacity) {
        data = MemoryUtil.memAlloc(capacity);
    }

    /** Reserves {@code bytes} bytes and returns their offset. */
    int reserve(int bytes) {
        int at = data.position();
        if (data.remaining() < bytes) {
            data = MemoryUtil.memRealloc(data, Math.max(data.capacity() * 2, at + bytes));
        }
        data.limit(data.capacity()).position(at + bytes);
        return at;
    }

    ByteBuffer data() {
        return data;
    }

    int position() {
        return data.position();
    }

    /** Drops everything written after {@code position}. */
    void rewind(int position) {
        if (data != null) {
            data.position(position);
        }
    }

    @Override
    public void close() {
        if (data != null) {
            MemoryUtil.memFree(data);
            data = null;
        }
    }
}

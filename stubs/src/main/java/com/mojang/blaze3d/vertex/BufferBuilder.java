// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder: writes vertices into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int start;
    private int vertex = -1;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        start = buffer.position();
    }

    /**
     * Elements left unset keep whatever bytes the buffer held; Minecraft's BufferBuilder throws
     * IllegalStateException listing the missing elements.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertex = buffer.reserve(format.getVertexSize());
        vertices++;
        int at = vertex + format.offsetOf(VertexFormat.POSITION);
        buffer.data().putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        int offset = format.offsetOf(VertexFormat.UV0);
        if (vertex >= 0 && offset >= 0) {
            buffer.data().putFloat(vertex + offset, u).putFloat(vertex + offset + 4, v);
        }
        return this;
    }

    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        int offset = format.offsetOf(VertexFormat.COLOR);
        if (vertex >= 0 && offset >= 0) {
            buffer.data().put(vertex + offset, (byte) red).put(vertex + offset + 1, (byte) green)
                    .put(vertex + offset + 2, (byte) blue).put(vertex + offset + 3, (byte) alpha);
        }
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(buffer.data().slice(start, buffer.position() - start),
                format, mode, vertices, () -> buffer.rewind(start));
    }
}

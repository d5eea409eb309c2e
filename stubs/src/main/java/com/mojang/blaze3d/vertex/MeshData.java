// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData: built vertices; closing frees their space.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, VertexFormat format, VertexFormat.Mode mode, int vertexCount,
                       Runnable release) implements AutoCloseable {
    @Override
    public void close() {
        release.run();
    }
}

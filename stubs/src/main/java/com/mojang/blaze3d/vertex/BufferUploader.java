// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader: immediate draws through one VertexBuffer
// per format.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashMap;
import java.util.Map;

public class BufferUploader {
    private static final Map<VertexFormat, VertexBuffer> BUFFERS = new HashMap<>();

    /** Draws the mesh with RenderSystem's shader and matrices, then frees it. */
    public static void drawWithShader(MeshData mesh) {
        VertexBuffer buffer = BUFFERS.computeIfAbsent(mesh.format(), f -> new VertexBuffer(VertexBuffer.Usage.DYNAMIC));
        buffer.bind();
        buffer.upload(mesh);
        buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        VertexBuffer.unbind();
    }
}

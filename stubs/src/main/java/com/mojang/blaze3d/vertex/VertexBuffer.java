// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexBuffer: a VAO with vertex and index buffers, drawn
// through RenderSystem.drawElements.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public class VertexBuffer implements AutoCloseable {
    private static final int[] QUAD = {0, 1, 2, 2, 3, 0};
    private final int usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    private VertexFormat.Mode mode = VertexFormat.Mode.TRIANGLES;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        this.usage = usage.id;
        vertexBufferId = GL15.glGenBuffers();
        indexBufferId = GL15.glGenBuffers();
        arrayObjectId = GL30.glGenVertexArrays();
    }

    /** Uploads into this (bound) buffer and closes the mesh. */
    public void upload(MeshData mesh) {
        try (mesh) {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertexBuffer(), usage);
            mesh.format().setupBufferState();
            mode = mesh.mode();
            indexCount = mode.indexCount(mesh.vertexCount());
            // Indices are generated and stored in this buffer's own index buffer on each upload;
            // Minecraft's VertexBuffer uses RenderSystem's shared sequential index buffers for
            // generated indices.
            int[] indices = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                // QUADS: two triangles (0 1 2, 2 3 0) per 4 vertices; other modes in vertex order
                indices[i] = mode == VertexFormat.Mode.QUADS ? i / 6 * 4 + QUAD[i % 6] : i;
            }
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, usage);
        }
    }

    public void bind() {
        GL30.glBindVertexArray(arrayObjectId);
    }

    public static void unbind() {
        GL30.glBindVertexArray(0);
    }

    public void draw() {
        RenderSystem.drawElements(mode.asGLMode, indexCount, GL11.GL_UNSIGNED_INT);
    }

    /** Draws with {@code shader}, its matrices and colour set and its samplers taken from RenderSystem. */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
        if (shader == null) {
            return;
        }
        // Only the samplers, the two matrices and the colour modulator are set; Minecraft's
        // VertexBuffer calls the shader's setDefaultUniforms, which also fills fog, screen size,
        // game time and other standard uniforms.
        for (int i = 0; i < 12; i++) {
            shader.setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        }
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelView);
        }
        if (shader.PROJECTION_MATRIX != null) {
            shader.PROJECTION_MATRIX.set(projection);
        }
        if (shader.COLOR_MODULATOR != null) {
            float[] c = RenderSystem.getShaderColor();
            shader.COLOR_MODULATOR.set(c[0], c[1], c[2], c[3]);
        }
        shader.apply();
        draw();
        shader.clear();
    }

    @Override
    public void close() {
        if (arrayObjectId >= 0) {
            GL15.glDeleteBuffers(vertexBufferId);
            GL15.glDeleteBuffers(indexBufferId);
            GL30.glDeleteVertexArrays(arrayObjectId);
            arrayObjectId = -1;
        }
    }

    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW),
        DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}

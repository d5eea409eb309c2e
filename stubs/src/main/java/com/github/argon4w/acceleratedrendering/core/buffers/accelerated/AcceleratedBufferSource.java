// Stand-in for Accelerated Rendering's AcceleratedBufferSource: a batch of two orange boxes in one vertex buffer, drawn
// with the game's solid shader through a base-vertex draw context and an indirect one.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated;

import static org.lwjgl.opengl.GL40.*;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.basevertex.BaseVertexDrawContextPool;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.indirect.IndirectDrawContextPool;
import com.mojang.blaze3d.vertex.*;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public final class AcceleratedBufferSource {
    /** A box is 16 vertices, 24 indices; the indirect command draws the second one. */
    private static final BaseVertexDrawContextPool.DrawContext FIRST =
            new BaseVertexDrawContextPool.DrawContext(GL_TRIANGLES, 24, GL_UNSIGNED_INT, 0L, 0);
    private static final IndirectDrawContextPool.DrawContext SECOND =
            new IndirectDrawContextPool.DrawContext(GL_TRIANGLES, GL_UNSIGNED_INT, 0L);
    private static VertexBuffer batch;
    private static int commands;

    public static void drawBuffers(Matrix4f view, Matrix4f projection, Vec3 eye) {
        if (batch == null) setup();
        ShaderInstance shader = GameRenderer.getRendertypeSolidShader();
        // Under a shader pack this is the pack's program, which may lack some of vanilla's uniforms.
        if (shader.MODEL_VIEW_MATRIX != null) shader.MODEL_VIEW_MATRIX.set(new Matrix4f(view).translate((float) -eye.x, (float) -eye.y, (float) -eye.z));
        if (shader.PROJECTION_MATRIX != null) shader.PROJECTION_MATRIX.set(projection);
        if (shader.COLOR_MODULATOR != null) shader.COLOR_MODULATOR.set(1.0F, 1.0F, 1.0F, 1.0F);
        shader.apply();
        batch.bind();
        FIRST.drawElements();
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
        SECOND.drawElements();
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
        VertexBuffer.unbind();
        shader.clear();
    }

    private static void setup() {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (float x : new float[] {0.1F, -0.7F}) {
            float[] c = {x, 2.6F, 50, x + 0.6F, 3.4F, 50.6F};
            // Front, top and both sides; corners as bits: x 4, y 2, z 1.
            for (int k : new int[] {0, 2, 6, 4, 2, 3, 7, 6, 0, 1, 3, 2, 4, 6, 7, 5}) {
                b.addVertex(c[(k >> 2) * 3], c[(k >> 1 & 1) * 3 + 1], c[(k & 1) * 3 + 2]).setColor(255, 140, 0, 255);
            }
        }
        batch = new VertexBuffer(VertexBuffer.Usage.STATIC);
        batch.bind();
        batch.upload(b.buildOrThrow());
        commands = glGenBuffers();
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
        // count, instances, first index, base vertex, base instance
        glBufferData(GL_DRAW_INDIRECT_BUFFER, new int[] {24, 1, 0, 16, 0}, GL_STATIC_DRAW);
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
    }
}

// Stand-in for Flywheel's instancing backend: one instanced visual, two cyan crates, drawn from the mesh pool with its
// compiled program. The depth pyramid program is built too, as Flywheel does; nothing here culls, so it never runs.
package dev.engine_room.flywheel.backend.engine.instancing;

import static org.lwjgl.opengl.GL43.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.*;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.compile.core.ProgramLinker;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public final class InstancingEngine {
    private static GlProgram program;
    private static VertexBuffer pool;
    private static final MeshPool.PooledMesh CRATE = new MeshPool.PooledMesh(24, 0, 0);

    public static void render(Matrix4f view, Matrix4f projection, Vec3 eye) {
        if (program == null) setup();
        program.bind();
        glUniformMatrix4fv(glGetUniformLocation(program.handle(), "flw_viewProjection"), false,
                new Matrix4f(projection).mul(view).translate((float) -eye.x, (float) -eye.y, (float) -eye.z).get(new float[16]));
        pool.bind();
        CRATE.draw(2);
        VertexBuffer.unbind();
        GlStateManager._glUseProgram(0);
    }

    private static void setup() {
        program = link("instancing/draw.vert", "instancing/draw.frag");
        link("depth_pyramid/depth_reduce.glsl");
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float[] c = {1.0F, 0.4F, 60, 2.2F, 1.4F, 61.2F};
        // Front, top and both sides; corners as bits: x 4, y 2, z 1.
        for (int k : new int[] {0, 2, 6, 4, 2, 3, 7, 6, 0, 1, 3, 2, 4, 6, 7, 5}) {
            b.addVertex(c[(k >> 2) * 3], c[(k >> 1 & 1) * 3 + 1], c[(k & 1) * 3 + 2]).setColor(0, 200, 210, 255);
        }
        pool = new VertexBuffer(VertexBuffer.Usage.STATIC);
        pool.bind();
        pool.upload(b.buildOrThrow());
    }

    /** Compiles each file from the resources (its stage from the extension), as Flywheel loads its sources, and links them. */
    private static GlProgram link(String... files) {
        int[] shaders = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            try (InputStream in = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("flywheel", "internal/" + file)).open()) {
                shaders[i] = new Compilation().compile(file.endsWith(".vert") ? GL_VERTEX_SHADER
                        : file.endsWith(".frag") ? GL_FRAGMENT_SHADER : GL_COMPUTE_SHADER, new String(in.readAllBytes()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        GlProgram linked = new ProgramLinker().link(shaders);
        for (int shader : shaders) glDeleteShader(shader);
        return linked;
    }
}

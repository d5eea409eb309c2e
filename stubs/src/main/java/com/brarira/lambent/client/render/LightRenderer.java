// Stand-in for Lambent's com.brarira.lambent.client.render.LightRenderer, written only from taczso's callers: after the
// level, a few coloured lamps (light and halo), the lens bloom and dust, drawn with LightPass's programs.
package com.brarira.lambent.client.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

public final class LightRenderer {
    /** x, y, z, reach, RGB, light strength: a red signal lamp beside the yellow box, blue by the red box, orange by the blue one. */
    private static final float[][] LAMPS = {{1.6F, 2.9F, 40, 0.5F, 1, 0, 0, 0}, {3.8F, 1.2F, 9.3F, 4, 0.3F, 0.5F, 1, 0.8F},
            {-1.4F, 0.8F, 19.2F, 5, 1, 0.55F, 0.15F, 0.8F}};
    /** Lamps, lens and dust programs; null until built, empty when they failed. */
    private static int[] programs;
    private static int vao;
    private static int color;

    private LightRenderer() {}

    public static void afterLevel(Matrix4f frustumMatrix, Matrix4f projectionMatrix, Vec3 eye) {
        Minecraft mc = Minecraft.getInstance();
        if (programs == null) {
            try {
                programs = new int[] {program(mc, "lamps.vsh", "lamps.fsh"), program(mc, "screen.vsh", "lens.fsh"),
                        program(mc, "dust.vsh", "dust.fsh")};
            } catch (RuntimeException e) {
                programs = new int[0];
                LogManager.getLogger().error("Lambent's light pass is off", e);
            }
            vao = GL30.glGenVertexArrays();
            color = glGenTextures();
        }
        if (programs.length == 0) {
            return;
        }
        RenderTarget main = mc.getMainRenderTarget();
        Matrix4f viewProj = new Matrix4f(projectionMatrix).mul(frustumMatrix).translate((float) -eye.x, (float) -eye.y, (float) -eye.z);
        // The scene's colour for the bloom (unit 1); its depth (unit 0) is read in place, never written here.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, color);
        glCopyTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, 0, 0, main.width, main.height, 0);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, main.getDepthTextureId());
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE);
        GL30.glBindVertexArray(vao);
        for (int i = 0; i <= LAMPS.length; i++) {
            draw(programs[i < LAMPS.length ? 0 : 1], viewProj, main, LAMPS[i % LAMPS.length], GL_TRIANGLE_STRIP, 4);
        }
        glEnable(GL_DEPTH_TEST);
        glEnable(GL32.GL_PROGRAM_POINT_SIZE);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 1; i < LAMPS.length; i++) {
            draw(programs[2], viewProj, main, LAMPS[i], GL_POINTS, 40);
        }
        glDisable(GL32.GL_PROGRAM_POINT_SIZE);
        glDisable(GL_BLEND);
        glDepthMask(true);
        GL30.glBindVertexArray(0);
        glUseProgram(0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    private static int program(Minecraft mc, String vertex, String fragment) {
        return LightPass.program(mc, ResourceLocation.fromNamespaceAndPath("lambent", "shaders/lights/" + vertex),
                ResourceLocation.fromNamespaceAndPath("lambent", "shaders/lights/" + fragment), new String[0]);
    }

    /** Draws with a program and the frame's uniforms (GL skips those it lacks); vertices come from gl_VertexID. */
    private static void draw(int program, Matrix4f viewProj, RenderTarget main, float[] lamp, int mode, int count) {
        glUseProgram(program);
        float[] matrix = new float[16];
        glUniformMatrix4fv(glGetUniformLocation(program, "ViewProj"), false, viewProj.get(matrix));
        glUniformMatrix4fv(glGetUniformLocation(program, "InvViewProj"), false, viewProj.invert(new Matrix4f()).get(matrix));
        glUniform1i(glGetUniformLocation(program, "SceneColor"), 1);
        glUniform2f(glGetUniformLocation(program, "MaskSize"), main.width, main.height);
        glUniform4f(glGetUniformLocation(program, "LampPos"), lamp[0], lamp[1], lamp[2], lamp[3]);
        glUniform4f(glGetUniformLocation(program, "LampColor"), lamp[4], lamp[5], lamp[6], lamp[7]);
        glDrawArrays(mode, 0, count);
    }
}

// Stand-in for Distant Horizons' LodRenderer: a band of far LOD terrain and a group of cloud boxes (generic objects)
// drawn into DH's own target, then faded into the level's framebuffer where vanilla drew nothing.
package com.seibel.distanthorizons.core.render;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.*;
import com.seibel.distanthorizons.common.render.openGl.generic.GlGenericObjectRenderer;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;
import net.irisshaders.iris.compat.dh.IrisLodRenderProgram;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public final class LodRenderer {
    private static final String SHADERS = "assets/distanthorizons/shaders/";
    private static GlDhTerrainShaderProgram program;
    private static GlShaderProgram fade;
    private static VertexBuffer lods, cloud;
    private static TextureTarget target;

    public static void render(Matrix4f view, Matrix4f projection, Vec3 eye) {
        if (program == null) setup();
        int level = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int depth = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        Matrix4f modelView = new Matrix4f(view).translate((float) -eye.x, (float) -eye.y, (float) -eye.z);
        target.clear(false);
        target.bindWrite(false);
        // Under a shader pack, Iris's program for the pack draws in DH's place. Terrain first, then the clouds 20 apart.
        IrisLodRenderProgram pack = IrisLodRenderProgram.forPack();
        for (int step = 0; step <= 20; step += 20) {
            if (pack != null) {
                pack.bind(projection, modelView, step);
            } else {
                program.bind();
                glUniformMatrix4fv(glGetUniformLocation(program.id, "uCombinedMatrix"), false, new Matrix4f(projection).mul(modelView).get(new float[16]));
                glUniform3f(glGetUniformLocation(program.id, "uInstanceStep"), step, 0, 0);
            }
            (step == 0 ? lods : cloud).bind();
            if (step == 0) program.render(20 * 24);
            else new GlGenericObjectRenderer().renderBoxGroupInstanced(24, 3);
        }
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, level);
        fade.bind();
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, depth);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, target.getColorTextureId());
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        glBindTexture(GL_TEXTURE_2D, 0);
        fade.unbind();
        VertexBuffer.unbind();
    }

    private static void setup() {
        program = new GlDhTerrainShaderProgram(SHADERS + "terrain/gl/lod.vert", SHADERS + "terrain/gl/lod.frag", new String[] {"vPosition", "color"});
        fade = new GlShaderProgram(SHADERS + "fade/gl/quad.vert", SHADERS + "fade/gl/vanilla_fade.frag", new String[0]);
        fade.bind();
        glUniform1i(glGetUniformLocation(fade.id, "uMcDepthTexture"), 1);
        fade.unbind();
        var main = Minecraft.getInstance().getMainRenderTarget();
        target = new TextureTarget(main.width, main.height, true, false);
        target.setClearColor(0, 0, 0, 0);
        // 20 columns 40 wide across the horizon, 440 out; the first of the clouds (the middle one from x 1 to 7).
        float[] boxes = new float[20 * 6];
        for (int i = 0; i < 20; i++) {
            System.arraycopy(new float[] {i * 40 - 400, 0, 440, i * 40 - 360, 12 + i * 7 % 5 * 3, 480}, 0, boxes, i * 6, 6);
        }
        lods = mesh(boxes, 0x6E5032);
        cloud = mesh(new float[] {-19, 13, 300, -13, 15, 306}, 0xF0F0F0);
    }

    /** Boxes (x0 y0 z0 x1 y1 z1 each) of one colour: their front, top and sides. */
    private static VertexBuffer mesh(float[] boxes, int rgb) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < boxes.length; i += 6) {
            // Corners as bits: x 4, y 2, z 1.
            for (int k : new int[] {0, 2, 6, 4, 2, 3, 7, 6, 0, 1, 3, 2, 4, 6, 7, 5}) {
                b.addVertex(boxes[i + (k >> 2) * 3], boxes[i + (k >> 1 & 1) * 3 + 1], boxes[i + (k & 1) * 3 + 2]).setColor(rgb >> 16, rgb >> 8 & 255, rgb & 255, 255);
            }
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(b.buildOrThrow());
        return buffer;
    }
}

// Stand-in for Luxium's screen-space effects, written only from taczso's callers: after the level, its
// luxium:wet_surface and luxium:fog programs (ShaderInstances) drawn over the screen from the level's depth.
package com.brarira.luxium;

import static org.lwjgl.opengl.GL11.*;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

public final class LuxiumEffects {
    private static final List<ShaderInstance> PROGRAMS = new ArrayList<>();
    private static int vao;

    private LuxiumEffects() {}

    public static void afterLevel(Matrix4f frustumMatrix, Matrix4f projectionMatrix, Vec3 eye) {
        Minecraft mc = Minecraft.getInstance();
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            for (String name : new String[] {"wet_surface", "fog"}) {
                try {
                    PROGRAMS.add(new ShaderInstance(mc.getResourceManager(), ResourceLocation.fromNamespaceAndPath("luxium", name),
                            DefaultVertexFormat.POSITION));
                } catch (IOException e) {
                    LogManager.getLogger().error("Luxium's {} is off", name, e);
                }
            }
        }
        int depth = mc.getMainRenderTarget().getDepthTextureId();
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        GL30.glBindVertexArray(vao);
        for (ShaderInstance program : PROGRAMS) {
            program.setSampler("DepthSampler", depth);
            program.setSampler("TerrainDepthSampler", depth);
            Uniform inverse = program.getUniform("InvViewProj");
            if (inverse != null) {
                inverse.set(new Matrix4f(projectionMatrix).mul(frustumMatrix).translate((float) -eye.x, (float) -eye.y, (float) -eye.z).invert());
            }
            program.apply();
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            program.clear();
        }
        GL30.glBindVertexArray(0);
        glDisable(GL_BLEND);
        glDepthMask(true);
        glEnable(GL_DEPTH_TEST);
    }
}

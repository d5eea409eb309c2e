// Stand-in for Iris's net.irisshaders.iris.compat.dh.IrisLodRenderProgram: a pack's DH terrain program.
package net.irisshaders.iris.compat.dh;

import com.mojang.blaze3d.platform.GlStateManager;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import javax.annotation.Nullable;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.program.ProgramCreator;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.neoforged.fml.ModList;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

public class IrisLodRenderProgram {
    @Nullable
    private static IrisLodRenderProgram pack;
    private final int id;

    public IrisLodRenderProgram(String name, String vertex, String fragment) {
        id = ProgramCreator.create(name, TransformPatcher.patchDHTerrain(name, vertex, null, null, null, fragment));
    }

    /** The pack's dh_terrain program, which Iris gives DH in place of its own while a pack is in use (DH's generic
     * objects too: the stand-in pack has no dh_generic); null without a pack. */
    @Nullable
    public static IrisLodRenderProgram forPack() {
        if (!ModList.get().isLoaded("iris") || !IrisApi.getInstance().isShaderPackInUse()) return null;
        String path = "assets/iris/shaderpacks/" + Iris.getCurrentPackName() + "/dh_terrain.";
        if (pack == null) pack = new IrisLodRenderProgram("dh_terrain", GlShader.loadFile(path + "vsh", false), GlShader.loadFile(path + "fsh", false));
        return pack;
    }

    /** Binds the program with the camera's matrices and the step between a box group's instances. */
    public void bind(Matrix4f projection, Matrix4f modelView, float step) {
        GlStateManager._glUseProgram(id);
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(id, "dhProjection"), false, projection.get(new float[16]));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(id, "gbufferModelView"), false, modelView.get(new float[16]));
        GL20.glUniform3f(GL20.glGetUniformLocation(id, "uInstanceStep"), step, 0, 0);
    }

    public void free() {
        GL20.glDeleteProgram(id);
    }
}

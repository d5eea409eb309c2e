// Stand-in for Iris's net.irisshaders.iris.gl.program.ComputeProgram: a pack compute pass over a given area.
package net.irisshaders.iris.gl.program;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.Map;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

public class ComputeProgram {
    private final int program;
    private final int[] localSize = new int[3];

    public ComputeProgram(String name, String source) {
        program = ProgramCreator.create(name, Map.of(PatchShaderType.COMPUTE, source));
        GL20.glGetProgramiv(program, GL43.GL_COMPUTE_WORK_GROUP_SIZE, localSize);
    }

    /** Enough work groups to cover width x height. */
    public void dispatch(int width, int height) {
        GlStateManager._glUseProgram(program);
        // Work groups here always cover the area, with z fixed at 1; Iris also honours a pack's
        // workGroups or workGroupsRender.
        GL43.glDispatchCompute((width + localSize[0] - 1) / localSize[0],
                (height + localSize[1] - 1) / localSize[1], 1);
        GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
        GlStateManager._glUseProgram(0);
    }

    public void destroy() {
        GL20.glDeleteProgram(program);
    }
}

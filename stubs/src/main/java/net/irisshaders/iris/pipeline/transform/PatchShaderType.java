// Stand-in for Iris's net.irisshaders.iris.pipeline.transform.PatchShaderType: a program stage and its GL shader type.
package net.irisshaders.iris.pipeline.transform;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;

public enum PatchShaderType {
    VERTEX(GL20.GL_VERTEX_SHADER),
    GEOMETRY(GL32.GL_GEOMETRY_SHADER),
    TESS_CONTROL(GL40.GL_TESS_CONTROL_SHADER),
    TESS_EVAL(GL40.GL_TESS_EVALUATION_SHADER),
    FRAGMENT(GL20.GL_FRAGMENT_SHADER),
    COMPUTE(GL43.GL_COMPUTE_SHADER);

    public final int glShaderType;

    PatchShaderType(int glShaderType) {
        this.glShaderType = glShaderType;
    }
}

// Stand-in for Iris's net.irisshaders.iris.gl.program.ProgramCreator: compiles and links a GL program.
package net.irisshaders.iris.gl.program;

import java.util.Map;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import org.lwjgl.opengl.GL20;

public class ProgramCreator {
    /** Throws a RuntimeException with the driver's log when a stage fails to compile or link. */
    public static int create(String name, Map<PatchShaderType, String> stages) {
        int program = GL20.glCreateProgram();
        for (Map.Entry<PatchShaderType, String> stage : stages.entrySet()) {
            if (stage.getValue() == null) continue;
            int shader = GL20.glCreateShader(stage.getKey().glShaderType);
            GL20.glShaderSource(shader, stage.getValue());
            GL20.glCompileShader(shader);
            // Flagged for deletion; it goes with the program.
            GL20.glAttachShader(program, shader);
            GL20.glDeleteShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                String log = GL20.glGetShaderInfoLog(shader);
                GL20.glDeleteProgram(program);
                throw new RuntimeException("Failed to compile " + stage.getKey() + " of " + name + ": " + log);
            }
        }
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new RuntimeException("Failed to link " + name + ": " + log);
        }
        return program;
    }
}

// Stand-in for Flywheel's dev.engine_room.flywheel.backend.compile.core.Compilation: compiles one shader stage.
package dev.engine_room.flywheel.backend.compile.core;

import dev.engine_room.flywheel.backend.gl.GlCompat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class Compilation {
    /** The compiled shader's handle; throws with the info log when it does not compile. */
    public int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GlCompat.safeShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (!compiledSuccessfully(shader)) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Flywheel shader failed to compile: " + log);
        }
        return shader;
    }

    private static boolean compiledSuccessfully(int shader) {
        return GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE;
    }
}

// Stand-in for Flywheel's dev.engine_room.flywheel.backend.compile.core.ProgramLinker: links compiled shaders.
package dev.engine_room.flywheel.backend.compile.core;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class ProgramLinker {
    public GlProgram link(int... shaders) {
        int handle = GL20.glCreateProgram();
        for (int shader : shaders) GL20.glAttachShader(handle, shader);
        GL20.glLinkProgram(handle);
        if (GL20.glGetProgrami(handle, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(handle);
            GL20.glDeleteProgram(handle);
            throw new IllegalStateException("Flywheel program failed to link: " + log);
        }
        return new GlProgram(handle);
    }
}

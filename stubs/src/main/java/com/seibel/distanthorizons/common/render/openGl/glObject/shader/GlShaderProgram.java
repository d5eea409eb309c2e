// Stand-in for Distant Horizons' GlShaderProgram: a GL program linked from two shader files.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class GlShaderProgram {
    public final int id;

    public GlShaderProgram(String vertexPath, String fragmentPath, String[] attributeNames) {
        // Each file is loaded right before its GlShader is built (the taczso mixin relies on it).
        GlShader vertex = new GlShader(GL20.GL_VERTEX_SHADER, GlShader.loadFile(vertexPath, false));
        GlShader fragment = new GlShader(GL20.GL_FRAGMENT_SHADER, GlShader.loadFile(fragmentPath, false));
        id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vertex.id);
        GL20.glAttachShader(id, fragment.id);
        for (int i = 0; i < attributeNames.length; i++) {
            GL20.glBindAttribLocation(id, i, attributeNames[i]);
        }
        GL20.glLinkProgram(id);
        vertex.free();
        fragment.free();
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(id);
            GL20.glDeleteProgram(id);
            throw new RuntimeException("Program link failed: " + log);
        }
    }

    public void bind() {
        GL20.glUseProgram(id);
    }

    public void unbind() {
        GL20.glUseProgram(0);
    }

    public void free() {
        GL20.glDeleteProgram(id);
    }
}

// Stand-in for Distant Horizons' GlShader: one compiled GL shader object and the source loader.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class GlShader {
    public final int id;

    /** Throws when the source does not compile. */
    public GlShader(int type, String source) {
        id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(id);
            GL20.glDeleteShader(id);
            throw new RuntimeException("Shader compile failed: " + log);
        }
    }

    /** path is a class-path resource such as assets/distanthorizons/shaders/...; here the game's
     * resources and DH's are both on the class path, so useMCDirectory changes nothing. */
    public static String loadFile(String path, boolean useMCDirectory) {
        try (InputStream in = GlShader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing shader " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void free() {
        GL20.glDeleteShader(id);
    }
}

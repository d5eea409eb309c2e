// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Program: one compiled GLSL stage.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.IOUtils;
import org.lwjgl.opengl.GL20;

public class Program {
    private final String name;
    private int id;

    protected Program(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Each call compiles anew and keeps no record; Minecraft's Program also stores the result in a
     * per-type map under its name, and its close removes it from there.
     */
    public static Program compileShader(Type type, String name, InputStream stream, String sourceName,
                                        GlslPreprocessor preprocessor) throws IOException {
        int id = compileShaderInternal(type, name, stream, sourceName, preprocessor);
        return new Program(id, name);
    }

    protected static int compileShaderInternal(Type type, String name, InputStream stream, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        String source = IOUtils.toString(stream, StandardCharsets.UTF_8);
        int id = GlStateManager.glCreateShader(type.glType);
        GlStateManager.glShaderSource(id, preprocessor.process(source));
        GlStateManager.glCompileShader(id);
        if (GlStateManager.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GlStateManager.glGetShaderInfoLog(id, 32768).trim();
            GL20.glDeleteShader(id);
            throw new IOException("Couldn't compile " + type.getName() + " program (" + sourceName + ", " + name + ") : " + log);
        }
        return id;
    }

    public void close() {
        if (id != -1) {
            GL20.glDeleteShader(id);
            id = -1;
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public enum Type {
        VERTEX("vertex", ".vsh", GL20.GL_VERTEX_SHADER),
        FRAGMENT("fragment", ".fsh", GL20.GL_FRAGMENT_SHADER);

        private final String name;
        private final String extension;
        private final int glType;

        Type(String name, String extension, int glType) {
            this.name = name;
            this.extension = extension;
            this.glType = glType;
        }

        public String getName() {
            return name;
        }

        public String getExtension() {
            return extension;
        }
    }
}

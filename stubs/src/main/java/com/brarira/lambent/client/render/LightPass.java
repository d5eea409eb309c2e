// Stand-in for Lambent's com.brarira.lambent.client.render.LightPass, written only from taczso's callers: light shader programs.
package com.brarira.lambent.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class LightPass {
    /** Inserted after each source's first line. */
    private static final String DEFINES = "#define LAMBENT\n";

    private LightPass() {}

    /** Links the two shaders with attributes bound in order; returns the program id. */
    static int program(Minecraft mc, ResourceLocation vertexId, ResourceLocation fragmentId, String[] attributes) {
        int vertex = compile(mc, vertexId, GL20.GL_VERTEX_SHADER);
        int fragment = compile(mc, fragmentId, GL20.GL_FRAGMENT_SHADER);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(program, i, attributes[i]);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Lambent light program " + vertexId + " failed to link: " + log);
        }
        return program;
    }

    static int compile(Minecraft mc, ResourceLocation id, int type) {
        String source;
        try (InputStream in = mc.getResourceManager().getResourceOrThrow(id).open()) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int line = source.indexOf('\n') + 1;
        source = source.substring(0, line) + DEFINES + source.substring(line);
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Lambent shader " + id + " failed to compile: " + log);
        }
        return shader;
    }
}

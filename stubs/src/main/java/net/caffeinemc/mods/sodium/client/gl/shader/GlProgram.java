// Stand-in for Sodium 0.6's gl.shader.GlProgram: a linked GL program with its uniform interface.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.util.function.IntFunction;

import net.caffeinemc.mods.sodium.client.gl.GlObject;

import org.lwjgl.opengl.GL20C;

public class GlProgram<T> extends GlObject {
    private final T shaderInterface;

    private GlProgram(int program, IntFunction<T> interfaceFactory) {
        this.setHandle(program);
        this.shaderInterface = interfaceFactory.apply(program);
    }

    /** Links the shaders; attributes[i] is bound to location i (GLSL 150 has no layout locations). */
    public static <T> GlProgram<T> link(String name, String[] attributes, IntFunction<T> interfaceFactory,
                                        GlShader... shaders) {
        int program = GL20C.glCreateProgram();
        for (GlShader shader : shaders) GL20C.glAttachShader(program, shader.handle());
        for (int i = 0; i < attributes.length; i++) GL20C.glBindAttribLocation(program, i, attributes[i]);
        GL20C.glLinkProgram(program);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) != GL20C.GL_TRUE) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new RuntimeException("Shader program " + name + " failed to link: " + log);
        }
        return new GlProgram<>(program, interfaceFactory);
    }

    public T getInterface() {
        return this.shaderInterface;
    }

    public void bind() {
        GL20C.glUseProgram(this.handle());
    }

    public void unbind() {
        GL20C.glUseProgram(0);
    }

    public void delete() {
        GL20C.glDeleteProgram(this.handle());
        this.invalidateHandle();
    }
}

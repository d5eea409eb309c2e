// Stand-in for Sodium 0.6's gl.shader.ShaderLoader: GLSL from /assets/<namespace>/shaders/<path>.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

public class ShaderLoader {
    public static GlShader loadShader(ShaderType type, ResourceLocation name, ShaderConstants constants) {
        return new GlShader(type, name, ShaderParser.parseShader(getShaderSource(name), constants));
    }

    public static String getShaderSource(ResourceLocation name) {
        String path = "/assets/" + name.getNamespace() + "/shaders/" + name.getPath();
        try (InputStream in = ShaderLoader.class.getResourceAsStream(path)) {
            if (in == null) throw new RuntimeException("Shader not found: " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not read shader " + path, e);
        }
    }
}

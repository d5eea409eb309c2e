// Stand-in for Sodium 0.6's gl.shader.ShaderLoader: GLSL from assets/<namespace>/shaders/<path>.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class ShaderLoader {
    public static GlShader loadShader(ShaderType type, ResourceLocation name, ShaderConstants constants) {
        return new GlShader(type, name, ShaderParser.parseShader(getShaderSource(name), constants));
    }

    /** Sodium reads its jar; the stand-in reads the game's resources (built-in unless --resourcepack overrides). */
    public static String getShaderSource(ResourceLocation name) {
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/" + name.getPath());
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(path).open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not read shader " + path, e);
        }
    }
}

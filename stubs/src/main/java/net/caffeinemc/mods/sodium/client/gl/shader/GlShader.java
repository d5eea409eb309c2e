// Stand-in for Sodium 0.6's gl.shader.GlShader: compiles one GL shader stage.
package net.caffeinemc.mods.sodium.client.gl.shader;

import net.caffeinemc.mods.sodium.client.gl.GlObject;
import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL20C;

public class GlShader extends GlObject {
    private static final Logger LOGGER = LogManager.getLogger(GlShader.class);

    public GlShader(ShaderType type, ResourceLocation name, ShaderParser.ParsedShader parsed) {
        int shader = GL20C.glCreateShader(type.id);
        GL20C.glShaderSource(shader, parsed.src());
        GL20C.glCompileShader(shader);
        String log = GL20C.glGetShaderInfoLog(shader).trim();
        if (!log.isEmpty()) LOGGER.warn("Shader compilation log for {}: {}", name, log);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) != GL20C.GL_TRUE) {
            GL20C.glDeleteShader(shader);
            throw new RuntimeException("Shader compilation failed, see log for details");
        }
        this.setHandle(shader);
    }

    public void delete() {
        GL20C.glDeleteShader(this.handle());
        this.invalidateHandle();
    }
}

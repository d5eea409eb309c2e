// Stand-in for Sodium 0.6's render.chunk.shader.ChunkShaderOptions: one chunk program per pass.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderConstants;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public record ChunkShaderOptions(TerrainRenderPass pass) {
    public ShaderConstants constants() {
        return this.pass.supportsFragmentDiscard() ? ShaderConstants.of("USE_FRAGMENT_DISCARD") : ShaderConstants.of();
    }
}

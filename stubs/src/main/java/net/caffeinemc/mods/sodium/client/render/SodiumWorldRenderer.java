// Stand-in for Sodium 0.6's render.SodiumWorldRenderer: the level renderer's way into Sodium's terrain.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class SodiumWorldRenderer {
    private final RenderSectionManager renderSectionManager = new RenderSectionManager();

    public RenderSectionManager getRenderSectionManager() {
        return this.renderSectionManager;
    }

    /** Sodium takes the vanilla RenderType and maps it to its pass; the stand-in takes the pass. */
    public void drawChunkLayer(TerrainRenderPass pass, ChunkRenderMatrices matrices, double x, double y, double z) {
        this.renderSectionManager.renderLayer(matrices, pass, x, y, z);
    }
}

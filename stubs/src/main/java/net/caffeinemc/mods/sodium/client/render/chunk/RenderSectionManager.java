// Stand-in for Sodium 0.6's render.chunk.RenderSectionManager: holds the visible region lists and draws a pass.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.GLRenderDevice;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RenderSectionManager {
    private static final Logger LOGGER = LogManager.getLogger("Sodium");
    private final DefaultChunkRenderer chunkRenderer = new DefaultChunkRenderer();
    private final CommandList commandList = new GLRenderDevice().createCommandList();
    /**
     * Regions are added once and all of them are drawn each frame; Sodium rebuilds its visible
     * lists every frame from its occlusion culling.
     */
    private final List<ChunkRenderList> renderLists = new ArrayList<>();
    private int lastCommands = -1;

    public void addRenderList(ChunkRenderList renderList) {
        this.renderLists.add(renderList);
    }

    /** Translucent passes draw back to front with the sections' own (sorted) indices. */
    public void renderLayer(ChunkRenderMatrices matrices, TerrainRenderPass pass, double x, double y, double z) {
        GLRenderDevice.takeCommandCount();
        this.chunkRenderer.render(matrices, this.commandList,
                reverse -> (reverse ? Lists.reverse(this.renderLists) : this.renderLists).iterator(),
                pass, new CameraTransform(x, y, z), pass.isTranslucent());
        // The stand-in's debug statistics, logged when they change.
        int commands = GLRenderDevice.takeCommandCount();
        if (commands != this.lastCommands) {
            LOGGER.info("Terrain pass: {} draw commands over {} regions", this.lastCommands = commands, this.renderLists.size());
        }
    }
}

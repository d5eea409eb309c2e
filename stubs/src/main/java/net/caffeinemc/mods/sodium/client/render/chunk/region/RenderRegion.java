// Stand-in for Sodium 0.6's render.chunk.region.RenderRegion: 8x4x8 sections sharing GL buffers.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class RenderRegion {
    public static final int REGION_SIZE = 8 * 4 * 8;

    private final int x, y, z;
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storage = new HashMap<>();
    private final Map<TerrainRenderPass, MultiDrawBatch> batches = new HashMap<>();
    private int vertexArray;
    private int indexBuffer;

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getChunkX() {
        return this.x << 3;
    }

    public int getChunkY() {
        return this.y << 2;
    }

    public int getChunkZ() {
        return this.z << 3;
    }

    public SectionRenderDataStorage createStorage(TerrainRenderPass pass) {
        return this.storage.computeIfAbsent(pass, p -> new SectionRenderDataStorage());
    }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return this.storage.get(pass);
    }

    public MultiDrawBatch getCachedBatch(TerrainRenderPass pass) {
        return this.batches.computeIfAbsent(pass, p -> new MultiDrawBatch(ModelQuadFacing.COUNT * REGION_SIZE + 1));
    }

    public void clearAllCachedBatches() {
        this.batches.values().forEach(MultiDrawBatch::clear);
    }

    /** The vertex array over the region's vertices (position vec3 at 0, colour at 1) and its local index buffer (0 if none). */
    public void setGeometry(int vertexArray, int indexBuffer) {
        // Sodium keeps a region's vertices in a growable buffer arena shared by its sections, not
        // in one vertex array set once.
        this.vertexArray = vertexArray;
        this.indexBuffer = indexBuffer;
        this.clearAllCachedBatches();
    }

    public int getVertexArray() {
        return this.vertexArray;
    }

    public int getIndexBuffer() {
        return this.indexBuffer;
    }
}

// Stand-in for Sodium 0.6's render.chunk.data.SectionRenderDataStorage: per-section mesh records in native memory.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.lwjgl.system.MemoryUtil;

public class SectionRenderDataStorage {
    private final long pMeshDataArray = MemoryUtil.nmemCalloc(RenderRegion.REGION_SIZE, SectionRenderDataUnsafe.STRIDE);

    public long getDataPointer(int localSectionIndex) {
        return this.pMeshDataArray + (long) localSectionIndex * SectionRenderDataUnsafe.STRIDE;
    }

    /** Quads of each facing lie one after another from vertexStart in the region's vertex buffer. */
    public void setVertexData(int localSectionIndex, int vertexStart, int[] vertexCounts) {
        long p = this.getDataPointer(localSectionIndex);
        int mask = 0;
        for (int f = 0; f < ModelQuadFacing.COUNT; f++) {
            SectionRenderDataUnsafe.setSlice(p, f, vertexStart, vertexCounts[f]);
            vertexStart += vertexCounts[f];
            if (vertexCounts[f] > 0) mask |= 1 << f;
        }
        SectionRenderDataUnsafe.setSliceMask(p, mask);
    }
}

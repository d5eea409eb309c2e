// Stand-in for Sodium 0.6's render.chunk.lists.ChunkRenderList: the visible sections of one region.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class ChunkRenderList {
    private final RenderRegion region;
    /**
     * One flat list; Sodium keeps separate lists for sections with geometry, sprites and block
     * entities.
     */
    private final byte[] sections = new byte[RenderRegion.REGION_SIZE];
    private int size;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public void add(int localSectionIndex) {
        this.sections[this.size++] = (byte) localSectionIndex;
    }

    public RenderRegion getRegion() {
        return this.region;
    }

    public int size() {
        return this.size;
    }

    public int getSection(int i) {
        return this.sections[i] & 0xFF;
    }
}

// Stand-in for Sodium 0.6's render.chunk.lists.ChunkRenderListIterable.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.Iterator;

public interface ChunkRenderListIterable {
    Iterator<ChunkRenderList> iterator(boolean reverse);
}

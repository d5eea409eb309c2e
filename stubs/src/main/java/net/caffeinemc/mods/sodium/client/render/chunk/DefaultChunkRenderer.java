// Stand-in for Sodium 0.6's render.chunk.DefaultChunkRenderer: fills each region's batch and multi-draws it.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.Iterator;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.DrawCommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlIndexType;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

public class DefaultChunkRenderer extends ShaderChunkRenderer {
    /** Quad indices 0,1,2, 2,3,0 repeated, for sections without indices of their own. */
    private int sharedIndexBuffer;
    private int sharedQuads;

    public void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists,
                       TerrainRenderPass renderPass, CameraTransform camera, boolean indexedRenderingEnabled) {
        this.begin(renderPass);
        // No block atlas, lightmap or fog state is set up for the program here; Sodium's begin has
        // the shader interface set up its textures for the pass.
        ChunkShaderInterface shader = this.activeProgram.getInterface();
        shader.setProjectionMatrix(matrices.projection());
        shader.setModelViewMatrix(matrices.modelView());
        Iterator<ChunkRenderList> iterator = renderLists.iterator(renderPass.isTranslucent());
        while (iterator.hasNext()) {
            ChunkRenderList renderList = iterator.next();
            RenderRegion region = renderList.getRegion();
            SectionRenderDataStorage storage = region.getStorage(renderPass);
            if (storage == null || region.getVertexArray() == 0) continue;
            boolean useIndexedTessellation = indexedRenderingEnabled && region.getIndexBuffer() != 0;
            MultiDrawBatch batch = region.getCachedBatch(renderPass);
            if (!batch.isFilled) {
                // Block face culling is always requested here; Sodium takes this flag from its
                // performance options.
                fillCommandBuffer(batch, region, storage, renderList, camera, renderPass, true, useIndexedTessellation);
            }
            if (batch.isEmpty()) continue;
            int elements = useIndexedTessellation ? region.getIndexBuffer() : this.sharedIndices(batch.getIndexBufferSize());
            // The offset is worked out in doubles and then cast; Sodium builds it from the
            // camera's integer and fractional parts to keep float precision far from the world
            // origin.
            shader.setRegionOffset((float) ((region.getChunkX() << 4) - camera.x),
                    (float) ((region.getChunkY() << 4) - camera.y), (float) ((region.getChunkZ() << 4) - camera.z));
            try (DrawCommandList drawCommandList = commandList.beginTessellating(region.getVertexArray(), elements)) {
                drawCommandList.multiDrawElementsBaseVertex(batch, GlIndexType.UNSIGNED_INT);
            }
        }
        this.end(renderPass);
    }

    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage,
                                          ChunkRenderList renderList, CameraTransform camera, TerrainRenderPass pass,
                                          boolean useBlockFaceCulling, boolean useIndexedTessellation) {
        batch.clear();
        int count = renderList.size();
        for (int i = 0; i < count; i++) {
            int sectionIndex = renderList.getSection(pass.isTranslucent() ? count - 1 - i : i);
            long pMeshData = storage.getDataPointer(sectionIndex);
            int slices = SectionRenderDataUnsafe.getSliceMask(pMeshData);
            if (useBlockFaceCulling) {
                slices &= getVisibleFaces(camera, region.getChunkX() + LocalSectionIndex.unpackX(sectionIndex),
                        region.getChunkY() + LocalSectionIndex.unpackY(sectionIndex),
                        region.getChunkZ() + LocalSectionIndex.unpackZ(sectionIndex));
            }
            if (slices == 0) continue;
            if (useIndexedTessellation) {
                addLocalIndexedDrawCommands(batch, pMeshData, slices);
            } else {
                addSharedIndexedDrawCommands(batch, pMeshData, slices);
            }
        }
        batch.isFilled = true;
    }

    /** Facings the camera can see some face of; a 3-block margin as in Sodium. */
    private static int getVisibleFaces(CameraTransform camera, int chunkX, int chunkY, int chunkZ) {
        double minX = chunkX << 4, minY = chunkY << 4, minZ = chunkZ << 4;
        int planes = 1 << ModelQuadFacing.UNASSIGNED.ordinal();
        if (camera.x > minX - 3) planes |= 1 << ModelQuadFacing.POS_X.ordinal();
        if (camera.y > minY - 3) planes |= 1 << ModelQuadFacing.POS_Y.ordinal();
        if (camera.z > minZ - 3) planes |= 1 << ModelQuadFacing.POS_Z.ordinal();
        if (camera.x < minX + 19) planes |= 1 << ModelQuadFacing.NEG_X.ordinal();
        if (camera.y < minY + 19) planes |= 1 << ModelQuadFacing.NEG_Y.ordinal();
        if (camera.z < minZ + 19) planes |= 1 << ModelQuadFacing.NEG_Z.ordinal();
        return planes;
    }

    private static void addLocalIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
        long element = SectionRenderDataUnsafe.getBaseElement(pMeshData);
        for (int f = 0; f < ModelQuadFacing.COUNT; f++) {
            int elements = SectionRenderDataUnsafe.getVertexCount(pMeshData, f) / 4 * 6;
            if ((visibleFaces >> f & 1) != 0 && elements > 0) {
                addCommand(batch, element * 4, elements, SectionRenderDataUnsafe.getVertexStart(pMeshData, f));
            }
            element += elements;
        }
    }

    private static void addSharedIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
        for (int f = 0; f < ModelQuadFacing.COUNT; f++) {
            int elements = SectionRenderDataUnsafe.getVertexCount(pMeshData, f) / 4 * 6;
            if ((visibleFaces >> f & 1) != 0 && elements > 0) {
                addCommand(batch, 0, elements, SectionRenderDataUnsafe.getVertexStart(pMeshData, f));
            }
        }
    }

    private static void addCommand(MultiDrawBatch batch, long elementOffset, int elementCount, int baseVertex) {
        int i = batch.size++;
        MemoryUtil.memPutAddress(batch.pElementPointer + (long) i * Pointer.POINTER_SIZE, elementOffset);
        MemoryUtil.memPutInt(batch.pElementCount + i * 4L, elementCount);
        MemoryUtil.memPutInt(batch.pBaseVertex + i * 4L, baseVertex);
    }

    /** The shared quad index buffer, grown to hold at least the given element count. */
    private int sharedIndices(int elements) {
        int quads = elements / 6;
        if (this.sharedIndexBuffer == 0) this.sharedIndexBuffer = GL15C.glGenBuffers();
        if (quads > this.sharedQuads) {
            int[] indices = new int[quads * 6];
            for (int q = 0; q < quads; q++) {
                int v = q * 4, i = q * 6;
                indices[i] = v;
                indices[i + 1] = v + 1;
                indices[i + 2] = v + 2;
                indices[i + 3] = v + 2;
                indices[i + 4] = v + 3;
                indices[i + 5] = v;
            }
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, this.sharedIndexBuffer);
            GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
            this.sharedQuads = quads;
        }
        return this.sharedIndexBuffer;
    }
}

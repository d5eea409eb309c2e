// Stand-in for Sodium 0.6's render.SodiumWorldRenderer: the level renderer's way into Sodium's terrain; the stand-in
// level's blocks are the game's scene mesh, which it splits into 16-block sections grouped in regions.
package net.caffeinemc.mods.sodium.client.render;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

public class SodiumWorldRenderer {
    private static final TerrainRenderPass SOLID = new TerrainRenderPass(false, false);
    private static SodiumWorldRenderer instance;

    private final RenderSectionManager renderSectionManager = new RenderSectionManager();
    private boolean meshed;

    public static SodiumWorldRenderer instance() {
        // Created on first use here, whereas Sodium's instance() throws when no renderer is
        // attached to a level.
        return instance == null ? instance = new SodiumWorldRenderer() : instance;
    }

    /** Sodium takes only the layer; the stand-in also takes the level's mesh (vanilla's solid layer buffer). */
    public void drawChunkLayer(RenderType layer, Supplier<VertexBuffer> level, ChunkRenderMatrices matrices,
                               double x, double y, double z) {
        // Only the solid layer is drawn here; Sodium maps the cutout and translucent layers to
        // terrain passes of their own as well.
        if (layer != RenderType.solid()) return;
        // The level is meshed once, at the first solid draw, and never again; Sodium builds and
        // rebuilds section meshes from block data on its chunk builder threads as the level
        // changes.
        if (!meshed) {
            meshed = true;
            this.mesh(level.get());
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        this.renderSectionManager.renderLayer(matrices, SOLID, x, y, z);
    }

    /** Reads the quads back (POSITION_COLOR, 16 bytes a vertex) and clips each to the sections it spans. */
    private void mesh(VertexBuffer scene) {
        scene.bind();
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, GL20.glGetVertexAttribi(0, GL20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING));
        VertexBuffer.unbind();
        ByteBuffer data = MemoryUtil.memAlloc(GL15.glGetBufferParameteri(GL31.GL_COPY_READ_BUFFER, GL15.GL_BUFFER_SIZE));
        GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0, data);
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
        scene.close();
        // region (x, y, z) -> local section index -> vertices as x, y, z float bits and the colour
        Map<List<Integer>, Map<Integer, IntArrayList>> regions = new LinkedHashMap<>();
        float[] lo = new float[3], hi = new float[3];
        for (int q = 0; q < data.limit(); q += 64) {
            for (int a = 0; a < 3; a++) {
                lo[a] = Float.MAX_VALUE;
                hi[a] = -Float.MAX_VALUE;
                for (int v = 0; v < 4; v++) {
                    float c = data.getFloat(q + v * 16 + a * 4);
                    lo[a] = Math.min(lo[a], c);
                    hi[a] = Math.max(hi[a], c);
                }
            }
            for (int sx = cell(lo[0]); sx <= last(lo[0], hi[0]); sx++) {
                for (int sy = cell(lo[1]); sy <= last(lo[1], hi[1]); sy++) {
                    for (int sz = cell(lo[2]); sz <= last(lo[2], hi[2]); sz++) {
                        IntArrayList out = regions.computeIfAbsent(List.of(sx >> 3, sy >> 2, sz >> 3), k -> new TreeMap<>())
                                .computeIfAbsent(LocalSectionIndex.pack(sx, sy, sz), k -> new IntArrayList());
                        int[] origin = {sx >> 3 << 7, sy >> 2 << 6, sz >> 3 << 7}, cell = {sx << 4, sy << 4, sz << 4};
                        for (int v = 0; v < 4; v++) {
                            for (int a = 0; a < 3; a++) {
                                float c = Math.max(cell[a], Math.min(cell[a] + 16, data.getFloat(q + v * 16 + a * 4)));
                                out.add(Float.floatToRawIntBits(c - origin[a]));
                            }
                            out.add(data.getInt(q + v * 16 + 12));
                        }
                    }
                }
            }
        }
        MemoryUtil.memFree(data);
        regions.forEach((key, sections) -> this.upload(new RenderRegion(key.get(0), key.get(1), key.get(2)), sections));
    }

    private static int cell(float lo) {
        return (int) Math.floor(lo / 16);
    }

    /** The last section a span reaches; a flat span lies in the section of its coordinate. */
    private static int last(float lo, float hi) {
        return hi > lo ? (int) Math.ceil(hi / 16) - 1 : cell(lo);
    }

    /** One vertex buffer per region, each section's quads in a row, all in the facing-less slice. */
    private void upload(RenderRegion region, Map<Integer, IntArrayList> sections) {
        SectionRenderDataStorage storage = region.createStorage(SOLID);
        ChunkRenderList list = new ChunkRenderList(region);
        IntArrayList vertices = new IntArrayList();
        sections.forEach((index, quads) -> {
            int[] counts = new int[ModelQuadFacing.COUNT];
            // Every quad lands in the facing-less slice, so face culling never skips any of them;
            // Sodium sorts quads into a slice per facing when it builds a mesh.
            counts[ModelQuadFacing.UNASSIGNED.ordinal()] = quads.size() / 4;
            storage.setVertexData(index, vertices.size() / 4, counts);
            vertices.addAll(quads);
            list.add(index);
        });
        int vertexArray = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices.toIntArray(), GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Float positions and byte colours only; Sodium's chunk vertex format is packed and also
        // carries texture coordinates and light.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 16, 0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 12);
        GL30.glBindVertexArray(0);
        region.setGeometry(vertexArray, 0);
        this.renderSectionManager.addRenderList(list);
    }
}

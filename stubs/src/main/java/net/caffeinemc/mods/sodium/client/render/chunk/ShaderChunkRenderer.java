// Stand-in for Sodium 0.6's render.chunk.ShaderChunkRenderer: builds and binds the chunk programs.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.gl.shader.GlShader;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderConstants;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderType;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public abstract class ShaderChunkRenderer {
    private final Map<ChunkShaderOptions, GlProgram<ChunkShaderInterface>> programs = new HashMap<>();
    protected GlProgram<ChunkShaderInterface> activeProgram;

    protected GlProgram<ChunkShaderInterface> compileProgram(ChunkShaderOptions options) {
        GlProgram<ChunkShaderInterface> program = this.programs.get(options);
        if (program == null) {
            this.programs.put(options, program = this.createShader("blocks/block_layer_opaque", options));
        }
        return program;
    }

    private GlProgram<ChunkShaderInterface> createShader(String path, ChunkShaderOptions options) {
        ShaderConstants constants = options.constants();
        return link("sodium:chunk_shader",
                () -> ShaderLoader.loadShader(ShaderType.VERTEX,
                        ResourceLocation.fromNamespaceAndPath("sodium", path + ".vsh"), constants),
                () -> ShaderLoader.loadShader(ShaderType.FRAGMENT,
                        ResourceLocation.fromNamespaceAndPath("sodium", path + ".fsh"), constants));
    }

    /** A chunk program from its two stages, built in turn: the stages go once linked, or when the other fails. Iris
     * builds a pack's chunk programs through it too. */
    public static GlProgram<ChunkShaderInterface> link(String name, Supplier<GlShader> vertex,
                                                       Supplier<GlShader> fragment) {
        GlShader vertShader = vertex.get();
        GlShader fragShader;
        try {
            fragShader = fragment.get();
        } catch (RuntimeException e) {
            vertShader.delete();
            throw e;
        }
        try {
            // Only the position and colour attributes are bound; Sodium's chunk programs bind
            // texture and light attributes too.
            return GlProgram.link(name, new String[] {"a_Position", "a_Color"},
                    ChunkShaderInterface::new, vertShader, fragShader);
        } finally {
            vertShader.delete();
            fragShader.delete();
        }
    }

    protected void begin(TerrainRenderPass pass) {
        // Iris, while a pack is in use, hands Sodium the pack's program in place of its own.
        IrisRenderingPipeline iris = ModList.get().isLoaded("iris") ? Iris.getPipeline() : null;
        // Sodium itself never asks Iris for a program; Iris hooks into Sodium's renderer from its
        // own side.
        GlProgram<ChunkShaderInterface> pack = iris == null ? null : iris.getSodiumProgram();
        this.activeProgram = pack != null ? pack : this.compileProgram(new ChunkShaderOptions(pass));
        this.activeProgram.bind();
    }

    protected void end(TerrainRenderPass pass) {
        this.activeProgram.unbind();
        this.activeProgram = null;
    }
}

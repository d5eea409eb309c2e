// Stand-in for Iris's net.irisshaders.iris.pipeline.IrisRenderingPipeline: a pack's targets, programs and frame hooks.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.annotation.Nullable;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.program.ComputeProgram;
import net.irisshaders.iris.gl.program.ProgramCreator;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.ClearPass;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class IrisRenderingPipeline {
    private static final int SHADOW_RESOLUTION = 1024;
    private static final int SHADOW_COLORS = 2;

    private final RenderTargets renderTargets;
    private final Set<GlImage> customImages = new HashSet<>();
    @Nullable private ShaderStorageBufferHolder shaderStorageBufferHolder;
    @Nullable private ShadowRenderTargets shadowRenderTargets;
    @Nullable private ShadowRenderer shadowRenderer;
    private ImmutableList<ClearPass> shadowClearPasses = ImmutableList.of();
    private ImmutableList<ClearPass> shadowClearPassesFull = ImmutableList.of();
    private final ComputeProgram[] shadowComputes;
    private final int gbufferProgram;
    private final int compositeProgram;
    private final int shadowProgram;
    private final int gbufferFramebuffer;

    public IrisRenderingPipeline(ProgramSet programSet) {
        var main = Minecraft.getInstance().getMainRenderTarget();
        renderTargets = new RenderTargets(main.width, main.height, main.getDepthTextureId(), 16);
        gbufferFramebuffer = renderTargets.createFramebuffer(0);
        gbufferProgram = program(programSet, "gbuffers_terrain", false);
        compositeProgram = program(programSet, "composite", true);
        shadowProgram = program(programSet, "shadow", false);
        if (shadowProgram != 0) {
            shadowRenderTargets = new ShadowRenderTargets(SHADOW_RESOLUTION, SHADOW_COLORS);
            shadowRenderer = new ShadowRenderer(shadowRenderTargets);
            // Shadowcolor is cleared to white; the stand-in packs keep no target from clearing, so
            // the every-frame and the full list are alike.
            var passes = ImmutableList.<ClearPass>builder();
            for (int i = 0; i < SHADOW_COLORS; i++) {
                passes.add(new ClearPass(shadowRenderTargets.getFramebuffer(), i, new float[] {1, 1, 1, 1}));
            }
            shadowClearPasses = passes.build();
            shadowClearPassesFull = shadowClearPasses;
        }
        String shadowComp = programSet.get("shadowcomp.csh");
        shadowComputes = shadowComp == null ? new ComputeProgram[0]
                : new ComputeProgram[] {new ComputeProgram("shadowcomp", shadowComp)};
        // shaders.properties: bufferObject.<index> = <size in bytes> [...]
        Map<Integer, Long> buffers = new TreeMap<>();
        programSet.properties().forEach((key, value) -> {
            if (key.toString().startsWith("bufferObject.")) {
                buffers.put(Integer.parseInt(key.toString().substring(13)),
                        Long.parseLong(value.toString().trim().split("\\s+")[0]));
            }
        });
        if (!buffers.isEmpty()) shaderStorageBufferHolder = new ShaderStorageBufferHolder(buffers);
    }

    /** 0 when the pack lacks the program. */
    private static int program(ProgramSet set, String name, boolean composite) {
        String vertex = set.get(name + ".vsh");
        String geometry = set.get(name + ".gsh");
        String fragment = set.get(name + ".fsh");
        if (vertex == null || fragment == null) return 0;
        Map<PatchShaderType, String> stages = composite
                ? TransformPatcher.patchComposite(name, vertex, geometry, fragment)
                : TransformPatcher.patchVanilla(name, vertex, set.get(name + ".tcs"), set.get(name + ".tes"),
                        geometry, fragment);
        return ProgramCreator.create(name, stages);
    }

    public void beginLevelRendering() {
        if (shaderStorageBufferHolder != null) shaderStorageBufferHolder.setupBuffers();
        if (shadowRenderTargets == null) return;
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowRenderTargets.getFramebuffer());
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
        boolean full = shadowRenderTargets.isFullClearRequired();
        for (ClearPass pass : full ? this.shadowClearPassesFull : this.shadowClearPasses) pass.execute();
        if (full) shadowRenderTargets.onFullClear();
        for (ComputeProgram compute : this.shadowComputes) compute.dispatch(SHADOW_RESOLUTION, SHADOW_RESOLUTION);
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        if (shadowRenderer != null) shadowRenderer.renderShadows(levelRenderer, camera);
    }

    public void beginHand() {
        renderTargets.copyPreHandDepth();
    }

    public void finalizeLevelRendering() {
        // The composite and final passes join here with the frame logic.
    }

    public void destroy() {
        for (int program : new int[] {gbufferProgram, compositeProgram, shadowProgram}) {
            if (program != 0) GL20.glDeleteProgram(program);
        }
        for (ComputeProgram compute : shadowComputes) compute.destroy();
        for (GlImage image : customImages) image.destroy();
        if (shaderStorageBufferHolder != null) shaderStorageBufferHolder.destroyBuffers();
        if (shadowRenderTargets != null) shadowRenderTargets.destroy();
        renderTargets.destroy();
    }
}

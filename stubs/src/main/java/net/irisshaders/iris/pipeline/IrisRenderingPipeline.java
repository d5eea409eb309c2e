// Stand-in for Iris's net.irisshaders.iris.pipeline.IrisRenderingPipeline: a pack's targets, programs and frame hooks.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import javax.annotation.Nullable;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.gl.shader.GlShader;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderConstants;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderParser;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderType;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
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
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;
import org.lwjgl.opengl.GL43;

public class IrisRenderingPipeline {
    /**
     * Fixed at 1024 in this stub, while Iris takes the shadow map size from the pack's
     * shadowMapResolution setting, with 1024 only as its default.
     */
    private static final int SHADOW_RESOLUTION = 1024;
    private static final int SHADOW_COLORS = 2;

    private final RenderTargets renderTargets;
    /**
     * Nothing adds to this set in this stub, so no custom image is ever created or destroyed here,
     * whereas Iris builds these from the image declarations in the pack's shaders.properties.
     */
    private final Set<GlImage> customImages = new HashSet<>();
    @Nullable private ShaderStorageBufferHolder shaderStorageBufferHolder;
    @Nullable private ShadowRenderTargets shadowRenderTargets;
    @Nullable private ShadowRenderer shadowRenderer;
    private ImmutableList<ClearPass> shadowClearPasses = ImmutableList.of();
    private ImmutableList<ClearPass> shadowClearPassesFull = ImmutableList.of();
    private final ComputeProgram[] shadowComputes;
    // gbuffer and shadow programs are core shaders (Iris's ExtendedShader); the composite a plain program.
    private final ShaderInstance gbuffer;
    @Nullable private final ShaderInstance shadow;
    // With Sodium, the pack's terrain and shadow programs in its chunk vertex format (Iris's SodiumPrograms).
    @Nullable private final GlProgram<ChunkShaderInterface> sodiumTerrain;
    @Nullable private final GlProgram<ChunkShaderInterface> sodiumShadow;
    private final int compositeProgram;
    private final int gbufferFramebuffer;
    private final int compositeVao;
    private boolean levelActive;

    public IrisRenderingPipeline(ProgramSet programSet) {
        var main = Minecraft.getInstance().getMainRenderTarget();
        renderTargets = new RenderTargets(main.width, main.height, main.getDepthTextureId(), 16);
        gbufferFramebuffer = renderTargets.createFramebuffer(0);
        // colortex1: the last composite output, the pack's history.
        renderTargets.getOrCreate(1);
        gbuffer = shader(programSet, "gbuffers_terrain");
        // In this stub a pack without gbuffers_terrain fails to build the pipeline, unlike Iris,
        // which falls back to the pack's other gbuffers programs or to the game's own shaders.
        if (gbuffer == null) throw new RuntimeException("The pack has no gbuffers_terrain program");
        shadow = shader(programSet, "shadow");
        boolean sodium = ModList.get().isLoaded("sodium");
        sodiumTerrain = sodium ? sodiumProgram(programSet, "gbuffers_terrain") : null;
        sodiumShadow = sodium ? sodiumProgram(programSet, "shadow") : null;
        // Only the single composite program is built here, whereas Iris also runs the numbered
        // composite passes and the pack's final pass.
        compositeProgram = program(programSet, "composite");
        compositeVao = GL30.glGenVertexArrays();
        if (shadow != null) {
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
            gbuffer.setSampler("shadowtex0", shadowRenderTargets.getDepthTexture());
        }
        String shadowComp = programSet.get("shadowcomp.csh");
        // At most one shadowcomp compute program is read here, whereas Iris also runs numbered
        // shadowcomp passes.
        shadowComputes = shadowComp == null ? new ComputeProgram[0]
                : new ComputeProgram[] {new ComputeProgram("shadowcomp", shadowComp)};
        // shaders.properties: bufferObject.<index> = <size in bytes> [...]
        Map<Integer, Long> buffers = new TreeMap<>();
        programSet.properties().forEach((key, value) -> {
            if (key.toString().startsWith("bufferObject.")) {
                // Only the first field after the equals sign is read as a byte size, so
                // "bufferObject.3 = 4096 true 1.0 1.0" gives binding 3 with 4096 bytes and drops
                // the rest, whereas Iris reads the later fields as a screen-relative size.
                buffers.put(Integer.parseInt(key.toString().substring(13)),
                        Long.parseLong(value.toString().trim().split("\\s+")[0]));
            }
        });
        if (!buffers.isEmpty()) shaderStorageBufferHolder = new ShaderStorageBufferHolder(buffers);
    }

    /** A pack program for the level's POSITION_COLOR geometry, built as a core shader from patchVanilla's stages. */
    @Nullable
    private static ShaderInstance shader(ProgramSet set, String name) {
        String vertex = set.get(name + ".vsh");
        String fragment = set.get(name + ".fsh");
        if (vertex == null || fragment == null) return null;
        Map<PatchShaderType, String> stages = TransformPatcher.patchVanilla(name, vertex, set.get(name + ".tcs"),
                set.get(name + ".tes"), set.get(name + ".gsh"), fragment);
        String matrix = "{\"name\": \"%s\", \"type\": \"matrix4x4\", \"count\": 16, \"values\": []}";
        Map<String, String> files = Map.of("shaders/core/" + name + ".json",
                "{\"vertex\": \"" + name + "\", \"fragment\": \"" + name + "\", \"samplers\": [{\"name\": \"shadowtex0\"}],"
                        + " \"uniforms\": [" + String.join(", ", matrix.formatted("ModelViewMat"),
                        matrix.formatted("ProjMat"), matrix.formatted("shadowMVP")) + "]}",
                "shaders/core/" + name + ".vsh", stages.get(PatchShaderType.VERTEX),
                "shaders/core/" + name + ".fsh", stages.get(PatchShaderType.FRAGMENT));
        try {
            return new ShaderInstance(location -> Optional.ofNullable(files.get(location.getPath())).map(text ->
                    new Resource(() -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))),
                    ResourceLocation.withDefaultNamespace(name), DefaultVertexFormat.POSITION_COLOR);
        } catch (IOException e) {
            throw new RuntimeException("Failed to build " + name + ": " + e.getMessage(), e);
        }
    }

    /** A pack program for Sodium's terrain, from patchSodium's stages, linked as Sodium links its own. */
    @Nullable
    private static GlProgram<ChunkShaderInterface> sodiumProgram(ProgramSet set, String name) {
        String vertex = set.get(name + ".vsh");
        String fragment = set.get(name + ".fsh");
        if (vertex == null || fragment == null) return null;
        Map<PatchShaderType, String> stages = TransformPatcher.patchSodium(name, vertex, set.get(name + ".tcs"),
                set.get(name + ".tes"), set.get(name + ".gsh"), fragment);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("iris", name);
        return ShaderChunkRenderer.link("iris:sodium_" + name,
                () -> new GlShader(ShaderType.VERTEX, id,
                        ShaderParser.parseShader(stages.get(PatchShaderType.VERTEX), ShaderConstants.of())),
                () -> new GlShader(ShaderType.FRAGMENT, id,
                        ShaderParser.parseShader(stages.get(PatchShaderType.FRAGMENT), ShaderConstants.of())));
    }

    private static int program(ProgramSet set, String name) {
        String vertex = set.get(name + ".vsh");
        String fragment = set.get(name + ".fsh");
        if (vertex == null || fragment == null) return 0;
        return ProgramCreator.create(name, TransformPatcher.patchComposite(name, vertex, set.get(name + ".gsh"), fragment));
    }

    /** The program that stands in for the solid terrain shader while the level or the shadow pass draws. */
    @Nullable
    public ShaderInstance getSolidShader() {
        return ShadowRenderer.ACTIVE ? shadow : levelActive ? gbuffer : null;
    }

    /** The pack program Sodium draws its terrain with in place of its own, shadowtex0 bound to unit 0; null while
     * the pack draws neither the level nor its shadows. */
    @Nullable
    public GlProgram<ChunkShaderInterface> getSodiumProgram() {
        if (ShadowRenderer.ACTIVE) return sodiumShadow;
        if (!levelActive) return null;
        if (sodiumTerrain != null && shadowRenderTargets != null) {
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(shadowRenderTargets.getDepthTexture());
            GlStateManager._activeTexture(active);
        }
        return sodiumTerrain;
    }

    public void beginLevelRendering() {
        if (shaderStorageBufferHolder != null) shaderStorageBufferHolder.setupBuffers();
        if (shadowRenderTargets != null) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowRenderTargets.getFramebuffer());
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
            boolean full = shadowRenderTargets.isFullClearRequired();
            for (ClearPass pass : full ? this.shadowClearPassesFull : this.shadowClearPasses) pass.execute();
            if (full) shadowRenderTargets.onFullClear();
            for (ComputeProgram compute : this.shadowComputes) compute.dispatch(SHADOW_RESOLUTION, SHADOW_RESOLUTION);
        }
        // The level draws into colortex0 over the shared depth.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, gbufferFramebuffer);
        levelActive = true;
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        if (shadowRenderer != null) shadowRenderer.renderShadows(levelRenderer, camera);
        var shadowMVP = gbuffer.getUniform("shadowMVP");
        if (shadowMVP != null && shadowRenderer != null) shadowMVP.set(shadowRenderer.getShadowMatrix());
        if (sodiumTerrain != null && shadowRenderer != null) {
            // Sodium's positions are camera-relative.
            Vec3 eye = camera.getPosition();
            int program = sodiumTerrain.handle();
            GL41.glProgramUniformMatrix4fv(program, GL20.glGetUniformLocation(program, "shadowMVP"), false,
                    new Matrix4f(shadowRenderer.getShadowMatrix()).translate((float) eye.x, (float) eye.y, (float) eye.z)
                            .get(new float[16]));
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, gbufferFramebuffer);
    }

    public void beginHand() {
        renderTargets.copyPreHandDepth();
    }

    /** The composite pass: colortex0, colortex1 (history) and depthtex0 into the main target, then keeps the result. */
    public void finalizeLevelRendering() {
        levelActive = false;
        var main = Minecraft.getInstance().getMainRenderTarget();
        main.bindWrite(true);
        if (compositeProgram == 0) return;
        GlStateManager._glUseProgram(compositeProgram);
        int[] textures = {renderTargets.get(0).getMainTexture(), renderTargets.get(1).getMainTexture(),
                renderTargets.getDepthTexture()};
        String[] names = {"colortex0", "colortex1", "depthtex0"};
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < textures.length; i++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(textures[i]);
            GL20.glUniform1i(GL20.glGetUniformLocation(compositeProgram, names[i]), i);
        }
        float[] inverse = new Matrix4f(RenderSystem.getProjectionMatrix()).invert().get(new float[16]);
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(compositeProgram, "gbufferProjectionInverse"), false, inverse);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        GL30.glBindVertexArray(compositeVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(0);
        for (int i = 0; i < textures.length; i++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(0);
        }
        GlStateManager._activeTexture(active);
        GlStateManager._glUseProgram(0);
        RenderSystem.enableDepthTest();
        GL43.glCopyImageSubData(main.getColorTextureId(), GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
                renderTargets.get(1).getMainTexture(), GL11.GL_TEXTURE_2D, 0, 0, 0, 0, main.width, main.height, 1);
    }

    public void destroy() {
        gbuffer.close();
        if (shadow != null) shadow.close();
        if (sodiumTerrain != null) sodiumTerrain.delete();
        if (sodiumShadow != null) sodiumShadow.delete();
        if (compositeProgram != 0) GL20.glDeleteProgram(compositeProgram);
        GL30.glDeleteVertexArrays(compositeVao);
        for (ComputeProgram compute : shadowComputes) compute.destroy();
        for (GlImage image : customImages) image.destroy();
        if (shaderStorageBufferHolder != null) shaderStorageBufferHolder.destroyBuffers();
        if (shadowRenderTargets != null) shadowRenderTargets.destroy();
        renderTargets.destroy();
    }
}

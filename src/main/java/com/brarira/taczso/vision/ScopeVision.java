package com.brarira.taczso.vision;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczso.PipScope;
import com.brarira.taczso.PipScopeMode;
import com.brarira.taczso.PipScopeRenderer;
import com.tacz.guns.client.renderer.scope.ScopeThermalRenderer;
import com.tacz.guns.client.renderer.scope.ScopeVisionMode;
import com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig;
import com.tacz.guns.config.client.RenderConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * The scope's night-vision and thermal modes, drawn over the finished scene as a fullscreen pass
 * limited to the pixels whose stencil value matches the given reference.
 * <p>
 * The pass runs only when the shader loaded with all its uniforms, TaCZ's experimental scope lens
 * setting is on, and the optic declares a vision mode other than {@code NORMAL}; thermal also
 * needs a ready thermal frame.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ScopeVision {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Resolves to taczso:scope_vision and is used as the shader's name when the VisionShader is
     * built.
     */
    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("taczso", "scope_vision");

    @Nullable
    private static ShaderInstance shader;
    private static Uniform screenSize;
    private static Uniform visionMode;
    private static Uniform thermalReady;
    private static Uniform maskZoom;
    private static Uniform visionGain;
    private static Uniform visionNoise;
    private static Uniform sensorTime;
    // Set after a failed pass; the pass then stays off for the session.
    private static boolean failed;
    @Nullable
    private static ScopeLensConfig optic;
    private static VertexBuffer quad;
    /**
     * -1 means no texture has been generated yet. copyWidth and copyHeight start at 0, so the
     * first nonzero size allocates storage.
     */
    private static int copyTexture = -1;
    private static int copyWidth;
    private static int copyHeight;

    private ScopeVision() {
    }

    /** The scope vision shader with a position-only vertex format. */
    private static final class VisionShader extends ShaderInstance {
        /**
         * The POSITION format matches the position-only quad built in ensureResources.
         */
        VisionShader(ResourceProvider provider) throws IOException {
            super(provider, SHADER, DefaultVertexFormat.POSITION);
        }
    }

    /**
     * Runs every time shaders are registered, so shader and uniforms are rebuilt on each resource
     * reload. The failed flag is not cleared here.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // shader is set only from the callback, after the instance was built. A throw here
            // leaves it null.
            event.registerShader(new VisionShader(event.getResourceProvider()),
                    ScopeVision::shaderLoaded);
        } catch (IOException | RuntimeException e) {
            // Without the shader the vision modes are simply off.
            shader = null;
            LOGGER.error("[TaCZ-SO] The scope vision shader failed to load; night vision and thermal"
                    + " optics show the plain image until resources are reloaded", e);
        }
    }

    /**
     * A uniform the shader lacks comes back null. Any null disables the whole pass rather than
     * drawing with partial uniforms.
     */
    private static void shaderLoaded(ShaderInstance loaded) {
        screenSize = loaded.getUniform("ScreenSize");
        visionMode = loaded.getUniform("VisionMode");
        thermalReady = loaded.getUniform("ThermalReady");
        maskZoom = loaded.getUniform("MaskZoom");
        visionGain = loaded.getUniform("VisionGain");
        visionNoise = loaded.getUniform("VisionNoise");
        sensorTime = loaded.getUniform("SensorTime");
        boolean complete = screenSize != null && visionMode != null && thermalReady != null
                && maskZoom != null && visionGain != null && visionNoise != null && sensorTime != null;
        // Installed only when every uniform resolved.
        shader = complete ? loaded : null;
        if (!complete) {
            LOGGER.error("[TaCZ-SO] The scope vision shader is missing uniforms; vision modes are off");
        }
    }

    // --- Renderer state ---

    /** The optic used by {@link #apply(int)}; null turns that pass off. */
    public static void setOptic(@Nullable ScopeLensConfig config) {
        optic = config;
    }

    @Nullable
    public static ScopeLensConfig currentOptic() {
        return optic;
    }

    /**
     * 0 when the pass must be off; otherwise the mode ordinal to drive. Thermal is off until the
     * thermal renderer is ready at the target's size.
     */
    private static int activeMode(@Nullable ScopeLensConfig optic, RenderTarget main) {
        // The returned ordinal doubles as the on flag. A mode other than NORMAL whose ordinal is 0
        // would also switch the pass off.
        if (failed || shader == null || optic == null) {
            return 0;
        }
        // The pass follows TaCZ's experimental scope lens setting.
        if (!RenderConfig.EXPERIMENTAL_SCOPE_LENS.get()) {
            return 0;
        }
        ScopeVisionMode mode = optic.getVisionMode();
        if (mode == null || mode == ScopeVisionMode.NORMAL) {
            return 0;
        }
        // Readiness is checked at the main target's current size, so a resize turns thermal off
        // until the thermal renderer catches up.
        if (mode.isThermal() && !ScopeThermalRenderer.isReady(main.width, main.height)) {
            return 0;
        }
        return mode.ordinal();
    }

    /** Uses the current optic; the image zoom is 1 in inline mode, otherwise the scope's zoom. */
    public static void apply(int stencilRef) {
        // A scope zoom below 1 is raised to 1; for example 0.5 becomes 1.
        float zoom = PipScope.mode() == PipScopeMode.INLINE
                ? 1F
                : Math.max(PipScopeRenderer.getCurrentZoom(), 1F);
        apply(stencilRef, optic, zoom);
    }

    /**
     * Draws the vision mode over the pixels whose stencil value equals {@code stencilRef}. The GL
     * state the pass touches — blend, depth, color and stencil masks, framebuffers, viewport and the
     * first two texture units — is saved first and restored afterwards. {@code imageZoom} is
     * clamped to at least 1.
     */
    public static void apply(int stencilRef, @Nullable ScopeLensConfig optic, float imageZoom) {
        // Every call below issues GL commands, so this must run on the render thread.
        RenderSystem.assertOnRenderThread();

        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int mode = activeMode(optic, main);
        if (mode == 0) {
            return;
        }
        // These early returns come before State.save, so a skipped pass touches no GL state.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.frameBufferId) {
            // Only draw when the main target is the bound draw framebuffer.
            return;
        }
        // With the stencil test disabled the stencil gate would not limit the draw, and the pass
        // would cover the whole screen, so it is skipped.
        if (!GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
            return;
        }

        // Saved before any change and restored in finally, so a failed pass still leaves GL as it
        // found it.
        State state = State.save();
        try {
            // Must run before the copy: glCopyTexSubImage2D needs copyTexture allocated at least
            // as large as the main target.
            ensureResources(main.width, main.height);

            // 1) Snapshot the frame from the main framebuffer.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._bindTexture(copyTexture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
                    main.width, main.height);

            // 2) Draw the vision pass into the main FBO under the stencil gate.
            float zoom = Math.max(imageZoom, 1F);
            // optic and shader are non-null here, because activeMode returns 0 when either is
            // null.
            screenSize.set(main.width, main.height);
            visionMode.set(mode);
            // For thermal, activeMode already checked that the thermal frame is ready.
            thermalReady.set(optic.getVisionMode().isThermal() ? 1 : 0);
            maskZoom.set(zoom);
            visionGain.set(optic.getVisionGain());
            visionNoise.set(optic.getVisionNoise());
            // Wrapped to a minute so the float time keeps its precision.
            sensorTime.set((Util.getMillis() % 60_000L) / 1000.0F);

            // State.save read real GL with glGet, which RenderSystem's cache may not match.
            // Pushing the saved values first keeps the RenderSystem calls below from being skipped
            // against a stale cache.
            state.syncCaches();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            // Alpha untouched.
            RenderSystem.colorMask(true, true, true, false);
            // A write mask of 0 together with KEEP ops leaves the stencil buffer as it was, so
            // later passes see the same tags.
            RenderSystem.stencilMask(0);
            // Only pixels tagged with stencilRef.
            RenderSystem.stencilFunc(GL11.GL_EQUAL, stencilRef, 0xFF);
            // The stencil buffer is left unchanged.
            RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            GlStateManager._viewport(0, 0, main.width, main.height);
            // Sampler0 reads the snapshot rather than the framebuffer being drawn into, so the
            // shader never samples its own target.
            shader.setSampler("Sampler0", copyTexture);
            // The thermal texture, or the frame copy when there is none.
            int mask = ScopeThermalRenderer.textureOr(copyTexture, main.width, main.height);
            shader.setSampler("Sampler1", mask);
            shader.apply();
            quad.bind();
            quad.draw();
            VertexBuffer.unbind();
            shader.clear();
        } catch (RuntimeException e) {
            failed = true;
            LOGGER.error("[TaCZ-SO] The scope vision pass failed and is off for this session", e);
        } finally {
            state.restore();
        }
    }

    // --- Resources ---

    private static void ensureResources(int width, int height) {
        // Built once: a unit square from 0 to 1 on x and y, reused for every pass.
        if (quad == null) {
            // 64 bytes covers the quad: 4 vertices of 3 floats each is 4 × 12 = 48 bytes.
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(64)) {
                BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.POSITION);
                builder.addVertex(0.0F, 0.0F, 0.0F);
                builder.addVertex(1.0F, 0.0F, 0.0F);
                builder.addVertex(1.0F, 1.0F, 0.0F);
                builder.addVertex(0.0F, 1.0F, 0.0F);
                VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                buffer.bind();
                buffer.upload(builder.buildOrThrow());
                VertexBuffer.unbind();
                quad = buffer;
            }
        }
        if (copyTexture == -1) {
            copyTexture = GlStateManager._genTexture();
        }
        // Storage is reallocated only on a size change, for example 1920×1080 to 1280×720. Its
        // contents stay undefined until the next copy.
        if (copyWidth != width || copyHeight != height) {
            copyWidth = width;
            copyHeight = height;
            GlStateManager._bindTexture(copyTexture);
            // NEAREST filtering with edge clamping keeps sampling texel-exact at the screen
            // resolution the texture matches.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // The null data pointer allocates storage without uploading any pixels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }
    }

    /** The subset of GL state this pass touches. */
    private record State(
            boolean blend, boolean depthTest, boolean depthMask,
            boolean red, boolean green, boolean blue, boolean alpha,
            int stencilFunc, int stencilRef, int stencilValueMask, int stencilWriteMask,
            int stencilFail, int stencilDepthFail, int stencilPass,
            int readFramebuffer, int drawFramebuffer,
            int[] viewport,
            int activeTexture, int[] textures) {

        /**
         * Captures only what apply changes. Units 0 and 1 are read by switching the active unit,
         * then the original unit is reselected.
         */
        static State save() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // 4 bytes hold the RGBA color write mask, and 4 ints hold x, y, width and height
                // of the viewport.
                ByteBuffer mask = stack.malloc(4);
                GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
                IntBuffer view = stack.mallocInt(4);
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, view);
                int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                int[] textures = new int[2];
                for (int unit = 0; unit < textures.length; unit++) {
                    GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                    textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                }
                GlStateManager._activeTexture(active);
                return new State(
                        GL11.glIsEnabled(GL11.GL_BLEND),
                        GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                        GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                        mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0,
                        GL11.glGetInteger(GL11.GL_STENCIL_FUNC),
                        GL11.glGetInteger(GL11.GL_STENCIL_REF),
                        GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK),
                        GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK),
                        GL11.glGetInteger(GL11.GL_STENCIL_FAIL),
                        GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL),
                        GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS),
                        GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                        GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                        new int[]{view.get(0), view.get(1), view.get(2), view.get(3)},
                        active,
                        textures);
            }
        }

        /** Pushes the saved state through RenderSystem so its caches match the real GL state. */
        void syncCaches() {
            restoreFlags();
        }

        /**
         * Shared by syncCaches and restore, so both push the same blend, depth, color and stencil
         * values.
         */
        private void restoreFlags() {
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(depthMask);
            RenderSystem.colorMask(red, green, blue, alpha);
            RenderSystem.stencilMask(stencilWriteMask);
            RenderSystem.stencilFunc(stencilFunc, stencilRef, stencilValueMask);
            RenderSystem.stencilOp(stencilFail, stencilDepthFail, stencilPass);
        }

        void restore() {
            restoreFlags();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // The loop ends with unit 0 active, so the saved active unit is set afterwards.
            for (int unit = textures.length - 1; unit >= 0; unit--) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GlStateManager._bindTexture(textures[unit]);
            }
            GlStateManager._activeTexture(activeTexture);
        }
    }
}

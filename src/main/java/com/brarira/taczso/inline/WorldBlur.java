/*
 * Blurs the world around the scope with a half-resolution three-pass shader effect. The shader and
 * its uniforms arrive through the mod-bus shader registration event; if loading fails or any
 * uniform is missing, the shader stays null and draw does nothing. draw gathers the main target
 * into one of two half-size render targets, blurs horizontally into the other and vertically back,
 * then blends the result over the main target, saving and restoring the GL state it changes. The
 * targets are created lazily by ensure, rebuilt when the window size changes, and freed by
 * release, also after the first failure passed to disable.
 */
package com.brarira.taczso.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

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
import org.lwjgl.opengl.GL30;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WorldBlur {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final ResourceLocation SHADER =
            ResourceLocation.fromNamespaceAndPath("taczso", "world_blur");

    private static final int PASS_GATHER = 0;

    private static final int PASS_BLUR = 1;

    private static final int PASS_APPLY = 2;

    /**
     * Taps per side of each blur pass; sample spacing is derived from this so the taps stretch
     * over 2.5 sigma.
     */
    private static final int TAPS = 8;

    /**
     * Highest mip level kept on the first target.
     */
    private static final int FILL_LEVELS = 8;

    @Nullable
    private static ShaderInstance shader;

    @Nullable
    private static Uniform pass;

    @Nullable
    private static Uniform pack;

    @Nullable
    private static Uniform step;

    @Nullable
    private static Uniform sigma;

    @Nullable
    private static Uniform amount;

    @Nullable
    private static Uniform offset;

    @Nullable
    private static Uniform useMask;

    /**
     * Set by the first failure and never cleared, so the blur stays off for the rest of the
     * session.
     */
    private static boolean disabled;

    /**
     * Colour textures of the two ping-pong targets; -1 means not allocated.
     */
    private static final int[] texture = {-1, -1};

    private static final int[] framebuffer = {-1, -1};

    /**
     * Size of the allocated targets, used by ensure to detect a resize; zero after release.
     */
    private static int width;

    private static int height;

    private WorldBlur() {
    }

    private static final class BlurShader extends ShaderInstance {
        /**
         * Loads the world_blur program with a position-only vertex format, matching the quads that
         * run builds.
         */
        BlurShader(ResourceProvider provider) throws IOException {
            super(provider, SHADER, DefaultVertexFormat.POSITION);
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new BlurShader(event.getResourceProvider()), WorldBlur::loaded);
        } catch (IOException | RuntimeException e) {
            // Passing null clears any earlier shader and uniforms, so draw turns into a no-op
            // instead of using stale handles.
            loaded(null);
            LOGGER.error("[TaCZ-SO] The world blur shader failed to load; the world around the scope stays sharp", e);
        }
    }

    private static void loaded(@Nullable ShaderInstance instance) {
        shader = instance;
        pass = instance == null ? null : instance.getUniform("Pass");
        pack = instance == null ? null : instance.getUniform("Pack");
        step = instance == null ? null : instance.getUniform("Step");
        sigma = instance == null ? null : instance.getUniform("Sigma");
        amount = instance == null ? null : instance.getUniform("Amount");
        offset = instance == null ? null : instance.getUniform("Offset");
        useMask = instance == null ? null : instance.getUniform("UseMask");
        // Every uniform is dereferenced in draw and run without a null check, so a program lacking
        // any one of them is dropped as a whole.
        if (instance != null && (pass == null || pack == null || step == null || sigma == null
                || amount == null || offset == null || useMask == null)) {
            shader = null;
        }
    }

    /**
     * Only the first call releases the targets and logs; later calls return at once.
     */
    static void disable(RuntimeException e) {
        if (disabled) return;
        disabled = true;
        release();
        LOGGER.error("[TaCZ-SO] The world blur failed and is off for this session", e);
    }

    static void draw(int depth, boolean shaderPack, float strength, float radius, int drawn,
                     float dx, float dy, boolean masked) {
        // Returns early when blurring is off, the shader is absent, there is no depth texture, or
        // a mask is wanted but the lens mask has no texture yet; && binds tighter than ||, so the
        // last test applies only when masked.
        if (disabled || shader == null || depth <= 0 || masked && LensMask.texture() <= 0) return;
        // The drawn texture counts only in masked mode; -1 takes every "drawn > 0" branch below
        // down its no-texture path.
        if (!masked) drawn = -1;
        // Without a mask, the depth texture is bound to the mask slot so that sampler still has a
        // valid texture.
        int mask = masked ? LensMask.texture() : depth;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Half resolution, clamped to at least one pixel, e.g. a 1920x1080 main target gives
        // 960x540 targets.
        ensure(Math.max(1, main.width / 2), Math.max(1, main.height / 2));
        // Radius is scaled against 1080 rows and halved for the half-size targets, e.g. radius 8
        // at 2160 rows gives 8; the floor is 2 with a drawn texture, otherwise 0.5.
        float halfSigma = Math.max(drawn > 0 ? 2.0F : 0.5F, radius * main.height / 1080.0F * 0.5F);
        // Spreads the taps over 2.5 sigma, e.g. sigma 4 gives 10 / 8 = 1.25 texels, never under
        // one texel.
        float spacing = Math.max(1.0F, halfSigma * 2.5F / TAPS);
        // Stencil and scissor are read straight from GL so they are re-enabled only if they were
        // on before; the scissor through GlStateManager, whose cache disableScissor() set to off.
        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        if (stencilWasOn) GL11.glDisable(GL11.GL_STENCIL_TEST);
        boolean scissorWasOn = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        RenderSystem.disableScissor();
        // Full-screen passes overwrite every channel, so depth test, depth writes, blending and
        // culling are all switched off.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);
        // Sampler bindings are saved here and put back in the finally block, since run rebinds
        // slots 0 to 2 and slot 3 is set just below.
        int saved0 = RenderSystem.getShaderTexture(0);
        int saved1 = RenderSystem.getShaderTexture(1);
        int saved2 = RenderSystem.getShaderTexture(2);
        int saved3 = RenderSystem.getShaderTexture(3);
        RenderSystem.setShaderTexture(3, drawn > 0 ? drawn : mask);
        useMask.set(masked ? 1.0F : 0.0F);
        // The third component flags whether slot 3 holds a drawn texture rather than the mask.
        offset.set(dx, dy, drawn > 0 ? 1.0F : 0.0F);
        pack.set(shaderPack ? 1.0F : 0.0F);
        sigma.set(halfSigma);
        amount.set(strength);
        try {
            // Gather at half resolution, blur horizontally then vertically, and blend the result back over the main target.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[0]);
            RenderSystem.viewport(0, 0, width, height);
            run(PASS_GATHER, main.getColorTextureId(), mask, depth, 0.0F, 0.0F);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[1]);
            // Horizontal pass reads the gather result and writes the second target; the vertical
            // pass writes back to the first, so the final blur lands in the mipmapped texture.
            run(PASS_BLUR, texture[0], mask, depth, spacing / width, 0.0F);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[0]);
            run(PASS_BLUR, texture[1], mask, depth, 0.0F, spacing / height);
            if (drawn > 0) {
                // Binding through GlStateManager keeps its cached binding in step; mips are
                // rebuilt from the new blur only when a drawn texture is in use.
                GlStateManager._bindTexture(texture[0]);
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            }
            // Rebinds the main target and restores its full-size viewport after the half-size
            // passes.
            main.bindWrite(true);
            RenderSystem.enableBlend();
            // Colour is alpha-blended while the destination alpha is kept unchanged (source factor
            // zero, destination factor one).
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            run(PASS_APPLY, texture[0], mask, depth, 0.0F, 0.0F);
        } finally {
            // Runs even when a pass throws, resetting blending to the default function rather than
            // to whatever was set before.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, saved0);
            RenderSystem.setShaderTexture(1, saved1);
            RenderSystem.setShaderTexture(2, saved2);
            RenderSystem.setShaderTexture(3, saved3);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            if (scissorWasOn) GlStateManager._enableScissorTest();
            if (stencilWasOn) GL11.glEnable(GL11.GL_STENCIL_TEST);
            // Leaves the main target bound and its viewport restored whether or not the passes
            // finished.
            main.bindWrite(true);
        }
    }

    private static void run(int which, int source, int mask, int depth, float stepX, float stepY) {
        // Copied to a local so the supplier hands back this exact instance.
        ShaderInstance instance = shader;
        pass.set(which);
        step.set(stepX, stepY);
        RenderSystem.setShaderTexture(0, source);
        RenderSystem.setShaderTexture(1, mask);
        RenderSystem.setShaderTexture(2, depth);
        RenderSystem.setShader(() -> instance);
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        // One quad with corners at -1 and 1 on both axes, built in position-only format to match
        // BlurShader.
        builder.addVertex(-1.0F, -1.0F, 0.0F);
        builder.addVertex(1.0F, -1.0F, 0.0F);
        builder.addVertex(1.0F, 1.0F, 0.0F);
        builder.addVertex(-1.0F, 1.0F, 0.0F);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void ensure(int w, int h) {
        // Targets are reused while the size is unchanged; any change frees both and rebuilds them.
        if (texture[0] != -1 && width == w && height == h) return;
        release();
        width = w;
        height = h;
        for (int i = 0; i < 2; i++) {
            texture[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture[i]);
            // Half-float RGBA storage with no initial data; the sizes come from the fields just
            // set.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            // Only the first target keeps a mip chain.
            boolean mipmapped = i == 0;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    mipmapped ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL,
                    mipmapped ? FILL_LEVELS : 0);
            // Allocates the mip chain up front so mipmapped sampling is valid before draw first
            // rebuilds it, e.g. a 960x540 target gets levels 0 to 8.
            if (mipmapped) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            framebuffer[i] = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[i]);
            // Only mip level 0 is attached, so passes write the base level and the smaller levels
            // come from glGenerateMipmap.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture[i], 0);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Unbinds through both raw GL and GlStateManager so its cached binding does not point at
        // the new texture.
        GlStateManager._bindTexture(0);
    }

    static void release() {
        for (int i = 0; i < 2; i++) {
            if (texture[i] != -1) GL11.glDeleteTextures(texture[i]);
            if (framebuffer[i] != -1) GL30.glDeleteFramebuffers(framebuffer[i]);
            // Handles go back to -1 and the size to zero, so the next ensure always reallocates.
            texture[i] = -1;
            framebuffer[i] = -1;
        }
        width = 0;
        height = 0;
    }
}

/*
 * Draws a glass layer over inline optic lenses in the main framebuffer, using two snapshots of the
 * area around each lens. A prepare call (prepareScope or prepareSight) checks that the main
 * framebuffer is bound with stencil test on and computes a pixel box around the lens plus a
 * margin. It copies that box into beforeTexture and, when the frame has alpha, clears and marks
 * the aperture in alpha; it then stores the lens in the pending fields. After the caller draws the
 * optic, apply copies the box again into copyTexture, builds its mipmaps and runs the glass shader
 * over a unit quad, limited to pixels whose stencil equals the saved reference. Each GL section is
 * wrapped in saveState/restoreState, and a runtime exception sets the sticky failed flag, which
 * turns isActive off.
 */
package com.brarira.taczso.glass;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczso.PipScope;
import com.brarira.taczso.PipScopeMode;
import com.brarira.taczso.config.PipSettings;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Glass effect over the inline optics.
 * <p>
 * Before an optic draws, the area around its lens is copied from the main framebuffer; after it
 * draws, the area is copied again and one screen-space pass through a position-only shader, limited
 * to the optic's stencil value, draws tinted, darkened and distorted glass over the lens from both
 * copies. When the frame has an alpha channel, the aperture is marked in alpha for the glass edges.
 * Any failure disables the effect for the session; optics keep working without it.
 * <p>
 * Start the JVM with -Dtaczso.glassProfile=true for periodic GPU/CPU timing logs.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ScopeGlass {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("taczso", "scope_glass");

    /**
     * Textures grow in multiples of this many pixels through roundUp, so a lens that grows by a
     * few pixels does not force a reallocation; a 236-pixel box gets a 256-pixel texture.
     */
    private static final int COPY_STEP = 128;
    /**
     * prepare skips lenses whose geometric-mean radius, sqrt(halfWidth * halfHeight), is below
     * this many pixels.
     */
    private static final float MIN_RADIUS_PX = 4.0F;
    /**
     * Lower bound of the copy margin: prepare clamps 10% of the radius into [18, 72] pixels, so a
     * 100-pixel radius gets 18 and a 400-pixel radius gets 40.
     */
    private static final float MARGIN_PX = 18.0F;
    /**
     * Top mip level of both copy textures, set as GL_TEXTURE_MAX_LEVEL; it bounds the chain that
     * glGenerateMipmap rebuilds.
     */
    private static final int MAX_LOD = 5;

    /** Background drift per lens radius of offset from the screen center. */
    private static final float DRIFT_PER_OFFSET = -0.30F;
    /**
     * Cap on either drift component; with DRIFT_PER_OFFSET at -0.30, a lens two radii right of
     * center gives -0.6, clamped to -0.25.
     */
    private static final float MAX_DRIFT = 0.25F;
    /**
     * setScopeShadow shifts the shadow by the eye offset times -1.8, clamped to ±1.6; an eye
     * offset of 0.5 radii gives a shift of -0.9.
     */
    private static final float SHADOW_SHIFT = 1.8F;
    private static final float MAX_SHADOW_SHIFT = 1.6F;
    /** Eye lag: the eye follows the lens with a short delay, then settles back to rest. */
    private static final float EYE_LAG_SECONDS = 0.07F;
    /**
     * Fraction of the distance between the lagged lens position and the current one that
     * EyeLag.update adds to the eye offset.
     */
    private static final float EYE_LAG_WEIGHT = 0.6F;
    /**
     * Time constant of the slower rest point; the unexpected eye offset is measured against that
     * point.
     */
    private static final float EYE_REST_SECONDS = 0.30F;
    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final boolean PROFILE = Boolean.getBoolean("taczso.glassProfile");

    /**
     * Non-null only after shaderLoaded has resolved every uniform; isActive uses it as the test
     * that the shader is usable.
     */
    private static ShaderInstance shader;
    private static Uniform rectUniform;
    private static Uniform passUniform;
    private static Uniform copyRectUniform;
    private static Uniform texSizeUniform;
    private static Uniform lensUniform;
    private static Uniform extentUniform;
    private static Uniform tintUniform;
    private static Uniform effectsUniform;
    private static Uniform surfaceUniform;
    private static Uniform shadowUniform;
    private static Uniform flagsUniform;
    private static Uniform reticleUniform;
    private static Uniform eyeUniform;
    private static VertexBuffer quad;

    /**
     * GL texture names, -1 until ensureTextures first creates them. copyTexture holds the box
     * after the optic draws (Sampler0), beforeTexture the box before it (Sampler1); both share
     * copyWidth x copyHeight.
     */
    private static int copyTexture = -1;
    private static int beforeTexture = -1;
    private static int copyWidth;
    private static int copyHeight;

    /** Alpha bits of the main target, cached per color texture. */
    private static int alphaCheckedFor = -1;
    /**
     * Alpha size of the main target's color attachment, valid for the texture id held in
     * alphaCheckedFor.
     */
    private static int alphaBits;

    /**
     * Sticky: set by fail, and nothing in this class clears it, so the glass stays off after the
     * first error.
     */
    private static boolean failed;
    /**
     * Makes the message about optics outside the main framebuffer appear only once.
     */
    private static boolean warnedTarget;

    /**
     * Last config string parsed into tint; it starts null, so the first parseTint call always
     * parses.
     */
    private static String tintSource;
    private static String sightTintSource;
    private static final float[] tint = {1f, 1f, 1f};
    private static final float[] sightTint = {1f, 1f, 1f};
    /**
     * Separate lag states for scopes and sights, so alternating between the two kinds never blends
     * one lens's history into the other.
     */
    private static final EyeLag scopeEye = new EyeLag();
    private static final EyeLag sightEye = new EyeLag();
    /**
     * Written by EyeLag.update in drawGlass and read there for the Shadow and Eye uniforms.
     */
    private static final float[] eye = new float[4]; // dx, dy, unexpected dx, unexpected dy

    // Frame state: prepare snapshots the area before the optic draws, apply draws the glass after it.
    private static boolean pending;
    /**
     * Stencil value the glass passes compare against; pass 2 of the alpha mask ignores it.
     */
    private static int pendingRef;
    private static boolean pendingSight;
    private static boolean pendingReticle;
    /**
     * True when prepare marked the aperture in alpha, which tells apply to run alpha pass 2 after
     * the color pass.
     */
    private static boolean pendingMask;
    private static float pendingX;
    private static float pendingY;
    private static float pendingHalfWidth;
    private static float pendingHalfHeight;
    private static float pendingRadius;
    /**
     * Fade in (0, 1]; always 1 for scopes, and a sight's fade clamped to 1.
     */
    private static float pendingFade;
    /**
     * Copy box in framebuffer pixels, with x1 and y1 exclusive, clamped to the main target's size
     * when prepare computes it.
     */
    private static int boxX0;
    private static int boxY0;
    private static int boxX1;
    private static int boxY1;
    /**
     * CPU time spent in prepare; Profiler.end adds it to apply's time so each optic reports one
     * combined figure.
     */
    private static long prepareNanos;
    /**
     * Output array of projectLens; geometry[0] and geometry[1] are used as the lens center and
     * geometry[3] as its radius.
     */
    private static final float[] geometry = new float[4];

    /**
     * GL state captured by saveState; restoreState writes it back, and drawQuad uses it to bring
     * the RenderSystem caches in line before setting pass values.
     */
    private static boolean savedBlend;
    private static boolean savedDepthTest;
    private static boolean savedDepthMask;
    private static boolean savedScissor;
    private static boolean savedRed;
    private static boolean savedGreen;
    private static boolean savedBlue;
    private static boolean savedAlpha;
    private static int savedStencilFunc;
    private static int savedStencilRef;
    private static int savedStencilValueMask;
    private static int savedStencilWriteMask;
    private static int savedStencilFail;
    private static int savedStencilDepthFail;
    private static int savedStencilPass;
    private static int savedReadFramebuffer;
    private static int savedDrawFramebuffer;
    private static int savedActiveTexture;
    private static final int[] savedTextures = new int[3];
    private static final float[] savedClearColor = new float[4];
    private static final int[] savedScissorBox = new int[4];
    /**
     * Viewport captured by saveState; ndc maps box pixels through it, and restoreState reapplies
     * it.
     */
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;

    /**
     * Loads the shader under the SHADER id with a position-only vertex format, matching the four
     * position-only vertices built by ensureQuad.
     */
    private static final class GlassShader extends ShaderInstance {
        GlassShader(ResourceProvider resources) throws IOException {
            super(resources, SHADER, DefaultVertexFormat.POSITION);
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // On success the event calls shaderLoaded with the new instance, including after a
            // resource reload.
            event.registerShader(new GlassShader(event.getResourceProvider()), ScopeGlass::shaderLoaded);
        } catch (IOException | RuntimeException e) {
            shaderLoaded(null); // unbind any previously working program before declaring the effect dead
            LOGGER.error("[TaCZ-SO] The scope glass shader failed to load; optics show without the glass effect until resources are reloaded", e);
        }
    }

    private static void shaderLoaded(ShaderInstance loaded) {
        // Clearing shader first means a reload that lacks a uniform turns the effect off instead
        // of leaving the previous program and its stale uniform handles in use.
        shader = null; // dormant until the whole uniform set resolves
        if (loaded == null) {
            return;
        }
        rectUniform = loaded.getUniform("Rect");
        passUniform = loaded.getUniform("Pass");
        copyRectUniform = loaded.getUniform("CopyRect");
        texSizeUniform = loaded.getUniform("TexSize");
        lensUniform = loaded.getUniform("Lens");
        extentUniform = loaded.getUniform("Extent");
        tintUniform = loaded.getUniform("Tint");
        effectsUniform = loaded.getUniform("Effects");
        surfaceUniform = loaded.getUniform("Surface");
        shadowUniform = loaded.getUniform("Shadow");
        flagsUniform = loaded.getUniform("Flags");
        reticleUniform = loaded.getUniform("Reticle");
        eyeUniform = loaded.getUniform("Eye");
        // All 13 uniforms must resolve; a partial set would throw a NullPointerException from the
        // set calls in drawGlass.
        if (rectUniform == null || passUniform == null || copyRectUniform == null || texSizeUniform == null
                || lensUniform == null || extentUniform == null || tintUniform == null || effectsUniform == null
                || surfaceUniform == null || shadowUniform == null || flagsUniform == null
                || reticleUniform == null || eyeUniform == null) {
            LOGGER.error("[TaCZ-SO] The scope glass shader is missing uniforms (a resource pack may have replaced it); optics show without the glass effect");
            return;
        }
        shader = loaded;
    }

    /** Inline mode with the glass enabled, a shader bound and no sticky failure. */
    public static boolean isActive() {
        return !failed && shader != null && PipSettings.glassEnabled() && PipScope.mode() == PipScopeMode.INLINE;
    }

    /**
     * Sets up the glass for a scope lens, projected to the screen by {@link InlineScopePass#projectLens}.
     *
     * @return whether the glass will be drawn by the next {@link #apply()}
     */
    public static boolean prepareScope(int stencilRef, float cx, float cy, float cz, float radius,
                                       float meshX, float meshY, float meshRadius, float meshOuterRadius,
                                       Matrix4f projection, Matrix4f modelView) {
        // A lens that projectLens cannot place gives no glass, and pending is left unchanged
        // because prepare is not reached.
        if (!isActive()
                || !InlineScopePass.projectLens(cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuterRadius,
                        projection, modelView, geometry)) {
            return false;
        }
        // A scope lens is handled as a circle: the projected radius serves as both half extents,
        // the fade is 1 and the reticle flag is true.
        float r = geometry[3];
        return prepare(stencilRef, false, true, geometry[0], geometry[1], r, r, 1f);
    }

    /**
     * Sets up the glass for a sight lens given as a screen rectangle.
     *
     * @return whether the glass will be drawn by the next {@link #apply()}
     */
    public static boolean prepareSight(int stencilRef, float x0, float y0, float x1, float y1, boolean reticleFollows, float fade) {
        // Rejects a non-positive fade and empty rectangles; the negated comparisons also reject
        // NaN coordinates.
        if (!isActive() || fade <= 0f || !(x1 > x0) || !(y1 > y0)) {
            return false;
        }
        // For the rectangle (100, 50)-(300, 150): center (200, 100), half extents 100 x 50 and, in
        // prepare, radius sqrt(5000) ≈ 70.7.
        return prepare(stencilRef, true, reticleFollows, (x0 + x1) * 0.5F, (y0 + y1) * 0.5F, (x1 - x0) * 0.5F, (y1 - y0) * 0.5F, Math.min(fade, 1f));
    }

    private static boolean prepare(int stencilRef, boolean sight, boolean reticleFollows,
                                   float x, float y, float halfWidth, float halfHeight, float fade) {
        RenderSystem.assertOnRenderThread();
        // Cleared first, so a rejected prepare never leaves an earlier lens for apply to draw.
        pending = false;
        float radius = (float) Math.sqrt(halfWidth * halfHeight);
        if (radius < MIN_RADIUS_PX) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Both copies read from main.frameBufferId, so an optic drawn into any other framebuffer
        // would be paired with the wrong pixels.
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.frameBufferId) {
            if (!warnedTarget) {
                warnedTarget = true;
                LOGGER.debug("[TaCZ-SO] An optic was drawn outside the main framebuffer; no glass there");
            }
            return false;
        }
        // The glass passes are limited by a GL_EQUAL stencil test; with the test off they would
        // cover the whole box.
        if (!GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
            return false;
        }
        float margin = Mth.clamp(radius * 0.10F, MARGIN_PX, MARGIN_PX * 4);
        // With center (200, 100), half extents 100 x 50 and a margin of 18, the box is x 82 to 318
        // and y 32 to 168, or 236 x 136 pixels.
        int x0 = Math.max(0, Mth.floor(x - halfWidth - margin));
        int y0 = Math.max(0, Mth.floor(y - halfHeight - margin));
        int x1 = Math.min(main.width, Mth.ceil(x + halfWidth + margin));
        int y1 = Math.min(main.height, Mth.ceil(y + halfHeight + margin));
        // A box clipped to under 2 pixels in either direction, such as a lens almost entirely off
        // screen, is skipped.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            return false;
        }
        // The box and reference are stored before saveState because markAperture and setBoxRect
        // read them during this prepare.
        boxX0 = x0;
        boxY0 = y0;
        boxX1 = x1;
        boxY1 = y1;
        pendingRef = stencilRef;
        long cpuStart = PROFILE ? System.nanoTime() : 0;
        // The reticle needs both the caller's flag and the reticle setting; the result decides
        // whether beforeTexture gets mipmaps.
        boolean reticleWanted = reticleFollows && PipSettings.reticleEnabled();
        // saveState runs before any GL change, and the finally block restores the state even when
        // a step throws.
        saveState();
        try {
            if (PROFILE) {
                Profiler.begin();
            }
            // Both textures may be reallocated here, which discards their contents; the copy that
            // follows refills the area beforeTexture needs.
            ensureTextures(x1 - x0, y1 - y0, main.width, main.height);
            ensureQuad();
            // snapshot of the area before the optic draws
            copyArea(beforeTexture, main.frameBufferId, x0, y0, x1 - x0, y1 - y0);
            if (reticleWanted) {
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            }
            // The alpha probe runs after the copy, so the snapshot holds the frame's alpha before
            // markAperture overwrites it.
            pendingMask = hasAlpha(main);
            if (pendingMask) {
                markAperture(x1 - x0, y1 - y0);
            }
            if (PROFILE) {
                Profiler.mark(1);
            }
        } catch (RuntimeException e) {
            // fail also clears pending, so nothing is drawn for this optic or for any later one.
            fail(e);
            return false;
        } finally {
            restoreState();
        }
        if (PROFILE) {
            prepareNanos = System.nanoTime() - cpuStart;
        }
        // The pending fields are written only after every GL step has succeeded, which keeps apply
        // from seeing half-prepared state.
        pending = true;
        pendingSight = sight;
        pendingReticle = reticleWanted;
        pendingX = x;
        pendingY = y;
        pendingHalfWidth = halfWidth;
        pendingHalfHeight = halfHeight;
        pendingRadius = radius;
        pendingFade = fade;
        return true;
    }

    /**
     * Draws the glass prepared by the last successful prepare call over the lens area; does nothing
     * when nothing is prepared or the main framebuffer with stencil test is not current.
     */
    public static void apply() {
        if (!pending) {
            return;
        }
        // pending is cleared before the checks, so each prepare is drawn at most once even when
        // apply returns early.
        pending = false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // State is checked again because the optic draw may rebind or resize things; a box wider
        // or taller than the target means the target shrank after prepare and the copy would read
        // outside it.
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.frameBufferId
                || !GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
                || boxX1 > main.width || boxY1 > main.height) {
            return;
        }
        int width = boxX1 - boxX0;
        int height = boxY1 - boxY0;
        long cpuStart = PROFILE ? System.nanoTime() : 0;
        saveState();
        try {
            if (PROFILE) {
                Profiler.mark(2);
            }
            // After this copy copyTexture is bound on unit 0, so the glGenerateMipmap call below
            // rebuilds its mip chain.
            copyArea(copyTexture, main.frameBufferId, boxX0, boxY0, width, height);
            if (PROFILE) {
                Profiler.mark(3);
            }
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            if (PROFILE) {
                Profiler.mark(4);
            }
            drawGlass(pendingMask);
            if (PROFILE) {
                Profiler.mark(5);
            }
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            restoreState();
        }
        if (PROFILE) {
            // Reports the combined CPU time of prepare and apply, together with the box area in
            // pixels.
            Profiler.end(prepareNanos + (System.nanoTime() - cpuStart), (long) width * height, pendingRadius);
        }
    }

    private static void fail(RuntimeException e) {
        // Nothing in this class resets failed; only the shader callback changes shader, so
        // isActive stays false for the rest of the session.
        failed = true;
        pending = false;
        LOGGER.error("[TaCZ-SO] The scope glass failed and is disabled for this session; optics keep working without it", e);
    }

    /**
     * Copies the framebuffer region into mip level 0 at texel (0, 0). The texture may be larger
     * than the region, which is why setBoxRect passes CopyRect and TexSize to the shader. The read
     * framebuffer stays bound until restoreState.
     */
    private static void copyArea(int texture, int framebuffer, int x, int y, int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GlStateManager._bindTexture(texture);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
    }

    /** Probes the main target's alpha attachment, again whenever its color texture changes. */
    private static boolean hasAlpha(RenderTarget main) {
        // The probe is cached by color texture id and repeated whenever the main target reports a
        // different id.
        int texture = main.getColorTextureId();
        if (alphaCheckedFor != texture) {
            alphaCheckedFor = texture;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            // Reads the alpha bit count of color attachment 0; zero means there is no alpha
            // channel to hold the aperture mark.
            alphaBits = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL30.GL_FRAMEBUFFER_ATTACHMENT_ALPHA_SIZE);
            if (alphaBits == 0) {
                LOGGER.warn("[TaCZ-SO] The frame has no alpha channel; the glass falls back to a simple aperture shape for its edges");
            }
        }
        return alphaBits > 0;
    }

    /** Clears the box's alpha to 0, then marks the stenciled aperture with shader pass 1. */
    private static void markAperture(int width, int height) {
        // Only alpha is written during both the clear and the marking pass, so the frame's colors
        // stay as drawn.
        RenderSystem.colorMask(false, false, false, true);
        // The scissor limits the clear to the box; without it the whole frame's alpha would be
        // zeroed.
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(boxX0, boxY0, width, height);
        // A zero clear color sets the box's alpha to 0; restoreState puts back the saved clear
        // color.
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GlStateManager._disableScissorTest();
        setBoxRect();
        passUniform.set(1f);
        // Pass 1 with GL_EQUAL marks only the pixels whose stencil equals pendingRef, which are
        // the aperture the optic stenciled.
        drawQuad(GL11.GL_EQUAL);
    }

    private static void drawGlass(boolean mask) {
        TaczSoConfig.Client config = TaczSoConfig.CLIENT;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        float x = pendingX;
        float y = pendingY;
        float r = pendingRadius;
        // Background drift against the lens's offset from the screen center, in lens radii, capped.
        float driftX = Mth.clamp((x - main.width * 0.5F) / r * DRIFT_PER_OFFSET, -MAX_DRIFT, MAX_DRIFT);
        float driftY = Mth.clamp((y - main.height * 0.5F) / r * DRIFT_PER_OFFSET, -MAX_DRIFT, MAX_DRIFT);
        // Scopes and sights read separate color settings, each cached in its own array.
        float[] coating = pendingSight
                ? parseTint(PipSettings.glass(config.glassSightTintColor), true)
                : parseTint(PipSettings.glass(config.glassTintColor), false);
        setBoxRect();
        // The fourth component tells the shader which kind of lens this is: 1 for a sight, 0 for a
        // scope.
        lensUniform.set(x, y, r, pendingSight ? 1f : 0f);
        extentUniform.set(pendingHalfWidth, pendingHalfHeight);
        // The configured tint strength travels as the alpha of the tint color.
        tintUniform.set(coating[0], coating[1], coating[2], PipSettings.glass(config.glassTintStrength).floatValue());
        effectsUniform.set(PipSettings.glass(config.glassEdgeDarkening).floatValue(),
                PipSettings.glass(config.glassReflectionStrength).floatValue(),
                PipSettings.glass(config.glassDistortionStrength).floatValue(),
                PipSettings.glass(config.glassChromaticAberration).floatValue());
        surfaceUniform.set(PipSettings.glass(config.glassImperfectionStrength).floatValue(), driftX, driftY,
                pendingReticle ? PipSettings.reticle(config.reticleGhost).floatValue() : 0f);
        (pendingSight ? sightEye : scopeEye).update(x, y, r, main, eye);
        if (pendingSight) {
            // sights get no scope shadow
            shadowUniform.set(0f, 0f, 1f, 0f);
        } else {
            setScopeShadow(eye[0], eye[1], PipSettings.glass(config.glassScopeShadow).floatValue());
        }
        if (pendingReticle) {
            reticleUniform.set(PipSettings.reticle(config.reticleGlow).floatValue(),
                    PipSettings.reticle(config.reticleBlur).floatValue(),
                    PipSettings.reticle(config.reticleParallax).floatValue(),
                    PipSettings.reticle(config.reticleChromaticAberration).floatValue());
        } else {
            reticleUniform.set(0f, 0f, 0f, 0f);
        }
        eyeUniform.set(eye[2], eye[3], PipSettings.reticle(config.reticleDistortion).floatValue(), pendingReticle ? 1f : 0f);
        // Tells the shader whether alpha marking is available, and passes the sight fade.
        flagsUniform.set(mask ? 1f : 0f, pendingFade);
        // Pass 0 draws the glass color inside the optic's stencil; pass 2 then writes alpha over the whole box.
        RenderSystem.colorMask(true, true, true, false);
        passUniform.set(0f);
        drawQuad(GL11.GL_EQUAL);
        if (mask) {
            RenderSystem.colorMask(false, false, false, true);
            passUniform.set(2f);
            // GL_ALWAYS lets pass 2 cover the whole box, outside the optic's stencil as well.
            drawQuad(GL11.GL_ALWAYS);
        }
    }

    private static void setBoxRect() {
        // Box corners are converted to clip space through the saved viewport, for example pixel
        // 480 in a 1920-wide viewport at 0 becomes -0.5.
        rectUniform.set(
                ndc(boxX0, viewportX, viewportWidth), ndc(boxY0, viewportY, viewportHeight),
                ndc(boxX1, viewportX, viewportWidth), ndc(boxY1, viewportY, viewportHeight));
        // CopyRect gives the box in framebuffer pixels and TexSize the full texture size, since
        // the textures can be larger than the copied area.
        copyRectUniform.set(boxX0, boxY0, boxX1 - boxX0, boxY1 - boxY0);
        texSizeUniform.set(copyWidth, copyHeight);
    }

    /** Scope shadow shifted against the eye offset; the pupil widens as aiming completes. */
    private static void setScopeShadow(float eyeX, float eyeY, float strength) {
        float shiftX = Mth.clamp(-eyeX * SHADOW_SHIFT, -MAX_SHADOW_SHIFT, MAX_SHADOW_SHIFT);
        float shiftY = Mth.clamp(-eyeY * SHADOW_SHIFT, -MAX_SHADOW_SHIFT, MAX_SHADOW_SHIFT);
        float aim = 1f;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            // Aiming progress comes from the gun operator at the current partial tick; without a
            // player it stays 1, that is fully aimed.
            aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(mc.getTimer().getGameTimeDeltaPartialTick(true));
        }
        // Maps aiming progress 0.3 to 1 onto 0 to 1: progress 0.65 gives settle 0.5, and anything
        // below 0.3 gives 0.
        float settle = Mth.clamp((aim - 0.3F) / 0.7F, 0f, 1f);
        // A smoothstep on settle widens the pupil from 0.45 to 1.2; settle 0.5 gives 0.45 + 0.75 *
        // 0.5 = 0.825.
        float pupil = 0.45F + 0.75F * settle * settle * (3f - 2f * settle);
        shadowUniform.set(shiftX, shiftY, pupil, strength);
    }

    /** Per-lens eye position: a short lag behind the lens, and a slower rest point it settles to. */
    private static final class EyeLag {
        private float lensX;
        private float lensY;
        private float restX;
        private float restY;
        private long nanos;

        /** @param out {dx, dy, unexpected dx, unexpected dy} in lens radii. */
        void update(float x, float y, float radius, RenderTarget main, float[] out) {
            long now = System.nanoTime();
            // The first update after construction or reset takes a step of 1 second, which is over
            // the 0.25 limit and forces a restart.
            float step = nanos == 0 ? 1f : (now - nanos) / 1_000_000_000f;
            nanos = now;
            // A non-positive step, such as two updates at the same nanosecond, also restarts
            // instead of dividing time into the blend.
            boolean restart = step > 0.25F || step <= 0f; // long gap: snap instead of gliding
            if (restart) {
                lensX = x;
                lensY = y;
            } else {
                // Exponential smoothing that does not depend on frame rate: a 1/60 s step gives
                // blend = 1 - exp(-0.238) ≈ 0.21.
                float blend = 1f - (float) Math.exp(-step / EYE_LAG_SECONDS);
                lensX += (x - lensX) * blend;
                lensY += (y - lensY) * blend;
            }
            // Offset from the lens to the screen center in radii, plus part of the lag: width
            // 1920, x 1060, radius 100 and lagged x 1080 give (-100 + 12) / 100 = -0.88.
            out[0] = (main.width * 0.5F - x + (lensX - x) * EYE_LAG_WEIGHT) / radius;
            out[1] = (main.height * 0.5F - y + (lensY - y) * EYE_LAG_WEIGHT) / radius;
            if (restart) {
                // On a restart the rest point snaps to the current offset, so the unexpected
                // offset starts at 0.
                restX = out[0];
                restY = out[1];
            } else {
                // Slower settling: a 1/60 s step moves the rest point by 1 - exp(-0.056) ≈ 5.4% of
                // the gap.
                float settle = 1f - (float) Math.exp(-step / EYE_REST_SECONDS);
                restX += (out[0] - restX) * settle;
                restY += (out[1] - restY) * settle;
            }
            // The unexpected offset is the difference between the current offset and the slowly
            // settling rest point.
            out[2] = out[0] - restX;
            out[3] = out[1] - restY;
        }

        void reset() {
            // With nanos at 0, the next update takes a 1-second step and therefore snaps instead
            // of gliding.
            nanos = 0;
        }
    }

    private static void drawQuad(int stencilFunc) {
        // Each state is first set to its saved GL value so the cached state matches GL, then to the pass value.
        setBlend(savedBlend);
        RenderSystem.disableBlend();
        setDepthTest(savedDepthTest);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(savedDepthMask);
        RenderSystem.depthMask(false);
        RenderSystem.stencilMask(savedStencilWriteMask);
        RenderSystem.stencilMask(0);
        RenderSystem.stencilFunc(savedStencilFunc, savedStencilRef, savedStencilValueMask);
        // The full 0xFF compare mask means the whole stencil byte must equal pendingRef.
        RenderSystem.stencilFunc(stencilFunc, pendingRef, 0xFF);
        RenderSystem.stencilOp(savedStencilFail, savedStencilDepthFail, savedStencilPass);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        // Both snapshots are bound at each draw because the texture names can change when
        // ensureTextures reallocates.
        shader.setSampler("Sampler0", copyTexture);
        shader.setSampler("Sampler1", beforeTexture);
        shader.apply();
        quad.bind();
        quad.draw();
        VertexBuffer.unbind();
        // shader.clear follows the draw so the program is not left bound for later vanilla draws.
        shader.clear();
    }

    private static float ndc(int pixel, int origin, int size) {
        // Maps a pixel to normalized device coordinates: (pixel - origin) / size * 2 - 1, so the
        // viewport edges become -1 and 1.
        return (float) (pixel - origin) / size * 2f - 1f;
    }

    /** Cached: parsed again only when the configured string changes; invalid colors read as white. */
    private static float[] parseTint(String source, boolean sight) {
        float[] target = sight ? sightTint : tint;
        // Equal config strings return the cached color without parsing it again.
        if (source.equals(sight ? sightTintSource : tintSource)) {
            return target;
        }
        if (sight) {
            sightTintSource = source;
        } else {
            tintSource = source;
        }
        // Any string that isHexColor rejects becomes white; for accepted strings the first
        // character is skipped before parsing the base-16 value.
        int rgb = TaczSoConfig.isHexColor(source) ? Integer.parseInt(source.substring(1), 16) : 0xFFFFFF;
        // Channels are split out and scaled to 0 to 1: 0xFF8000 gives 1, 0.502 and 0.
        target[0] = (rgb >> 16 & 0xFF) / 255f;
        target[1] = (rgb >> 8 & 0xFF) / 255f;
        target[2] = (rgb & 0xFF) / 255f;
        return target;
    }

    private static boolean needsTextures(int width, int height, int screenWidth, int screenHeight) {
        // Reallocates when no texture exists, when the box exceeds the current size, or when the
        // textures are larger than the rounded-up screen size, for example after the window
        // shrinks.
        return copyTexture == -1 || copyWidth < width || copyHeight < height
                || copyWidth > roundUp(screenWidth) || copyHeight > roundUp(screenHeight);
    }

    /**
     * Grow-only textures sized in COPY_STEP steps, capped at the rounded-up screen size; they are
     * reallocated when the screen becomes smaller than them.
     */
    private static void ensureTextures(int width, int height, int screenWidth, int screenHeight) {
        if (!needsTextures(width, height, screenWidth, screenHeight)) {
            return;
        }
        int maxWidth = roundUp(screenWidth);
        int maxHeight = roundUp(screenHeight);
        // The size is at least the rounded request and at least the previous size, capped by the
        // rounded screen: the first 236 x 136 box on a 1920 x 1080 screen gives 256 x 256.
        int newWidth = Math.min(maxWidth, Math.max(roundUp(width), copyTexture != -1 ? copyWidth : 0));
        int newHeight = Math.min(maxHeight, Math.max(roundUp(height), copyTexture != -1 ? copyHeight : 0));
        if (copyTexture == -1) {
            copyTexture = TextureUtil.generateTextureId();
            beforeTexture = TextureUtil.generateTextureId();
        }
        // Both textures are always reallocated together, so they share one size and one set of
        // uniforms.
        allocate(copyTexture, true, newWidth, newHeight);
        allocate(beforeTexture, true, newWidth, newHeight);
        copyWidth = newWidth;
        copyHeight = newHeight;
    }

    private static void allocate(int texture, boolean mipmapped, int width, int height) {
        GlStateManager._bindTexture(texture);
        // Null data allocates storage with undefined contents; the copies fill only the box
        // region.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmapped ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (mipmapped) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, MAX_LOD);
            // Builds the mip levels once at allocation; the copies later regenerate them from the
            // new level 0.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
    }

    private static int roundUp(int size) {
        // Rounds up to a multiple of 128: 236 becomes 256, 256 stays 256 and 0 stays 0.
        return (size + COPY_STEP - 1) / COPY_STEP * COPY_STEP;
    }

    private static void ensureQuad() {
        // The unit quad is built on first use and kept until release closes it.
        if (quad != null) {
            return;
        }
        // The builder is closed by try-with-resources after the data is uploaded to the vertex
        // buffer.
        try (ByteBufferBuilder buffer = new ByteBufferBuilder(64)) {
            BufferBuilder builder = new BufferBuilder(buffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            builder.addVertex(0f, 0f, 0f);
            builder.addVertex(1f, 0f, 0f);
            builder.addVertex(1f, 1f, 0f);
            builder.addVertex(0f, 1f, 0f);
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.bind();
            vertexBuffer.upload(builder.buildOrThrow());
            VertexBuffer.unbind();
            quad = vertexBuffer;
        }
    }

    /**
     * Reads the GL state directly, not from RenderSystem's cache, so restoreState can put back the
     * real values.
     */
    private static void saveState() {
        savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        savedDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        savedDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        savedStencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
        savedStencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
        savedStencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
        savedStencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
        savedStencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
        savedStencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
        savedStencilPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
        savedReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        savedDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The stack buffers are freed when the try block ends; all values are copied into fields
        // first.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer colorMask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            savedRed = colorMask.get(0) != 0;
            savedGreen = colorMask.get(1) != 0;
            savedBlue = colorMask.get(2) != 0;
            savedAlpha = colorMask.get(3) != 0;
            IntBuffer viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            viewportX = viewport.get(0);
            viewportY = viewport.get(1);
            // Width and height are kept at 1 or more so ndc never divides by zero.
            viewportWidth = Math.max(1, viewport.get(2));
            viewportHeight = Math.max(1, viewport.get(3));
            IntBuffer scissor = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            scissor.get(savedScissorBox);
            FloatBuffer clear = stack.mallocFloat(4);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            clear.get(savedClearColor);
        }
        savedActiveTexture = GlStateManager._getActiveTexture();
        // Saves the 2D bindings of texture units 0 to 2 by activating each unit in turn.
        for (int unit = 0; unit < savedTextures.length; unit++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            savedTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        // Unit 0 is left active, so copyArea, allocate and glGenerateMipmap work on unit 0.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        // bring the cached scissor and color mask in line with GL before setting them
        GlStateManager._enableScissorTest();
        GlStateManager._disableScissorTest();
        RenderSystem.colorMask(savedRed, savedGreen, savedBlue, savedAlpha);
        // Every work step starts with all channels writable; markAperture and drawGlass narrow the
        // mask as they need.
        RenderSystem.colorMask(true, true, true, true);
    }

    private static void restoreState() {
        setBlend(savedBlend);
        setDepthTest(savedDepthTest);
        RenderSystem.depthMask(savedDepthMask);
        RenderSystem.colorMask(savedRed, savedGreen, savedBlue, savedAlpha);
        RenderSystem.stencilMask(savedStencilWriteMask);
        RenderSystem.stencilFunc(savedStencilFunc, savedStencilRef, savedStencilValueMask);
        RenderSystem.stencilOp(savedStencilFail, savedStencilDepthFail, savedStencilPass);
        // The draw binding is restored before the read binding because each call names its own
        // target.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, savedDrawFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedReadFramebuffer);
        GlStateManager._viewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GL11.glClearColor(savedClearColor[0], savedClearColor[1], savedClearColor[2], savedClearColor[3]);
        GlStateManager._scissorBox(savedScissorBox[0], savedScissorBox[1], savedScissorBox[2], savedScissorBox[3]);
        if (savedScissor) {
            GlStateManager._enableScissorTest();
        } else {
            GlStateManager._disableScissorTest();
        }
        // Rebinds each unit's saved texture, then reselects the unit that was active.
        for (int unit = savedTextures.length - 1; unit >= 0; unit--) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(savedTextures[unit]);
        }
        GlStateManager._activeTexture(savedActiveTexture);
    }

    private static void setBlend(boolean enabled) {
        if (enabled) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
    }

    private static void setDepthTest(boolean enabled) {
        if (enabled) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
    }

    /** Frees the textures, the quad and the profiler queries, and resets the eye lag. */
    public static void release() {
        // Any prepared lens is dropped, and the eye states restart so the next update snaps.
        pending = false;
        scopeEye.reset();
        sightEye.reset();
        if (copyTexture != -1) {
            TextureUtil.releaseTextureId(copyTexture);
            TextureUtil.releaseTextureId(beforeTexture);
            copyTexture = -1;
            beforeTexture = -1;
            copyWidth = 0;
            copyHeight = 0;
        }
        // Forces the alpha probe to run again after release.
        alphaCheckedFor = -1;
        if (quad != null) {
            quad.close();
            quad = null;
        }
        Profiler.release();
    }

    /**
     * Timestamp queries in a ring of 8 slots; GPU times are read only once a slot's queries are
     * available. Every 600 optics the averages are logged. Queries are created lazily.
     */
    private static final class Profiler {
        /**
         * Up to 8 optics' queries are in flight; a slot's results are read when begin reuses it 8
         * optics later.
         */
        private static final int RING = 8;
        /**
         * Six timestamps per optic, listed in begin.
         */
        private static final int MARKS = 6;
        private static final int REPORT_EVERY = 600;
        private static int[] queries;
        /**
         * Per slot: true when its queries were issued by a completed optic and still wait to be
         * read.
         */
        private static final boolean[] pending = new boolean[RING];
        private static int slot;
        private static final long[] gpuParts = new long[3];
        private static long gpuTotal;
        private static long cpuTotal;
        private static long pixelTotal;
        private static int gpuSamples;
        private static int cpuSamples;

        static void begin() {
            if (queries == null) {
                queries = new int[RING * MARKS];
                GL15.glGenQueries(queries);
            }
            int base = slot * MARKS;
            if (pending[slot]) {
                // Only the last mark's availability is checked; if it is not ready the sample is
                // dropped, because the slot is cleared anyway.
                if (GL15.glGetQueryObjecti(queries[base + MARKS - 1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    long[] t = new long[MARKS];
                    for (int i = 0; i < MARKS; i++) {
                        t[i] = GL33.glGetQueryObjecti64(queries[base + i], GL15.GL_QUERY_RESULT);
                    }
                    // marks: 0 prepare start, 1 prepare end, 2 apply start, 3 after copy,
                    // 4 after mipmaps, 5 after glass
                    gpuParts[0] += (t[1] - t[0]) + (t[3] - t[2]); // prepare + copy
                    gpuParts[1] += t[4] - t[3];
                    gpuParts[2] += t[5] - t[4];
                    // The total leaves out the gap between prepare end and apply start, where the
                    // optic itself draws.
                    gpuTotal += (t[1] - t[0]) + (t[5] - t[2]);
                    gpuSamples++;
                }
                pending[slot] = false;
            }
            mark(0);
        }

        static void mark(int index) {
            // No queries exist until begin has run once; marks before that are ignored.
            if (queries != null) {
                GL33.glQueryCounter(queries[slot * MARKS + index], GL33.GL_TIMESTAMP);
            }
        }

        static void end(long cpuNanos, long pixels, float radius) {
            if (queries == null) {
                return;
            }
            // The slot advances only in end, so a prepare whose apply never runs leaves its slot
            // to be overwritten by the next begin.
            pending[slot] = true;
            slot = (slot + 1) % RING;
            cpuTotal += cpuNanos;
            pixelTotal += pixels;
            // Logs once the CPU sample count reaches 600; GPU averages show "n/a" when no slot
            // results were ready.
            if (++cpuSamples < REPORT_EVERY) {
                return;
            }
            LOGGER.info("[TaCZ-SO] Scope glass over {} optics: GPU {} ms (copies {}, mipmaps {}, glass {}), CPU {} ms per optic, {} px area, last radius {} px",
                    cpuSamples,
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuTotal / 1_000_000.0 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[0] / 1_000_000.0 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[1] / 1_000_000.0 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[2] / 1_000_000.0 / gpuSamples),
                    String.format("%.4f", cpuTotal / 1_000_000.0 / cpuSamples), pixelTotal / cpuSamples,
                    String.format("%.1f", radius));
            // All totals are reset after each report, so every log line covers only its own 600
            // optics.
            pixelTotal = 0;
            cpuTotal = 0;
            gpuTotal = 0;
            Arrays.fill(gpuParts, 0L);
            cpuSamples = 0;
            gpuSamples = 0;
        }

        static void release() {
            if (queries == null) {
                return;
            }
            GL15.glDeleteQueries(queries);
            queries = null;
            // pending flags are cleared so a later begin does not read results from deleted
            // queries.
            Arrays.fill(pending, false);
        }
    }

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private ScopeGlass() {}
}

package com.brarira.taczso.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.config.PipSettings;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.mixin.ScopeThermalRendererAccessor;
import com.tacz.guns.compat.iris.IrisCompat;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.nio.FloatBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/**
 * Renders the world for both the normal view and the scope view in one pass: patched shader programs read
 * per-view state from a uniform block, and world draws are either instanced twice or split in two so that
 * each view is clipped to its side of the lens.
 */
@OnlyIn(Dist.CLIENT)
public final class InlineScopePass {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final int UBO_BINDING = 11;
    /**
     * Four vec4 of settings and eight vec4 clip planes: 12 × 16 = 192 bytes. This must match the
     * floats written in upload.
     */
    private static final int BLOCK_BYTES = 192;
    /**
     * Slots are ranges of one buffer, at slot index × slotStride. Only the range of the bound slot
     * is visible to the shaders.
     */
    private static final int SLOT_NORMAL = 0;
    private static final int SLOT_SCOPE = 1;
    private static final int SLOT_INACTIVE = 2;
    private static final int SLOT_HAND = 3;
    private static final int SLOT_SPLIT_NORMAL = 4;
    private static final int SLOT_SPLIT_SCOPE = 5;
    private static final int SLOTS = 6;
    private static final float PREFILL_DEPTH_NDC = -0.001F;
    private static final int PREFILL_SEGMENTS = 64;
    private static final float MARGIN_PX = 1.0F;
    private static final float MAX_STEP_FRACTION = 0.25F;

    /** Vanilla programs whose vertex shader was patched. */
    private static final IntOpenHashSet patchedPrograms = new IntOpenHashSet();
    /** Shader pack programs whose vertex shader was patched. */
    private static final IntOpenHashSet packPrograms = new IntOpenHashSet();

    /** The shader program last bound. */
    private static int currentProgram;

    /** The framebuffer last bound for drawing. */
    private static int currentDrawFramebuffer;

    private static int ubo = -1;
    private static int slotStride;
    private static boolean failed;
    private static boolean warnedNoFragmentEdge;
    private static String skipReason = "";
    private static boolean frameActive;
    private static boolean worldActive;
    private static boolean clipEnabled;
    /** Whether a shader pack was active when this frame was set up. */
    private static boolean shaderPath;
    /** World splicing is paused, e.g. while the hand is drawn. */
    private static boolean suspended;
    private static int boundSlot = -1;

    /**
     * Holds at most the six targets that beginWorld adds.
     */
    private static final int[] worldTargets = new int[7];
    private static int worldTargetCount;

    private static float prefillX;
    private static float prefillY;
    private static float prefillR;

    /** Mask placement for this frame: whether the captured mask is used, and how far the lens moved since it was captured. */
    private static boolean maskOn;
    private static float maskDx;
    private static float maskDy;

    /** Lens edge bands for motion, in pixels: outside the lens and inside it (scaled by the zoom). */
    private static float bandOut;
    private static float bandIn;

    /** Camera orientation last frame, for the motion measurement. */
    private static float lastYaw = Float.NaN;
    private static float lastPitch;

    /**
     * Advanced once per prepareFrame. Every per-frame stamp below is compared with it, so a stamp
     * of Long.MIN_VALUE never matches.
     */
    private static long frameIndex;

    /** Last frame the aperture mask was captured in. */
    private static long maskFrame = Long.MIN_VALUE;

    /** Last frame a lens was recorded in. */
    private static long recordedFrame = Long.MIN_VALUE;

    private static boolean hasPrevious;
    private static boolean hasOlder;

    private static float lensX;
    private static float lensY;
    private static float lensR;
    /** Outer radius of the recorded lens. */
    private static float lensOuterR;
    private static int lensKey;
    private static int previousLensKey;

    /** Last two frames' placements, for the steadiness test. */
    private static float previousX;
    private static float previousY;
    private static float previousR;
    private static float olderX;
    private static float olderY;

    /** The lens bound in clip space and the zoom used for scope culling this frame. */
    private static float cullX0;
    private static float cullX1;
    private static float cullY0;
    private static float cullY1;
    private static float cullZoom;

    /** Inset applied to the hand slot, from the lens motion since last frame (px). */
    private static int handInset;

    /** Fraction of the measured eyepiece size used when no probe result is available. */
    private static final float OPENING_OF_MESH = 0.75F;
    private static final float PROBE_MIN_AIM = 0.98F;

    private InlineScopePass() {
    }

    public static boolean isSupported() {
        return !failed;
    }

    /** Whether the inline pass is drawn this frame. */
    public static boolean isFrameActive() {
        return frameActive;
    }

    /** Registers a freshly linked program: binds its uniform block and mask sampler and remembers it if patched. */
    public static void registerProgram(int program, boolean vertexPatched, boolean shaderPack) {
        // Ids of zero or below are ignored, and nothing is registered after a failure.
        if (program <= 0 || failed) {
            return;
        }
        try {
            int block = GL31.glGetUniformBlockIndex(program, "TaczSoInline");
            // GL_INVALID_INDEX reads as -1 as a Java int. A program without the block is dropped
            // from both sets, so a relinked id that lost the block is no longer counted as
            // patched.
            if (block == -1) {
                unregisterProgram(program);
                return;
            }
            ensureUbo();
            GL31.glUniformBlockBinding(program, block, UBO_BINDING);

            int mask = GL20.glGetUniformLocation(program, "taczso_MaskTex");
            // A sampler uniform can only be set on the bound program, so the previous program is
            // rebound afterwards.
            if (mask >= 0) {
                int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
                GL20.glUseProgram(program);
                GL20.glUniform1i(mask, LensMask.unit());
                GL20.glUseProgram(previous);
            }

            if (vertexPatched) {
                (shaderPack ? packPrograms : patchedPrograms).add(program);
            }
        } catch (RuntimeException e) {
            fail("registering a shader program", e);
        }
    }

    public static void unregisterProgram(int program) {
        patchedPrograms.remove(program);
        packPrograms.remove(program);
        // A deleted id can be handed out again, so it must not stay the current program.
        if (currentProgram == program) {
            currentProgram = 0;
        }
    }

    /** Creates the uniform buffer if it does not exist yet. */
    public static void ensureReady() {
        if (failed) {
            return;
        }
        try {
            ensureUbo();
        } catch (RuntimeException e) {
            fail("creating the scope view's uniform buffer", e);
        }
    }

    public static void setCurrentProgram(int program) {
        currentProgram = program;
    }

    public static void setDrawFramebuffer(int framebuffer) {
        currentDrawFramebuffer = framebuffer;
    }

    /** Runs at level setup: decides whether the inline pass is drawn this frame and uploads the views from last frame's lens. */
    public static void prepareFrame() {
        frameIndex++;
        frameActive = false;
        // With no patched program, no draw could read the per-view block.
        if (failed || (patchedPrograms.isEmpty() && packPrograms.isEmpty())) {
            skipReason = failed ? "failed" : "no patched programs";
            return;
        }
        if (!PipScopeRenderer.useInlinePass()) {
            skipReason = "inline pass not wanted";
            return;
        }
        // The views are built from last frame's lens because this frame's lens is only recorded
        // later. A gap of even one frame, or a radius of half a pixel or less, skips the pass.
        if (recordedFrame != frameIndex - 1 || lensR <= 0.5F) {
            skipReason = "no lens last frame (recorded " + (frameIndex - recordedFrame) + " frames ago)";
            return;
        }

        skipReason = "";
        // A different lens invalidates the motion history.
        if (lensKey != previousLensKey) {
            hasPrevious = false;
            hasOlder = false;
        }

        float armedX = 0;
        float armedY = 0;
        float armedR = 0;
        if (hasPrevious) {
            // Growth is only added outward and is capped at a quarter radius. With lensR 100 and
            // previousR 80, armedR is 20; with previousR 60, it is 25.
            float capR = lensR * MAX_STEP_FRACTION;
            armedR = Mth.clamp(lensR - previousR, 0, capR);
            float stepX = lensX - previousX;
            float stepY = lensY - previousY;
            if (hasOlder && isSteady(stepX, stepY, previousX - olderX, previousY - olderY)) {
                // Extrapolate the lens position only while it moves steadily.
                armedX = Mth.clamp(stepX, -capR, capR);
                armedY = Mth.clamp(stepY, -capR, capR);
            }
        }
        float cx = lensX + armedX;
        float cy = lensY + armedY;
        // One pixel of margin around the predicted lens.
        float r = lensR + armedR + MARGIN_PX;
        shaderPath = IrisCompat.isUsingRenderPack();
        float reach = coverRadius();
        // The outer bound covers the whole mask and cover capture area plus the predicted growth.
        float outer = reach + armedR + MARGIN_PX;
        if (!shaderPath && !LensShaderPatcher.isFragmentEdgeCompiled()
                && !LensShaderPatcher.clipDistances()) {
            // Without a fragment edge or clip distances the lens cannot be cut out.
            if (!warnedNoFragmentEdge) {
                warnedNoFragmentEdge = true;
                LOGGER.info("[TaCZ-SO] INLINE was selected after the shaders loaded and this driver cannot clip, so the INLINE view is off until resources are reloaded (F3+T) or the game restarts.");
            }
            skipReason = "no lens edge on this driver";
            return;
        }
        if (!LensShaderPatcher.isFragmentEdgeCompiled() && !warnedNoFragmentEdge) {
            warnedNoFragmentEdge = true;
            LOGGER.info("[TaCZ-SO] INLINE was selected after the shaders loaded, so the lens edge is octagonal for now. Reload resources (F3+T) or restart for an exact circle.");
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();

        // How far the lens moved since last frame.
        float motionDx = .0F;
        float motionDy = .0F;
        float motionDr = .0F;
        if (hasPrevious) {
            motionDx = lensX - previousX;
            motionDy = lensY - previousY;
            motionDr = lensR - previousR;
        }
        // handInset rounds growth plus movement up and caps it at 64. Growth 2.3 with a move of 3
        // gives 6.
        float step = hasPrevious ? (float) Math.hypot(motionDx, motionDy) + Math.abs(motionDr) : .0F;
        handInset = hasPrevious ? Math.min(Mth.ceil(
                Math.max(lensR - previousR, 0F) + (float) Math.hypot(lensX - previousX, lensY - previousY)),
                64) : 0;
        // The bands use the larger of the extrapolated shift and the measured step.
        measureMotion(main.height, Math.max((float) Math.hypot(armedX, armedY), step));

        maskOn = LensMask.usable(frameIndex, main.width, main.height);
        // The mask was captured at an earlier lens position, so the shaders shift it by this
        // offset.
        maskDx = maskOn ? cx - LensMask.capturedX() : 0;
        maskDy = maskOn ? cy - LensMask.capturedY() : 0;

        try {
            ensureUbo();
            upload(PipScopeRenderer.getCurrentZoom(), cx, cy, r, outer, main.width, main.height);
        } catch (RuntimeException e) {
            fail("uploading the scope view", e);
            return;
        }

        prefillX = cx;
        prefillY = cy;
        prefillR = r;
        // Screen bound of the lens in clip space, for culling geometry the scope view cannot see.
        float bound = (maskOn ? outer : r) + MARGIN_PX;
        cullZoom = PipScopeRenderer.getCurrentZoom();
        // Pixels to clip space. With cx 960, bound 110 and width 1920, cullX0 is 850 / 1920 × 2 −
        // 1 ≈ −0.115.
        cullX0 = (cx - bound) / main.width * 2.0F - 1.0F;
        cullX1 = (cx + bound) / main.width * 2.0F - 1.0F;
        cullY0 = (cy - bound) / main.height * 2.0F - 1.0F;
        cullY1 = (cy + bound) / main.height * 2.0F - 1.0F;
        frameActive = true;
    }

    private static long eyepieceFrame = Long.MIN_VALUE;
    private static float appliedPullback;
    private static long pullbackFrame = Long.MIN_VALUE;

    /** Records the eyepiece's depth and screen radius; the largest one of a frame wins. */
    public static void noteEyepiece(float depth, float screenRadius) {
        // Written as !(x > 0) so that NaN is rejected too.
        if (!(depth > 0) || !(screenRadius > 0)) {
            return;
        }
        // Screen radius shrinks with depth, so radius × depth compares eyepieces seen at different
        // distances. For example, 50 px at depth 0.2 gives 10.
        float size = screenRadius * depth;
        if (eyepieceFrame == frameIndex && size <= eyepieceSize) {
            return;
        }
        eyepieceFrame = frameIndex;
        eyepieceDistance = depth + (pullbackFrame == frameIndex ? appliedPullback : 0);
        eyepieceDepth = depth;
        eyepieceSize = size;
    }

    private static float eyepieceDistance;
    private static float eyepieceDepth;
    private static float eyepieceSize;

    /** The eyepiece distance including the pullback, or 0 when it was not seen this or last frame. */
    public static float eyepieceDistance() {
        // Last frame's value is still returned, because the eyepiece is noted later in the frame
        // than some readers run.
        return eyepieceFrame >= frameIndex - 1L ? eyepieceDistance : 0;
    }

    /** The eyepiece size, measured by the aperture probe when available, or 0 when unknown. */
    public static float eyepieceSize() {
        if (eyepieceFrame < frameIndex - 1L) {
            return 0;
        }
        float measured = ApertureProbe.size(PipScopeRenderer.getOpticKey(),
                Minecraft.getInstance().getMainRenderTarget().height);
        return measured > 0 ? measured : eyepieceSize * OPENING_OF_MESH;
    }

    /** Requests an aperture measurement from this frame's mask once the weapon is almost fully aimed. */
    public static void probeAperture() {
        if (failed || recordedFrame != frameIndex || eyepieceFrame != frameIndex
                || !LensMask.capturedIn(frameIndex) || !PipScopeRenderer.useInlinePass()
                || PipScopeRenderer.getAimingProgress() < PROBE_MIN_AIM) {
            return;
        }
        // The probe area is 1.2 times the larger lens radius plus 8 px, which is wider than
        // coverRadius.
        ApertureProbe.request(LensMask.framebuffer(), LensMask.width(), LensMask.height(),
                lensX, lensY,
                Math.max(lensOuterR, lensR) * 1.2F + 8.0F, eyepieceDepth,
                PipScopeRenderer.getOpticKey());
    }

    /** Records the pullback applied this frame. */
    public static void notePullback(float pullback) {
        appliedPullback = pullback;
        pullbackFrame = frameIndex;
    }

    /** The pullback applied this frame, or 0 when none was noted. */
    public static float currentPullback() {
        return pullbackFrame == frameIndex ? appliedPullback : 0;
    }

    /** Whether two consecutive steps point the same way with a similar length. */
    private static boolean isSteady(float x, float y, float lastX, float lastY) {
        float length = (float) Math.hypot(x, y);
        float lastLength = (float) Math.hypot(lastX, lastY);
        // Steps of zero length never count as steady.
        if (length < 0.001F || lastLength < 0.001F) {
            return false;
        }
        float ratio = length / lastLength;
        float dot = (x * lastX + y * lastY) / (length * lastLength);
        // A dot product above 0.9 keeps the direction within about 26 degrees. The ratio keeps the
        // length within a factor of two.
        return dot > 0.9F && ratio > 0.5F && ratio < 2.0F;
    }

    /** Screen radius around the lens that the mask and cover capture reach. */
    private static float coverRadius() {
        // For a lens of 100 px this is 127 px.
        return Math.max(lensOuterR, lensR) * 1.15F + 12.0F;
    }

    /** Whether world geometry should also be culled against the scope view's frustum. */
    public static boolean wantsScopeCulling() {
        // The shadow pass of a shader pack is not culled against the scope view.
        return worldActive && !suspended && !(shaderPath && IrisCompat.isRenderShadow());
    }

    /** The four side planes of the scope view's frustum around the lens bound. */
    public static void scopeCullPlanes(Matrix4fc viewProjection, float[] planes) {
        Vector4f row0 = viewProjection.getRow(0, new Vector4f());
        Vector4f row1 = viewProjection.getRow(1, new Vector4f());
        Vector4f row3 = viewProjection.getRow(3, new Vector4f());
        // Each plane is zoom × row ± bound × row3. A point with positive w passes when its NDC
        // coordinate times cullZoom lies between the two bounds.
        plane(planes, 0, row0, cullZoom, row3, -cullX0); // left
        plane(planes, 1, row0, -cullZoom, row3, cullX1); // right
        plane(planes, 2, row1, cullZoom, row3, -cullY0); // bottom
        plane(planes, 3, row1, -cullZoom, row3, cullY1); // top
    }

    private static void plane(float[] planes, int index, Vector4f axis, float axisScale, Vector4f w, float wScale) {
        // The planes array must hold 16 floats. Plane i is stored at i × 4 as a, b, c, d.
        int o = index * 4;
        planes[o] = axis.x * axisScale + w.x * wScale;
        planes[o + 1] = axis.y * axisScale + w.y * wScale;
        planes[o + 2] = axis.z * axisScale + w.z * wScale;
        planes[o + 3] = axis.w * axisScale + w.w * wScale;
    }

    /** Converts camera rotation and lens motion to pixels and sets the edge bands from it, or zero when nothing moved. */
    private static void measureMotion(int height, float lensShift) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        float yaw = camera.getYRot();
        float pitch = camera.getXRot();
        // wrapDegrees makes a turn from 359 to 1 count as 2 degrees. On the first frame lastYaw is
        // NaN, so no turn is counted.
        float turned = Float.isNaN(lastYaw) ? 0.0F : (float) Math.hypot(Mth.wrapDegrees(yaw - lastYaw), pitch - lastPitch);
        lastYaw = yaw;
        lastPitch = pitch;

        double fov = Math.toRadians(mc.options.fov().get());
        // Pixels per degree near the screen center. With height 1080 and fov 70, this is 540 / tan
        // 35° × π / 180 ≈ 13.5.
        float pixelsPerDegree = (float) (height * 0.5 / Math.tan(fov * 0.5) * Math.PI / 180.0);
        float shift = turned * pixelsPerDegree;
        // Below half a pixel of motion no band is needed.
        if (shift + lensShift < 0.5F) {
            bandOut = 0;
            bandIn = 0;
            return;
        }
        bandOut = shift + lensShift + 2.0F;
        // The scope view is magnified, so camera rotation moves its contents zoom times as far.
        bandIn = shift * PipScopeRenderer.getCurrentZoom() + lensShift + 2.0F;
    }

    /** Starts the world pass: binds the mask, collects the world targets and lays the lens depth. */
    public static void beginWorld() {
        if (!frameActive || failed) {
            return;
        }
        suspended = false;
        LensMask.bind();
        // On the shader pack path, no world targets are collected and no lens depth is laid.
        if (shaderPath) {
            bindSlot(SLOT_NORMAL);
            worldActive = true;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        worldTargetCount = 0;
        addWorldTarget(main);
        LevelRenderer level = mc.levelRenderer;
        addWorldTarget(level.getTranslucentTarget());
        addWorldTarget(level.getItemEntityTarget());
        addWorldTarget(level.getParticlesTarget());
        addWorldTarget(level.getWeatherTarget());
        addWorldTarget(level.getCloudsTarget());

        try {
            // The lens depth has to be in place before any world draw, so that depth testing hides
            // the world behind the lens.
            drawPrefill(main.width, main.height);
        } catch (RuntimeException e) {
            fail("laying the lens depth", e);
            return;
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        bindSlot(SLOT_NORMAL);
        worldActive = true;
    }

    /** Ends the level render: finishes the terrain check and closes the world pass. */
    public static void endLevel() {
        if (worldActive) {
            // The terrain check only runs while a world pass is open.
            TerrainCheck.endFrame();
        }
        // Only the vanilla path falls back to the inactive slot here.
        if (!shaderPath) {
            endWorld();
            return;
        }
        worldActive = false;
        suspended = false;
        setClip(false);
    }

    /** Closes the world pass and binds the inactive view. */
    public static void endWorld() {
        worldActive = false;
        suspended = false;
        setClip(false);
        bindSlot(SLOT_INACTIVE);
    }

    /** Pauses world splicing and binds the hand view. */
    public static void suspend() {
        if (!worldActive || suspended) {
            return;
        }
        suspended = true;
        setClip(false);
        bindSlot(SLOT_HAND);
    }

    public static void resume() {
        if (!suspended) {
            return;
        }
        suspended = false;
        bindSlot(SLOT_NORMAL);
    }

    /**
     * Whether the current draw is drawn into both views. On the shader pack path only pack programs are, and
     * never during the shadow pass; otherwise patched programs drawing into a world or thermal target are.
     */
    private static boolean drawsBothViews() {
        if (suspended) {
            return false;
        }
        if (shaderPath) {
            if (IrisCompat.isRenderShadow()) {
                // Deciding also binds a slot: shadow draws get the zeroed inactive slot.
                bindSlot(SLOT_INACTIVE);
                return false;
            }
            bindSlot(SLOT_NORMAL);
            return packPrograms.contains(currentProgram);
        }
        return patchedPrograms.contains(currentProgram)
                && (isWorldTarget(currentDrawFramebuffer) || isThermalTarget(currentDrawFramebuffer));
    }

    /** Whether a framebuffer is the scope thermal target; a missing accessor is remembered and not asked again. */
    private static boolean isThermalTarget(int framebuffer) {
        if (!thermalAccessible || framebuffer <= 0) {
            return false;
        }
        try {
            TextureTarget target = ScopeThermalRendererAccessor.taczso$getTarget();
            return target != null && target.frameBufferId == framebuffer;
        } catch (LinkageError e) {
            thermalAccessible = false;
            return false;
        }
    }

    private static boolean thermalAccessible = true;

    public static void beforeSky() {
        if (!worldActive) {
            return;
        }
        RenderSystem.enableDepthTest();
    }

    /**
     * A world draw: drawn twice instanced (one instance per view) when it draws both views, otherwise handed to
     * the split path. Returns whether the draw was issued here.
     */
    public static boolean drawElements(int mode, int count, int type, long indices) {
        if (!worldActive) {
            if (clipEnabled) {
                setClip(false);
            }
            return false;
        }
        // Returning false from the split path leaves the caller to issue the draw itself.
        if (!drawsBothViews()) {
            noteTerrainDraw(false);
            setClip(false);
            return drawSplitByView(mode, count, type, indices);
        }
        noteTerrainDraw(true);
        setClip(true);
        // Two instances, one per view. Clip distances keep each view on its side of the lens.
        GL31.glDrawElementsInstanced(mode, count, type, indices, 2);
        return true;
    }

    /** On the shader pack path, draws a patched thermal draw twice: once for the normal view and once clipped for the scope view. */
    private static boolean drawSplitByView(int mode, int count, int type, long indices) {
        if (!shaderPath || suspended || !LensShaderPatcher.isFragmentEdgeCompiled()
                || !patchedPrograms.contains(currentProgram)
                || !isThermalTarget(currentDrawFramebuffer)
                || IrisCompat.isRenderShadow()) {
            return false;
        }
        // The split draw restores whatever slot was bound before it.
        int slot = boundSlot;
        bindSlot(SLOT_SPLIT_NORMAL);
        GL11.glDrawElements(mode, count, type, indices);
        bindSlot(SLOT_SPLIT_SCOPE);
        setClip(true);
        GL11.glDrawElements(mode, count, type, indices);
        setClip(false);
        bindSlot(slot);
        return true;
    }

    /** Starts a chunk draw; returns whether it is drawn into both views, with clipping enabled if so. */
    public static boolean beginChunkDraw() {
        if (!worldActive) {
            return false;
        }
        if (!drawsBothViews()) {
            noteTerrainDraw(false);
            setClip(false);
            return false;
        }
        noteTerrainDraw(true);
        setClip(true);
        return true;
    }

    /** Reports a terrain draw to the terrain check. */
    private static void noteTerrainDraw(boolean scopeView) {
        if (TerrainCheck.inPass()) {
            TerrainCheck.noteDraw(scopeView, (shaderPath ? packPrograms : patchedPrograms).contains(currentProgram));
        }
    }

    /** Re-reads the bound program from GL. */
    public static void syncCurrentProgram() {
        if (worldActive) {
            // The program can change outside setCurrentProgram, so the id is read back from GL.
            currentProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        }
    }

    /** A draw on one of the game's own framebuffers; returns whether it is drawn into both views. */
    public static boolean beginOwnTargetDraw(boolean patched) {
        if (worldActive && shaderPath) {
            syncCurrentProgram();
            return beginChunkDraw();
        }
        if (worldActive && !suspended && patched) {
            setClip(true);
            return true;
        }
        setClip(false);
        return false;
    }

    /** Slot bound before the level overlays, restored after them. */
    private static int overlaySlot = -1;

    public static void beginLevelOverlay() {
        if (ubo == -1) {
            return;
        }
        // Remembered so endLevelOverlay can restore the slot. A value of -1 means there is nothing
        // to restore.
        overlaySlot = boundSlot;
        if (frameActive && !failed) {
            LensMask.bind();
            bindSlot(SLOT_NORMAL);
        } else {
            bindSlot(SLOT_INACTIVE);
        }
    }

    public static void endLevelOverlay() {
        if (overlaySlot < 0) {
            return;
        }
        bindSlot(overlaySlot);
        overlaySlot = -1;
    }

    public static void bindScopeView() {
        bindSlot(SLOT_SCOPE);
    }

    public static void bindNormalView() {
        bindSlot(SLOT_NORMAL);
    }

    /** Records this frame's lens placement on screen; the largest lens of a frame wins. */
    public static void recordLens(int key, float cx, float cy, float cz, float radius,
                                  float meshX, float meshY, float meshRadius, float meshOuterRadius,
                                  Matrix4f projection, Matrix4f modelView) {
        if (!projectLens(cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuterRadius, projection, modelView, projected)) {
            return;
        }
        float x = projected[0];
        float y = projected[1];
        float r = projected[2];
        float outer = projected[3];

        // A smaller lens later in the same frame is ignored.
        if (recordedFrame == frameIndex) {
            if (r <= lensR) {
                return;
            }
        } else {
            // This is the first lens draw of the frame.
            hasOlder = hasPrevious && recordedFrame == frameIndex - 1;
            // hasOlder must read hasPrevious before it is overwritten.
            hasPrevious = (recordedFrame == frameIndex - 1);
            previousLensKey = lensKey;
            olderX = previousX;
            olderY = previousY;
            previousX = lensX;
            previousY = lensY;
            previousR = lensR;
            recordedFrame = frameIndex;
        }
        lensKey = key;
        lensX = x;
        lensY = y;
        lensR = r;
        lensOuterR = outer;
    }

    /**
     * These are shared scratch objects, as is projected, so projection calls must not overlap.
     */
    private static final Matrix4f projectMvp = new Matrix4f();
    private static final Vector4f projectCenter = new Vector4f();
    private static final Vector4f projectRim = new Vector4f();

    /**
     * Projects the lens center and a rim point to screen pixels and writes x, y, radius and outer radius to
     * {@code out}; a measured mesh radius, when given, replaces the projected placement.
     */
    public static boolean projectLens(float cx, float cy, float cz, float radius,
                                      float meshX, float meshY, float meshRadius, float meshOuterRadius,
                                      Matrix4f projection, Matrix4f modelView, float[] out) {
        if (radius <= 0) {
            return false;
        }
        Matrix4f mvp = projectMvp.set(projection).mul(modelView);
        Vector4f center = mvp.transform(projectCenter.set(cx, cy, cz, 1.0F));
        Vector4f rim = mvp.transform(projectRim.set(cx + radius, cy, cz, 1.0F));
        // A w of 0 would divide by zero in the perspective divide below.
        if (center.w == 0.0F || rim.w == 0.0F) {
            return false;
        }

        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // NDC to pixels. An NDC x of 0 on a 1920-wide target gives 960.
        float x = (center.x / center.w * 0.5F + 0.5F) * main.width;
        float y = (center.y / center.w * 0.5F + 0.5F) * main.height;
        float rimX = (rim.x / rim.w * 0.5F + 0.5F) * main.width;
        float rimY = (rim.y / rim.w * 0.5F + 0.5F) * main.height;
        float r = (float) Math.hypot(rimX - x, rimY - y);
        float outer = r;
        // A measured mesh replaces the position, and each radius is kept at or below the projected
        // one.
        if (meshRadius > 0) {
            x = meshX;
            y = meshY;
            outer = Math.min(r, meshOuterRadius);
            r = Math.min(r, meshRadius);
        }
        out[0] = x;
        out[1] = y;
        out[2] = r;
        out[3] = outer;
        return true;
    }

    /** Scratch output for recordLens's projection. */
    private static final float[] projected = new float[4];

    /** Captures the aperture mask from the given stencil references around this frame's lens. */
    public static void captureMask(int[] stencilRefs, int count) {
        if (failed || recordedFrame != frameIndex) {
            return;
        }
        try {
            // Computed before maskFrame is stamped, so only the first capture of a frame starts a
            // fresh mask.
            boolean first = maskFrame != frameIndex;
            maskFrame = frameIndex;
            LensMask.capture(stencilRefs, count, first, frameIndex,
                    lensX, lensY, coverRadius());
        } catch (RuntimeException e) {
            fail("capturing the aperture", e);
        }
    }

    /** Adds the geometry around the aperture to the mask, using the pack depth or the main depth. */
    public static void captureCover() {
        if (failed) {
            return;
        }
        if (recordedFrame != frameIndex || !PipScopeRenderer.useInlinePass()) {
            return;
        }
        boolean pack = IrisCompat.isUsingRenderPack();
        int depth;
        if (pack) {
            if (packDepthFrame != frameIndex) {
                return;
            }
            depth = packDepth;
        } else {
            // On this path the cover is only added to a mask captured this frame, so first is
            // always false here.
            if (maskFrame != frameIndex) {
                return;
            }
            depth = Minecraft.getInstance().getMainRenderTarget().getDepthTextureId();
        }
        try {
            boolean first = maskFrame != frameIndex;
            maskFrame = frameIndex;
            LensMask.addCover(first, frameIndex, lensX, lensY,
                    coverRadius(), depth, pack);
        } catch (RuntimeException e) {
            fail("capturing the gun around the aperture", e);
        }
    }

    /** Shader pack depth texture and the frame it was set in. */
    private static int packDepth = -1;
    private static long packDepthFrame = Long.MIN_VALUE;

    /** Blurs the world around the scope, or around iron sights when no lens was drawn. */
    public static void blurWorld() {
        if (failed) {
            return;
        }
        boolean enabled = PipSettings.worldBlurEnabled();
        // The lens path applies only when a lens and a mask were both captured this frame.
        if (recordedFrame == frameIndex && maskFrame == frameIndex && PipScopeRenderer.useInlinePass()) {
            double strength = sightFrame == frameIndex
                    ? PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlurSights)
                    : PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlur);
            float amount = enabled ? (float) (strength * PipScopeRenderer.getAimingProgress()) : 0.0F;
            int drawn = frameActive && maskOn ? LensMask.drawnTexture(frameIndex) : -1;
            // Skipped when the blur is too faint and there is no drawn mask to composite.
            if (amount <= 0.003F && drawn <= 0) {
                return;
            }
            boolean pack = IrisCompat.isUsingRenderPack();
            int depth;
            if (pack) {
                if (packDepthFrame != frameIndex) {
                    return;
                }
                depth = packDepth;
            } else {
                depth = Minecraft.getInstance().getMainRenderTarget().getDepthTextureId();
            }
            try {
                WorldBlur.draw(depth, pack, amount,
                        PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlurRadius).floatValue(),
                        drawn, maskDx, maskDy, true);
            } catch (RuntimeException e) {
                WorldBlur.disable(e);
            }
            return;
        }
        if (enabled && sightFrame == frameIndex) {
            blurAroundSight();
        }
    }

    private static long sightFrame = Long.MIN_VALUE;
    private static float sightAiming;

    /** Records that iron sights were aimed this frame. */
    public static void noteSight(float aiming) {
        sightFrame = frameIndex;
        sightAiming = aiming;
    }

    /** Blurs the world around iron sights, without a lens mask. */
    private static void blurAroundSight() {
        float amount = (float) (PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlurSights)
                * Mth.clamp(sightAiming, 0, 1));
        if (amount <= 0.003F) {
            return;
        }
        boolean pack = IrisCompat.isUsingRenderPack();
        int depth;
        if (pack) {
            if (packDepthFrame != frameIndex) {
                return;
            }
            depth = packDepth;
        } else {
            depth = Minecraft.getInstance().getMainRenderTarget().getDepthTextureId();
        }
        try {
            WorldBlur.draw(depth, pack, amount,
                    PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlurRadius).floatValue(),
                    -1, 0, 0, false);
        } catch (RuntimeException e) {
            WorldBlur.disable(e);
        }
    }

    public static void setPackDepth(int depth) {
        packDepth = depth;
        packDepthFrame = frameIndex;
    }

    /** Resets all lens state so the next lens starts without history. */
    public static void cleanup() {
        endWorld();
        frameActive = false;
        recordedFrame = Long.MIN_VALUE;
        hasPrevious = false;
        hasOlder = false;
        // A radius of 0 makes prepareFrame skip until a new lens is recorded.
        lensR = 0;
        LensMask.forget();
        ApertureProbe.release();
        lensKey = 0;
        previousLensKey = 0;
    }

    private static void addWorldTarget(RenderTarget target) {
        if (target != null && target.frameBufferId > 0) {
            // Only live framebuffer ids are added.
            worldTargets[worldTargetCount++] = target.frameBufferId;
        }
    }

    private static boolean isWorldTarget(int framebuffer) {
        for (int i = 0; i < worldTargetCount; i++) {
            if (worldTargets[i] == framebuffer) {
                return true;
            }
        }
        return false;
    }

    private static void setClip(boolean enabled) {
        // The enabled state is cached, so clip distances must only be changed through this method.
        if (clipEnabled == enabled) {
            return;
        }
        clipEnabled = enabled;
        // Eight clip distances, matching the eight planes in the uniform block.
        for (int i = 0; i < 8; i++) {
            if (enabled) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0 + i);
            } else {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0 + i);
            }
        }
    }

    private static void ensureUbo() {
        if (ubo != -1) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Range offsets must be multiples of this alignment, so the stride is rounded up. An
        // alignment of 256 gives a stride of 256; an alignment of 64 keeps 192.
        int alignment = Math.max(1, GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT));
        slotStride = (BLOCK_BYTES + alignment - 1) / alignment * alignment;

        ubo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, (long) slotStride * SLOTS, GL15.GL_DYNAMIC_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The buffer is zero-filled, so the inactive slot reads all zeros, including a first
            // float of 0 where uploaded slots hold 1.
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, stack.calloc(slotStride * SLOTS));
        }
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);

        bindSlot(SLOT_INACTIVE);
    }

    private static void bindSlot(int slot) {
        if (ubo == -1 || boundSlot == slot) {
            return;
        }
        boundSlot = slot;
        // Only BLOCK_BYTES are bound, not the padded stride.
        GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, UBO_BINDING, ubo, (long) slot * slotStride, BLOCK_BYTES);
    }

    /** Slots uploaded every frame; the inactive slot keeps its zeroes. */
    private static final int[] UPLOADED_SLOTS = {SLOT_NORMAL, SLOT_SCOPE, SLOT_HAND, SLOT_SPLIT_NORMAL, SLOT_SPLIT_SCOPE};
    private static void upload(float zoom, float cx, float cy, float r, float outer, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 48 floats, the size of one block.
            FloatBuffer data = stack.mallocFloat(BLOCK_BYTES / 4);
            for (int slot : UPLOADED_SLOTS) {
                data.clear();
                boolean split = slot == SLOT_SPLIT_NORMAL || slot == SLOT_SPLIT_SCOPE;
                // The first vec4 holds the active flag, the zoom, the scope-view flag, and the
                // mode: 2 for split, 1 for a shader pack, 0 otherwise.
                data.put(1.0F)
                        .put(zoom)
                        .put(slot == SLOT_SCOPE || slot == SLOT_SPLIT_SCOPE ? 1.0F : 0.0F)
                        .put(split ? 2.0F : (shaderPath ? 1.0F : 0.0F));
                data.put(cx)
                        .put(cy)
                        .put(r * r)
                        .put(height);
                data.put(maskDx)
                        .put(maskDy)
                        .put(maskOn ? 1.0F : 0.0F)
                        .put(width);
                data.put(bandOut)
                        .put(bandIn)
                        .put(maskOn ? outer : r)
                        // Hand inset, only in the hand slot.
                        .put(slot == SLOT_HAND ? 1.0F + handInset : 0.0F);
                // Eight clip half-planes around the lens bound, one vec4 each.
                float bound = maskOn ? outer : r;
                for (int k = 0; k < 8; k++) {
                    double angle = k * Math.PI / 4.0;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    // With NDC x and y, a·x + b·y + c = bound − cos·(px − cx) − sin·(py − cy),
                    // where px and py are pixels. This is positive on the lens side of the tangent
                    // line at k × 45°, and the eight lines bound an octagon around the circle. At
                    // the lens center the value is bound.
                    float a = -cos * width * 0.5F;
                    float b = -sin * height * 0.5F;
                    float c = bound
                            - cos * (width * 0.5F - cx)
                            - sin * (height * 0.5F - cy);
                    data.put(a).put(b).put(c).put(0.0F);
                }
                data.flip();
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, (long) slot * slotStride, data);
            }
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
    }

    /** Writes the lens depth into the world target without touching color: the mask's depth stamp, or a disc when no mask is usable. */
    private static void drawPrefill(int width, int height) {
        // Color writes are off, so only depth changes.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // ALWAYS writes the lens depth over whatever depth is already there.
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        if (maskOn) {
            LensMask.drawDepthStamp(maskDx, maskDy, PREFILL_DEPTH_NDC);
        } else {
            LensMask.withScreenMatrices(() -> drawPrefillDisc(width, height));
        }
        // LEQUAL is restored so that later world fragments inside the lens only pass when they are
        // nearer than the laid depth.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }

    /** The lens disc as a triangle fan, for when no mask is usable this frame. */
    private static void drawPrefillDisc(int width, int height) {
        RenderSystem.setShader(GameRenderer::getPositionShader);
        BufferBuilder fan = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
                DefaultVertexFormat.POSITION);
        float ndc = PREFILL_DEPTH_NDC;
        fan.addVertex(prefillX / width * 2.0F - 1.0F, prefillY / height * 2.0F - 1.0F, ndc);
        // Using i <= PREFILL_SEGMENTS repeats the first rim vertex at the end to close the fan: 1
        // + 65 vertices.
        for (int i = 0; i <= PREFILL_SEGMENTS; i++) {
            float angle = i * Mth.TWO_PI / PREFILL_SEGMENTS;
            float px = prefillX + Mth.cos(angle) * prefillR;
            float py = prefillY + Mth.sin(angle) * prefillR;
            fan.addVertex(px / width * 2.0F - 1.0F, py / height * 2.0F - 1.0F, ndc);
        }
        BufferUploader.drawWithShader(fan.buildOrThrow());
    }

    /** Disables the inline pass for the session after a failure. */
    private static void fail(String what, RuntimeException e) {
        // The pass stays off for the rest of the session; isSupported then reports false.
        failed = true;
        frameActive = false;
        worldActive = false;
        LOGGER.error("[TaCZ-SO] The inline scope failed while {} and is disabled for this session; INLINE now behaves as REAL.", what, e);
        // GL may already be in a bad state, so the cleanup cannot be allowed to throw.
        try {
            setClip(false);
            bindSlot(SLOT_INACTIVE);
        } catch (RuntimeException ignored) {
            // Best effort on the way down.
        }
    }
}

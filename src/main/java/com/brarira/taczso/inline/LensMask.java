package com.brarira.taczso.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Off-screen buffers around the lens, sized to the main render target.
 *
 *  - texture / framebuffer: a mask of the pixels whose stencil value matches
 *    one of the lens references, built from the main target's stencil.
 *  - drawnTexture: a copy of the previous frame's mask, taken before the mask
 *    is cleared for the current frame.
 *  - historyTexture: two single-channel buffers used in turn by the lens
 *    cover pass, each frame reading the one written the frame before.
 */
@OnlyIn(Dist.CLIENT)
final class LensMask {
    private LensMask() {}

    /**
     * Cached texture unit index; -1 until unit() first queries the driver.
     */
    private static int unit = -1;

    /** A high texture unit for the mask, clamped to between 16 and 128 units. */
    static int unit() {
        if (unit < 0) {
            int units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);

            // Units are counted from zero, hence the -1: a driver reporting 32 units gives unit
            // 31, and one reporting 192 gives 127.
            unit = Math.max(16, Math.min(units, 128)) - 1;
        }

        return unit;
    }

    private static int texture = -1;
    private static int framebuffer = -1;
    private static int depthStencil = -1;
    private static int width;
    private static int height;
    /** The frame the mask was last captured in. */
    private static long capturedFrame = Long.MIN_VALUE;
    private static float capturedX, capturedY;
    private static final int DRAWN_NONE = -1;

    /**
     * True only if the mask was captured in exactly the previous frame and the main target has not
     * been resized since.
     */
    static boolean usable(long frame, int currentWidth, int currentHeight) {
        return texture != -1 && capturedFrame == frame - 1 && width == currentWidth && height == currentHeight;
    }

    static int texture() {
        return texture;
    }

    static int framebuffer() {
        return framebuffer;
    }

    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    /** Whether the mask was captured in the given frame. */
    static boolean capturedIn(long frame) {
        return capturedFrame == frame;
    }

    /** The copy of the previous frame's mask, if it was taken in the given frame. */
    static int drawnTexture(long frame) {
        // Returns DRAWN_NONE (-1) unless keepDrawn() copied the mask during this frame.
        return drawnFrame == frame ? drawnTexture : DRAWN_NONE;
    }

    /** Copies last frame's mask into drawnTexture, at most once per frame. */
    private static void keepDrawn(long frame) {
        // Skips a second copy in the same frame, and skips copying when the mask was not captured
        // in the previous frame.
        if (drawnFrame == frame || capturedFrame != frame - 1) {
            return;
        }

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawnFramebuffer);
        // The scissor test also clips glBlitFramebuffer, so it is turned off here to copy the
        // whole mask.
        RenderSystem.disableScissor();
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        drawnFrame = frame;
    }

    /** The lens centre the mask was last captured around. */
    static float capturedX() {
        return capturedX;
    }

    static float capturedY() {
        return capturedY;
    }

    /**
     * Builds the lens mask.
     *
     * The main target's stencil is copied into this buffer inside a square
     * around the lens, then a full-screen quad is drawn once per stencil
     * reference with the stencil test set to equal, so only the pixels that
     * carry one of those references are written.
     */
    static void capture(int[] stencilRefs, int refCount, boolean firstOfFrame, long frame, float windowX, float windowY, float windowRadius) {
        // With no references nothing is drawn, and capturedFrame is left alone, so usable()
        // reports false next frame.
        if (refCount == 0) {
            return;
        }

        RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();

        if (!mainTarget.isStencilEnabled()) {
            // Without a stencil there is nothing to build the mask from.
            return;
        }

        // This may recreate every buffer, and doing so resets capturedFrame, so a resize also
        // makes usable() false next frame.
        ensure(mainTarget.width, mainTarget.height);

        // The first capture of a frame keeps last frame's mask before clearing.
        if (firstOfFrame) {
            // This has to happen before the colour clear below, or the copy would hold the cleared
            // mask. It runs even when the square turns out to be off-screen.
            keepDrawn(frame);
        }

        // A square around the lens, two pixels wider than its radius, clamped
        // to the screen.
        int windowPixels = (int) Math.ceil(windowRadius) + 2;
        int originX = Math.max(0, (int) Math.floor(windowX) - windowPixels);
        int originY = Math.max(0, (int) Math.floor(windowY) - windowPixels);
        int extentX = Math.min(width, (int) Math.ceil(windowX) + windowPixels);
        int extentY = Math.min(height, (int) Math.ceil(windowY) + windowPixels);

        // The square lies fully off-screen, so nothing is copied or cleared and capturedFrame is
        // not updated.
        if (extentX <= originX || extentY <= originY) {
            return;
        }

        // Copy the main target's stencil within the square.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainTarget.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        // GL only allows a stencil blit with GL_NEAREST and with matching depth-stencil formats on
        // both framebuffers. Stencil outside the square keeps older values, but the scissor keeps
        // draws from reaching it.
        GL30.glBlitFramebuffer(originX, originY, extentX, extentY, originX, originY, extentX, extentY,
                GL11.GL_STENCIL_BUFFER_BIT, GL11.GL_NEAREST);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);

        // Remembered so the caller's stencil-test state can be put back afterwards.
        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

        // glClear honours the scissor, so it is turned off here to clear the whole mask.
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);

        // Only the first capture of a frame clears, so several captures in one frame add up in one
        // mask.
        if (firstOfFrame) {
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        RenderSystem.enableScissor(originX, originY, extentX - originX, extentY - originY);
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        // A write mask of zero and KEEP ops leave the copied stencil untouched while the
        // references are tested.
        RenderSystem.stencilMask(0x00);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        // Depth is never copied into this framebuffer, so a depth test here would compare against
        // stale values.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        // A white colour modulator makes the position shader write full colour and alpha for every
        // pixel that passes.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionShader);

        withScreenMatrices(() -> {
            // Blending is off, so overlapping references simply write the same opaque value again.
            for (int i = 0; i < refCount; i++) {
                // Stencil filtering.
                RenderSystem.stencilFunc(GL11.GL_EQUAL, stencilRefs[i], 0xFF);

                // Covers the whole screen: the scissor limits it to the square,
                // and the stencil test keeps only this reference's pixels.
                BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);

                buffer.addVertex(-1, -1, 0);
                buffer.addVertex(1, -1, 0);
                buffer.addVertex(1, 1, 0);
                buffer.addVertex(-1, 1, 0);

                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }
        });

        // Restore the GL state touched above.
        RenderSystem.disableScissor();
        RenderSystem.stencilMask(0xFF);

        if (!stencilWasOn) {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }

        RenderSystem.enableDepthTest();

        // Set only after a successful draw; usable() and capturedIn() depend on it.
        capturedFrame = frame;
        capturedX = windowX;
        capturedY = windowY;

        // Bind the main target again for whatever draws next.
        mainTarget.bindWrite(false);
    }

    /**
     * Runs the lens cover pass over a disc at the lens.
     *
     * The first shader draws into the history buffer not used last frame,
     * reading the depth texture and last frame's history. If last frame's
     * history exists, the second shader then writes the alpha of the mask
     * within the same disc.
     */
    static void addCover(boolean firstOfFrame, long frame, float windowX, float windowY, float windowRadius, int depth, boolean pack) {
        RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();

        // A non-positive depth texture id or a missing first cover shader skips the pass entirely.
        if (depth <= 0 || LensCoverShader.get(pack, true) == null) {
            return;
        }

        ensure(mainTarget.width, mainTarget.height);

        // As in capture(), this must come before the mask is cleared further down.
        if (firstOfFrame) {
            keepDrawn(frame);
        }

        int windowPixels = (int) Math.ceil(windowRadius) + 2;
        int originX = Math.max(0, (int) Math.floor(windowX) - windowPixels);
        int originY = Math.max(0, (int) Math.floor(windowY) - windowPixels);
        int extentX = Math.min(width, (int) Math.ceil(windowX) + windowPixels);
        int extentY = Math.min(height, (int) Math.ceil(windowY) + windowPixels);

        if (extentX <= originX || extentY <= originY) {
            return;
        }

        // The buffers alternate: if buffer 0 was written last frame, this frame reads 0 and writes
        // 1. A later call in the same frame draws on into the buffer written this frame and still
        // reads last frame's, so every lens keeps its history.
        boolean again = historyFrame == frame;
        int oldBuffer = again ? 1 - historyCurrent : historyCurrent;
        int newBuffer = 1 - oldBuffer;
        // History counts only if it was written in the immediately preceding frame. ensure()
        // resets historyFrame, so after a resize the first frame has none.
        if (!again) {
            historyValid = historyFrame == frame - 1;
        }

        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

        // Turned off so the caller's stencil test does not filter the cover pass.
        if (stencilWasOn) {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();

        // Samplers 0 and 1 are overwritten by drawCoverDisc() and restored at the end.
        int previousTexture0 = RenderSystem.getShaderTexture(0);
        int previousTexture1 = RenderSystem.getShaderTexture(1);

        // Two buffers, so the pass never reads the texture it writes.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, historyFramebuffer[newBuffer]);

        // The scissor must be off for glClear to reach the whole buffer, so everything outside the
        // discs reads as zero next frame.
        RenderSystem.disableScissor();

        // Cleared as a whole, once a frame; the scissor is set only afterwards.
        RenderSystem.colorMask(true, true, true, true);
        if (!again) {
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        RenderSystem.enableScissor(originX, originY, extentX - originX, extentY - originY);

        drawCoverDisc(
                LensCoverShader.get(pack, true),
                depth, historyTexture[oldBuffer],
                windowX, windowY, windowRadius
        );

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        RenderSystem.disableScissor();

        // The mask is cleared here only on the first call of a frame, the same rule capture()
        // keeps.
        if (firstOfFrame) {
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        // Only alpha is written, and only inside the square, so the mask's colour channels stay as
        // captured.
        if (historyValid) {
            RenderSystem.enableScissor(originX, originY, extentX - originX, extentY - originY);
            RenderSystem.colorMask(false, false, false, true);

            drawCoverDisc(
                    LensCoverShader.get(pack, false),
                    depth, historyTexture[oldBuffer],
                    windowX, windowY, windowRadius
            );
        }

        // The buffers are swapped even without valid history, so next frame reads the buffer
        // written now.
        historyCurrent = newBuffer;
        historyFrame = frame;

        // Restore the state for the draws that follow.
        RenderSystem.setShaderTexture(0, previousTexture0);
        RenderSystem.setShaderTexture(1, previousTexture1);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        if (stencilWasOn) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        }

        // Return to the main target, as at the end of capture().
        mainTarget.bindWrite(false);
    }

    /**
     * A disc of the given radius around the lens, drawn as a triangle fan in
     * NDC with the depth texture on sampler 0 and the previous cover on
     * sampler 1.
     */
    private static void drawCoverDisc(
            ShaderInstance shader,
            int depth, int previousCover,
            float windowX, float windowY, float windowRadius
    ) {
        RenderSystem.setShaderTexture(0, depth);
        RenderSystem.setShaderTexture(1, previousCover);
        RenderSystem.setShader(() -> shader);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION);

        // Centre of the fan, converted from pixels to NDC. For example, x 960 on a width of 1920
        // gives 0.
        buffer.addVertex(windowX / width * 2F - 1F, windowY / height * 2F - 1F, 0);

        // The loop runs to COVER_SEGMENTS inclusive, so the last rim vertex repeats the first and
        // closes the disc. That makes 49 rim vertices and 48 triangles.
        for (int s = 0; s <= COVER_SEGMENTS; s++) {
            float angle = s * Mth.TWO_PI / COVER_SEGMENTS;
            float rimX = windowX + Mth.cos(angle) * windowRadius;
            float rimY = windowY + Mth.sin(angle) * windowRadius;

            buffer.addVertex(rimX / width * 2F - 1F, rimY / height * 2F - 1F, 0);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /** Edge count of the cover disc. */
    private static final int COVER_SEGMENTS = 48;

    // The two history buffers, used in turn.
    private static final int[] historyTexture = {-1, -1};
    private static final int[] historyFramebuffer = {-1, -1};

    /** The history buffer written last. */
    private static int historyCurrent;

    /** The last frame a history buffer was written in. */
    private static long historyFrame = Long.MIN_VALUE;

    /** Whether this frame reads history written in the frame before. */
    private static boolean historyValid;

    // The copy of last frame's mask (keepDrawn above).
    private static int drawnTexture = DRAWN_NONE;
    private static int drawnFramebuffer = DRAWN_NONE;
    private static long drawnFrame = Long.MIN_VALUE;

    /** Recreates every buffer when the main target's size changes. */
    private static void ensure(int newWidth, int newHeight) {
        // Existing buffers of the same size are kept as they are.
        if (texture != -1 && width == newWidth && height == newHeight) {
            return;
        }

        // Deletes every buffer and resets every frame stamp, so nothing sized for the old target
        // is read as current.
        release();

        width = newWidth;
        height = newHeight;

        // The mask.
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Clamp to edge matters because drawDepthStamp() shifts texture coordinates outside 0..1.
        // Edge texels repeat there instead of wrapping to the opposite side.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Keeps GlStateManager's cached texture binding in step with the raw GL unbind above.
        GlStateManager._bindTexture(0);

        // Depth and stencil for the mask framebuffer, receiving the main
        // target's stencil.
        depthStencil = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthStencil);
        // Must match the main target's depth-stencil format for the stencil blit in capture() to
        // be allowed.
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH32F_STENCIL8, width, height);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);

        // The two single-channel history buffers and their framebuffers.
        for (int h = 0; h < 2; h++) {
            historyTexture[h] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, historyTexture[h]);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, width, height, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

            historyFramebuffer[h] = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, historyFramebuffer[h]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, historyTexture[h], 0);
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GlStateManager._bindTexture(0);
        // Freshly allocated history has undefined contents, so it must not count as last frame's.
        historyFrame = Long.MIN_VALUE;

        // The copy of last frame's mask.
        drawnTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, drawnTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        drawnFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawnFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, drawnTexture, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GlStateManager._bindTexture(0);
        drawnFrame = Long.MIN_VALUE;

        // The mask framebuffer: mask colour plus depth and stencil.
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, depthStencil);
        // Leaves the default framebuffer bound. Callers bind their own target before drawing.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        // Puts the newly created mask on its own texture unit.
        bind();
    }

    /** Binds the mask to its own texture unit, leaving the active unit as it was. */
    static void bind() {
        if (texture == -1) {
            return;
        }

        // The active unit is read from GlStateManager's cache and restored, so its cache stays
        // correct.
        int previousSlot = GlStateManager._getActiveTexture();

        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(previousSlot);
    }

    /**
     * Draws the mask over the whole screen, shifted by (dx, dy) pixels, at the
     * given NDC depth.
     */
    static void drawDepthStamp(float dx, float dy, float depthNdc) {
        // Texture coordinates shifted against the pixel offset.
        float u0 = -dx / width;
        // Shifting texture coordinates against the offset moves the image by it. For example, dx
        // 10 on a width of 1000 gives u0 -0.01, so each pixel shows the mask 10 pixels to its
        // left.
        float v0 = -dy / height;

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);

        withScreenMatrices(() -> {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

            buffer.addVertex(-1, -1, depthNdc).setUv(u0, v0);
            buffer.addVertex(1, -1, depthNdc).setUv(u0 + 1, v0);
            buffer.addVertex(1, 1, depthNdc).setUv(u0 + 1, v0 + 1);
            buffer.addVertex(-1, 1, depthNdc).setUv(u0, v0 + 1);

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        });
    }

    /**
     * Runs {@code draw} with identity model-view and projection matrices, so
     * vertices are given in NDC, restoring the previous matrices and vertex
     * sorting afterwards.
     */
    static void withScreenMatrices(Runnable draw) {
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();

        // Pushed before identity() so popMatrix() brings back the caller's model-view.
        // applyModelViewMatrix() uploads the change.
        modelViewStack.pushMatrix();
        modelViewStack.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);

        // The finally block restores the matrices even when draw throws.
        try {
            draw.run();
        } finally {
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Drops the last capture, so usable() reports false next frame. */
    static void forget() {
        capturedFrame = Long.MIN_VALUE;
    }

    static void release() {
        if (texture != -1) {
            GL11.glDeleteTextures(texture);
        }

        if (framebuffer != -1) {
            GL30.glDeleteFramebuffers(framebuffer);
        }

        if (depthStencil != -1) {
            GL30.glDeleteRenderbuffers(depthStencil);
        }

        for (int h = 0; h < 2; h++) {
            if (historyTexture[h] != -1) {
                GL11.glDeleteTextures(historyTexture[h]);
            }

            if (historyFramebuffer[h] != -1) {
                GL30.glDeleteFramebuffers(historyFramebuffer[h]);
            }

            historyTexture[h] = -1;
            historyFramebuffer[h] = -1;
        }

        historyFrame = Long.MIN_VALUE;

        if (drawnTexture != DRAWN_NONE) {
            GL11.glDeleteTextures(drawnTexture);
        }

        if (drawnFramebuffer != DRAWN_NONE) {
            GL30.glDeleteFramebuffers(drawnFramebuffer);
        }

        drawnTexture = DRAWN_NONE;
        drawnFramebuffer = DRAWN_NONE;
        drawnFrame = Long.MIN_VALUE;
        texture = framebuffer = depthStencil = -1;

        capturedFrame = Long.MIN_VALUE;
    }
}

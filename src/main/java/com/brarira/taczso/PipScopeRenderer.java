package com.brarira.taczso;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.brarira.taczso.config.PipSettings;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.glass.ScopeGlass;
import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.compat.iris.IrisCompat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The held optic's state for each frame (zoom, aim, key, which path shows the lens) and the FAKE
 * and REAL lens images: FAKE crops the drawn frame around the view axis, magnified by the zoom;
 * REAL renders the level a second time at the magnified FOV into a lens image. Either is drawn into
 * the pixels of TaCZ's lens stencil. Under a shader pack the image is drawn again after the pack's
 * composites, and the pack's history is kept apart between the normal and the PiP render.
 */
@OnlyIn(Dist.CLIENT)
public final class PipScopeRenderer {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Shader packs draw the hand below this depth. */
    private static final float PACK_HAND_DEPTH = 0.56F;
    /** The gun never comes nearer the eye than this, in blocks. */
    private static final float MIN_EYEPIECE_DISTANCE = 0.12F;
    private static final float MAX_CLEARANCE_ZOOM = 50.0F;
    private static final int MAX_LENSES = 8;

    /** How this frame's lens shows its image outside the inline pass. */
    private enum Lens {NONE, CROP, PIP}

    private static float zoom = 1.0F;
    private static float aiming;
    private static int opticKey;
    private static boolean scopeAimed;
    private static boolean opticAimed;
    private static boolean inline;
    private static Lens lens = Lens.NONE;
    /** Lowest zoom that keeps the scope tube out of the FAKE crop under a pack; 1 when not measured. */
    private static float clearanceZoom = 1.0F;

    private static boolean renderingPip;
    private static boolean isolating;
    private static boolean failed;

    /** The player's position and rotation this frame, and when the lens image was last rendered. */
    private static final double[] camera = new double[5];
    private static final double[] pipCamera = new double[5];
    private static float pipZoom;
    private static boolean pipValid;

    /** The lens image (frame copy or PiP render) and its framebuffer; -1 when not allocated. */
    private static int image = -1;
    private static int imageFbo = -1;
    private static int imageWidth;
    private static int imageHeight;
    /** Whether the frame was copied for the crop this frame. */
    private static boolean cropped;

    /** Lens stencil references drawn this frame, redrawn after a pack's composites. */
    private static final int[] lensRefs = new int[MAX_LENSES];
    private static int lensCount;

    @Nullable
    private static ShaderHistorySnapshot normalHistory;
    @Nullable
    private static ShaderHistorySnapshot pipHistory;

    private PipScopeRenderer() {
    }

    /** Reads the held optic once per outer frame and decides how the lens is shown. */
    public static void refreshZoom(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float magnification = 1.0F;
        float aim = 0.0F;
        int key = 0;
        boolean scope = false;
        boolean optic = false;
        if (player != null && player.getMainHandItem().getItem() instanceof IGun gun) {
            ItemStack attachment = gun.getAttachment(player.registryAccess(), player.getMainHandItem(), AttachmentType.SCOPE);
            if (attachment.getItem() instanceof IAttachment item) {
                ResourceLocation id = item.getAttachmentId(attachment);
                int number = item.getZoomNumber(attachment);
                ClientAttachmentIndex index = TimelessAPI.getClientAttachmentIndex(id).orElse(null);
                if (index != null) {
                    float[] zooms = index.getZoom();
                    if (zooms != null && zooms.length > 0) {
                        magnification = zooms[Math.floorMod(number, zooms.length)];
                    }
                    optic = true;
                    scope = index.isScope();
                    // Attachment id and zoom number; 0 stays "no optic".
                    key = 31 * id.hashCode() + number;
                    key = key == 0 ? 1 : key;
                }
            }
            aim = Mth.clamp(IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick), 0.0F, 1.0F);
            camera[0] = player.getX();
            camera[1] = player.getY();
            camera[2] = player.getZ();
            camera[3] = player.getYRot();
            camera[4] = player.getXRot();
        }
        PipScopeMode mode = PipScope.mode();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        scopeAimed = scope && aim > 0.0F && firstPerson;
        if (scopeAimed && mode == PipScopeMode.FAKE && IrisCompat.isUsingRenderPack()
                && TaczSoConfig.CLIENT.fakeHideScopeInterior.get()) {
            magnification = Math.max(magnification, clearanceZoom);
        } else {
            clearanceZoom = 1.0F;
        }
        zoom = Math.max(1.0F, (float) PipSettings.magnification(magnification));
        aiming = aim;
        opticKey = key;
        boolean magnified = scopeAimed && zoom > 1.0F && zoom >= TaczSoConfig.CLIENT.realMinMagnification.get();
        inline = magnified && mode == PipScopeMode.INLINE;
        if (!scopeAimed || zoom <= 1.0F || mode == PipScopeMode.OFF || inline) {
            lens = Lens.NONE;
        } else {
            lens = magnified && mode == PipScopeMode.REAL ? Lens.PIP : Lens.CROP;
        }
        if (lens != Lens.PIP) {
            pipValid = false;
            freeHistory();
        }
        // The optic is put away: the lens state starts over with the next one.
        boolean aimed = optic && aim > 0.0F;
        if (opticAimed && !aimed) {
            InlineScopePass.cleanup();
            ScopeGlass.release();
            releaseImage();
        }
        opticAimed = aimed;
        lensCount = 0;
        cropped = false;
    }

    public static float getCurrentZoom() {
        return zoom;
    }

    public static float getAimingProgress() {
        return aiming;
    }

    public static int getOpticKey() {
        return opticKey;
    }

    public static boolean useInlinePass() {
        return inline;
    }

    /** Whether the level is rendered again for the lens this frame; a still camera may reuse the last image. */
    public static boolean needsRealPipRender() {
        if (lens != Lens.PIP || failed) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        return TaczSoConfig.CLIENT.realRefreshEveryFrame.get() || !pipValid || pipZoom != zoom
                || !Arrays.equals(camera, pipCamera)
                || imageWidth != scaled(main.width) || imageHeight != scaled(main.height);
    }

    public static void beginRealPipRender() {
        renderingPip = true;
        isolating = IrisCompat.isUsingRenderPack();
        pipValid = false;
        // The gun is not part of the view through the scope.
        Minecraft.getInstance().gameRenderer.setRenderHand(false);
    }

    /** Keeps the PiP render as the lens image and clears the main target for the normal render. */
    public static void captureAndClearForNormalRender() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        try {
            copyMain(main, scaled(main.width), scaled(main.height), GL11.GL_LINEAR);
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
        pipValid = true;
        pipZoom = zoom;
        System.arraycopy(camera, 0, pipCamera, 0, camera.length);
    }

    /** Leaves PiP mode; safe to call more than once. */
    public static void abortRealPipRender() {
        if (!renderingPip) {
            return;
        }
        renderingPip = false;
        isolating = false;
        Minecraft.getInstance().gameRenderer.setRenderHand(true);
        // A render that threw before finishing isolation leaves the normal history to put back.
        if (normalHistory != null) {
            normalHistory.restore();
            normalHistory.free();
            normalHistory = null;
        }
    }

    public static boolean isRenderingPip() {
        return renderingPip;
    }

    public static boolean isIsolatingShaderPipeline() {
        return renderingPip && isolating;
    }

    /** Keeps the normal frame's pack history and puts the last PiP pass's history in its place. */
    public static void beginShaderHistoryIsolation(ShaderHistorySnapshot normal) {
        if (normalHistory != null) {
            normalHistory.free();
        }
        normalHistory = normal;
        if (pipHistory != null) {
            pipHistory.restore();
        }
    }

    /** Keeps the PiP history for the next PiP pass and puts the normal frame's history back. */
    public static void finishShaderHistoryIsolation(ShaderHistorySnapshot pip) {
        if (pipHistory != null) {
            pipHistory.free();
        }
        pipHistory = pip;
        if (normalHistory != null) {
            normalHistory.restore();
            normalHistory.free();
            normalHistory = null;
        }
    }

    /**
     * Draws the FAKE or REAL lens image into the pixels whose stencil equals {@code stencilRef}; for
     * TaCZ's scope render, once the lens stencil is written. Under a pack only the reference is kept,
     * and {@link #renderShaderPip} draws after the composites.
     */
    public static void drawLens(int stencilRef) {
        if (renderingPip || lens == Lens.NONE || failed) {
            return;
        }
        if (lensCount == MAX_LENSES) {
            return;
        }
        lensRefs[lensCount++] = stencilRef;
        if (!IrisCompat.isUsingRenderPack()) {
            draw(lensCount - 1, 1);
        }
    }

    /** After a non-shadow level render: draws the lens image again over a pack's composites. */
    public static void renderShaderPip() {
        if (renderingPip || lens == Lens.NONE || lensCount == 0 || failed || !IrisCompat.isUsingRenderPack()) {
            return;
        }
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        // The composites replaced the frame, so the crop is taken again.
        cropped = false;
        draw(0, lensCount);
    }

    /**
     * FAKE under a pack with fakeHideScopeInterior: measures how far from the view axis the world is
     * clear of the gun and raises the zoom so the crop of the lens stays inside that clearance.
     */
    public static void probeLensClearance() {
        if (renderingPip || lens != Lens.CROP || PipScope.mode() != PipScopeMode.FAKE
                || !IrisCompat.isUsingRenderPack() || !TaczSoConfig.CLIENT.fakeHideScopeInterior.get()) {
            return;
        }
        float distance = InlineScopePass.eyepieceDistance();
        float size = InlineScopePass.eyepieceSize();
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int radius = distance > 0 && size > 0
                ? Math.min((int) Math.ceil(size / distance), Math.min(main.width, main.height) / 2 - 1) : 0;
        if (radius < 4) {
            return;
        }
        int side = 2 * radius + 1;
        FloatBuffer depth = MemoryUtil.memAllocFloat(side * side);
        try {
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GL11.glReadPixels(main.width / 2 - radius, main.height / 2 - radius, side, side,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            // Eight rays between the axes and the diagonals, where reticle lines seldom run.
            float clear = radius;
            for (int k = 0; k < 8; k++) {
                double angle = (k + 0.5) * Math.PI / 4.0;
                for (int d = 0; d < clear; d++) {
                    int x = radius + (int) Math.round(Math.cos(angle) * d);
                    int y = radius + (int) Math.round(Math.sin(angle) * d);
                    if (depth.get(y * side + x) < PACK_HAND_DEPTH) {
                        clear = d;
                        break;
                    }
                }
            }
            // A gun over the centre itself says nothing about the tube.
            clearanceZoom = clear < 2 ? 1.0F : Math.min(radius / clear, MAX_CLEARANCE_ZOOM);
        } finally {
            MemoryUtil.memFree(depth);
        }
    }

    /**
     * How far the gun comes toward the eye: until the eyepiece fills the pullback share of the screen
     * height, never nearer than 0.12 blocks, times progress. 0 unless INLINE with a scope aimed.
     */
    public static float gunPullback(float progress) {
        if (!(progress > 0) || !scopeAimed || PipScope.mode() != PipScopeMode.INLINE) {
            return 0.0F;
        }
        double share = PipSettings.gunPullback();
        float distance = InlineScopePass.eyepieceDistance();
        float size = InlineScopePass.eyepieceSize();
        if (share <= 0 || !(distance > 0) || !(size > 0)) {
            return 0.0F;
        }
        // size is radius × depth, so a radius of share × height / 2 is reached at size / radius.
        float wanted = size / (float) (share * 0.5 * Minecraft.getInstance().getMainRenderTarget().height);
        return Math.max(0.0F, distance - Math.max(wanted, MIN_EYEPIECE_DISTANCE)) * Math.min(progress, 1.0F);
    }

    private static int scaled(int size) {
        return Math.max(1, (int) Math.round(size * TaczSoConfig.CLIENT.realResolutionScale.get()));
    }

    /** Draws the lens image under the stencil references lensRefs[from .. from + count). */
    private static void draw(int from, int count) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (!main.isStencilEnabled() || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.frameBufferId) {
            return;
        }
        boolean crop = lens == Lens.CROP;
        if (!crop && !pipValid) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Raw GL in and out, so RenderSystem's caches stay right.
            ByteBuffer colorMask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            int[] stencil = {GL11.GL_STENCIL_FUNC, GL11.GL_STENCIL_REF, GL11.GL_STENCIL_VALUE_MASK,
                    GL11.GL_STENCIL_WRITEMASK, GL11.GL_STENCIL_FAIL, GL11.GL_STENCIL_PASS_DEPTH_FAIL,
                    GL11.GL_STENCIL_PASS_DEPTH_PASS};
            for (int i = 0; i < stencil.length; i++) {
                stencil[i] = GL11.glGetInteger(stencil[i]);
            }
            boolean stencilTest = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
            boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            int texture = RenderSystem.getShaderTexture(0);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (crop && !cropped) {
                copyMain(main, main.width, main.height, GL11.GL_NEAREST);
                cropped = true;
            }
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glStencilMask(0);
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDepthMask(false);
            // The frame's alpha (the glass marks apertures in it) is left alone.
            GL11.glColorMask(true, true, true, false);
            GlStateManager._bindTexture(image);
            int filter = crop && !TaczSoConfig.CLIENT.fakeSmoothSampling.get() ? GL11.GL_NEAREST : GL11.GL_LINEAR;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            // The crop is the central 1/zoom of the frame; the PiP image is already magnified.
            float half = crop ? 0.5F / zoom : 0.5F;
            drawQuads(from, count, 0.5F - half, 0.5F + half);
            RenderSystem.setShaderTexture(0, texture);
            GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
            GL11.glStencilFunc(stencil[0], stencil[1], stencil[2]);
            GL11.glStencilMask(stencil[3]);
            GL11.glStencilOp(stencil[4], stencil[5], stencil[6]);
            setEnabled(GL11.GL_STENCIL_TEST, stencilTest);
            setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11.GL_BLEND, blend);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** Full-screen quads in NDC through the position-texture shader, one per stencil reference. */
    private static void drawQuads(int from, int count, float uv0, float uv1) {
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
        try {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, image);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            for (int i = from; i < from + count; i++) {
                GL11.glStencilFunc(GL11.GL_EQUAL, lensRefs[i], 0xFF);
                BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                quad.addVertex(-1, -1, 0).setUv(uv0, uv0);
                quad.addVertex(1, -1, 0).setUv(uv1, uv0);
                quad.addVertex(1, 1, 0).setUv(uv1, uv1);
                quad.addVertex(-1, 1, 0).setUv(uv0, uv1);
                BufferUploader.drawWithShader(quad.buildOrThrow());
            }
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Blits the main target's colour into the lens image at the given size and binds the main target again. */
    private static void copyMain(RenderTarget main, int width, int height, int filter) {
        if (image == -1) {
            image = GlStateManager._genTexture();
            imageFbo = GL30.glGenFramebuffers();
        }
        if (imageWidth != width || imageHeight != height) {
            imageWidth = width;
            imageHeight = height;
            pipValid = false;
            GlStateManager._bindTexture(image);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Alpha reads as 1, so the position-texture shader never discards a pixel of the image.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_A, GL11.GL_ONE);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, imageFbo);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, image, 0);
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, imageFbo);
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, filter);
        main.bindWrite(false);
    }

    private static void setEnabled(int capability, boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }

    private static void releaseImage() {
        if (image != -1) {
            TextureUtil.releaseTextureId(image);
            GL30.glDeleteFramebuffers(imageFbo);
            image = -1;
            imageFbo = -1;
            imageWidth = 0;
            imageHeight = 0;
        }
        pipValid = false;
        freeHistory();
    }

    private static void freeHistory() {
        if (pipHistory != null) {
            pipHistory.free();
            pipHistory = null;
        }
    }

    /** The lens image stays off for the session after a failure; optics keep TaCZ's view. */
    private static void fail(RuntimeException e) {
        failed = true;
        pipValid = false;
        LOGGER.error("[TaCZ-SO] The FAKE/REAL lens image failed and is off for this session", e);
    }
}

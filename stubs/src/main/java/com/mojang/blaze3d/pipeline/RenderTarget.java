// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget (with NeoForge's stencil, depth32f + stencil8): a GL framebuffer
// with a colour texture and a depth (or depth-stencil) texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        if (depthBufferId > -1) {
            TextureUtil.releaseTextureId(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            TextureUtil.releaseTextureId(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public void createBuffers(int width, int height, boolean clearError) {
        RenderSystem.assertOnRenderThread();
        this.width = viewWidth = width;
        this.height = viewHeight = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            // Vanilla Minecraft creates the plain depth texture with the unsized
            // GL_DEPTH_COMPONENT internal format and sets its compare mode to none; this stub uses
            // GL_DEPTH_COMPONENT24 and leaves the compare mode at the GL default.
            depthBufferId = stencilEnabled
                    ? texture(GL30.GL_DEPTH32F_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV)
                    : texture(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    stencilEnabled ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        clear(clearError);
        GlStateManager._bindTexture(0);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = TextureUtil.generateTextureId();
        GlStateManager._bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return id;
    }

    /** NeoForge: gives the depth attachment a stencil; rebuilds the buffers if they exist. */
    public void enableStencil() {
        if (!stencilEnabled) {
            stencilEnabled = true;
            if (frameBufferId > -1) {
                resize(viewWidth, viewHeight, false);
            }
        }
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GlStateManager._viewport(0, 0, viewWidth, viewHeight);
        }
    }

    public void unbindWrite() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void clear(boolean clearError) {
        bindWrite(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        GL11.glClearDepth(1.0);
        GL11.glClearStencil(0);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (useDepth) {
            mask |= GL11.GL_DEPTH_BUFFER_BIT | (stencilEnabled ? GL11.GL_STENCIL_BUFFER_BIT : 0);
        }
        RenderSystem.clear(mask, clearError);
        unbindWrite();
    }

    /** Copies the colour to the window's framebuffer (a plain blit here). */
    public void blitToScreen(int width, int height) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, viewWidth, viewHeight, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}

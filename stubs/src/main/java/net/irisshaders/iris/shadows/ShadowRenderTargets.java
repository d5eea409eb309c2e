// Stand-in for Iris's net.irisshaders.iris.shadows.ShadowRenderTargets: shadowtex0/1, shadowcolor targets and their FBO.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.targets.DepthTexture;
import net.irisshaders.iris.targets.RenderTarget;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

public class ShadowRenderTargets {
    private final int resolution;
    private final DepthTexture depth;
    private final DepthTexture noTranslucents;
    private final RenderTarget[] colors;
    private final int framebuffer;
    // Which of main/alt is current per shadowcolor target.
    private final boolean[] flipped;
    private boolean fullClearRequired = true;
    private boolean translucentDepthDirty = true;

    public ShadowRenderTargets(int resolution, int colorCount) {
        this.resolution = resolution;
        depth = new DepthTexture(GL30.GL_DEPTH_COMPONENT32F, resolution, resolution);
        noTranslucents = new DepthTexture(GL30.GL_DEPTH_COMPONENT32F, resolution, resolution);
        colors = new RenderTarget[colorCount];
        flipped = new boolean[colorCount];
        framebuffer = GL45.glCreateFramebuffers();
        GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_DEPTH_ATTACHMENT, depth.getTextureId(), 0);
        int[] drawBuffers = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Every shadowcolor target is RGBA8 here, whereas Iris gives each target the format
            // the pack declares for it.
            colors[i] = new RenderTarget(GL11.GL_RGBA8, resolution, resolution);
            drawBuffers[i] = GL30.GL_COLOR_ATTACHMENT0 + i;
            GL45.glNamedFramebufferTexture(framebuffer, drawBuffers[i], colors[i].getMainTexture(), 0);
        }
        GL45.glNamedFramebufferDrawBuffers(framebuffer, drawBuffers);
    }

    public int getResolution() {
        return resolution;
    }

    /** shadowtex0. */
    public int getDepthTexture() {
        return depth.getTextureId();
    }

    public int getFramebuffer() {
        return framebuffer;
    }

    public boolean isFullClearRequired() {
        return fullClearRequired;
    }

    public void onFullClear() {
        fullClearRequired = false;
    }

    /** shadowtex1: the shadow depth before translucents. */
    public void copyPreTranslucentDepth() {
        noTranslucents.copyFrom(depth.getTextureId());
        translucentDepthDirty = false;
    }

    public void destroy() {
        depth.destroy();
        noTranslucents.destroy();
        for (RenderTarget color : colors) color.destroy();
        GL30.glDeleteFramebuffers(framebuffer);
    }
}

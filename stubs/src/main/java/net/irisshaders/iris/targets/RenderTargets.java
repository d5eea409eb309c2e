// Stand-in for Iris's net.irisshaders.iris.targets.RenderTargets: the pack's colortex targets, depth copies and FBOs.
package net.irisshaders.iris.targets;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import javax.annotation.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

public class RenderTargets {
    private final RenderTarget[] targets;
    private final int width;
    private final int height;
    private final int depthTexture;
    private final DepthTexture noTranslucents;
    private final DepthTexture noHand;
    private final IntArrayList framebuffers = new IntArrayList();
    // Set when the targets are (re)allocated: the next clear must clear every target, and the depth
    // copies hold nothing until taken.
    private boolean fullClearRequired = true;
    private boolean translucentDepthDirty = true;
    private boolean handDepthDirty = true;

    /** depthTexture: the game's main depth texture, shared as Iris does; copies take its format. */
    public RenderTargets(int width, int height, int depthTexture, int count) {
        this.targets = new RenderTarget[count];
        this.width = width;
        this.height = height;
        this.depthTexture = depthTexture;
        int depthFormat = GL45.glGetTextureLevelParameteri(depthTexture, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        noTranslucents = new DepthTexture(depthFormat, width, height);
        noHand = new DepthTexture(depthFormat, width, height);
    }

    public int getDepthTexture() {
        return depthTexture;
    }

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }

    public DepthTexture getDepthTextureNoHand() {
        return noHand;
    }

    public int getRenderTargetCount() {
        return targets.length;
    }

    /** Null until a framebuffer uses the target. */
    @Nullable
    public RenderTarget get(int index) {
        return targets[index];
    }

    public RenderTarget getOrCreate(int index) {
        if (targets[index] == null) targets[index] = new RenderTarget(GL11.GL_RGBA8, width, height);
        return targets[index];
    }

    /** A framebuffer over the main textures of the given targets and the shared depth. */
    public int createFramebuffer(int... colorTargets) {
        int framebuffer = GL45.glCreateFramebuffers();
        GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_DEPTH_ATTACHMENT, depthTexture, 0);
        int[] drawBuffers = new int[colorTargets.length];
        for (int i = 0; i < colorTargets.length; i++) {
            drawBuffers[i] = GL30.GL_COLOR_ATTACHMENT0 + i;
            GL45.glNamedFramebufferTexture(framebuffer, drawBuffers[i],
                    getOrCreate(colorTargets[i]).getMainTexture(), 0);
        }
        GL45.glNamedFramebufferDrawBuffers(framebuffer, drawBuffers);
        framebuffers.add(framebuffer);
        return framebuffer;
    }

    public void copyPreHandDepth() {
        noHand.copyFrom(depthTexture);
        handDepthDirty = false;
    }

    public void destroy() {
        for (RenderTarget target : targets) if (target != null) target.destroy();
        noTranslucents.destroy();
        noHand.destroy();
        GL30.glDeleteFramebuffers(framebuffers.toIntArray());
    }
}

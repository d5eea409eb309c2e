// Stand-in for Iris's net.irisshaders.iris.shadows.ShadowRenderer: the shadow pass of a frame, the terrain seen from the sun.
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

public class ShadowRenderer {
    /** Whether the shadow pass is drawing now. */
    public static boolean ACTIVE;
    private static final float HALF_SIZE = 64.0F;
    private final ShadowRenderTargets targets;
    private final Matrix4f shadowMatrix = new Matrix4f();

    public ShadowRenderer(ShadowRenderTargets targets) {
        this.targets = targets;
    }

    /** Projection x view from the sun, camera-centred, over world positions: what the shadowtex0 depths were drawn with. */
    public Matrix4f getShadowMatrix() {
        return shadowMatrix;
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        Vec3 eye = camera.getPosition();
        Matrix4f projection = new Matrix4f().ortho(-HALF_SIZE, HALF_SIZE, -HALF_SIZE, HALF_SIZE, -2 * HALF_SIZE, 2 * HALF_SIZE);
        // The sun high in the sky, to the left and behind.
        Matrix4f view = new Matrix4f().lookAlong(-0.4F, -1.0F, 0.3F, 0.0F, 1.0F, 0.0F);
        shadowMatrix.set(projection).mul(view).translate((float) -eye.x, (float) -eye.y, (float) -eye.z);
        int resolution = targets.getResolution();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, targets.getFramebuffer());
        RenderSystem.viewport(0, 0, resolution, resolution);
        ACTIVE = true;
        try {
            levelRenderer.invokeRenderSectionLayer(RenderType.solid(), eye.x, eye.y, eye.z, view, projection);
        } finally {
            ACTIVE = false;
            var main = Minecraft.getInstance().getMainRenderTarget();
            RenderSystem.viewport(0, 0, main.width, main.height);
        }
        targets.copyPreTranslucentDepth();
    }
}

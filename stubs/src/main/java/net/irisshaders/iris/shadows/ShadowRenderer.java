// Stand-in for Iris's net.irisshaders.iris.shadows.ShadowRenderer: the shadow pass of a frame.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.minecraft.client.Camera;

public class ShadowRenderer {
    private final ShadowRenderTargets targets;

    public ShadowRenderer(ShadowRenderTargets targets) {
        this.targets = targets;
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        // The opaque shadow draw from the sun joins here with the stand-in level renderer.
        targets.copyPreTranslucentDepth();
    }
}

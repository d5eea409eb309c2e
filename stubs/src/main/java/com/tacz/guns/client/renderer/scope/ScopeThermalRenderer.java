// Stand-in for TaCZ's com.tacz.guns.client.renderer.scope.ScopeThermalRenderer: the heat mask of this frame's
// warm entities, drawn into its own colour target.
package com.tacz.guns.client.renderer.scope;

import com.mojang.blaze3d.pipeline.TextureTarget;

public class ScopeThermalRenderer {
    // Created by the thermal pass at the main target's size; null until then.
    private static TextureTarget target;

    private ScopeThermalRenderer() {
    }

    public static boolean isReady(int width, int height) {
        return target != null && target.width == width && target.height == height;
    }

    public static int textureOr(int fallback, int width, int height) {
        return isReady(width, height) ? target.getColorTextureId() : fallback;
    }
}

// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.TextureUtil: GL texture ids.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }
}

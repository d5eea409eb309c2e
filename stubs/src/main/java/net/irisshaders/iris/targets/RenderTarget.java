// Stand-in for Iris's net.irisshaders.iris.targets.RenderTarget: a colortex, a main and an alt GL texture.
package net.irisshaders.iris.targets;

import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.texture.TextureType;
import org.lwjgl.opengl.GL11;

public class RenderTarget {
    private final int mainTexture;
    private final int altTexture;

    public RenderTarget(int internalFormat, int width, int height) {
        // Nearest-filtered here; Iris filters non-integer formats linearly and can resize both
        // textures.
        mainTexture = GlImage.create(TextureType.TEXTURE_2D, internalFormat, width, height, 1);
        altTexture = GlImage.create(TextureType.TEXTURE_2D, internalFormat, width, height, 1);
    }

    public int getMainTexture() {
        return mainTexture;
    }

    public int getAltTexture() {
        return altTexture;
    }

    public void destroy() {
        GL11.glDeleteTextures(new int[] {mainTexture, altTexture});
    }
}

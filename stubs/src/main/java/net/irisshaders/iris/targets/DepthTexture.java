// Stand-in for Iris's net.irisshaders.iris.targets.DepthTexture: a GL depth texture that holds a depth copy.
package net.irisshaders.iris.targets;

import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.texture.TextureType;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43;

public class DepthTexture {
    private final int id;
    private final int width;
    private final int height;

    public DepthTexture(int internalFormat, int width, int height) {
        this.id = GlImage.create(TextureType.TEXTURE_2D, internalFormat, width, height, 1);
        this.width = width;
        this.height = height;
    }

    public int getTextureId() {
        return id;
    }

    /** Copies level 0 of a depth texture of the same format and size into this one. */
    public void copyFrom(int source) {
        GL43.glCopyImageSubData(source, GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
                id, GL11.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
    }

    public void destroy() {
        GL11.glDeleteTextures(id);
    }
}

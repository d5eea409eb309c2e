// Stand-in for Iris's net.irisshaders.iris.gl.image.GlImage: a pack's custom image, one GL texture.
package net.irisshaders.iris.gl.image;

import net.irisshaders.iris.gl.texture.TextureType;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL45;

public class GlImage {
    private final TextureType target;
    private final int id;

    public GlImage(TextureType target, int internalFormat, int width, int height, int depth) {
        this.target = target;
        this.id = create(target, internalFormat, width, height, depth);
    }

    /** One immutable level, nearest, clamped (direct state access: no binding disturbed). */
    public static int create(TextureType type, int internalFormat, int width, int height, int depth) {
        int id = GL45.glCreateTextures(type.getGlType());
        switch (type) {
            case TEXTURE_1D -> GL45.glTextureStorage1D(id, 1, internalFormat, width);
            case TEXTURE_2D -> GL45.glTextureStorage2D(id, 1, internalFormat, width, height);
            case TEXTURE_3D -> GL45.glTextureStorage3D(id, 1, internalFormat, width, height, depth);
        }
        GL45.glTextureParameteri(id, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL45.glTextureParameteri(id, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL45.glTextureParameteri(id, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL45.glTextureParameteri(id, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL45.glTextureParameteri(id, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    public int getId() {
        return id;
    }

    public TextureType getTarget() {
        return target;
    }

    public void destroy() {
        GL11.glDeleteTextures(id);
    }
}

/*
 * Builds a snapshot only through capture, since the constructor is private, then writes the copies
 * back with restore and deletes them with free. capture skips any object that is not live or
 * reports no size, so a snapshot may hold fewer entries than it was given. restore checks each
 * live object's shape again, and leaves alone a texture resized or reformatted since capture or a
 * buffer that shrank. The copies stay allocated until free is called.
 */
package com.brarira.taczso;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

/**
 * Copies of a shader pack's history objects (level 0 of each texture, each whole buffer) in GL
 * objects of their own, which can be put back into the live objects. Needs OpenGL 4.5; without it
 * the snapshot is empty and restoring does nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderHistorySnapshot {

    /**
     * A texture name and the texture target that its copy is created and copied under.
     */
    public record TextureRef(int id, int target) {
    }

    /**
     * A buffer name and the number of bytes, from offset 0, to copy.
     */
    public record BufferRef(int id, long size) {
    }

    /** A live texture, its copy, and the level-0 shape the copy was made with. */
    private record Texture(int live, int target, int copy, int width, int height, int depth, int format) {
    }

    /**
     * A live buffer and a copy holding its first size bytes.
     */
    private record Buffer(int live, int copy, long size) {
    }

    private final List<Texture> textures = new ArrayList<>();
    private final List<Buffer> buffers = new ArrayList<>();

    private ShaderHistorySnapshot() {
    }

    public static ShaderHistorySnapshot capture(List<TextureRef> textures, List<BufferRef> buffers) {
        ShaderHistorySnapshot snapshot = new ShaderHistorySnapshot();
        // The direct-state calls below need 4.5; the empty snapshot makes restore and free loop
        // over nothing.
        if (!GL.getCapabilities().OpenGL45) {
            return snapshot;
        }
        for (TextureRef ref : textures) {
            int id = ref.id();
            int target = ref.target();
            // Names of 0 or below, and names that are no longer textures, are skipped.
            if (id <= 0 || !GL11.glIsTexture(id)) {
                continue;
            }
            int width = level0(id, GL11.GL_TEXTURE_WIDTH);
            int height = level0(id, GL11.GL_TEXTURE_HEIGHT);
            // Only 3D and array textures copy more than one layer.
            boolean layered = target == GL12.GL_TEXTURE_3D || target == GL30.GL_TEXTURE_2D_ARRAY;
            int depth = layered ? level0(id, GL12.GL_TEXTURE_DEPTH) : 1;
            int format = level0(id, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            // A texture without level-0 storage reports a size of 0 and gets no copy.
            if (width <= 0 || height <= 0 || depth <= 0) {
                continue;
            }
            // The copy gets one level with the live texture's internal format, so only level 0 is
            // kept.
            int copy = GL45.glCreateTextures(target);
            if (target == GL11.GL_TEXTURE_1D) {
                GL45.glTextureStorage1D(copy, 1, format, width);
            } else if (layered) {
                GL45.glTextureStorage3D(copy, 1, format, width, height, depth);
            } else {
                GL45.glTextureStorage2D(copy, 1, format, width, height);
            }
            Texture texture = new Texture(id, target, copy, width, height, depth, format);
            copy(texture, id, copy);
            snapshot.textures.add(texture);
        }
        for (BufferRef ref : buffers) {
            int id = ref.id();
            long size = ref.size();
            // A live buffer smaller than the requested size is skipped, because copying past its
            // end raises a GL error.
            if (id <= 0 || size <= 0 || !GL15.glIsBuffer(id)
                    || GL45.glGetNamedBufferParameteri(id, GL15.GL_BUFFER_SIZE) < size) {
                continue;
            }
            int copy = GL45.glCreateBuffers();
            // Allocates the copy's storage without data; the sub-data copy below fills it.
            GL45.glNamedBufferData(copy, size, GL15.GL_STATIC_COPY);
            GL45.glCopyNamedBufferSubData(id, copy, 0, 0, size);
            snapshot.buffers.add(new Buffer(id, copy, size));
        }
        return snapshot;
    }

    /** Puts the copies back into the live objects that still have the shape they were copied with. */
    public void restore() {
        for (Texture texture : textures) {
            int live = texture.live();
            // Only width, height and internal format are compared before writing back.
            if (GL11.glIsTexture(live)
                    && level0(live, GL11.GL_TEXTURE_WIDTH) == texture.width()
                    && level0(live, GL11.GL_TEXTURE_HEIGHT) == texture.height()
                    && level0(live, GL11.GL_TEXTURE_INTERNAL_FORMAT) == texture.format()) {
                copy(texture, texture.copy(), live);
            }
        }
        for (Buffer buffer : buffers) {
            if (GL15.glIsBuffer(buffer.live())
                    && GL45.glGetNamedBufferParameteri(buffer.live(), GL15.GL_BUFFER_SIZE) >= buffer.size()) {
                GL45.glCopyNamedBufferSubData(buffer.copy(), buffer.live(), 0, 0, buffer.size());
            }
        }
    }

    /** Deletes the copies; the snapshot is empty afterwards. */
    public void free() {
        for (Texture texture : textures) {
            GL11.glDeleteTextures(texture.copy());
        }
        for (Buffer buffer : buffers) {
            GL15.glDeleteBuffers(buffer.copy());
        }
        textures.clear();
        buffers.clear();
    }

    /**
     * Reads a level-0 parameter by texture name, without binding the texture.
     */
    private static int level0(int texture, int parameter) {
        return GL45.glGetTextureLevelParameteri(texture, 0, parameter);
    }

    /**
     * Copies all of level 0 between two textures of the same target; depth is 1 for textures that
     * are not layered, so one layer is copied.
     */
    private static void copy(Texture texture, int from, int to) {
        GL43.glCopyImageSubData(from, texture.target(), 0, 0, 0, 0,
                to, texture.target(), 0, 0, 0, 0, texture.width(), texture.height(), texture.depth());
    }
}

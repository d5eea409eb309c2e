// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: RGBA pixels in native memory, written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    /**
     * Sizes are not checked here, and a failed allocation just leaves pixels at 0; Minecraft's
     * NativeImage throws IllegalArgumentException for a width or height below 1 and
     * IllegalStateException when allocation fails.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
    }

    /** Reads level {@code level} of the bound 2D texture. */
    public void downloadTexture(int level, boolean opaque) {
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.nglGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        if (opaque) {
            for (long i = 3, n = (long) width * height * 4; i < n; i += 4) {
                MemoryUtil.memPutByte(pixels + i, (byte) 0xFF);
            }
        }
    }

    public void flipY() {
        int row = width * 4;
        long tmp = MemoryUtil.nmemAlloc(row);
        for (int y = 0; y < height / 2; y++) {
            long a = pixels + (long) y * row;
            long b = pixels + (long) (height - 1 - y) * row;
            MemoryUtil.memCopy(a, tmp, row);
            MemoryUtil.memCopy(b, a, row);
            MemoryUtil.memCopy(tmp, b, row);
        }
        MemoryUtil.nmemFree(tmp);
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = MemoryUtil.memGetInt(pixels + ((long) y * width + x) * 4);
                image.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
            }
        }
        if (!ImageIO.write(image, "png", file)) {
            throw new IOException("No PNG writer for " + file);
        }
    }

    @Override
    public void close() {
        if (pixels != 0) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0;
        }
    }
}

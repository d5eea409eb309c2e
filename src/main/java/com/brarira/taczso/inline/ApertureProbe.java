package com.brarira.taczso.inline;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;

import java.nio.ByteBuffer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Measures an optic's open aperture once per optic key from the lens mask: the red (aperture)
 * pixels inside a disc around the lens, as the radius of a circle of the same area, times the
 * eyepiece depth. Stored per screen height, so a resize keeps the result.
 */
@OnlyIn(Dist.CLIENT)
public final class ApertureProbe {
    private static final Int2FloatOpenHashMap sizes = new Int2FloatOpenHashMap();

    private ApertureProbe() {
    }

    /** The measured radius × depth at the given screen height, or 0 when not measured. */
    public static float size(int key, int height) {
        return sizes.get(key) * height;
    }

    /** Reads the mask around (x, y) within radius, unless this key was already measured. */
    public static void request(int fbo, int w, int h, float x, float y, float radius, float depth, int key) {
        if (fbo <= 0 || h <= 0 || !(radius > 0) || !(depth > 0) || sizes.containsKey(key)) {
            return;
        }
        int x0 = Math.max(0, (int) Math.floor(x - radius));
        int y0 = Math.max(0, (int) Math.floor(y - radius));
        int width = Math.min(w, (int) Math.ceil(x + radius)) - x0;
        int height = Math.min(h, (int) Math.ceil(y + radius)) - y0;
        if (width <= 0 || height <= 0) {
            return;
        }
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height);
        try {
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(x0, y0, width, height, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            int open = 0;
            for (int j = 0; j < height; j++) {
                float dy = y0 + j + 0.5F - y;
                for (int i = 0; i < width; i++) {
                    float dx = x0 + i + 0.5F - x;
                    if (dx * dx + dy * dy <= radius * radius && (pixels.get(j * width + i) & 0xFF) > 127) {
                        open++;
                    }
                }
            }
            // Nothing open yet (e.g. the mask missed this frame): a later request tries again.
            if (open > 0) {
                sizes.put(key, (float) Math.sqrt(open / Math.PI) * depth / h);
            }
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    public static void release() {
        sizes.clear();
    }
}

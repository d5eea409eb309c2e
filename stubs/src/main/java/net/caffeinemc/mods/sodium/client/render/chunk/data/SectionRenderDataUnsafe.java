// Stand-in for Sodium 0.6's render.chunk.data.SectionRenderDataUnsafe: layout of one section's mesh record.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

public final class SectionRenderDataUnsafe {
    /** int slice mask, int base element, then per facing int vertex start and int vertex count. */
    static final int STRIDE = 64;

    public static int getSliceMask(long p) {
        return MemoryUtil.memGetInt(p);
    }

    static void setSliceMask(long p, int mask) {
        MemoryUtil.memPutInt(p, mask);
    }

    public static int getBaseElement(long p) {
        return MemoryUtil.memGetInt(p + 4);
    }

    public static int getVertexStart(long p, int facing) {
        return MemoryUtil.memGetInt(p + 8 + facing * 8L);
    }

    public static int getVertexCount(long p, int facing) {
        return MemoryUtil.memGetInt(p + 12 + facing * 8L);
    }

    static void setSlice(long p, int facing, int start, int count) {
        MemoryUtil.memPutInt(p + 8 + facing * 8L, start);
        MemoryUtil.memPutInt(p + 12 + facing * 8L, count);
    }
}

// Stand-in for Sodium 0.6's gl.device.MultiDrawBatch: native arrays for glMultiDrawElementsBaseVertex.
package net.caffeinemc.mods.sodium.client.gl.device;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

public final class MultiDrawBatch {
    public final long pElementPointer;
    public final long pElementCount;
    public final long pBaseVertex;
    public int size;
    public boolean isFilled;

    public MultiDrawBatch(int capacity) {
        this.pElementPointer = MemoryUtil.nmemCalloc(capacity, Pointer.POINTER_SIZE);
        this.pElementCount = MemoryUtil.nmemCalloc(capacity, Integer.BYTES);
        this.pBaseVertex = MemoryUtil.nmemCalloc(capacity, Integer.BYTES);
    }

    public void clear() {
        this.size = 0;
        this.isFilled = false;
    }

    public boolean isEmpty() {
        return this.size <= 0;
    }

    /** The largest element count of one command. */
    public int getIndexBufferSize() {
        int max = 0;
        for (int i = 0; i < this.size; i++) {
            max = Math.max(max, MemoryUtil.memGetInt(this.pElementCount + i * 4L));
        }
        return max;
    }
}

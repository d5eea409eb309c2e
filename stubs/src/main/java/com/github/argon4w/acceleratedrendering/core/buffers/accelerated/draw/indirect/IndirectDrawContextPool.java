// Stand-in for Accelerated Rendering's IndirectDrawContextPool: pooled indirect element draws.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.indirect;

import org.lwjgl.opengl.GL46;

public class IndirectDrawContextPool {
    /** One draw whose command sits at an offset in the bound indirect buffer. */
    public static class DrawContext {
        private final int mode, type;
        private final long indirect;

        public DrawContext(int mode, int type, long indirect) {
            this.mode = mode;
            this.type = type;
            this.indirect = indirect;
        }

        public void drawElements() {
            GL46.glDrawElementsIndirect(mode, type, indirect);
        }
    }
}

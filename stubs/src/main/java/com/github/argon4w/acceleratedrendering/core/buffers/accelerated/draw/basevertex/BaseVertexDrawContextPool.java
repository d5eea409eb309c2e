// Stand-in for Accelerated Rendering's BaseVertexDrawContextPool: pooled base-vertex element draws.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.draw.basevertex;

import org.lwjgl.opengl.GL46;

public class BaseVertexDrawContextPool {
    /** One draw from the bound vertex array and index buffer. */
    public static class DrawContext {
        private final int mode, count, type, baseVertex;
        private final long indices;

        public DrawContext(int mode, int count, int type, long indices, int baseVertex) {
            this.mode = mode;
            this.count = count;
            this.type = type;
            this.indices = indices;
            this.baseVertex = baseVertex;
        }

        public void drawElements() {
            GL46.glDrawElementsBaseVertex(mode, count, type, indices, baseVertex);
        }
    }
}

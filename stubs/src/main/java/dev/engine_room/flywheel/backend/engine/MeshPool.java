// Stand-in for Flywheel's dev.engine_room.flywheel.backend.engine.MeshPool: meshes in one shared index/vertex pool.
package dev.engine_room.flywheel.backend.engine;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;

public class MeshPool {
    /** One mesh's range in the pool; drawn from the bound vertex array. */
    public static class PooledMesh {
        private final int indexCount, firstIndex, baseVertex;

        public PooledMesh(int indexCount, int firstIndex, int baseVertex) {
            this.indexCount = indexCount;
            this.firstIndex = firstIndex;
            this.baseVertex = baseVertex;
        }

        public void draw(int instanceCount) {
            GL32.glDrawElementsInstancedBaseVertex(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT,
                    firstIndex * 4L, instanceCount, baseVertex);
        }
    }
}

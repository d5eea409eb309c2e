// Stand-in for Sodium 0.6's gl.device.GLRenderDevice: immediate GL command lists.
package net.caffeinemc.mods.sodium.client.gl.device;

import net.caffeinemc.mods.sodium.client.gl.tessellation.GlIndexType;

import org.lwjgl.opengl.GL32C;

public class GLRenderDevice {
    /** Draw commands issued since the last take (the stand-in's draw statistics). */
    private static int commands;

    public static int takeCommandCount() {
        int n = commands;
        commands = 0;
        return n;
    }

    public CommandList createCommandList() {
        return ImmediateDrawCommandList::new;
    }

    private static class ImmediateDrawCommandList implements DrawCommandList {
        ImmediateDrawCommandList(int vertexArray, int elementBuffer) {
            GL32C.glBindVertexArray(vertexArray);
            GL32C.glBindBuffer(GL32C.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
        }

        @Override
        public void multiDrawElementsBaseVertex(MultiDrawBatch batch, GlIndexType indexType) {
            commands += batch.size;
            // Always draws triangles, where Sodium takes the primitive type from the tessellation.
            GL32C.nglMultiDrawElementsBaseVertex(GL32C.GL_TRIANGLES, batch.pElementCount, indexType.getFormatId(),
                    batch.pElementPointer, batch.size, batch.pBaseVertex);
        }

        @Override
        public void close() {
            GL32C.glBindVertexArray(0);
        }
    }
}

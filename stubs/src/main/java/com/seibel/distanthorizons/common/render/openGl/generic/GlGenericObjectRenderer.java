// Stand-in for Distant Horizons' GlGenericObjectRenderer: box group draws, instanced and direct.
package com.seibel.distanthorizons.common.render.openGl.generic;

import com.seibel.distanthorizons.lwjgl.ILWJGLService;

import org.lwjgl.opengl.GL11;

/** Draws from the bound program and vertex array. */
public class GlGenericObjectRenderer {
    public void renderBoxGroupInstanced(int indexCount, int instanceCount) {
        ILWJGLService.GL.glDrawElementsInstanced(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0, instanceCount);
    }

    public void renderBoxGroupDirect(int indexCount) {
        ILWJGLService.GL.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0);
    }
}

// Stand-in for Distant Horizons' GlDhTerrainShaderProgram: the LOD terrain program and its draw.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.lwjgl.ILWJGLService;

import org.lwjgl.opengl.GL11;

public class GlDhTerrainShaderProgram extends GlShaderProgram {
    public GlDhTerrainShaderProgram(String vertexPath, String fragmentPath, String[] attributeNames) {
        super(vertexPath, fragmentPath, attributeNames);
    }

    /** Draws the bound vertex array's LOD triangles with the bound program: this one, or a shader pack's in its place. */
    public void render(int indexCount) {
        ILWJGLService.GL.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0);
    }
}

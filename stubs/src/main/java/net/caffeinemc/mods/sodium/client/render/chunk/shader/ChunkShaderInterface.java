// Stand-in for Sodium 0.6's render.chunk.shader.ChunkShaderInterface: the chunk program's uniforms.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.MemoryStack;

public class ChunkShaderInterface {
    private final int projection, modelView, regionOffset;

    /**
     * Only three uniforms are looked up here; Sodium's interface also binds the block and light
     * textures and sets fog uniforms.
     */
    public ChunkShaderInterface(int program) {
        this.projection = GL20C.glGetUniformLocation(program, "u_ProjectionMatrix");
        this.modelView = GL20C.glGetUniformLocation(program, "u_ModelViewMatrix");
        this.regionOffset = GL20C.glGetUniformLocation(program, "u_RegionOffset");
    }

    public void setProjectionMatrix(Matrix4fc matrix) {
        setMatrix(this.projection, matrix);
    }

    public void setModelViewMatrix(Matrix4fc matrix) {
        setMatrix(this.modelView, matrix);
    }

    /** The region's origin relative to the camera. */
    public void setRegionOffset(float x, float y, float z) {
        GL20C.glUniform3f(this.regionOffset, x, y, z);
    }

    private static void setMatrix(int location, Matrix4fc matrix) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20C.glUniformMatrix4fv(location, false, matrix.get(stack.mallocFloat(16)));
        }
    }
}

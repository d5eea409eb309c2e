// Stand-in for Flywheel's dev.engine_room.flywheel.backend.gl.shader.GlProgram: a linked GL program.
package dev.engine_room.flywheel.backend.gl.shader;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL20;

public class GlProgram {
    private final int handle;

    public GlProgram(int handle) {
        this.handle = handle;
    }

    public int handle() {
        return handle;
    }

    public void bind() {
        GlStateManager._glUseProgram(handle);
    }

    protected void deleteInternal(int handle) {
        GL20.glDeleteProgram(handle);
    }
}

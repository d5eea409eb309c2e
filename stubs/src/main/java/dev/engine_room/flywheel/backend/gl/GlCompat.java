// Stand-in for Flywheel's dev.engine_room.flywheel.backend.gl.GlCompat: shader source upload and indirect draws.
package dev.engine_room.flywheel.backend.gl;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;

public final class GlCompat {
    private GlCompat() {}

    public static void safeShaderSource(int shader, CharSequence source) {
        GL20.glShaderSource(shader, source);
    }

    /** Draws the indirect commands start..end of the bound buffer; program is the one bound. */
    public static void safeMultiDrawElementsIndirect(GlProgram program, int mode, int type, int start, int end, long stride) {
        GL43.glMultiDrawElementsIndirect(mode, type, start * stride, end - start, (int) stride);
    }
}

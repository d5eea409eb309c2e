// Stand-in for Iris's net.irisshaders.iris.targets.ClearPass: clears one colour attachment of a framebuffer.
package net.irisshaders.iris.targets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL45;

public class ClearPass {
    private final int framebuffer;
    private final int drawBuffer;
    private final float[] color;

    public ClearPass(int framebuffer, int drawBuffer, float[] color) {
        this.framebuffer = framebuffer;
        this.drawBuffer = drawBuffer;
        this.color = color;
    }

    public void execute() {
        // One fixed colour on one attachment; Iris's execute binds, sets the viewport and clears.
        GL45.glClearNamedFramebufferfv(framebuffer, GL11.GL_COLOR, drawBuffer, color);
    }
}

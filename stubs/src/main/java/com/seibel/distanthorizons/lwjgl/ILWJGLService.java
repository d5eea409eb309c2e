// Stand-in for Distant Horizons' com.seibel.distanthorizons.lwjgl.ILWJGLService: the GL calls DH routes through it.
package com.seibel.distanthorizons.lwjgl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL31;

public interface ILWJGLService {
    ILWJGLService GL = new ILWJGLService() {};

    default void glDrawElements(int mode, int count, int type, int indices) {
        GL11.glDrawElements(mode, count, type, indices);
    }

    default void glDrawElementsInstanced(int mode, int count, int type, int indices, int instanceCount) {
        GL31.glDrawElementsInstanced(mode, count, type, indices, instanceCount);
    }
}

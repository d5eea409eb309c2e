// Stand-in for Iris's net.irisshaders.iris.compat.dh.IrisLodRenderProgram: a pack's DH terrain program.
package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.gl.program.ProgramCreator;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import org.lwjgl.opengl.GL20;

public class IrisLodRenderProgram {
    private final int id;

    public IrisLodRenderProgram(String name, String vertex, String fragment) {
        id = ProgramCreator.create(name, TransformPatcher.patchDHTerrain(name, vertex, null, null, null, fragment));
    }

    public void free() {
        GL20.glDeleteProgram(id);
    }
}

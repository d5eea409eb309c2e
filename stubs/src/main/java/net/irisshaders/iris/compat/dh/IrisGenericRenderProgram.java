// Stand-in for Iris's net.irisshaders.iris.compat.dh.IrisGenericRenderProgram: a pack's DH generic-object program.
package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.gl.program.ProgramCreator;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import org.lwjgl.opengl.GL20;

public class IrisGenericRenderProgram {
    private final int id;

    public IrisGenericRenderProgram(String name, String vertex, String fragment) {
        // Geometry and tessellation are always null here, unlike Iris.
        id = ProgramCreator.create(name, TransformPatcher.patchDHGeneric(name, vertex, null, null, null, fragment));
    }

    public void free() {
        GL20.glDeleteProgram(id);
    }
}

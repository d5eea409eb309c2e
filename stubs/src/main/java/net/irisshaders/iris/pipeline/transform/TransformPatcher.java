// Stand-in for Iris's net.irisshaders.iris.pipeline.transform.TransformPatcher: a pack program's stages by type.
package net.irisshaders.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

/** The stand-in packs are written in core GLSL for the vanilla vertex format already, so each stage passes through
 * as it is; Sodium's programs take its chunk vertex format in place of the vanilla one. */
public class TransformPatcher {
    public static Map<PatchShaderType, String> patchVanilla(String name, String vertex, String tessControl,
            String tessEval, String geometry, String fragment) {
        return stages(vertex, tessControl, tessEval, geometry, fragment);
    }

    /** Sodium's vertices are relative to their region, whose offset from the camera is u_RegionOffset. */
    public static Map<PatchShaderType, String> patchSodium(String name, String vertex, String tessControl,
            String tessEval, String geometry, String fragment) {
        String chunk = vertex.replace("in vec3 Position;",
                        "in vec3 a_Position;\nuniform vec3 u_RegionOffset;\n#define Position (a_Position + u_RegionOffset)")
                .replace("in vec4 Color;", "in vec4 a_Color;\n#define Color a_Color")
                .replaceAll("\\bModelViewMat\\b", "u_ModelViewMatrix").replaceAll("\\bProjMat\\b", "u_ProjectionMatrix");
        return stages(chunk, tessControl, tessEval, geometry, fragment);
    }

    public static Map<PatchShaderType, String> patchDHTerrain(String name, String vertex, String tessControl,
            String tessEval, String geometry, String fragment) {
        return stages(vertex, tessControl, tessEval, geometry, fragment);
    }

    public static Map<PatchShaderType, String> patchDHGeneric(String name, String vertex, String tessControl,
            String tessEval, String geometry, String fragment) {
        return stages(vertex, tessControl, tessEval, geometry, fragment);
    }

    public static Map<PatchShaderType, String> patchComposite(String name, String vertex, String geometry,
            String fragment) {
        return stages(vertex, null, null, geometry, fragment);
    }

    private static Map<PatchShaderType, String> stages(String vertex, String tessControl, String tessEval,
            String geometry, String fragment) {
        Map<PatchShaderType, String> map = new EnumMap<>(PatchShaderType.class);
        String[] sources = {vertex, geometry, tessControl, tessEval, fragment};
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) map.put(PatchShaderType.values()[i], sources[i]);
        }
        return map;
    }
}

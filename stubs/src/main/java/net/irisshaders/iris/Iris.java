// Stand-in for Iris's net.irisshaders.iris.Iris: the loaded pack, the shader switch and the live pipeline.
package net.irisshaders.iris;

import javax.annotation.Nullable;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

public class Iris {
    @Nullable private static String currentPackName;
    @Nullable private static ProgramSet currentPack;
    private static boolean shadersEnabled;
    @Nullable private static IrisRenderingPipeline pipeline;

    @Nullable
    public static String getCurrentPackName() {
        return currentPackName;
    }

    /** The pack the stand-in game found (or none); rebuilds the pipeline. */
    public static void loadShaderpack(@Nullable String name, @Nullable ProgramSet pack) {
        currentPackName = name;
        currentPack = pack;
        reload();
    }

    public static boolean areShadersEnabled() {
        return shadersEnabled;
    }

    public static void setShadersEnabled(boolean enabled) {
        shadersEnabled = enabled;
        reload();
    }

    @Nullable
    public static IrisRenderingPipeline getPipeline() {
        return pipeline;
    }

    public static void reload() {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (shadersEnabled && currentPack != null) pipeline = createPipeline(currentPack);
    }

    private static IrisRenderingPipeline createPipeline(ProgramSet programSet) {
        return new IrisRenderingPipeline(programSet);
    }
}

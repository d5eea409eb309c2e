// Stand-in for Iris's net.irisshaders.iris.Iris: the loaded pack, the shader switch and the live pipeline.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Iris {
    private static final Logger LOGGER = LogManager.getLogger("Iris");
    /** The built-in pack: assets/iris/shaderpacks/standin/ (a --resourcepack may replace its files). */
    private static final String BUILT_IN = "standin";
    private static final String[] PACK_FILES = {"gbuffers_terrain.vsh", "gbuffers_terrain.fsh", "composite.vsh",
            "composite.fsh", "shadow.vsh", "shadow.fsh", "shadowcomp.csh", "shaders.properties"};
    @Nullable private static String currentPackName;
    @Nullable private static ProgramSet currentPack;
    private static boolean shadersEnabled;
    private static boolean loaded;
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

    /** Shaders on with a pack: true while the pipeline is being built too. */
    public static boolean isPackInUse() {
        return shadersEnabled && currentPack != null;
    }

    @Nullable
    public static IrisRenderingPipeline getPipeline() {
        return pipeline;
    }

    /** The game's level hook: loads the built-in pack (shaders on) on first use, begins the level and runs the shadow pass. */
    @Nullable
    public static IrisRenderingPipeline beginLevel(LevelRendererAccessor levelRenderer, Camera camera) {
        if (!loaded) {
            loaded = true;
            shadersEnabled = true;
            loadShaderpack(BUILT_IN, readPack(BUILT_IN));
        }
        if (pipeline != null) {
            pipeline.beginLevelRendering();
            pipeline.renderShadows(levelRenderer, camera);
        }
        return pipeline;
    }

    @Nullable
    private static ProgramSet readPack(String name) {
        Map<String, String> files = new HashMap<>();
        for (String file : PACK_FILES) {
            var resource = Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.fromNamespaceAndPath("iris", "shaderpacks/" + name + "/" + file));
            if (resource.isEmpty()) continue;
            try (InputStream in = resource.get().open()) {
                files.put(file, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOGGER.error("Could not read {} of the shader pack {}", file, name, e);
                return null;
            }
        }
        return files.isEmpty() ? null : new ProgramSet(files);
    }

    public static void reload() {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (!isPackInUse()) return;
        try {
            pipeline = createPipeline(currentPack);
            LOGGER.info("Using the shader pack {}", currentPackName);
        } catch (RuntimeException e) {
            // As Iris does: the pack is dropped and the game renders without shaders.
            LOGGER.error("Failed to create the shader pack pipeline of {}; shaders are off", currentPackName, e);
            shadersEnabled = false;
        }
    }

    private static IrisRenderingPipeline createPipeline(ProgramSet programSet) {
        return new IrisRenderingPipeline(programSet);
    }
}

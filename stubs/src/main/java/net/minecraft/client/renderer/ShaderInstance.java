// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (NeoForge's ResourceLocation
// constructor): a core shader from shaders/core/<name>.json and its GLSL, compiled through Program and linked.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.apache.commons.io.IOUtils;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class ShaderInstance implements AutoCloseable {
    @Nullable
    public final Uniform MODEL_VIEW_MATRIX;
    @Nullable
    public final Uniform PROJECTION_MATRIX;
    @Nullable
    public final Uniform COLOR_MODULATOR;
    private final String name;
    private final int programId;
    private final Program vertexProgram;
    private final Program fragmentProgram;
    private final List<String> samplerNames = new ArrayList<>();
    private final List<Integer> samplerLocations = new ArrayList<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        name = location.toString();
        JsonObject json;
        try (Reader reader = provider.getResourceOrThrow(location(name, "shaders/core/", ".json")).openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader json " + name, e);
        }
        List<String> samplers = new ArrayList<>();
        for (JsonElement e : array(json, "samplers")) {
            samplers.add(e.getAsJsonObject().get("name").getAsString());
        }
        List<Uniform> uniforms = new ArrayList<>();
        for (JsonElement e : array(json, "uniforms")) {
            JsonObject u = e.getAsJsonObject();
            int count = u.get("count").getAsInt();
            Uniform uniform = new Uniform(u.get("name").getAsString(), Uniform.getTypeFromString(u.get("type").getAsString(), count), count);
            JsonArray values = u.getAsJsonArray("values");
            // A values array of the wrong length is not rejected and a lone value is not spread
            // across count; the game's parser rejects a length other than count or one.
            for (int i = 0; i < Math.min(count, values.size()); i++) {
                uniform.put(i, values.get(i).getAsFloat());
            }
            uniforms.add(uniform);
        }
        // Each shader compiles its own programs, where the game caches Program objects by name and
        // shares them; the json's blend entry is also ignored here.
        vertexProgram = compile(provider, Program.Type.VERTEX, json.get("vertex").getAsString());
        try {
            fragmentProgram = compile(provider, Program.Type.FRAGMENT, json.get("fragment").getAsString());
        } catch (IOException | RuntimeException e) {
            vertexProgram.close();
            throw e;
        }
        programId = GL20.glCreateProgram();
        List<String> attributes = format.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) {
            GL20.glBindAttribLocation(programId, i, attributes.get(i));
        }
        GL20.glAttachShader(programId, vertexProgram.getId());
        GL20.glAttachShader(programId, fragmentProgram.getId());
        GL20.glLinkProgram(programId);
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(programId, 32768).trim();
            close();
            throw new IOException("Error encountered when linking program containing VS " + vertexProgram.getName()
                    + " and FS " + fragmentProgram.getName() + ". Log output: " + log);
        }
        for (String sampler : samplers) {
            int at = GL20.glGetUniformLocation(programId, sampler);
            if (at != -1) {
                samplerNames.add(sampler);
                samplerLocations.add(at);
            }
        }
        // Uniforms the linked program lacks are dropped, so getUniform answers null for them.
        for (Uniform uniform : uniforms) {
            int at = GL20.glGetUniformLocation(programId, uniform.getName());
            if (at != -1) {
                uniform.setLocation(at);
                uniformMap.put(uniform.getName(), uniform);
            }
        }
        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
        COLOR_MODULATOR = getUniform("ColorModulator");
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /** "ns:path" (or "path" in minecraft) to ns:dir + path + extension. */
    private static ResourceLocation location(String name, String dir, String extension) {
        int colon = name.indexOf(':');
        return ResourceLocation.fromNamespaceAndPath(colon < 0 ? "minecraft" : name.substring(0, colon),
                dir + name.substring(colon + 1) + extension);
    }

    private static Program compile(ResourceProvider provider, Program.Type type, String name) throws IOException {
        ResourceLocation file = location(name, "shaders/core/", type.getExtension());
        try (InputStream stream = provider.getResourceOrThrow(file).open()) {
            return Program.compileShader(type, name, stream, file.toString(), new GlslPreprocessor() {
                @Override
                public String applyImport(boolean useFullPath, String directory) {
                    // Every import resolves under shaders/include/ whatever useFullPath says, and
                    // a repeated import is not skipped; a missing file gives null, where the game
                    // returns an #error line.
                    try (InputStream in = provider.getResourceOrThrow(location(directory, "shaders/include/", "")).open()) {
                        return IOUtils.toString(in, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        return null;
                    }
                }
            });
        }
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    /** {@code texture}: a GL texture id (Integer) or a RenderTarget (its colour texture). */
    public void setSampler(String name, Object texture) {
        samplerMap.put(name, texture);
    }

    public void apply() {
        GlStateManager._glUseProgram(programId);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            Object texture = samplerMap.get(samplerNames.get(i));
            if (texture != null) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                // Only an Integer id or a RenderTarget is handled; an AbstractTexture, which the
                // game's apply binds by its id, fails the Integer cast here.
                GlStateManager._bindTexture(texture instanceof RenderTarget target ? target.getColorTextureId() : (Integer) texture);
                GL20.glUniform1i(samplerLocations.get(i), i);
            }
        }
        GlStateManager._activeTexture(active);
        for (Uniform uniform : uniformMap.values()) {
            uniform.upload();
        }
    }

    public void clear() {
        GlStateManager._glUseProgram(0);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            if (samplerMap.get(samplerNames.get(i)) != null) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(0);
            }
        }
        GlStateManager._activeTexture(active);
    }

    @Override
    public void close() {
        vertexProgram.close();
        fragmentProgram.close();
        GL20.glDeleteProgram(programId);
    }
}

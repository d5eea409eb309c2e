// Stand-in for Iris's net.irisshaders.iris.shaderpack.programs.ProgramSet: a loaded pack's files by name.
package net.irisshaders.iris.shaderpack.programs;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import javax.annotation.Nullable;

/**
 * Raw file texts by name; Iris's ProgramSet holds parsed program sources and pack directives
 * instead.
 */
public class ProgramSet {
    // e.g. "gbuffers_terrain.vsh", "composite.fsh", "shadowcomp.csh", "shaders.properties"
    private final Map<String, String> files;

    public ProgramSet(Map<String, String> files) {
        this.files = Map.copyOf(files);
    }

    @Nullable
    public String get(String file) {
        return files.get(file);
    }

    public Properties properties() {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(files.getOrDefault("shaders.properties", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}

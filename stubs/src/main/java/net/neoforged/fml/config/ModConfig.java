// Stand-in for FML's net.neoforged.fml.config.ModConfig: a registered spec and its file.
package net.neoforged.fml.config;

import java.util.Locale;

/**
 * Only a spec and file name; FML's also carries type and mod.
 */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(IConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}

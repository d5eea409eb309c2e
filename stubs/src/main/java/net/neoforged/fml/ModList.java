// Stand-in for FML's net.neoforged.fml.ModList: the mods of this run, built by the loader.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static ModList instance;

    private final List<IModFileInfo> files;

    private ModList(List<IModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    public static ModList of(List<? extends IModFileInfo> files) {
        return instance = new ModList(List.copyOf(files));
    }

    /** Null until the loader has built the list. */
    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public boolean isLoaded(String modId) {
        return files.stream().anyMatch(f -> f.getMods().stream().anyMatch(m -> m.getModId().equals(modId)));
    }
}

// Stand-in for FML's net.neoforged.fml.loading.LoadingModList: the mod files found before mixins apply.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> files;

    private LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    public static LoadingModList of(List<ModFileInfo> files) {
        return instance = new LoadingModList(files);
    }

    public static LoadingModList get() {
        return instance;
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    /** The file holding a mod of that id, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo f : files) {
            if (f.getMods().stream().anyMatch(m -> m.getModId().equals(modId))) {
                return f;
            }
        }
        return null;
    }
}

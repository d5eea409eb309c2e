// Stand-in for FML's net.neoforged.fml.loading.moddiscovery.ModFileInfo: one mod file and the mods it declares.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Only a file and the mods given; FML's also carries mods.toml data.
 */
public class ModFileInfo implements IModFileInfo {
    private final IModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(IModFile file, List<IModInfo> mods) {
        this.file = file;
        this.mods = List.copyOf(mods);
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        return file;
    }
}

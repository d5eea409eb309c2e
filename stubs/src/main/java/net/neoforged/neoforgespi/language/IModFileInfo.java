// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModFileInfo.
package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Only two of NeoForge's accessors are declared here.
 */
public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();
}

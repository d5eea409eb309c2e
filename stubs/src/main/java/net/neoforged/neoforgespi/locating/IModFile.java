// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.locating.IModFile: a mod jar's contents.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** Path of that entry inside the file; it need not exist. */
    Path findResource(String... pathName);
}

/*
 * Decides per mixin class whether a compatibility mixin is applied, based on which optional mods
 * are in the loading mod list. The mod checks run once, in the field initializers when the plugin
 * instance is built. shouldApplyMixin then only tests the mixin's package path against those
 * cached flags. The other plugin hooks are left empty or return null.
 */
package com.brarira.taczso.mixin.compat;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates the optional-mod compatibility mixins on package name, so each group only applies when the
 * matching mod is loaded.
 */
public class CompatMixinPlugin implements IMixinConfigPlugin {
    private static boolean loaded(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }

    /**
     * Looks the mod up by id inside its mod file, since one file can hold several mods, and
     * compares that mod's version with minVersion using Maven version ordering. A missing file or
     * no matching mod counts as not loaded. For example, 3.3.2 against 3.3.3 gives false, while
     * 3.3.3 or 3.4.0 gives true.
     */
    private static boolean loaded(String modId, String minVersion) {
        final ModFileInfo modFile = LoadingModList.get().getModFileById(modId);
        if (modFile == null) {
            return false;
        }
        for (IModInfo info : modFile.getMods()) {
            if (modId.equals(info.getModId())) {
                return info.getVersion().compareTo(new DefaultArtifactVersion(minVersion)) >= 0;
            }
        }
        return false;
    }

    private final boolean acceleratedRendering = loaded("acceleratedrendering");
    // Distant Horizons compatibility needs at least 3.3.3; older builds count as absent.
    private final boolean distantHorizons = loaded("distanthorizons", "3.3.3");
    private final boolean flywheel = loaded("flywheel");
    private final boolean lambent = loaded("lambent");
    private final boolean iris = loaded("iris");
    private final boolean luxium = loaded("luxium");

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName.contains(".compat.ar.")) {
            return acceleratedRendering;
        }
        // This test must stay ahead of the general dh check, which also matches these classes; a
        // mixin such as compat.dh.IrisX needs both Distant Horizons and Iris.
        if (mixinClassName.contains(".compat.dh.Iris")) {
            return distantHorizons && iris;
        }
        if (mixinClassName.contains(".compat.dh.")) {
            return distantHorizons;
        }
        if (mixinClassName.contains(".compat.luxium.")) {
            return luxium;
        }
        if (mixinClassName.contains(".compat.flywheel.")) {
            return flywheel;
        }
        // Lambent's classes only exist when Lambent is present, so gate the whole package on it.
        if (mixinClassName.contains(".compat.lambent.")) {
            return lambent;
        }
        // A mixin in any package not listed above is never applied.
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

// Stand-in for FancyModLoader's launch: reads the mod's neoforge.mods.toml, takes the installed stand-in mods
// from the command line, applies the mixin configs through sponge-mixin and starts the game in a transforming loader.
package net.neoforged.fml.startup;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    /** The version each stand-in mod reports unless the command line names one (id@version). */
    private static final Map<String, String> VERSIONS = Map.of("sodium", "0.6.5", "iris", "1.8.8",
            "distanthorizons", "3.3.3", "flywheel", "1.0.4", "lambent", "1.0.0", "luxium", "1.0.0",
            "acceleratedrendering", "1.0.0");
    /** Mod id to version: the host, TaCZ, the mods of mods.toml files and the stand-in mods asked for. */
    public static final Map<String, String> MODS = new LinkedHashMap<>();
    /** Each mod file: the mod jars found on the class path, then one a stand-in mod. */
    public static final List<ModFileInfo> MOD_FILES = new ArrayList<>();
    private static GameClassLoader loader;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        start(args);
    }

    static GameClassLoader loader() {
        return loader;
    }

    /** Sets up the mods and mixins, then runs the game's main in the transforming loader. */
    public static void start(String[] args) throws Throwable {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String mods = option(rest, "--mods", "");
        int out = rest.indexOf("--out");
        // The game folder, for the log file; set before the first logger is made.
        System.setProperty("game.out", out >= 0 && out + 1 < rest.size() ? rest.get(out + 1) : "run");
        MODS.clear();
        MODS.put("minecraft", "1.21.1");
        MODS.put("neoforge", "21.1.77");
        MODS.put("tacz", "1.1.4");
        for (String mod : mods.split(",")) {
            if (!mod.isBlank()) {
                String[] idVersion = mod.trim().split("@", 2);
                MODS.put(idVersion[0], idVersion.length > 1 ? idVersion[1] : VERSIONS.getOrDefault(idVersion[0], "1.0.0"));
            }
        }
        loader = new GameClassLoader(Launcher.class.getClassLoader());
        List<String> mixinConfigs = readModFiles();
        for (Map.Entry<String, String> mod : MODS.entrySet()) {
            if (MOD_FILES.stream().noneMatch(f -> f.getMods().get(0).getModId().equals(mod.getKey()))) {
                Path jar = Path.of("mods", mod.getKey() + ".jar");
                MOD_FILES.add(new ModFileInfo(names -> jar.resolve(String.join("/", names)),
                        List.of(new Mod(mod.getKey(), mod.getKey(), new DefaultArtifactVersion(mod.getValue())))));
            }
        }
        LoadingModList.of(MOD_FILES);
        LogManager.getLogger("Loader").info("Loading mods {}", MODS);

        MixinBootstrap.init();
        mixinConfigs.forEach(Mixins::addConfiguration);
        List<org.spongepowered.asm.mixin.transformer.Config> configs = new ArrayList<>(Mixins.getConfigs());
        // Named in the audit as Fabric's loader names it: "from mod taczso".
        configs.forEach(c -> c.getConfig().decorate("fabric-modId", "taczso"));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = StandInMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        // The first transform selects the configs (their plugins decide per mixin); then every target is loaded
        // (not initialised), so the log lists each mixin that applies whatever the game goes on to load.
        String self = Launcher.class.getName();
        loader.transformer.transformClassBytes(self, self, loader.read(self));
        for (org.spongepowered.asm.mixin.transformer.Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target.replace('/', '.'), false, loader);
            }
        }
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.main.Main", true, loader)
                .getMethod("main", String[].class).invoke(null, (Object) rest.toArray(String[]::new));
    }

    /** Reads every neoforge.mods.toml on the class path; returns the mixin configs they name. */
    private static List<String> readModFiles() throws Exception {
        List<String> configs = new ArrayList<>();
        MOD_FILES.clear();
        for (URL url : java.util.Collections.list(loader.getParent().getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<IModInfo> mods = new ArrayList<>();
            for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
                String id = mod.get("modId");
                String version = mod.getOrElse("version", "1.0.0");
                MODS.put(id, version);
                mods.add(new Mod(id, mod.getOrElse("displayName", id), new DefaultArtifactVersion(version)));
            }
            Path root = root(url);
            MOD_FILES.add(new ModFileInfo(names -> root.resolve(String.join("/", names)), mods));
            for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
                // A config with requiredMods applies only when each of them is loaded.
                if (MODS.keySet().containsAll(mixin.getOrElse("requiredMods", List.<String>of()))) {
                    configs.add(mixin.get("config"));
                }
            }
        }
        return configs;
    }

    /** The folder or jar that holds a mod's META-INF/neoforge.mods.toml. */
    private static Path root(URL toml) throws Exception {
        String url = toml.toString();
        if (url.startsWith("jar:")) {
            Path jar = Path.of(URI.create(url.substring(4, url.indexOf("!/"))));
            return FileSystems.newFileSystem(jar).getPath("/");
        }
        return Path.of(toml.toURI()).getParent().getParent();
    }

    private record Mod(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
    }

    /** Removes an option and its value from the arguments; the value, or the fallback when absent. */
    static String option(List<String> args, String name, String fallback) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) {
            return fallback;
        }
        args.remove(i);
        return args.remove(i);
    }
}

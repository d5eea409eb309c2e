// Stand-in for FML's net.neoforged.fml.ModLoader: builds the ModList, constructs each @Mod class, registers the
// @EventBusSubscriber classes, loads the config files (watched for changes) and posts the mod-bus events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    /** Per config file name: its reload, and the text it had when last read or written (our own saves are skipped). */
    private static final Map<Path, Runnable> RELOADS = new ConcurrentHashMap<>();
    private static final Map<Path, String> SEEN = new ConcurrentHashMap<>();

    private ModLoader() {
    }

    public static void loadMods(Path gameDirectory) {
        ModList.of(LoadingModList.get().getModFiles());
        Path dir = gameDirectory.resolve("config");
        try {
            for (ModFileInfo file : LoadingModList.get().getModFiles()) {
                Path root = file.getFile().findResource();
                if (Files.isDirectory(root)) {
                    constructMods(root);
                }
            }
            Files.createDirectories(dir);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to load the mods", e);
        }
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                CommentedFileConfig data = CommentedFileConfig.builder(dir.resolve(config.getFileName()), TomlFormat.instance())
                        .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
                load(config, data);
                container.getEventBus().post(new ModConfigEvent.Loading(config));
                RELOADS.put(Path.of(config.getFileName()), () -> reload(container, config, data));
            }
        }
        postModBusEvent(new RegisterPayloadHandlersEvent());
        Thread watcher = new Thread(() -> watch(dir), "Config watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public static void postModBusEvent(Event event) {
        CONTAINERS.forEach(c -> c.getEventBus().post(event));
    }

    /** Finds the @Mod and @EventBusSubscriber classes of one mod file from their class files, as FML's scan does. */
    private static void constructMods(Path root) throws IOException, ReflectiveOperationException {
        List<ClassNode> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(f)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    classes.add(node);
                }
            }
        }
        for (ClassNode node : classes) {
            AnnotationNode mod = annotation(node, Mod.class);
            if (mod != null) {
                ModContainer container = new ModContainer((String) value(mod, "value"), new EventBus());
                CONTAINERS.add(container);
                LOGGER.info("Constructing mod {}", container.getModId());
                // The constructor's parameters are filled by type: the mod bus, the container, the dist.
                Constructor<?> c = load(node).getConstructors()[0];
                Object[] args = new Object[c.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = c.getParameterTypes()[i];
                    // The dist is always CLIENT here, where FML passes the side actually running;
                    // any other parameter type gets the container.
                    args[i] = p == IEventBus.class ? container.getEventBus() : p == Dist.class ? Dist.CLIENT : container;
                }
                c.newInstance(args);
            }
        }
        for (ClassNode node : classes) {
            AnnotationNode sub = annotation(node, EventBusSubscriber.class);
            List<?> dists = sub == null ? null : (List<?>) value(sub, "value");
            // Subscribers are likewise matched against a fixed CLIENT side; one whose value is
            // left default is registered.
            if (sub == null || dists != null && dists.stream().noneMatch(d -> ((String[]) d)[1].equals("CLIENT"))) {
                continue;
            }
            IEventBus bus = NeoForge.EVENT_BUS;
            if (value(sub, "bus") instanceof String[] b && b[1].equals("MOD")) {
                Object id = value(sub, "modid");
                bus = CONTAINERS.stream().filter(c -> id == null || c.getModId().equals(id)).findFirst().orElseThrow().getEventBus();
            }
            bus.register(load(node));
        }
    }

    private static Class<?> load(ClassNode node) throws ClassNotFoundException {
        return Class.forName(node.name.replace('/', '.'), true, ModLoader.class.getClassLoader());
    }

    private static AnnotationNode annotation(ClassNode node, Class<?> type) {
        String desc = Type.getDescriptor(type);
        return node.visibleAnnotations == null ? null
                : node.visibleAnnotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    /** An annotation's value as ASM holds it (an enum as {descriptor, name}, an array as a List), or null when left default. */
    private static Object value(AnnotationNode a, String name) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(name)) {
                return a.values.get(i + 1);
            }
        }
        return null;
    }

    /** Reads the file; missing or invalid values go back to their defaults and the file is saved with its comments. */
    private static synchronized void load(ModConfig config, CommentedFileConfig data) {
        data.load();
        if (!config.getSpec().isCorrect(data)) {
            LOGGER.warn("Configuration file {} is not correct. Correcting", data.getNioPath());
            config.getSpec().correct(data);
            data.save();
        }
        config.getSpec().acceptConfig(data);
        SEEN.put(data.getNioPath(), read(data.getNioPath()));
    }

    /** Reloads a config file when it is written or replaced (editors often save by renaming a new file over it). */
    private static void watch(Path dir) {
        try (WatchService service = dir.getFileSystem().newWatchService()) {
            dir.register(service, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            while (true) {
                WatchKey key = service.take();
                key.pollEvents().forEach(e -> RELOADS.getOrDefault(e.context(), () -> { }).run());
                key.reset();
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Config watcher stopped", e);
        }
    }

    private static void reload(ModContainer container, ModConfig config, CommentedFileConfig data) {
        try {
            Thread.sleep(100); // lets the writer finish before the file is read
            if (read(data.getNioPath()).equals(SEEN.get(data.getNioPath()))) {
                return;
            }
            LOGGER.info("Config file {} changed, reloading", config.getFileName());
            load(config, data);
            container.getEventBus().post(new ModConfigEvent.Reloading(config));
        } catch (Exception e) {
            LOGGER.error("Failed to reload config {}", config.getFileName(), e);
        }
    }

    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            return "";
        }
    }
}

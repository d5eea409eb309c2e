// Stand-in for FancyModLoader's transforming class loader: defines the game's and the mods' classes
// from their bytes passed through the mixin transformer; the JDK and the libraries stay with the parent.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    /** Loader and mod-list classes shared with the launcher, so both see one LoadingModList. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "com.llamalad7.", "org.objectweb.", "org.lwjgl.", "org.joml.", "org.apache.", "com.google.",
            "it.unimi.", "io.netty.", "com.electronwill.", "net.jodah.", "org.slf4j.", "org.junit.",
            "net.neoforged.fml.startup.", "net.neoforged.fml.loading.", "net.neoforged.neoforgespi."};

    static {
        registerAsParallelCapable();
    }

    final Set<String> loaded = ConcurrentHashMap.newKeySet();
    final Set<String> invalid = ConcurrentHashMap.newKeySet();
    volatile IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (invalid.contains(name)) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = read(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
                loaded.add(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** The class file from the class path, or null for a class of the JDK or one that is missing. */
    byte[] read(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || "jrt".equals(url.getProtocol())) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation: namespace:path ids with vanilla's character rules.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/**
 * Not Comparable, unlike Minecraft's class, so locations have no natural sort order here.
 */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        if (!valid(namespace, false)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!valid(path, true)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || path && c == '/')) {
                return false;
            }
        }
        return true;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    // "a:b", "b" and ":b" (default namespace), as vanilla splits them.
    public static ResourceLocation parse(String location) {
        int i = location.indexOf(':');
        return i <= 0 ? withDefaultNamespace(location.substring(i + 1))
                : new ResourceLocation(location.substring(0, i), location.substring(i + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}

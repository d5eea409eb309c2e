// Stand-in for Sodium 0.6's render.chunk.LocalSectionIndex: a section's place in its 8x4x8 region, in one byte.
package net.caffeinemc.mods.sodium.client.render.chunk;

public final class LocalSectionIndex {
    public static int pack(int x, int y, int z) {
        return (x & 7) << 5 | (z & 7) << 2 | y & 3;
    }

    public static int unpackX(int index) {
        return index >>> 5 & 7;
    }

    public static int unpackY(int index) {
        return index & 3;
    }

    public static int unpackZ(int index) {
        return index >>> 2 & 7;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentPatch: an item's component changes (the stand-in items carry none).
package net.minecraft.core.component;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();

    @Override
    public String toString() {
        return "{}";
    }
}

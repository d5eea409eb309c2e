// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack: an item in a slot.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(ItemLike item) {
        this.item = item == null ? null : item.asItem();
    }

    public Item getItem() {
        return item;
    }

    /**
     * Always empty here; Minecraft returns the stack's component changes.
     */
    public DataComponentPatch getComponentsPatch() {
        return DataComponentPatch.EMPTY;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: a player's main inventory and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Slots 36 and up throw here; Minecraft maps them to armor and offhand.
     */
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items[selected] : ItemStack.EMPTY;
    }
}

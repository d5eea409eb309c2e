// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: a player's inventory screen handler.
package net.minecraft.world.inventory;

import java.util.Arrays;
import java.util.function.ObjIntConsumer;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu {
    private final Inventory inventory;
    private final ItemStack[] remote = new ItemStack[36];
    private ObjIntConsumer<ItemStack> synchronizer = (stack, slot) -> {
    };

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
        Arrays.fill(remote, ItemStack.EMPTY);
    }

    /** The server player's connection, which sends changed slots to the client. */
    public void setSynchronizer(ObjIntConsumer<ItemStack> synchronizer) {
        this.synchronizer = synchronizer;
    }

    // Sends the slots changed since the last call.
    public void broadcastChanges() {
        for (int slot = 0; slot < remote.length; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != remote[slot]) {
                remote[slot] = stack;
                synchronizer.accept(stack, slot);
            }
        }
    }
}

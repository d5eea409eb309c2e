// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: a player with inventory and abilities.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // The server player sends its abilities to the client here.
    public void onUpdateAbilities() {
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }
}

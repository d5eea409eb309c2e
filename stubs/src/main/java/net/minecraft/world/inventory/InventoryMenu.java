// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: a player's inventory screen handler.
package net.minecraft.world.inventory;

public class InventoryMenu {
    // Sends changed slots to the client; the stand-in has no connection for it yet.
    public void broadcastChanges() {
    }
}

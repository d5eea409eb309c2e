// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: opens a singleplayer save.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
    // Loading a save needs the game.
    public void openWorld(String worldName, Runnable onFail) {
    }
}

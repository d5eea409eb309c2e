// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's view of its game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }
}

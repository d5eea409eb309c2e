// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: a server with a task queue, players, rules and an overworld.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final ServerLevel overworld = new ServerLevel();

    // Queued for the server thread, which drains it with runAllTasks.
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.EMPTY;
    }
}

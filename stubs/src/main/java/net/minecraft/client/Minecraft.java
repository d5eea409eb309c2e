// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client singleton and the state the mod reads.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.Util;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public Options options = new Options();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    private Window window;
    private RenderTarget mainRenderTarget;
    private ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(20.0F, Util.getMillis());
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    // Completes when the game has reloaded its resources; the stand-in has no reload yet.
    public CompletableFuture<Void> reloadResourcePacks() {
        return new CompletableFuture<>();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client singleton, its window and run loop, driven
// by a repeatable script from the start command instead of live input.
package net.minecraft.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger();
    /** View turn of the scripted flick, in degrees in one frame. */
    private static final float FLICK_DEGREES = 8.0F;
    private static Minecraft instance;
    public final File gameDirectory;
    public Options options = new Options();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    private final Script script;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    /** The start command's script: window size, frames to run, when to aim, flick and take screenshots. */
    public static final class Script {
        public int width = 320;
        public int height = 240;
        public int frames = 60;
        public int aimAt = -1;
        public int flickAt = -1;
        public String scope = "tacz:scope_4x";
        public int zoomNumber;
        public List<Integer> screenshots;
        public boolean noChannel;
        public File resourcePack;
    }

    public Minecraft(File gameDirectory, Script script) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.script = script;
        RenderSystem.initRenderThread();
        window = new Window(script.width, script.height, "Minecraft 1.21.1");
        mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        // TaCZ asks NeoForge for a stencil on the main target.
        mainRenderTarget.enableStencil();
        resourceManager = this::findResource;
        ModLoader.loadMods(gameDirectory.toPath());
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer();
        gameRenderer.reloadShaders(resourceManager);
    }

    /** A resource pack folder's assets first, then the built-in ones. */
    private Optional<Resource> findResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        if (script.resourcePack != null) {
            File file = new File(script.resourcePack, path);
            if (file.isFile()) {
                return Optional.of(new Resource(() -> new FileInputStream(file)));
            }
        }
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void run() throws IOException {
        // The title screen is never shown here. Only its init event is posted, and the world then
        // opens straight away.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new TitleScreen()));
        openWorld();
        List<Integer> shots = script.screenshots != null ? script.screenshots : List.of(script.frames - 1);
        long last = System.nanoTime();
        // This runs at most script.frames frames, with exactly one client tick per frame. The game
        // instead ticks on a 20-per-second clock that is independent of the frame rate. Tying
        // ticks to frames is what lets the same script give the same frames on every run.
        for (int frame = 0; frame < script.frames && running; frame++) {
            if (frame == script.aimAt) {
                AimKey.AIM_KEY.setDown(true);
            }
            if (frame == script.flickAt) {
                player.setYRot(player.getYRot() + FLICK_DEGREES);
            }
            runTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            player.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
            mainRenderTarget.bindWrite(true);
            gameRenderer.render(timer);
            // Only the HUD events are posted here, and nothing is drawn between Pre and Post. The
            // game draws the HUD between those two events.
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre()).isCanceled()) {
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post());
            }
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
            if (shots.contains(frame)) {
                screenshot(frame);
            }
            mainRenderTarget.blitToScreen(window.getWidth(), window.getHeight());
            window.updateDisplay();
            // Options' default frame rate limit, 120 fps, as vanilla's RenderSystem.limitDisplayFPS.
            for (long wait; (wait = last + 1_000_000_000L / 120 - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
            last = System.nanoTime();
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (singleplayerServer != null) {
            singleplayerServer.halt();
        }
        window.close();
    }

    /** The singleplayer world: a local player holding the scripted gun and optic, then the integrated server. */
    private void openWorld() {
        level = new ClientLevel();
        gameMode = new MultiPlayerGameMode();
        player = new LocalPlayer();
        player.setPos(0.0, 0.0, 0.0);
        ResourceLocation scope = ResourceLocation.parse(script.scope.contains(":") ? script.scope : "tacz:" + script.scope);
        ItemStack gun = GunItemBuilder.create().setId(ResourceLocation.fromNamespaceAndPath("tacz", "m4a1"))
                .putAttachment(AttachmentType.SCOPE, scope).forceBuild(player.registryAccess());
        if (gun.getItem() instanceof IGun iGun) {
            ItemStack optic = iGun.getAttachment(player.registryAccess(), gun, AttachmentType.SCOPE);
            if (optic.getItem() instanceof IAttachment attachment) {
                attachment.setZoomNumber(optic, script.zoomNumber);
                iGun.installAttachment(player.registryAccess(), gun, optic);
            }
        }
        player.getInventory().setItem(0, gun);
        singleplayerServer = IntegratedServer.start(this, !script.noChannel);
        LOGGER.info("Opened the world holding {} with {}", gun.getItem(), scope);
    }

    /**
     * Screenshots are saved as screenshots/<frame>.png. The game names screenshots by date and
     * time instead.
     */
    private void screenshot(int frame) throws IOException {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        try (NativeImage image = Screenshot.takeScreenshot(mainRenderTarget)) {
            image.writeToFile(new File(dir, frame + ".png"));
        }
    }

    /** Queues a task for the client thread; run before the next tick. */
    public void execute(Runnable task) {
        // This always queues the task, even on the client thread. The game runs a task at once
        // when it is called on its own thread outside another task.
        tasks.add(task);
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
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
        return new WorldOpenFlows();
    }

    /** Loads the shaders again, as F3+T does; done at once here. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // The returned future is already complete, so callbacks chained on it run at once in the
        // caller.
        gameRenderer.reloadShaders(resourceManager);
        return CompletableFuture.completedFuture(null);
    }

    public void stop() {
        running = false;
    }
}

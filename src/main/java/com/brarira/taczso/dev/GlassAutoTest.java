/*
 * Runs a scripted client-side test once the title screen appears. It opens the save named "New
 * World" and builds one of several step queues, chosen by system properties, then plays that queue
 * back on the render thread. Steps are queued with then() and taken from the head by onFrameEnd,
 * at most one per frame, once the wall-clock deadline in readyAt has passed. Each step's own wait
 * sets the next deadline. Actions give guns with scopes through the integrated server, toggle
 * aiming and config values, take PNG screenshots and log state, and config overrides made through
 * set() are kept in ORIGINALS so restore() can undo them. onFrameStart applies view flicks and
 * collects frame times, and while a measurement runs, step playback is paused until finishPerf
 * resumes it.
 */
package com.brarira.taczso.dev;

import com.mojang.blaze3d.platform.NativeImage;
import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.inline.InlineScopePass;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Dev-only glass/scope test harness.
 *
 * <p>When the title screen opens, loads "New World" and runs a scripted sequence
 * that gives TaCZ guns with various scopes, aims down sights and captures
 * screenshots and timings.
 *
 * <p>Inert by default; enabled with {@code -Dtaczso.glassAutotest=true}.
 */
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT)
public final class GlassAutoTest {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Read once at class init, and Boolean.getBoolean is true only when the property equals "true"
     * ignoring case. While this is false every event handler returns at once, so the class does
     * nothing.
     */
    private static final boolean ON = Boolean.getBoolean("taczso.glassAutotest");
    /**
     * Decides whether the default and shoot scripts turn Iris shaders on; the shoot script also
     * waits 15 s instead of 4 s when it is set.
     */
    private static final boolean SHADERS =
        Boolean.getBoolean("taczso.glassAutotestShaders");
    /**
     * Prefix of every screenshot file name, so runs started with different tags write to different
     * files in the same folder.
     */
    private static final String TAG =
        System.getProperty("taczso.glassAutotestTag", "emb");

    /**
     * Gun/scope pairs (tacz namespace) stepped through by the default script.
     */
    private static final String[] SCOPES = {
        "m4a1/scope_acog_ta31",
        "m4a1/scope_elcan_4x",
        "ai_awp/scope_standard_8x",
        "springfield1873/scope_1873_6x",
        "m4a1/scope_hamr",
        "ai_awp/scope_lpvo_1_6",
        "m4a1/sight_exp3",
        "m4a1/sight_552",
        "m4a1/sight_t2",
        "m4a1/sight_uh1",
        "m4a1/sight_srs_02",
        "m4a1/sight_okp7"
    };

    /**
     * A scripted action and the milliseconds to wait before running it; steps run
     * on the render thread at the end of a frame.
     */
    private record Step(int waitMillis, Runnable action) {}

    /**
     * FIFO of pending steps whose head is the next to run. Helpers that need follow-up steps use
     * addFirst so those run before the rest of the script.
     */
    private static final Deque<Step> steps = new ArrayDeque<>();
    /**
     * Set on the first title screen and never cleared, so only one run happens per game session.
     */
    private static boolean started;
    /**
     * Starts at 0, so the first queued step runs on the first frame that has a player and a level;
     * its own waitMillis is not applied.
     */
    private static long readyAt;

    private GlassAutoTest() {
    }

    /**
     * Fires after every screen init, but only the first TitleScreen starts a run.
     */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Init.Post event) {
        if (!ON || started) {
            return;
        }
        if (event.getScreen() instanceof TitleScreen) {
            started = true;
            log("Opening the dev world");
            // The script is built right after the load starts, and the player and level null
            // checks in the frame handlers hold playback until the world is in.
            Minecraft.getInstance().createWorldOpenFlows()
                .openWorld("New World", () -> {
                });
            buildScript();
        }
    }

    /**
     * Skips the in-game GUI overlay on every frame once a run has started, so captures and timings
     * are taken without it.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (ON && started) {
            event.setCanceled(true);
        }
    }

    // Per-frame yaw change applied while a flick is running.
    private static float yawPerFrame;
    /**
     * Frames of flick left to apply; onFrameStart counts it down to zero.
     */
    private static int flickFrames;
    /** Iris' shader state when the world was set up, restored at the end. */
    private static boolean irisWasEnabled;
    /**
     * Frame-time measurement: deltas between frame starts are collected until
     * the target count is reached, then reported.
     */
    private static long perfLast;
    private static int perfFrames;
    /**
     * Nonzero while a frame-time measurement runs. onFrameEnd pauses step playback while it is
     * set, and finishPerf clears it.
     */
    private static int perfTarget;
    private static String perfName;
    private static final List<Long> perfSamples = new ArrayList<>();

    /**
     * Runs before each frame is rendered, so a flick's yaw change and a frame-time sample both
     * land on the frame that follows.
     */
    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        if (!ON || !started) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (flickFrames > 0) {
            flickFrames--;
            // Setting yRotO to the new yaw as well stops interpolation between the old and new
            // angle, so each frame shows the full turn; 60 frames at 6 degrees turn 360 degrees.
            mc.player.setYRot(mc.player.getYRot() + yawPerFrame);
            mc.player.yRotO = mc.player.getYRot();
        }
        if (perfTarget > 0) {
            long now = System.nanoTime();
            // The first frame after perf() only records a timestamp, so a target of 2000 needs
            // 2001 frame starts.
            if (perfLast != 0L) {
                perfSamples.add(now - perfLast);
            }
            perfLast = now;
            if (perfSamples.size() >= perfTarget) {
                finishPerf();
            }
        }
    }

    /**
     * Runs at most one step per frame, after the frame is rendered, so screenshots taken by a step
     * read the frame just drawn.
     */
    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post event) {
        if (!ON || !started) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // A running measurement holds playback so no step changes the scene while samples are
        // taken.
        if (mc.player == null || mc.level == null || perfTarget > 0) {
            return;
        }
        if (System.currentTimeMillis() < readyAt) {
            return;
        }
        Step step = steps.poll();
        if (step == null) {
            return;
        }
        // A RuntimeException from a step is logged and the script goes on with the next step;
        // Errors are not caught.
        try {
            step.action.run();
        } catch (RuntimeException e) {
            LOGGER.error("[glass autotest] step failed", e);
        }
        // Schedule the next step after its own wait.
        Step next = steps.peek();
        readyAt = System.currentTimeMillis() + (next == null ? 0 : next.waitMillis);
    }

    /**
     * Appends to the tail, so steps run in the order they are built.
     */
    private static void then(int waitMillis, Runnable action) {
        steps.add(new Step(waitMillis, action));
    }

    /**
     * Selects the shoot script; buildScript checks side, pull, kick, survey and shoot in that
     * order, and the first one set wins.
     */
    private static final boolean SHOOT =
        Boolean.getBoolean("taczso.glassAutotestShoot");

    /**
     * Selects the kick script, and together with survey makes give() move the player back to the
     * home position.
     */
    private static final boolean KICK = Boolean.getBoolean("taczso.glassAutotestKick");

    /**
     * For three optics, each in two passes (glass on, then off): the player aims and waits until
     * aimed, one frame is captured at rest, one shot is fired, and the four frames after it are
     * captured as _1 to _4. For example, the ACOG gives files k_scope_acog_ta31_g_0 to _g_4 and
     * _n_0 to _n_4. Glass is switched back on at the end.
     */
    private static void buildKickScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("kick start"));
        for (String optic : new String[]{"m4a1/scope_acog_ta31",
                "ai_awp/scope_standard_8x", "m4a1/scope_elcan_4x"}) {
            String name = optic.substring(optic.indexOf('/') + 1);
            for (int pass = 0; pass < 2; pass++) {
                boolean glass = pass == 0;
                then(200, () -> give(optic));
                then(100, () -> setGlass(glass));
                then(1500, () -> aim(true));
                // Two waits in a row; each one retries up to 30 times and pushes its retries to
                // the front, so the 1500 ms step only begins after the first has settled.
                then(300, () -> waitAimed(30));
                then(1500, () -> waitAimed(30));
                then(700, () -> shot("k_" + name + (glass ? "_g" : "_n") + "_0"));
                then(0, () -> {
                    // Logs the result of shoot() so the capture can be matched to whether the gun
                    // really fired.
                    log("fire " + IClientPlayerGunOperator.fromLocalPlayer(
                        Minecraft.getInstance().player).shoot());
                });
                // Capture the frames right after the shot.
                for (int f = 1; f <= 4; f++) {
                    // Effectively final copy of the loop counter for the lambda.
                    int frame = f;
                    // With a wait of 0, readyAt equals the current time, so each of these runs on
                    // the following frame end: one capture per frame.
                    then(0, () ->
                        shot("k_" + name + (glass ? "_g" : "_n") + "_" + frame));
                }
                then(800, () -> aim(false));
            }
        }
        then(100, () -> setGlass(true));
        then(1000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Shoots each of six optics by day (time 6000) and by night (time 18000). Shaders are turned
     * on or off according to SHADERS, and the reticle and zoom captures come first. Midday and the
     * Iris state recorded by setupWorld are restored before the game stops.
     */
    private static void buildShootScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(SHADERS));
        then(SHADERS ? 15000 : 4000, () -> log("shaders " + SHADERS));
        String[] optics = {"m4a1/scope_acog_ta31", "ai_awp/scope_standard_8x",
            "ai_awp/scope_lpvo_1_6", "m4a1/sight_exp3", "m4a1/sight_t2",
            "m4a1/sight_552"};
        // Day pass, then night pass.
        for (int pass = 0; pass < 2; pass++) {
            boolean night = pass == 1;
            then(100, () -> setTime(night ? 18000L : 6000L));
            for (String optic : optics) {
                // For example, the night pass of "m4a1/scope_acog_ta31" yields
                // "night_scope_acog_ta31".
                String name = (night ? "night_" : "")
                    + optic.substring(optic.indexOf('/') + 1);
                then(200, () -> give(optic));
                then(2500, () -> aim(true));
                then(2500, () -> log("SHOOT BEGIN " + optic));
                then(0, () -> reticlePair("rest_" + name));
                // Three shots by day, one by night; only the first shot's frames
                // 1, 2 and 4 are captured.
                for (int n = 0; n < (night ? 1 : 3); n++) {
                    // Effectively final copy of the loop counter for the lambda.
                    int shotIndex = n;
                    then(600, () -> log("fire " + IClientPlayerGunOperator
                        .fromLocalPlayer(Minecraft.getInstance().player).shoot()));
                    // Six zero-wait steps per shot, so the six frames after firing always pass,
                    // though only frames 1, 2 and 4 of the first shot are saved. The rest are
                    // empty steps that keep the spacing before the next shot's 600 ms wait.
                    for (int f = 1; f <= 6; f++) {
                        int frame = f;
                        then(0, () -> {
                            if (shotIndex == 0
                                    && (frame == 1 || frame == 2 || frame == 4)) {
                                shot("fire_" + name + "_" + frame);
                            }
                        });
                    }
                }
                then(800, () -> log("SHOOT END " + optic));
                then(100, () -> aim(false));
            }
        }
        // Back to midday before restoring Iris and stopping.
        then(100, () -> setTime(6000L));
        then(1000, () -> setIris(irisWasEnabled));
        then(3000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Captures the aimed view with the reticle on and off, then with gun pullback
     * and world blur changed. The follow-up steps are pushed to the front of the
     * queue in reverse order.
     */
    private static void reticlePair(String name) {
        // Trace: "_ron" is taken with the reticle on and then the reticle is switched off. On the
        // next frame "_roff" is taken, after which the reticle is turned on and pullback and blur
        // are set to 0. 1500 ms later "_z1" is taken and pullback is set to 0.35, and 1500 ms
        // after that "_z2" is taken and blur is set to 0.75. Those last two values stay set until
        // the next call's _roff step zeroes them.
        shot(name + "_ron");
        TaczSoConfig.CLIENT.reticleEnabled.set(false);
        steps.addFirst(new Step(1500, () -> {
            shot(name + "_z2");
            log(name + " eyepiece=" + InlineScopePass.eyepieceDistance());
            TaczSoConfig.CLIENT.worldBlur.set(0.75);
        }));
        steps.addFirst(new Step(1500, () -> {
            shot(name + "_z1");
            log(name + " eyepiece=" + InlineScopePass.eyepieceDistance());
            TaczSoConfig.CLIENT.gunPullback.set(0.35);
        }));
        steps.addFirst(new Step(1, () -> {
            shot(name + "_roff");
            TaczSoConfig.CLIENT.reticleEnabled.set(true);
            TaczSoConfig.CLIENT.gunPullback.set(0.0);
            TaczSoConfig.CLIENT.worldBlur.set(0.0);
        }));
    }

    /** Sets the overworld time on the server thread. */
    private static void setTime(long time) {
        // Assumes an integrated server. execute() queues the change onto the server thread, so it
        // takes effect after this step returns.
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> server.overworld().setDayTime(time));
    }

    /**
     * Selects the survey script, and together with kick makes give() move the player back to the
     * home position.
     */
    private static final boolean SURVEY =
        Boolean.getBoolean("taczso.glassAutotestSurvey");

    /**
     * Per optic: aim, log the inline renderer's state as one SURVEY line, capture
     * a screenshot. Ends with one scope held aimed for a long time.
     */
    private static void buildSurveyScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("survey start"));
        String[] optics = {
            "m4a1/scope_acog_ta31", "m4a1/scope_elcan_4x", "m4a1/scope_hamr",
            "m4a1/scope_retro_2x", "m4a1/scope_qmk152", "m4a1/scope_mk5hd",
            "m4a1/scope_vudu", "m4a1/scope_lpvo_1_6", "m4a1/scope_standard_8x",
            "ai_awp/scope_standard_8x", "ai_awp/scope_mk5hd", "ai_awp/scope_lpvo_1_6",
            "scar_h/scope_acog_ta31", "ak47/scope_acog_ta31",
            "hk416d/scope_elcan_4x", "mk14/scope_vudu", "kar98/scope_98k",
            "springfield1873/scope_1873_6x",
            "m700/scope_scout", "aug/scope_aug_default", "m95/scope_standard_8x",
            "m4a1/sight_exp3", "m4a1/sight_t2"
        };
        for (String optic : optics) {
            // Keeping the gun in the name, e.g. "m4a1_scope_acog_ta31", keeps captures of the same
            // scope on different guns apart.
            String name = optic.replace('/', '_');
            then(200, () -> give(optic));
            then(1500, () -> aim(true));
            then(300, () -> waitAimed(30));
            // Logged 1500 ms after the aim has settled, then the screenshot is taken on the next
            // frame with the same state.
            then(1500, () -> metrics(name));
            then(0, () -> shot("s_" + name));
            then(100, () -> aim(false));
        }
        then(200, () -> give("m4a1/scope_acog_ta31"));
        then(1500, () -> aim(true));
        then(300, () -> waitAimed(30));
        // The last scope stays aimed for 25 s before the game stops.
        then(25000, () -> log("profile hold done"));
        then(1000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    // Re-issues the aim and retries until fully aimed or out of tries.
    private static void waitAimed(int tries) {
        // Called again through the queue every 300 ms until progress reaches 0.999 or tries runs
        // out, whichever comes first; the final progress is logged either way. With 30 tries that
        // is at most about 9 s.
        Minecraft mc = Minecraft.getInstance();
        // Holds the aim key down on every check so the aim does not drop between retries.
        AimKey.AIM_KEY.setDown(true);
        float progress = IClientPlayerGunOperator
            .fromLocalPlayer(mc.player).getClientAimingProgress(1f);
        if (progress >= 0.999f || tries <= 0) {
            log("aimed " + progress);
            return;
        }
        aim(true);
        // Pushed to the front so the retries run before any later step in the script.
        steps.addFirst(new Step(300, () -> waitAimed(tries - 1)));
    }

    /**
     * Builds one log line from static fields of InlineScopePass read by reflection, plus the
     * eyepiece size and current zoom. If a lookup fails, its exception text is appended and the
     * remaining fields are skipped, but the opening and zoom parts are still added.
     */
    private static void metrics(String name) {
        StringBuilder sb = new StringBuilder("SURVEY " + name);
        try {
            Class<?> c = com.brarira.taczso.inline.InlineScopePass.class;
            for (String fieldName : new String[]{"lensR", "lensOuterR", "eyepieceDistance",
                    "eyepieceSize", "appliedPullback"}) {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                sb.append(' ').append(fieldName).append('=').append(field.get(null));
            }
        } catch (ReflectiveOperationException e) {
            sb.append(" (").append(e).append(')');
        }
        sb.append(" opening=").append(
            com.brarira.taczso.inline.InlineScopePass.eyepieceSize());
        sb.append(" zoom=").append(
            com.brarira.taczso.PipScopeRenderer.getCurrentZoom());
        log(sb.toString());
    }

    /**
     * Selects the pull script.
     */
    private static final boolean PULL =
        Boolean.getBoolean("taczso.glassAutotestPull");
    /**
     * Selects the side script, which takes precedence over every other script.
     */
    private static final boolean SIDE =
        Boolean.getBoolean("taczso.glassAutotestSide");

    /**
     * Recorded in setupWorld and used by give() for survey and kick runs to put the player back at
     * the same spot and yaw.
     */
    private static double homeX, homeY, homeZ;
    private static float homeYaw;

    /**
     * Holds the mk14 VUDU scope at zoom numbers 0 and 1 and logs metrics for each. It captures the
     * view with and without glass. World blur and sight blur are set directly, not through set(),
     * so restore() does not undo them.
     */
    private static void buildSideScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> {
            log("side start");
            TaczSoConfig.CLIENT.worldBlur.set(0.75);
            TaczSoConfig.CLIENT.worldBlurSights.set(0.0);
        });
        then(200, () -> give("mk14/scope_vudu"));
        for (int zoom : new int[]{0, 1}) {
            then(300, () -> setZoom(zoom));
            then(1500, () -> aim(true));
            then(300, () -> waitAimed(30));
            then(2000, () -> metrics("side_z" + zoom));
            then(0, () -> shot("side_z" + zoom));
            // Same aim with the glass off.
            then(100, () -> setGlass(false));
            then(800, () -> shot("side_z" + zoom + "_noglass"));
            then(100, () -> setGlass(true));
            then(300, () -> aim(false));
        }
        then(1000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Runs on the server thread and changes the first player's held gun. It returns quietly if the
     * main hand is not a gun or the scope slot holds no attachment item. The updated scope stack
     * is then installed on the gun again.
     */
    private static void setZoom(int zoom) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            ItemStack gun = server.getPlayerList().getPlayers().get(0)
                .getMainHandItem();
            if (!(gun.getItem() instanceof IGun iGun)) {
                return;
            }
            ItemStack scope = iGun.getAttachment(server.registryAccess(), gun,
                AttachmentType.SCOPE);
            if (!(scope.getItem() instanceof IAttachment att)) {
                return;
            }
            att.setZoomNumber(scope, zoom);
            iGun.installAttachment(server.registryAccess(), gun, scope);
        });
    }

    /**
     * For each of three optics, captures with pullback 0.9, then without scope shadow, then also
     * without edge darkening, then without glass. The name includes the double as printed, e.g.
     * "pull_mk14_scope_vudu_p0.9".
     */
    private static void buildPullScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("pull start"));
        for (String optic : new String[]{"mk14/scope_vudu", "m4a1/scope_vudu",
            "ai_awp/scope_standard_8x"}) {
            String name = optic.replace('/', '_');
            then(200, () -> give(optic));
            for (double pull : new double[]{0.9}) {
                then(100, () -> TaczSoConfig.CLIENT.gunPullback.set(pull));
                then(1500, () -> aim(true));
                then(300, () -> waitAimed(30));
                then(2000, () -> metrics(name + "_p" + pull));
                then(0, () -> shot("pull_" + name + "_p" + pull));
            }
            // Captures without the scope shadow, without edge darkening, and without
            // glass; the original values are restored afterwards.
            double shadow = TaczSoConfig.CLIENT.glassScopeShadow.get();
            // Both values are read when the script is built at the title screen, not when the
            // steps run, and the restore step below writes these build-time values back.
            double edge = TaczSoConfig.CLIENT.glassEdgeDarkening.get();
            then(100, () -> TaczSoConfig.CLIENT.glassScopeShadow.set(0.0));
            then(800, () -> shot("pull_" + name + "_noshadow"));
            then(100, () -> TaczSoConfig.CLIENT.glassEdgeDarkening.set(0.0));
            then(800, () -> shot("pull_" + name + "_noshadow_noedge"));
            then(100, () -> setGlass(false));
            then(800, () -> shot("pull_" + name + "_noglass"));
            then(100, () -> {
                setGlass(true);
                TaczSoConfig.CLIENT.glassScopeShadow.set(shadow);
                TaczSoConfig.CLIENT.glassEdgeDarkening.set(edge);
            });
            then(100, () -> aim(false));
        }
        then(1000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Picks one script by the flags in the order side, pull, kick, survey, shoot; with none set,
     * it builds the default sequence below.
     */
    private static void buildScript() {
        if (SIDE) {
            buildSideScript();
            return;
        }
        if (PULL) {
            buildPullScript();
            return;
        }
        if (KICK) {
            buildKickScript();
            return;
        }
        if (SURVEY) {
            buildSurveyScript();
            return;
        }
        if (SHOOT) {
            buildShootScript();
            return;
        }
        then(8000, GlassAutoTest::setupWorld);
        if (SHADERS) {
            then(200, () -> setIris(true));
            // The IRIS check comes first, so IrisApi is not touched when Iris is absent.
            then(15000, () ->
                log("shaders on: " + (IRIS && IrisApi.getInstance().isShaderPackInUse())));
        } else {
            then(200, () -> setIris(false));
            then(5000, () -> log("shaders off, iris loaded: " + IRIS));
        }
        for (String optic : SCOPES) {
            // The part after the slash, e.g. "scope_acog_ta31", names the captures; the gun is not
            // part of the name.
            String name = optic.substring(optic.indexOf('/') + 1);
            then(200, () -> give(optic));
            then(2500, () -> aim(true));
            then(2500, () -> log(optic + " zoom=" + PipScopeRenderer.getCurrentZoom()));
            then(0, () -> pair(name));
            // Magenta tint with all other glass effects off, to show where glass is drawn.
            then(100, () -> magenta(true));
            then(150, () -> shot("leak_" + name));
            // restore() puts back every value magenta(true) changed through set().
            then(0, () -> magenta(false));
            then(100, () -> aim(false));
            // Captured 1200 ms after lowering the gun, from the hip.
            then(1200, () -> shot("hip_" + name));
        }
        // Captures during the aim transition.
        then(200, () -> give("ai_awp/scope_standard_8x"));
        then(2500, () -> aim(true));
        then(2000, () -> aim(false));
        then(1500, () -> aim(true));
        // Four captures spaced about 60 ms apart, or more when frames are slower, while the aim is
        // still moving.
        then(60, () -> shot("transition_a"));
        then(60, () -> shot("transition_b"));
        then(60, () -> shot("transition_c"));
        then(60, () -> shot("transition_d"));
        then(1500, () -> shot("transition_done"));
        then(100, () -> magenta(true));
        then(100, () -> aim(false));
        then(1500, () -> aim(true));
        then(50, () -> shot("leak_transition_a"));
        then(70, () -> shot("leak_transition_b"));
        // 6 degrees on each of 60 frames is a full 360-degree turn, ending at the starting yaw;
        // the capture 30 ms later lands mid-turn.
        then(1500, () -> flick(6f, 60));
        then(30, () -> shot("leak_flick"));
        then(1500, () -> magenta(false));
        // Captures during a fast view turn, with glass on and off.
        then(100, () -> flick(6f, 60));
        then(30, () -> shot("flick_on"));
        then(1500, () -> setGlass(false));
        // Turning the opposite way returns the same views in reverse with glass off.
        then(100, () -> flick(-6f, 60));
        then(30, () -> shot("flick_off"));
        then(1500, () -> setGlass(true));
        // All effect strengths maxed.
        then(100, () -> setAll(true));
        then(300, () -> shot("max_scope"));
        then(100, () -> give("m4a1/sight_exp3"));
        then(2500, () -> aim(true));
        then(2000, () -> shot("max_sight"));
        then(100, () -> setAll(false));
        // Window resize and back.
        then(100, () -> resize(1280, 720));
        then(1500, () -> pair("resized"));
        then(100, () -> resize(1920, 1080));
        then(1500, () -> log("window back"));
        // Resource reload, then re-aim and capture again.
        then(100, () -> Minecraft.getInstance().reloadResourcePacks());
        then(12000, () -> aim(true));
        then(2000, () -> pair("after_reload"));
        // Frame-time measurements, alternating glass on and off, three times each.
        for (String optic : new String[]{"ai_awp/scope_standard_8x",
            "m4a1/sight_exp3"}) {
            then(200, () -> give(optic));
            then(2500, () -> aim(true));
            then(2000, () -> log("perf warmup done " + optic));
            for (int i = 0; i < 3; i++) {
                then(100, () -> setGlass(true));
                then(1000, () -> perf("glass_on " + optic, 2000));
                then(100, () -> setGlass(false));
                then(1000, () -> perf("glass_off " + optic, 2000));
            }
        }
        then(100, () -> setGlass(true));
        then(100, () -> aim(false));
        // Puts back the Iris state recorded by setupWorld.
        then(1000, () -> setIris(irisWasEnabled));
        then(3000, () -> {
            log("Done");
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Checked once at class init; every IrisApi call in the class is guarded by it.
     */
    private static final boolean IRIS =
        ModList.get().isLoaded("iris");

    /**
     * Does nothing when Iris is not loaded.
     */
    private static void setIris(boolean enabled) {
        if (!IRIS) {
            return;
        }
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(enabled);
    }

    // Turns the view by degPerFrame on each of the next frames.
    private static void flick(float degPerFrame, int frames) {
        yawPerFrame = degPerFrame;
        flickFrames = frames;
    }

    /**
     * Sets the window size through GLFW using the window's native handle.
     */
    private static void resize(int w, int h) {
        GLFW.glfwSetWindowSize(Minecraft.getInstance().getWindow().getWindow(), w, h);
    }

    /**
     * Takes "_on" with the current glass state, turns glass off, and takes "_off" on the next
     * frame before turning glass back on.
     */
    private static void pair(String name) {
        shot(name + "_on");
        setGlass(false);
        // The glass-off capture runs as the next step, after a rendered frame.
        steps.addFirst(new Step(1, () -> {
            shot(name + "_off");
            setGlass(true);
        }));
    }

    private static void setupWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.cloudStatus().set(CloudStatus.OFF);
        // Recorded before any script step changes the shader state, so the final step can put it
        // back.
        irisWasEnabled = IRIS && IrisApi.getInstance().getConfig().areShadersEnabled();
        // Fixed midday, no daylight cycle, clear weather - repeatable captures.
        MinecraftServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            server.overworld().setDayTime(6000);
            server.getGameRules()
                .getRule(GameRules.RULE_DAYLIGHT).set(false, server);
            server.getGameRules()
                .getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
            // 6000 ticks of clear weather with rain and thunder off; with the weather cycle
            // stopped, it stays clear.
            server.overworld().setWeatherParameters(6000, 0, false, false);
        });
        // Positive X rotation tilts the view 24 degrees downward; give() uses the same pitch when
        // it moves the player home.
        mc.player.setXRot(24f);
        // Position the survey and kick scripts return the player to.
        homeX = mc.player.getX();
        homeY = mc.player.getY();
        homeZ = mc.player.getZ();
        homeYaw = mc.player.getYRot();
        // Fixed resolution so captures are comparable.
        resize(1920, 1080);
        log("window " + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight());
    }

    /**
     * Splits at the first '/', so "m4a1/scope_acog_ta31" gives gun "m4a1" and scope
     * "scope_acog_ta31", both in the tacz namespace. A string without '/' makes indexOf return -1
     * and substring throw, which onFrameEnd logs as a failed step.
     */
    private static void give(String gunAndScope) {
        String gunId =
            gunAndScope.substring(0, gunAndScope.indexOf('/'));
        String scope =
            gunAndScope.substring(gunAndScope.indexOf('/') + 1);
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // The stack is built on the render thread with 30 rounds and one in the barrel, and only
        // handed to the server task below.
        ItemStack gun = GunItemBuilder.create()
            .setId(ResourceLocation.fromNamespaceAndPath("tacz", gunId))
            .putAttachment(AttachmentType.SCOPE,
                ResourceLocation.fromNamespaceAndPath("tacz", scope))
            .setAmmoCount(30)
            .setAmmoInBarrel(true)
            .forceBuild(server.registryAccess());
        // Player and inventory changes run on the server thread.
        server.execute(() -> {
            // Takes the first player in the list, which in this single-player world is the local
            // player.
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Keep the player at the recorded home position.
            if (SURVEY || KICK) {
                player.setDeltaMovement(0, 0, 0);
                // Zeroes motion first so the player does not drift from the recorded spot after
                // the teleport.
                player.connection.teleport(homeX, homeY, homeZ, homeYaw, 24f);
            }
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, gun);
            // The packet and broadcastChanges tell the client about slot 0 and the new item so its
            // held stack matches the server.
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
            player.inventoryMenu.broadcastChanges();
        });
        // Selected on the client at once as well; the log below reads client state at this moment,
        // which can come before the server task has run.
        mc.player.getInventory().selected = 0;
        log("give " + scope + ": " + gun + " " + gun.getComponentsPatch()
            + " mode=" + mc.gameMode.getPlayerMode()
            + " held=" + mc.player.getMainHandItem());
    }

    private static void aim(boolean aim) {
        // Sets the aim key state and drives the local gun operator directly.
        AimKey.AIM_KEY.setDown(aim);
        IClientPlayerGunOperator.fromLocalPlayer(Minecraft.getInstance().player)
            .aim(aim);
    }

    private static void setGlass(boolean on) {
        // Changed directly, not through set(), so restore() leaves it as is.
        TaczSoConfig.CLIENT.glassEnabled.set(on);
    }

    /**
     * Original values of config entries overridden through set(), recorded the
     * first time each is touched and put back by restore().
     */
    private static final Map<ModConfigSpec.ConfigValue<?>, Object>
        ORIGINALS = new HashMap<>();

    /**
     * putIfAbsent keeps the first value seen, so set(x, 4.0) followed by set(x, 0.0) still
     * restores the value from before the first call.
     */
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        ORIGINALS.putIfAbsent(value, value.get());
        value.set(to);
    }

    private static void restore() {
        // Writes every recorded original back and then clears the map, so the next set() records
        // fresh originals.
        ORIGINALS.forEach((value, original) -> ((ModConfigSpec.ConfigValue<Object>) value).set(original));
        ORIGINALS.clear();
    }

    /**
     * Every change made through set() is undone by restore(), which the false branch calls.
     */
    private static void setAll(boolean max) {
        // Maxes every glass and reticle effect, or restores the originals.
        TaczSoConfig.Client c = TaczSoConfig.CLIENT;
        if (!max) {
            restore();
            return;
        }
        set(c.glassTintStrength, 4.0);
        set(c.glassEdgeDarkening, 4.0);
        set(c.glassReflectionStrength, 4.0);
        set(c.glassDistortionStrength, 4.0);
        set(c.glassChromaticAberration, 4.0);
        set(c.glassImperfectionStrength, 4.0);
        set(c.reticleGhost, 4.0);
        set(c.reticleGlow, 4.0);
        set(c.reticleBlur, 4.0);
        set(c.reticleParallax, 4.0);
        set(c.reticleDistortion, 4.0);
        set(c.reticleChromaticAberration, 4.0);
        set(c.glassScopeShadow, 1.0);
    }

    /**
     * Every change made through set() is undone by restore(), which the false branch calls.
     */
    private static void magenta(boolean on) {
        // Full-strength magenta tint with the other effects, reticle and shadow
        // off, or restores the originals.
        TaczSoConfig.Client c = TaczSoConfig.CLIENT;
        if (!on) {
            restore();
            return;
        }
        set(c.glassTintColor, "#FF00FF");
        set(c.glassSightTintColor, "#FF00FF");
        set(c.glassTintStrength, 1.0);
        set(c.glassEdgeDarkening, 0.0);
        set(c.glassReflectionStrength, 0.0);
        set(c.glassDistortionStrength, 0.0);
        set(c.glassChromaticAberration, 0.0);
        set(c.glassImperfectionStrength, 0.0);
        set(c.reticleEnabled, false);
        set(c.glassScopeShadow, 0.0);
    }

    private static void shot(String name) {
        Minecraft mc = Minecraft.getInstance();
        File dir = new File(mc.gameDirectory, "screenshots/glass2");
        // If the folder cannot be made, the write below fails and is logged as a failed
        // screenshot.
        dir.mkdirs();
        String file = TAG + "_" + name + ".png";
        // Runs from a frame-end step, so it reads the frame just rendered; the image is closed in
        // finally to free its native memory.
        NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget());
        try {
            image.writeToFile(new File(dir, file));
        } catch (Exception e) {
            LOGGER.error("[glass autotest] screenshot failed", e);
        } finally {
            image.close();
        }
        log(file + " zoom=" + PipScopeRenderer.getCurrentZoom()
            + " glass=" + TaczSoConfig.CLIENT.glassEnabled.get());
    }

    /**
     * Starts a measurement: onFrameStart fills the samples and onFrameEnd holds steps until the
     * target is reached.
     */
    private static void perf(String name, int frames) {
        perfName = name;
        perfTarget = frames;
        perfLast = 0L;
        perfSamples.clear();
    }

    /**
     * Average ms is the nanosecond total divided by 1e6 and by the count; fps is 1000 divided by
     * that, e.g. 8.0 ms gives 125 fps. The p99 index for 2000 samples is (int)(1980.0) = 1980, the
     * 1981st smallest.
     */
    private static void finishPerf() {
        long total = 0;
        for (long s : perfSamples) {
            total += s;
        }
        List<Long> sorted = new ArrayList<>(perfSamples);
        sorted.sort(null);
        double avg = total / 1e6 / perfSamples.size();
        double p99 = sorted.get((int) (sorted.size() * 0.99)) / 1e6;
        log(String.format("perf %s: %d frames, avg %.3f ms (%.1f fps), p99 %.3f ms",
            perfName, perfSamples.size(), avg, 1000.0 / avg, p99));
        // Clearing the target resumes playback, and readyAt is recomputed from now so the next
        // step waits its full time after the measurement ends.
        perfTarget = 0;
        Step next = steps.peek();
        readyAt = System.currentTimeMillis() + (next == null ? 0 : next.waitMillis);
    }

    private static void log(String message) {
        // Every message carries the same prefix, so a run's lines can be filtered from the log.
        LOGGER.info("[glass autotest] {}", message);
    }
}

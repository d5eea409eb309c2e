package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.taczso.config.PipSettings;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.network.ServerPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Starts the stand-in game with the mod in a JVM of its own, as stubs/run-client does (mixins apply once
 * per JVM), and hands back its log and output folder. At exit the game prints the client's effective settings.
 */
public record GameRun(int exitCode, String log, Path out) {

    public static GameRun start(Path out, String... args) throws Exception {
        return start(out, null, null, args);
    }

    /** As start; once the console shows the text {@code when}, runs {@code then} on the out folder while the game goes on. */
    public static GameRun start(Path out, String when, Consumer<Path> then, String... args) throws Exception {
        return start(out, List.of(), when, then, args);
    }

    /** As start, with options for the game's JVM (e.g. -Dname=value). */
    public static GameRun start(Path out, List<String> jvm, String when, Consumer<Path> then, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvm);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), GameRun.class.getName(), "--out", out.toString()));
        command.addAll(List.of(args));
        File log = out.resolve("console.txt").toFile();
        Files.createDirectories(out);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        while (when != null && process.isAlive() && !Files.readString(log.toPath()).contains(when)) {
            Thread.sleep(20);
        }
        if (when != null) {
            then.accept(out);
        }
        assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the game did not stop in time");
        return new GameRun(process.exitValue(), Files.readString(log.toPath()), out);
    }

    /**
     * The game's JVM: the start command; the mod's effective settings are printed at logout (before the mod's own
     * listener clears them) and at exit, read in the game's class loader once the start has made it.
     */
    public static void main(String[] args) throws Throwable {
        Thread game = Thread.currentThread();
        ClassLoader app = game.getContextClassLoader();
        Thread watch = new Thread(() -> {
            while (game.getContextClassLoader() == app) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1));
            }
            inGame(game, "watchLogout", "logout");
        });
        watch.setDaemon(true);
        watch.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> inGame(game, "report", "exit")));
        Launcher.main(args);
    }

    private static void inGame(Thread game, String method, String when) {
        try {
            Class.forName(GameRun.class.getName(), true, game.getContextClassLoader()).getMethod(method, String.class).invoke(null, when);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    public static void watchLogout(String when) {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> report(when));
    }

    public static void report(String when) {
        System.out.println("Effective at " + when + ": " + ServerPolicy.current() + " mode=" + TaczSoConfig.CLIENT.mode.get()
                + " gunPullback=" + PipSettings.gunPullback() + " tintColor=" + PipSettings.glass(TaczSoConfig.CLIENT.glassTintColor)
                + " worldBlur=" + PipSettings.worldBlur(TaczSoConfig.CLIENT.worldBlur));
    }
}

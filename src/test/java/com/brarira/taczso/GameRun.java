package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in game with the mod in a JVM of its own, as stubs/run-client does (mixins apply once
 * per JVM), and hands back its log and output folder.
 */
public record GameRun(int exitCode, String log, Path out) {

    public static GameRun start(Path out, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.neoforged.fml.startup.Launcher", "--out", out.toString()));
        command.addAll(List.of(args));
        File log = out.resolve("console.txt").toFile();
        Files.createDirectories(out);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the game did not stop in time");
        return new GameRun(process.exitValue(), Files.readString(log.toPath()), out);
    }
}

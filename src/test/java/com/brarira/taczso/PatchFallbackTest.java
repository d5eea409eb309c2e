package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: a vanilla program that no longer compiles once patched is built unpatched, with one warning and a notice. */
class PatchFallbackTest {

    @Test
    void failedPatchFallsBackToTheOriginal(@TempDir Path out) throws Exception {
        String name = "assets/minecraft/shaders/core/rendertype_solid.vsh";
        Path shader = out.resolve("pack").resolve(name);
        Files.createDirectories(shader.getParent());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            // Valid alone, but the patch renames main() to this name too.
            Files.writeString(shader, new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\nvoid taczso_main() {\n}\n");
        }
        GameRun run = Shots.play(out.resolve("game"), "", null, "--resourcepack", out.resolve("pack").toString(),
                "--frames", "5");
        String log = run.log();
        assertEquals(1, log.split("could not compile the INLINE-patched VERTEX shader rendertype_solid", -1).length - 1, log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) [^\n]*The INLINE scope will not work").matcher(log).find(), log);
        assertEquals(Shots.YELLOW, Shots.yellow(Shots.frame(run, 4)), 1.5);
    }
}

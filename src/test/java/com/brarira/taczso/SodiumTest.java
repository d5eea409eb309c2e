package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: Sodium's chunk program draws the terrain into both views, culled to the scope view; its fallbacks. */
class SodiumTest {

    @Test
    void terrainMagnifiesInTheLensWithScopeCulling(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out, "", null, "--mods", "sodium", "--aim-at", "5", "--frames", "26",
                "--screenshot", "4,25");
        assertEquals(Shots.YELLOW, Shots.yellow(Shots.frame(run, 4)), 1.5);
        assertEquals(4 * Shots.YELLOW, Shots.yellow(Shots.frame(run, 25)), 0.15 * 4 * Shots.YELLOW);
        // Draw commands per terrain pass: every section for the normal view, then only the few in the lens again.
        List<Integer> passes = Pattern.compile("Terrain pass: (\\d+) draw commands").matcher(run.log()).results()
                .map(m -> Integer.parseInt(m.group(1))).toList();
        int normal = passes.get(0), aimed = passes.get(passes.size() - 1);
        assertTrue(aimed > normal && aimed - normal < normal / 4, passes.toString());
    }

    /** A chunk shader that fails once patched is built unpatched; with no terrain in the lens, the terrain check warns. */
    @Test
    void failedChunkPatchFallsBackAndTheTerrainCheckWarns(@TempDir Path out) throws Exception {
        String name = "assets/sodium/shaders/blocks/block_layer_opaque.vsh";
        Path shader = out.resolve("pack").resolve(name);
        Files.createDirectories(shader.getParent());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            // Valid alone, but the patch renames main() to this name too.
            Files.writeString(shader, new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\nvoid taczso_main() {\n}\n");
        }
        GameRun run = Shots.play(out.resolve("game"), "", null, "--mods", "sodium", "--resourcepack",
                out.resolve("pack").toString(), "--aim-at", "5", "--frames", "640", "--size", "128x96");
        String log = run.log();
        assertEquals(1, log.split("did not compile with the INLINE scope patches", -1).length - 1, log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) [^\n]*Terrain will not magnify in the INLINE lens").matcher(log).find(), log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) Why: terrain was drawn with a shader that has no scope patch").matcher(log).find(), log);
    }
}

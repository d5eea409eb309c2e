package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the game drawn through the Iris stand-in's built-in shader pack. */
class IrisTest {

    /** INLINE magnifies through the patched pack programs (with Sodium, as Iris runs on NeoForge); the world blur, which needs the pack depth, softens the red box. */
    @Test
    void inlineUnderThePack(@TempDir Path out) throws Exception {
        Files.createDirectories(out.resolve("config"));
        Files.writeString(out.resolve("config/taczso-client.toml"), "[glass]\nenabled = false\n");
        GameRun run = GameRun.start(out, "--mods", "iris,sodium", "--aim-at", "5", "--frames", "30", "--screenshot", "4,29");
        assertEquals(0, run.exitCode(), run.log());
        assertTrue(run.log().contains("Using the shader pack standin"), run.log());
        BufferedImage idle = Shots.frame(run, 4);
        BufferedImage aimed = Shots.frame(run, 29);
        assertEquals(4 * Shots.YELLOW, Shots.yellow(aimed), 0.15 * 4 * Shots.YELLOW);
        assertTrue(softEdge(idle) <= 1 && softEdge(aimed) >= 4, softEdge(idle) + " / " + softEdge(aimed));
    }

    /** REAL: the PiP render leaves the normal frame's history (the pack blends the last frame in) untouched. */
    @Test
    void realKeepsItsOwnHistory(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out, "mode = \"REAL\"", null, "--mods", "iris", "--aim-at", "12", "--frames", "40",
                "--screenshot", "11,39");
        // Frame 11: the blend has settled.
        BufferedImage idle = Shots.frame(run, 11);
        BufferedImage aimed = Shots.frame(run, 39);
        assertEquals(4 * Shots.YELLOW, Shots.yellow(aimed), 0.15 * 4 * Shots.YELLOW);
        for (int shift : new int[] {16, 8, 0}) {
            int a = idle.getRGB(70, 125) >> shift & 0xFF;
            int b = aimed.getRGB(70, 125) >> shift & 0xFF;
            assertEquals(a, b, 6, "the red box outside the lens: " + Integer.toHexString(aimed.getRGB(70, 125)));
        }
    }

    /** A pack that fails to build once patched is rebuilt unpatched, with a warning and a red notice. */
    @Test
    void brokenPatchedPackIsRebuiltUnpatched(@TempDir Path out) throws Exception {
        String name = "assets/iris/shaderpacks/standin/gbuffers_terrain.vsh";
        Path shader = out.resolve("pack").resolve(name);
        Files.createDirectories(shader.getParent());
        try (var in = getClass().getClassLoader().getResourceAsStream(name)) {
            // Valid alone; the patch declares this name too.
            Files.writeString(shader, new String(in.readAllBytes()).replace("out vec3 shadowPos;",
                    "out vec3 shadowPos;\nbool taczso_here;"));
        }
        GameRun run = Shots.play(out.resolve("game"), "", null, "--mods", "iris", "--resourcepack",
                out.resolve("pack").toString(), "--aim-at", "5", "--frames", "25");
        String log = run.log();
        assertEquals(1, log.split("standin failed to build with the INLINE scope patches", -1).length - 1, log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) [^\n]*will not magnify under the shader pack standin")
                .matcher(log).find(), log);
        assertTrue(log.contains("Using the shader pack standin"), log);
        assertEquals(Shots.YELLOW, Shots.yellow(Shots.frame(run, 24)), 1.5);
    }

    /** Pixels left of the red box's left edge, along a row, that are between the ground's red and the box's. */
    private static int softEdge(BufferedImage image) {
        int n = 0;
        for (int x = 30; x < 75; x++) {
            int r = image.getRGB(x, 125) >> 16 & 0xFF;
            n += r > 125 && r < 195 ? 1 : 0;
        }
        return n;
    }
}

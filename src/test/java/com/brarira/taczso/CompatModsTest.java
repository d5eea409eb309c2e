package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16, 17, 20: Distant Horizons', Flywheel's and Accelerated Rendering's own draws show magnified in the INLINE lens. */
class CompatModsTest {
    private static final int CYAN = 0x00C8D2;

    /** Pixels of colour rgb (each channel within 20) from (x, y) in steps of (dx, dy) to the image's edge. */
    private static int count(BufferedImage image, int x, int y, int dx, int dy, int rgb) {
        int n = 0;
        for (; x < image.getWidth() && y < image.getHeight(); x += dx, y += dy) {
            int c = image.getRGB(x, y);
            n += Math.abs((c >> 16 & 255) - (rgb >> 16)) < 20 && Math.abs((c >> 8 & 255) - (rgb >> 8 & 255)) < 20
                    && Math.abs((c & 255) - (rgb & 255)) < 20 ? 1 : 0;
        }
        return n;
    }

    /** On screen at 4x: the size of s blocks seen d blocks away. */
    private static double at4x(double s, double d) {
        return 4 * s / d * Shots.FOCAL;
    }

    /** DH's LOD column 440 blocks out reaches 19.38 above the eye; the vanilla ground ends 400 out, 1.62 below it. */
    private static void assertLodColumnMagnified(BufferedImage aimed) {
        // Less the reticle's 2-pixel bar.
        assertEquals(at4x(19.38, 440) + at4x(1.62, 400) - 2, count(aimed, 174, 0, 0, 1, 0x6E5032), 1.5);
    }

    @Test
    void eachModsGeometryIsMagnifiedInTheLens(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out, "", null, "--mods", "distanthorizons,flywheel,acceleratedrendering",
                "--aim-at", "5", "--frames", "26");
        BufferedImage aimed = Shots.frame(run, 25);
        assertLodColumnMagnified(aimed);
        // DH's generic cloud box, Flywheel's crate and Accelerated Rendering's two boxes.
        assertEquals(at4x(6, 300), count(aimed, 0, 92, 1, 0, 0xF0F0F0), 1.5);
        assertEquals(at4x(1.2, 60), count(aimed, 0, 128, 1, 0, CYAN), 1.5);
        assertEquals(at4x(1.2, 50), count(aimed, 0, 101, 1, 0, 0xFF8C00), 2.5);
    }

    @Test
    void aFlywheelShaderThatFailsPatchedIsBuiltFromTheOriginal(@TempDir Path out) throws Exception {
        String name = "assets/flywheel/internal/instancing/draw.vert";
        Path shader = out.resolve("pack").resolve(name);
        Files.createDirectories(shader.getParent());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            // Valid alone, but the patch renames main() to this name too.
            Files.writeString(shader, new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\nvoid taczso_main() {\n}\n");
        }
        GameRun run = Shots.play(out.resolve("game"), "", null, "--mods", "flywheel", "--resourcepack",
                out.resolve("pack").toString(), "--aim-at", "5", "--frames", "26", "--screenshot", "4,25");
        String log = run.log();
        assertEquals(2, log.split("could not compile the INLINE-patched Flywheel shader").length, log);
        assertTrue(log.contains("(RED) [TaCZ: Scope Overhaul] Flywheel will not show in the INLINE lens"), log);
        // The crate is drawn unpatched: at its size before aiming, and not in the lens.
        assertEquals(1.2 / 60 * Shots.FOCAL, count(Shots.frame(run, 4), 0, 122, 1, 0, CYAN), 1.5);
        assertEquals(0, count(Shots.frame(run, 25), 0, 128, 1, 0, CYAN));
    }

    /** With a shader pack, the pack's DH programs (Iris's) draw the LODs into both views. */
    @Test
    void distantHorizonsUnderAShaderPack(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out, "", null, "--mods", "distanthorizons,iris", "--aim-at", "5", "--frames", "26");
        assertTrue(run.log().contains("Using the shader pack"), run.log());
        assertLodColumnMagnified(Shots.frame(run, 25));
    }
}

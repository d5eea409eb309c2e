package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 and 6: REAL renders the level again into the lens, FAKE crops the frame; below realMinMagnification both REAL and INLINE crop. */
class ModesTest {
    private static final double ZOOMED = 4 * Shots.YELLOW;

    @Test
    void realRendersTheLensAtItsScaleAndKeepsItWhileStill(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out.resolve("still"), "mode = \"REAL\"\nrealRefreshEveryFrame = false", null,
                "--aim-at", "5", "--frames", "28", "--yaw-flick", "25", "--screenshot", "4,22,24,25,27");
        assertEquals(Shots.YELLOW, Shots.yellow(Shots.frame(run, 4)), 1.5);
        BufferedImage aimed = Shots.frame(run, 24);
        assertEquals(ZOOMED, Shots.yellow(aimed), 0.15 * ZOOMED);
        // At full scale the edges are hard, unlike the crop's.
        assertEquals(0, soft(aimed));
        assertArrayEquals(row(Shots.frame(run, 22)), row(aimed));
        // The flick turns the blue box into the lens at once; the image kept while still is not shown.
        BufferedImage flick = Shots.frame(run, 25);
        assertEquals(0x2846DC, flick.getRGB(Shots.CX, Shots.ROW) & 0xFFFFFF);
        assertArrayEquals(row(flick), row(Shots.frame(run, 27)));

        GameRun quarter = Shots.play(out.resolve("quarter"), "mode = \"REAL\"\nrealResolutionScale = 0.25", null,
                "--aim-at", "5", "--frames", "20");
        assertTrue(soft(Shots.frame(quarter, 19)) >= 6);
    }

    @Test
    void fakeCropsTheFrameAndLowZoomsCropInRealAndInline(@TempDir Path out) throws Exception {
        GameRun fake = Shots.play(out.resolve("fake"), "mode = \"FAKE\"", null,
                "--aim-at", "5", "--frames", "20", "--screenshot", "4,19");
        BufferedImage crop = Shots.frame(fake, 19);
        assertEquals(ZOOMED, Shots.yellow(crop), 0.15 * ZOOMED);
        assertTrue(soft(crop) >= 6);
        // Below realMinMagnification REAL shows the crop, here nearest: each pixel of the frame a 4 x 4 square.
        BufferedImage real = Shots.frame(Shots.play(out.resolve("real"), "mode = \"REAL\"\nrealMinMagnification = 5.0\n"
                + "fakeSmoothSampling = false", null, "--aim-at", "5", "--frames", "20"), 19);
        assertEquals(4 * Shots.yellow(Shots.frame(fake, 4)), Shots.yellow(real));
        assertEquals(0, soft(real));
        BufferedImage inline = Shots.frame(Shots.play(out.resolve("inline"), "realMinMagnification = 5.0", null,
                "--aim-at", "5", "--frames", "20"), 19);
        assertArrayEquals(row(crop), row(inline));
    }

    /** ROW inside the lens, 20 pixels either side of the centre. */
    private static int[] row(BufferedImage image) {
        return image.getRGB(Shots.CX - 20, Shots.ROW, 41, 1, null, 0, 41);
    }

    /** Pixels of that row unlike both neighbours: blends between two colours. */
    private static int soft(BufferedImage image) {
        int[] row = row(image);
        int n = 0;
        for (int i = 1; i < row.length - 1; i++) {
            n += row[i] != row[i - 1] && row[i] != row[i + 1] ? 1 : 0;
        }
        return n;
    }
}

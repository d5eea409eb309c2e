package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 7: OFF zooms the whole screen as TaCZ does; maxMagnification holds the zoom with or without the lens.
 * Job 3: a server that disallows the lens forces that stock zoom.
 */
class StockZoomTest {

    @Test
    void stockZoomAndTheCap(@TempDir Path out) throws Exception {
        assertZoom(4, Shots.play(out.resolve("off"), "mode = \"OFF\"", null, "--aim-at", "5", "--frames", "20"));
        assertZoom(2, Shots.play(out.resolve("offcap"), "mode = \"OFF\"", "maxMagnification = 2.0",
                "--aim-at", "5", "--frames", "20"));
        // In the lens the red box at the side stays in view; zooming the whole screen pushes it out.
        GameRun lens = Shots.play(out.resolve("inlinecap"), "", "maxMagnification = 2.0", "--aim-at", "5", "--frames", "20");
        assertZoom(2, lens);
        assertTrue(red(lens) > 10, "red box in view");
        GameRun denied = Shots.play(out.resolve("denied"), "", "pipAllowed = false", "--aim-at", "5", "--frames", "20");
        assertZoom(4, denied);
        assertEquals(0, red(denied));
    }

    private static void assertZoom(double zoom, GameRun run) throws Exception {
        assertEquals(zoom * Shots.YELLOW, Shots.yellow(Shots.frame(run, 19)), 0.15 * zoom * Shots.YELLOW + 1, run.out().toString());
    }

    /** Red pixels along the measured row. */
    private static int red(GameRun run) throws Exception {
        BufferedImage frame = Shots.frame(run, 19);
        int n = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            int c = frame.getRGB(x, Shots.ROW);
            n += (c >> 16 & 0xFF) > 180 && (c >> 8 & 0xFF) < 80 && (c & 0xFF) < 80 ? 1 : 0;
        }
        return n;
    }
}

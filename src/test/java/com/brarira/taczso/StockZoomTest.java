package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: OFF zooms the whole screen as TaCZ does; maxMagnification holds the zoom with or without the lens. */
class StockZoomTest {

    @Test
    void stockZoomAndTheCap(@TempDir Path out) throws Exception {
        assertZoom(4, Shots.play(out.resolve("off"), "mode = \"OFF\"", null, "--aim-at", "5", "--frames", "20"));
        assertZoom(2, Shots.play(out.resolve("offcap"), "mode = \"OFF\"", "maxMagnification = 2.0",
                "--aim-at", "5", "--frames", "20"));
        assertZoom(2, Shots.play(out.resolve("inlinecap"), "", "maxMagnification = 2.0", "--aim-at", "5", "--frames", "20"));
    }

    private static void assertZoom(double zoom, GameRun run) throws Exception {
        assertEquals(zoom * Shots.YELLOW, Shots.yellow(Shots.frame(run, 19)), 0.15 * zoom * Shots.YELLOW + 1, run.out().toString());
    }
}

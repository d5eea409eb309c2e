package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: INLINE shows the box magnified by the optic's zoom inside the eyepiece only; a flick keeps the cut. */
class InlineScopeTest {

    @Test
    void lensMagnifiesByTheZoomAndAFlickKeepsTheCut(@TempDir Path out) throws Exception {
        GameRun run = Shots.play(out.resolve("4x"), "", null, "--aim-at", "5", "--frames", "28",
                "--yaw-flick", "25", "--screenshot", "4,24,25,27");
        BufferedImage idle = Shots.frame(run, 4);
        BufferedImage aimed = Shots.frame(run, 24);
        assertEquals(Shots.YELLOW, Shots.yellow(idle), 1.5);
        assertEquals(4 * Shots.YELLOW, Shots.yellow(aimed), 0.15 * 4 * Shots.YELLOW);
        // The red box, left of the eyepiece, is where and as big as it was before aiming.
        assertEquals(idle.getRGB(70, 125), aimed.getRGB(70, 125));
        BufferedImage flick = Shots.frame(run, 25);
        BufferedImage still = Shots.frame(run, 27);
        int differing = 0;
        for (int y = 0; y < flick.getHeight(); y++) {
            for (int x = 0; x < flick.getWidth(); x++) {
                differing += flick.getRGB(x, y) != still.getRGB(x, y) ? 1 : 0;
            }
        }
        assertTrue(differing < flick.getWidth() * flick.getHeight() / 200, differing + " pixels differ after the flick");

        GameRun eight = Shots.play(out.resolve("8x"), "", null, "--scope", "scope_8x", "--aim-at", "5", "--frames", "30");
        assertEquals(8 * Shots.YELLOW, Shots.yellow(Shots.frame(eight, 29)), 0.15 * 8 * Shots.YELLOW);
    }
}

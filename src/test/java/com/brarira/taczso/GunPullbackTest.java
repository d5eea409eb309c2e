package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 8: with gunPullback the gun comes toward the eye until the eyepiece fills that share of the screen
 * height (240 px), held by the server's maxGunPullback and never nearer than 0.12 blocks.
 */
class GunPullbackTest {

    @Test
    void eyepieceFillsTheShareWithinItsLimits(@TempDir Path out) throws Exception {
        int still = aperture(out, "0.0", null);
        // 0.35 of the height is a radius of 42 px.
        assertEquals(42, aperture(out, "0.35", null), 4);
        // The eyepiece sits 0.18 blocks away: 0.9 would need it far nearer than 0.12, so it stops there.
        assertEquals(still * 0.18 / 0.12, aperture(out, "0.9", null), 3);
        // Held to 0.2 by the server, a share the eyepiece already fills: the gun stays where it is.
        assertEquals(still, aperture(out, "0.35", "maxGunPullback = 0.2"), 1);
    }

    private static int aperture(Path out, String pullback, String common) throws Exception {
        Path game = out.resolve(pullback + (common != null ? "max" : ""));
        return Shots.aperture(Shots.frame(Shots.play(game, "gunPullback = " + pullback, common,
                "--aim-at", "5", "--frames", "30"), 29));
    }
}

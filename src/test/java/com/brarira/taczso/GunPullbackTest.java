package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: with gunPullback the gun comes toward the eye and the eyepiece grows on screen. */
class GunPullbackTest {

    @Test
    void eyepieceGrowsWithPullback(@TempDir Path out) throws Exception {
        int still = Shots.aperture(Shots.frame(Shots.play(out.resolve("0"), "gunPullback = 0.0", null,
                "--aim-at", "5", "--frames", "30"), 29));
        int pulled = Shots.aperture(Shots.frame(Shots.play(out.resolve("35"), "gunPullback = 0.35", null,
                "--aim-at", "5", "--frames", "30"), 29));
        assertTrue(still > 10 && pulled > still + 8, still + " -> " + pulled);
    }
}

package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 13: the zoomed view stays inside the aperture that TaCZ's stencil opens, and the probe measures each
 * optic's aperture, so both scopes come back until their aperture fills gunPullback (0.25) of the height.
 */
class LensMaskTest {

    @Test
    void apertureIsMeasuredPerOptic(@TempDir Path out) throws Exception {
        for (String scope : new String[]{"scope_4x", "scope_8x"}) {
            GameRun run = Shots.play(out.resolve(scope), "gunPullback = 0.25", null, "--scope", scope,
                    "--aim-at", "5", "--frames", "30");
            assertEquals(0.25 * 240 / 2, Shots.aperture(Shots.frame(run, 29)), 3, scope);
        }
    }
}

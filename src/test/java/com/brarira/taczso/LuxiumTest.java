package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: Luxium's patched fog reads the lens's depth, so the magnified box is fogged as it is unmagnified; a patch that fails falls back. */
class LuxiumTest {

    @Test
    void fogReadsTheLensDepthAndABrokenPatchFallsBack(@TempDir Path out) throws Exception {
        Path pack = Shots.brokenPatch(out, "assets/luxium/shaders/core/wet_surface.fsh");
        GameRun run = Shots.play(out.resolve("game"), "", null, "--mods", "luxium", "--resourcepack", pack.toString(),
                "--aim-at", "5", "--frames", "26", "--screenshot", "4,25");
        BufferedImage idle = Shots.frame(run, 4);
        // The yellow box at 40 blocks, fogged (bluer than its own 30), and the same in the lens.
        assertTrue((idle.getRGB(159, 119) & 0xFF) > 60);
        assertEquals(idle.getRGB(159, 119), Shots.frame(run, 25).getRGB(163, 122));
        String log = run.log();
        assertTrue(log.contains("could not compile the INLINE-patched Luxium shader luxium:wet_surface"), log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) [^\n]*Luxium will not show in the INLINE lens").matcher(log).find(), log);
    }
}

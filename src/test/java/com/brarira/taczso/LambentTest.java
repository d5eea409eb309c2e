package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: Lambent's patched light pass puts a lamp where the lens shows it magnified; a patch that fails falls back. */
class LambentTest {

    @Test
    void lampFollowsTheLensAndABrokenPatchFallsBack(@TempDir Path out) throws Exception {
        Path pack = Shots.brokenPatch(out, "assets/lambent/shaders/lights/dust.vsh");
        GameRun run = Shots.play(out.resolve("game"), "", null, "--mods", "lambent", "--resourcepack", pack.toString(),
                "--aim-at", "5", "--frames", "26", "--screenshot", "4,25");
        double[] idle = halo(Shots.frame(run, 4));
        double[] aimed = halo(Shots.frame(run, 25));
        // The red lamp beside the yellow box: in the lens at the optic's zoom times its offset from the centre.
        assertEquals(4, (aimed[0] - 159.5) / (idle[0] - 159.5), 0.5);
        assertEquals(4, (aimed[1] - 119.5) / (idle[1] - 119.5), 0.5);
        String log = run.log();
        assertTrue(log.contains("could not compile the INLINE-patched Lambent shader lambent:shaders/lights/dust.vsh"), log);
        assertTrue(Pattern.compile("\\[CHAT] \\(RED\\) [^\n]*Lambent will not show in the INLINE lens").matcher(log).find(), log);
    }

    /** The centre of the red halo's core (red over the sky) near the screen centre. */
    private static double[] halo(BufferedImage image) {
        double x = 0;
        double y = 0;
        int n = 0;
        for (int j = 60; j < 180; j++) {
            for (int i = 100; i < 220; i++) {
                int c = image.getRGB(i, j);
                int g = c >> 8 & 0xFF;
                if ((c >> 16 & 0xFF) > 230 && (c >> 16 & 0xFF) - g > 50 && (c & 0xFF) - g > 30) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        assertTrue(n > 0, "no lamp halo");
        return new double[] {x / n, y / n};
    }
}

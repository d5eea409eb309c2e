package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22: with -Dtaczso.glassAutotest=true the mod's default script opens the world from the title screen, gives the
 * first optic (an ACOG, 4x, while the game starts holding the 8x), aims and writes its glass on/off pair under
 * screenshots/glass2. The whole script runs minutes (a dozen optics, 24000 measured frames), so 1500 frames (12.5 s at
 * the game's 120 fps limit, enough for the first pair) end the run here.
 */
class GlassAutoTestRunTest {

    @Test
    void defaultScriptWritesItsPairs(@TempDir Path out) throws Exception {
        GameRun run = GameRun.start(out, List.of("-Dtaczso.glassAutotest=true"), null, null,
                "--scope", "scope_8x", "--frames", "1500");
        assertEquals(0, run.exitCode(), run.log());
        assertTrue(run.log().contains("[glass autotest] Opening the dev world"), run.log());
        assertTrue(run.log().contains("[glass autotest] m4a1/scope_acog_ta31 zoom=4.0"), run.log());
        assertTrue(run.log().contains("emb_scope_acog_ta31_off.png zoom=4.0 glass=false"), run.log());
        Path dir = out.resolve("screenshots/glass2");
        BufferedImage on = ImageIO.read(dir.resolve("emb_scope_acog_ta31_on.png").toFile());
        BufferedImage off = ImageIO.read(dir.resolve("emb_scope_acog_ta31_off.png").toFile());
        int changed = 0;
        for (int x = Shots.CX - 30; x <= Shots.CX + 30; x++) {
            changed += on.getRGB(x, Shots.ROW) != off.getRGB(x, Shots.ROW) ? 1 : 0;
        }
        assertTrue(changed > 30, "the glass changes the lens: " + changed);
    }

    /** The script's own stop ends the game: its short side script, where 100000 frames would last 14 minutes. */
    @Test
    void theScriptStopsTheGame(@TempDir Path out) throws Exception {
        GameRun run = GameRun.start(out, List.of("-Dtaczso.glassAutotest=true", "-Dtaczso.glassAutotestSide=true"), null,
                null, "--frames", "100000");
        assertEquals(0, run.exitCode(), run.log());
        assertTrue(run.log().contains("[glass autotest] Done"), run.log());
        assertTrue(out.resolve("screenshots/glass2/emb_side_z1_noglass.png").toFile().isFile(), run.log());
    }
}

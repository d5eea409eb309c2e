package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Runs the game (320x240) with a few option lines and reads pixels of its screenshots. */
final class Shots {
    static final int CX = 160;
    /** A row just under the centre line, clear of the reticle's horizontal bar. */
    static final int ROW = 122;
    /** Pixels per block at a distance of one block: half the height over tan(35°) at FOV 70. */
    static final double FOCAL = 120 / Math.tan(Math.toRadians(35));
    /** The yellow box is 1.2 blocks wide at 40 blocks, on the view axis. */
    static final double YELLOW = 1.2 / 40 * FOCAL;

    private Shots() {
    }

    /** Glass and world blur off, so the lens shows the plain scene. */
    static GameRun play(Path out, String client, String common, String... args) throws Exception {
        Files.createDirectories(out.resolve("config"));
        Files.writeString(out.resolve("config/taczso-client.toml"),
                "[pip]\nworldBlurEnabled = false\n" + client + "\n[glass]\nenabled = false\n");
        if (common != null) {
            Files.writeString(out.resolve("config/taczso-common.toml"), "[server]\n" + common + "\n");
        }
        GameRun run = GameRun.start(out, args);
        assertEquals(0, run.exitCode(), run.log());
        return run;
    }

    static BufferedImage frame(GameRun run, int frame) throws IOException {
        return ImageIO.read(run.out().resolve("screenshots/" + frame + ".png").toFile());
    }

    /** A resource pack whose copy of the built-in shader {@code name} compiles alone but not once patched (two taczso_main). */
    static Path brokenPatch(Path out, String name) throws IOException {
        Path shader = out.resolve("pack").resolve(name);
        Files.createDirectories(shader.getParent());
        try (var in = Shots.class.getResourceAsStream("/" + name)) {
            Files.writeString(shader, new String(in.readAllBytes()) + "\nvoid taczso_main() {\n}\n");
        }
        return out.resolve("pack");
    }

    /** Pixels of the yellow box along ROW. */
    static int yellow(BufferedImage image) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            int c = image.getRGB(x, ROW);
            n += (c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 180 && (c & 0xFF) < 90 ? 1 : 0;
        }
        return n;
    }

    /** From the centre leftward along ROW to the eyepiece's dark ring: the open aperture's radius. */
    static int aperture(BufferedImage image) {
        for (int x = CX; x >= 0; x--) {
            int c = image.getRGB(x, ROW);
            if ((c >> 16 & 0xFF) < 60 && (c >> 8 & 0xFF) < 60 && (c & 0xFF) < 70) {
                return CX - x;
            }
        }
        return -1;
    }
}

package com.brarira.taczso;

import static com.brarira.taczso.Shots.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 12 on shared runs: frame 0 idle, 3 aiming in (the eye off axis), 7 aimed (the lens centred). */
class EffectsTest {
    private static final String[] OPTIONS = {"tintStrength = 1", "edgeDarkening = 4", "scopeShadow = 1",
            "reflectionStrength = 4", "distortionStrength = 4", "chromaticAberration = 4", "imperfectionStrength = 4"};
    private static final String OFF = "pip.worldBlurEnabled = false,glass.enabled = ";
    /** The sight behind #FF4040 glass, with or without the reticle effects. */
    private static final String SIGHT = "tintStrength = 1,glass.sightTintColor = \"#FF4040\",reticle.enabled = ";
    private static final String BLUR = "pip.worldBlurEnabled = true,pip.worldBlurRadius = 24,pip.worldBlur";
    private static final Map<String, GameRun> RUNS = new HashMap<>();
    @TempDir
    static Path dir;

    /** Client options "section.key = value,...", and the common file. */
    private static GameRun run(String args, String client, String common) throws Exception {
        String key = args + client + common;
        if (!RUNS.containsKey(key)) {
            Path out = Files.createDirectories(dir.resolve(RUNS.size() + "/config"));
            Files.writeString(out.resolve("taczso-client.toml"), client.replace(',', '\n'));
            Files.writeString(out.resolve("taczso-common.toml"), common);
            RUNS.put(key, GameRun.start(out.getParent(), ("--frames 8 --aim-at 1 --screenshot 0,3,7 --scope " + args).split(" ")));
            assertEquals(0, RUNS.get(key).exitCode());
        }
        return RUNS.get(key);
    }

    /** The glass, every strength 0 but the option's (its first key). */
    private static GameRun glass(String args, String option) throws Exception {
        String zero = String.join(",glass.", OPTIONS).replaceAll("= [14]", "= 0");
        return run(args, OFF + "true,glass." + zero.replace(option.split(" ")[0] + " = 0", option), "");
    }

    /** Glass and blur off by the server's policy. */
    private static GameRun plain() throws Exception {
        return run("scope_4x", BLUR + " = 1", "server.glass = \"OFF\"\nserver.worldBlur = \"OFF\"");
    }

    /** Blurred; the glass on, its shader from a pack that lacks the uniform Surface. */
    private static GameRun broken() throws Exception {
        String fsh = "/assets/taczso/shaders/core/scope_glass.fsh";
        Files.createDirectories(Path.of(dir + "/pack" + fsh).getParent());
        Files.writeString(Path.of(dir + "/pack" + fsh), Files.readString(Path.of("src/main/resources" + fsh)).replace("uniform vec4 Su", "vec4 Su"));
        return run("scope_4x --resourcepack " + dir + "/pack", BLUR + " = 1", "");
    }

    /** Differing pixels {inside, outside} the disc (x, y, r). */
    private static int[] diff(GameRun a, GameRun b, int f, int x, int y, int r) throws Exception {
        var p = frame(a, f);
        var q = frame(b, f);
        int[] n = new int[2];
        for (int i = 0; i < 76800; i++) {
            int u = i % 320, v = i / 320;
            n[(u - x) * (u - x) + (v - y) * (v - y) <= r * r ? 0 : 1] += p.getRGB(u, v) != q.getRGB(u, v) ? 1 : 0;
        }
        return n;
    }

    @Test
    void worldBlurSoftensOnlyTheWorld() throws Exception {
        // Off by the policy: no glass; no blur (the vision test).
        assertEquals(0xEBD71E, frame(plain(), 7).getRGB(160, 122) & 0xFFFFFF);
        // The world changes; the lens, and the gun below it, do not.
        int[] n = diff(plain(), broken(), 7, 160, 120, 38);
        assertTrue(n[0] == 0 && n[1] > 5000 && diff(plain(), broken(), 7, 160, 200, 8)[0] == 0);
        assertTrue(diff(plain(), run("red_dot", BLUR + "Sights = 1,pip.worldBlur = 0", ""), 7, 70, 125, 30)[0] > 500);
    }

    @Test
    void eachGlassOptionChangesOnlyTheLens() throws Exception {
        for (String option : OPTIONS) {
            int f = option.startsWith("scope") ? 3 : 7;
            int[] n = diff(plain(), glass("scope_4x", option + ",reticle.enabled = false"), f, 212 - 15 * f / 2, 155 - 5 * f, 45);
            assertTrue(n[0] > 100 && n[1] == 0, option);
        }
        // The sight's own tint: the yellow box through #FF4040.
        assertTrue((frame(glass("holographic", SIGHT + false), 7).getRGB(161, 121) >> 8 & 255) < 80);
    }

    @Test
    void reticleEffectsShowOffAxis() throws Exception {
        int[] n = diff(glass("holographic", SIGHT + false), glass("holographic", SIGHT + true), 3, 176, 130, 25);
        assertTrue(n[0] > 200 && n[1] == 0);
    }

    @Test
    void visionModesShowInTheLens() throws Exception {
        GameRun night = run("scope_nv_4x", OFF + "false", "");
        int sky = frame(night, 7).getRGB(145, 100);
        assertTrue(diff(plain(), night, 7, 160, 120, 45)[1] == 0 && (sky >> 8 & 255) > 2 * Math.max(sky >> 16 & 255, sky & 255));
        // The warm body (the yellow box) glows white; the sky stays grey.
        var thermal = frame(run("scope_thermal_4x", OFF + "false", ""), 7);
        assertTrue((thermal.getRGB(160, 122) & 255) > 220 && (thermal.getRGB(145, 100) & 255) < 150);
    }

    @Test
    void aGlassShaderMissingAUniformTurnsTheGlassOff() throws Exception {
        assertTrue(broken().log().contains("The scope glass shader is missing uniforms"));
    }
}

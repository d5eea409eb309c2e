/*
 * Runs the game twice. The first run keeps the mod channel and edits the written common config
 * once the console first shows "Received payload". The second run passes --no-channel. The log
 * order proves that the policy arrives as NONE at login and then in its edited form. GameRun's
 * printed effective settings show the edit still held at logout and cleared at exit.
 */
package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.taczso.config.TaczSoConfig.Policy;
import com.brarira.taczso.network.ServerPolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the common config reaches the client at login and after an edit while playing, and is cleared at logout. */
class ServerPolicyTest {

    private static void edit(Path out) {
        Path file = out.resolve("config/taczso-common.toml");
        try {
            // Each replace matches only the default text. If a default changes, that setting stays
            // unedited and the edited policy never appears in the log.
            Files.writeString(file, Files.readString(file).replace("pipAllowed = true", "pipAllowed = false")
                    .replace("glass = \"PLAYER\"", "glass = \"OFF\"").replace("reticle = \"PLAYER\"", "reticle = \"ON\"")
                    .replace("maxGunPullback = 0.9", "maxGunPullback = 0.5").replace("maxMagnification = 0.0", "maxMagnification = 4.0"));
        } catch (IOException e) {
            // The IOException is wrapped because a Consumer cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void policyFollowsTheCommonFileAndSkipsClientsWithoutTheChannel(@TempDir Path dir) throws Exception {
        GameRun run = GameRun.start(dir.resolve("channel"), "Received payload", ServerPolicyTest::edit, "--frames", "400");
        assertEquals(0, run.exitCode(), run.log());
        // Holds the values the edit writes, in edit order, with one policy left at PLAYER.
        ServerPolicy edited = new ServerPolicy(false, Policy.OFF, Policy.ON, Policy.PLAYER, 0.5, 4.0);
        int login = run.log().indexOf("Received payload " + ServerPolicy.NONE);
        // The edited payload must appear after the login payload, which is compared by index in
        // the log.
        assertTrue(login >= 0 && run.log().indexOf("Received payload " + edited) > login, run.log());
        assertTrue(run.log().contains("Effective at logout: " + edited), run.log());
        assertTrue(run.log().contains("Effective at exit: " + ServerPolicy.NONE), run.log());

        // Without the channel, the client joins but never receives a payload.
        GameRun without = GameRun.start(dir.resolve("no-channel"), "--frames", "1", "--no-channel");
        assertEquals(0, without.exitCode(), without.log());
        assertTrue(without.log().contains("Player joined (mod channels: false)"), without.log());
        assertFalse(without.log().contains("Received payload"), without.log());
    }
}

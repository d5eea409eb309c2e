package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: an edited client option is what the code reads; invalid ones go back to their defaults in the file too. */
class ClientOptionsTest {

    @Test
    void editedOptionIsReadAndInvalidOnesAreCorrected(@TempDir Path out) throws Exception {
        Path file = out.resolve("config/taczso-client.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[pip]\ngunPullback = 0.2\nworldBlur = 5.0\n[glass]\ntintColor = \"#FFF\"\n");
        GameRun run = GameRun.start(out, "--frames", "1");
        assertEquals(0, run.exitCode(), run.log());
        assertTrue(run.log().contains("gunPullback=0.2 tintColor=#D6EDE4 worldBlur=0.75"), run.log());
        String text = Files.readString(file);
        assertTrue(text.contains("gunPullback = 0.2") && text.contains("worldBlur = 0.75") && text.contains("tintColor = \"#D6EDE4\""), text);
    }
}

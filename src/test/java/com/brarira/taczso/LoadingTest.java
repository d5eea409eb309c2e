package com.brarira.taczso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mixin groups apply only with their mods; the config files are written with comments and defaults. */
class LoadingTest {

    @TempDir
    Path dir;

    private Set<String> applied(String mods) throws Exception {
        // Each mod list gets its own out folder, and an empty list maps to "none". The config
        // files are read from that folder below.
        GameRun run = GameRun.start(dir.resolve(mods.isEmpty() ? "none" : mods), "--frames", "1", "--mods", mods);
        assertEquals(0, run.exitCode(), run.log());
        Set<String> names = new TreeSet<>();
        // Captures the token after "Applied mixin", for example "taczso.mixins.json:Name". Mixins
        // from other mods are left out by the "from mod taczso" part.
        Matcher m = Pattern.compile("Applied mixin (\\S+) from mod taczso to").matcher(run.log());
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** Every mixin the config lists, as the log names it ("taczso.mixins.json:Name"). */
    private static Set<String> listed(String config) throws Exception {
        Set<String> names = new TreeSet<>();
        try (InputStreamReader in = new InputStreamReader(LoadingTest.class.getResourceAsStream("/" + config))) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            // Adds the config name as a prefix so that entries match the log's form of the name.
            json.getAsJsonArray("mixins").forEach(e -> names.add(config + ":" + e.getAsString()));
        }
        return names;
    }

    @Test
    void mixinGroupsApplyOnlyWithTheirModsAndConfigsAreWritten() throws Exception {
        Set<String> core = listed("taczso.mixins.json");
        // With no mods present, exactly the core group applies, no more and no less.
        assertEquals(core, applied(""));
        String client = Files.readString(dir.resolve("none/config/taczso-client.toml"));
        String common = Files.readString(dir.resolve("none/config/taczso-common.toml"));
        assertTrue(client.contains("#Colour a scope's lens coating passes") && client.contains("tintColor = \"#D6EDE4\""), client);
        assertTrue(common.contains("#Range: 0.0 ~ 0.9") && common.contains("maxGunPullback = 0.9"), common);

        Set<String> all = new TreeSet<>(core);
        for (String group : new String[] {"compat", "sodium", "iris"}) {
            all.addAll(listed("taczso." + group + ".mixins.json"));
        }
        // Together, these seven mods apply the core group plus the compat, sodium and iris groups,
        // and nothing else.
        assertEquals(all, applied("sodium,iris,distanthorizons,flywheel,lambent,luxium,acceleratedrendering"));

        Set<String> dh = applied("distanthorizons");
        // Removing the core group leaves only the Distant Horizons mixins of the compat group.
        dh.removeAll(core);
        assertEquals(Set.of("GenericObjectDrawMixin", "ShaderProgramMixin", "TerrainDrawMixin").stream()
                .map(n -> "taczso.compat.mixins.json:dh." + n).collect(java.util.stream.Collectors.toSet()), dh);
        Set<String> oldDh = applied("distanthorizons@3.3.2,iris");
        assertTrue(oldDh.stream().noneMatch(n -> n.contains(":dh.")) && oldDh.containsAll(listed("taczso.iris.mixins.json")), oldDh.toString());
    }
}

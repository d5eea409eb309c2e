// Stand-in for TaCZ's com.tacz.guns.config.client.RenderConfig: TaCZ's client render options.
package com.tacz.guns.config.client;

import net.neoforged.neoforge.common.ModConfigSpec;

public class RenderConfig {
    public static ModConfigSpec.BooleanValue EXPERIMENTAL_SCOPE_LENS;

    public static void init(ModConfigSpec.Builder builder) {
        EXPERIMENTAL_SCOPE_LENS = builder.define("EnableExperimentalScopeLens", true);
    }
}

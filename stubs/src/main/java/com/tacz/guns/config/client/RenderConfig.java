// Stand-in for TaCZ's com.tacz.guns.config.client.RenderConfig: TaCZ's client render options, at their defaults in
// memory (TaCZ's own config file is not stood in).
package com.tacz.guns.config.client;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

public class RenderConfig {
    public static ModConfigSpec.BooleanValue EXPERIMENTAL_SCOPE_LENS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        init(builder);
        builder.build().acceptConfig(CommentedConfig.inMemory());
    }

    public static void init(ModConfigSpec.Builder builder) {
        EXPERIMENTAL_SCOPE_LENS = builder.define("EnableExperimentalScopeLens", true);
    }
}

// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: what the config loader asks of a spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** True when every value is present and valid. */
    boolean isCorrect(CommentedConfig config);

    /** Puts missing or invalid values back to their defaults and writes the comments. */
    void correct(CommentedConfig config);

    /** Corrects the loaded config (e.g. a CommentedFileConfig) and reads values from it from now on. */
    void acceptConfig(CommentedConfig config);
}

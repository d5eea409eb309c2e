// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.preprocessor.GlslPreprocessor: resolves #moj_import lines.
package com.mojang.blaze3d.preprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;

public abstract class GlslPreprocessor {
    private static final Pattern IMPORT = Pattern.compile("^\\s*#\\s*moj_import\\s*(?:\"(.*)\"|<(.*)>)");

    public List<String> process(String source) {
        List<String> out = new ArrayList<>();
        for (String line : source.split("(?<=\n)")) {
            Matcher m = IMPORT.matcher(line);
            if (!m.find()) {
                out.add(line);
                continue;
            }
            boolean relative = m.group(1) != null;
            String imported = applyImport(relative, relative ? m.group(1) : m.group(2));
            if (imported != null) {
                // Unlike Minecraft's preprocessor, this adds no #line directives around imports
                // and leaves #version lines as written.
                out.addAll(process(imported + "\n"));
            }
        }
        return out;
    }

    @Nullable
    public abstract String applyImport(boolean useFullPath, String directory);
}

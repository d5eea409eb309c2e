// Stand-in for Sodium 0.6's gl.shader.ShaderConstants: #define lines put into a shader.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.util.ArrayList;
import java.util.List;

public final class ShaderConstants {
    private final List<String> defines;

    private ShaderConstants(List<String> defines) {
        this.defines = defines;
    }

    public static ShaderConstants of(String... names) {
        List<String> defines = new ArrayList<>();
        for (String name : names) defines.add("#define " + name);
        return new ShaderConstants(defines);
    }

    public List<String> getDefineStrings() {
        return this.defines;
    }
}

// Stand-in for Sodium 0.6's gl.shader.ShaderParser: puts the constants after #version (no #import support).
package net.caffeinemc.mods.sodium.client.gl.shader;

public class ShaderParser {
    public record ParsedShader(String src) {
    }

    public static ParsedShader parseShader(String src, ShaderConstants constants) {
        int version = src.indexOf("#version");
        int at = version < 0 ? 0 : src.indexOf('\n', version) + 1;
        StringBuilder out = new StringBuilder(src.substring(0, at));
        for (String define : constants.getDefineStrings()) out.append(define).append('\n');
        return new ParsedShader(out.append(src, at, src.length()).toString());
    }
}

/*
 * Rewrites the GLSL source of a set of light shaders so their lights, dust and lens pass line up
 * with a magnified scope image, then compiles and tracks the rewritten shaders. patch picks a
 * rewrite by file name. The two lamp passes and the lens pass send each SceneDepth read through
 * wrappers, and each ViewProj or InvViewProj use through helpers that zoom the matrix where a
 * screen point is zoomed; the dust pass wraps its main. Each rewrite ends by inserting shared GLSL
 * after the #version line, and any rewrite that cannot find the code it expects throws
 * IllegalStateException, which patch turns into a warning and a null result. Callers bracket each
 * program with beginProgram, compile and linked, and linked registers a program with
 * InlineScopePass only if a patched shader compiled for it.
 */
package com.brarira.taczso.compat.lambent;

import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.inline.LensShaderPatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Patches Lambent's light shaders so its lights line up with the INLINE scope's
 * magnified image.
 */
@OnlyIn(Dist.CLIENT)
public final class LambentCompat {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Only sources under this prefix are considered; the rest of the path is the file name that
     * patch switches on.
     */
    private static final String SHADERS = "shaders/lights/";

    private LambentCompat() {}

    /** The depth sampler the light passes read */
    private static final String DEPTH = "SceneDepth";

    /** The "#version" line; the injected code goes right after it */
    private static final Pattern VERSION_LINE =
            Pattern.compile("(?m)^[ \\t]*#version\\b.*$");

    /** The entry point, with or without an explicit void parameter list */
    private static final Pattern MAIN =
            Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");

    /** A read of the depth sampler, whichever function it goes through */
    private static final Pattern DEPTH_READ = Pattern.compile(
            "\\b(texelFetch|textureLod|texture)\\s*\\(\\s*" + DEPTH + '\\' + 'b');

    /** An unprojection of a screen point through the inverse matrix */
    private static final Pattern RECONSTRUCT = Pattern.compile(
            "\\bInvViewProj\\s*\\*\\s*vec4\\s*\\(\\s*vec3\\s*\\(\\s*(\\w+)\\s*,");

    /** Any use of the inverse matrix */
    private static final Pattern INVERSE_USE = Pattern.compile("\\bInvViewProj\\b");

    /** Any use of the forward matrix */
    private static final Pattern FORWARD_USE = Pattern.compile("\\bViewProj\\b");

    /** The uniform declarations of either matrix, which are not uses */
    private static final Pattern DECLARATION =
            Pattern.compile("uniform\\s+mat4\\s+(?:Inv)?ViewProj\\s*;");

    /** GLSL helpers that decide, per screen point, whether it lies in the lens and zoom the matrices there */
    private static final String HELPERS = """
            uniform sampler2D taczso_MaskTex;

            bool taczso_inLensAt(vec2 taczso_c) {
                vec2 taczso_frame = vec2(taczso_Mask.w, taczso_Lens.w);
                if (taczso_Mask.z > 0.5) {
                    ivec2 taczso_size = textureSize(taczso_MaskTex, 0);
                    ivec2 taczso_texel = clamp(ivec2(taczso_c * taczso_frame - taczso_Mask.xy), ivec2(0), taczso_size - 1);
                    return texelFetch(taczso_MaskTex, taczso_texel, 0).r > 0.5;
                }
                vec2 taczso_offset = taczso_c * taczso_frame - taczso_Lens.xy;
                return dot(taczso_offset, taczso_offset) <= taczso_Lens.z;
            }

            bool taczso_zoomAt(vec2 taczso_c) {
                if (taczso_Params.x < 0.5) return false;
                if (any(lessThan(taczso_c, vec2(0.0))) || any(greaterThan(taczso_c, vec2(1.0)))) return false;
                return taczso_inLensAt(taczso_c);
            }

            bool taczso_zoomAt(sampler2D taczso_s, vec2 taczso_c) {
                if (taczso_Params.x < 0.5) return false;
                if (any(lessThan(taczso_c, vec2(0.0))) || any(greaterThan(taczso_c, vec2(1.0)))) return false;
                if (taczso_Params.w > 0.5) return taczso_inLensAt(taczso_c);
                ivec2 taczso_size = textureSize(taczso_s, 0);
                return texelFetch(taczso_s, clamp(ivec2(taczso_c * vec2(taczso_size)), ivec2(0), taczso_size - 1), 0).r < 0.5;
            }

            mat4 taczso_zoomedFwd(mat4 taczso_m) {
                float taczso_z = taczso_Params.y;
                taczso_m[0].xy *= taczso_z;
                taczso_m[1].xy *= taczso_z;
                taczso_m[2].xy *= taczso_z;
                taczso_m[3].xy *= taczso_z;
                return taczso_m;
            }

            mat4 taczso_zoomedInv(mat4 taczso_m) {
                float taczso_z = 1.0 / taczso_Params.y;
                taczso_m[0] *= taczso_z;
                taczso_m[1] *= taczso_z;
                return taczso_m;
            }

            mat4 taczso_invAt(mat4 taczso_m, sampler2D taczso_s, vec2 taczso_c) {
                return taczso_zoomAt(taczso_s, taczso_c) ? taczso_zoomedInv(taczso_m) : taczso_m;
            }

            mat4 taczso_fwdAt(mat4 taczso_m, sampler2D taczso_s, vec2 taczso_c) {
                return taczso_zoomAt(taczso_s, taczso_c) ? taczso_zoomedFwd(taczso_m) : taczso_m;
            }

            vec4 taczso_project(mat4 taczso_m, vec4 taczso_p, sampler2D taczso_s) {
                vec4 taczso_n = taczso_m * taczso_p;
                if (taczso_Params.x < 0.5 || taczso_n.w <= 0.0) return taczso_n;
                vec4 taczso_z = vec4(taczso_n.xy * taczso_Params.y, taczso_n.zw);
                return taczso_zoomAt(taczso_s, taczso_z.xy / taczso_z.w * 0.5 + 0.5) ? taczso_z : taczso_n;
            }

            """;

    /** Depth reads that return the real depth in the red channel */
    private static final String DEPTH_READS = """
            vec4 taczso_texelFetchDepth(sampler2D taczso_s, ivec2 taczso_p, int taczso_l) {
                vec4 taczso_v = texelFetch(taczso_s, taczso_p, taczso_l);
                taczso_v.r = taczso_realDepth(taczso_v.r);
                return taczso_v;
            }
            vec4 taczso_textureDepth(sampler2D taczso_s, vec2 taczso_c) {
                vec4 taczso_v = texture(taczso_s, taczso_c);
                taczso_v.r = taczso_realDepth(taczso_v.r);
                return taczso_v;
            }
            vec4 taczso_textureLodDepth(sampler2D taczso_s, vec2 taczso_c, float taczso_l) {
                vec4 taczso_v = textureLod(taczso_s, taczso_c, taczso_l);
                taczso_v.r = taczso_realDepth(taczso_v.r);
                return taczso_v;
            }

            """;

    /**
     * Wraps the dust vertex shader's original main: a particle whose zoomed position
     * lands in the lens is moved there and scaled up
     */
    private static final String DUST_MAIN = """

            void main() {
                taczso_main();
                if (taczso_Params.x > 0.5 && gl_Position.w > 0.0) {
                    vec4 taczso_z = vec4(gl_Position.xy * taczso_Params.y, gl_Position.zw);
                    bool taczso_scope = taczso_zoomAt(taczso_z.xy / taczso_z.w * 0.5 + 0.5);
                    if (taczso_scope) {
                        gl_Position = taczso_z;
                        gl_PointSize *= taczso_Params.y;
                    }
                    if (taczso_Params.w < 0.5) {
                        gl_Position.z = taczso_scope ? 0.499 * gl_Position.z - 0.501 * gl_Position.w
                                                                     : 0.5 * (gl_Position.z + gl_Position.w);
                    }
                }
            }
            """;

    /** Whether a patched shader has been compiled for the program being built */
    private static boolean programPatched;

    /**
     * Rewrites one of Lambent's light shaders for the INLINE scope, or returns null
     * to leave the file alone.
     */
    @Nullable
    public static String patch(String path, int type, String source) {
        // Sources that already contain the text TaczSoInline are skipped, and so is every file
        // outside the lights folder; null keeps the shader unchanged.
        if (source.contains("TaczSoInline") || !path.startsWith(SHADERS)) {
            return null;
        }
        // For example "shaders/lights/lamps.fsh" gives "lamps.fsh".
        String name = path.substring(SHADERS.length());

        // Windows line endings become \n, so the file uses the same line ending as the injected
        // code and the line that bloomMask inserts.
        source = source.replace("\r\n", "\n");
        try {
            // Only these four names are rewritten; any other file in the folder returns null.
            return switch (name) {
                case "lamps.fsh" -> lamps(source, true);
                case "lamps.vsh" -> lamps(source, false);
                case "lens.fsh" -> bloomMask(source);
                case "dust.vsh" -> dust(source);
                default -> null;
            };
        } catch (IllegalStateException e) {
            // Every rewrite step reports a mismatch as IllegalStateException, so a shader whose
            // code no longer matches is left whole instead of half-rewritten.
            LOGGER.warn("[TaCZ-SO] Not patching Lambent's {} for the INLINE scope: {}. " +
                            "Its lights will be out of place in the lens", path, e.getMessage());
            return null;
        }
    }

    /**
     * Rewrites the depth reads and InvViewProj unprojections first, then the exact ViewProj lines:
     * two in the fragment shader, one in the vertex shader. Each replaceOnce throws if its line is
     * missing or repeated.
     */
    private static String lamps(String source, boolean fragment) {
        String out = depthReads(source);
        out = reconstructions(out);

        if (fragment) {
            // taczso_project multiplies as before; with zoom on and w positive it also scales clip
            // x and y by taczso_Params.y, keeping that result only where its screen point is
            // zoomed. For example, NDC (0.1, 0) at zoom 4 becomes (0.4, 0), screen point (0.7,
            // 0.5).
            out = replaceOnce(out,
                    "vec4 c = ViewProj * vec4(x, 1.0);",
                    "vec4 c = taczso_project(ViewProj, vec4(x, 1.0), SceneDepth);");
            // Here the point at decides; taczso_zoomedFwd scales the x and y of every column,
            // which multiplies clip x and y by the zoom.
            out = replaceOnce(out,
                    "vec4 c = ViewProj * vec4(q, 1.0);",
                    "vec4 c = taczso_fwdAt(ViewProj, SceneDepth, at) * vec4(q, 1.0);");
        } else {
            out = replaceOnce(out,
                    "vec4 c = ViewProj * vec4(q, 1.0);",
                    "vec4 c = taczso_project(ViewProj, vec4(q, 1.0), SceneDepth);");
        }

        // Runs after the replacements, because any ViewProj left outside taczso_invAt,
        // taczso_fwdAt or taczso_project would project without the zoom. The word boundary keeps
        // InvViewProj from counting.
        requireRewritten(out, FORWARD_USE, "ViewProj");

        // true adds the real depth function and the wrappers that the rewritten depth reads call.
        return header(out, true);
    }

    /** Discards the lens pass's fragments where the scope is zoomed */
    private static String bloomMask(String source) {
        String out = depthReads(source);
        out = reconstructions(out);

        // The sampler form of taczso_zoomAt is false when zoom is off or at lies outside 0 to 1.
        // When taczso_Params.w is above 0.5 it uses the lens test: the mask texture, or a squared
        // pixel distance from taczso_Lens.xy checked against taczso_Lens.z. Otherwise it treats a
        // SceneDepth red value below 0.5 as zoomed.
        out = replaceOnce(out,
                "vec2 at = gl_FragCoord.xy / MaskSize;",
                "vec2 at = gl_FragCoord.xy / MaskSize;\n    if (taczso_zoomAt(SceneDepth, at)) discard;");

        return header(out, true);
    }

    /**
     * The dust shader has no depth reads, so header is called with false and only the scope block
     * and helpers are added.
     */
    private static String dust(String source) {
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            throw new IllegalStateException("no main()");
        }
        // The original main is renamed and called from the wrapper
        String out = source.substring(0, main.start()) + "void taczso_main()"
                + source.substring(main.end()) + DUST_MAIN;
        // When taczso_Params.w is below 0.5, the appended wrapper puts scoped particles at NDC
        // depth 0.499 z/w - 0.501, from -1 to -0.002, and others at 0.5 z/w + 0.5, from 0 to 1.
        // Under the default depth range the two halves do not overlap, which matches the
        // depth-below-0.5 test.
        return header(out, false);
    }

    /**
     * Swaps each read's function name and sampler for the matching wrapper and keeps the other
     * arguments: textureLod(SceneDepth, uv, 0.0) becomes taczso_textureLodDepth(SceneDepth, uv,
     * 0.0). The wrappers replace red with taczso_realDepth of it.
     */
    private static String depthReads(String source) {
        Matcher read = DEPTH_READ.matcher(source);
        StringBuilder out = new StringBuilder();
        boolean found = false;
        while (read.find()) {
            found = true;
            String function = read.group(1);
            // quoteReplacement stops appendReplacement from reading any $ or backslash as a group
            // reference.
            String replacement = Matcher.quoteReplacement("taczso_" + function + "Depth(" + DEPTH);
            read.appendReplacement(out, replacement);
        }
        // A pass with no depth read is not the expected code, so it is refused.
        if (!found) {
            throw new IllegalStateException("no depth reads found");
        }
        // appendTail copies the text after the last match; without it the end of the shader would
        // be lost.
        read.appendTail(out);
        return out.toString();
    }

    /**
     * InvViewProj * vec4(vec3(name, becomes taczso_invAt(InvViewProj, SceneDepth, name) *
     * vec4(vec3(name, so the first vec3 argument is the point tested. Zero matches are allowed,
     * but then any leftover use fails requireRewritten.
     */
    private static String reconstructions(String source) {
        Matcher use = RECONSTRUCT.matcher(source);
        StringBuilder out = new StringBuilder();
        while (use.find()) {
            // taczso_zoomedInv scales matrix columns 0 and 1 by 1 / taczso_Params.y, undoing the
            // forward scaling; at zoom 4, NDC x 0.8 unprojects as 0.2.
            String at = use.group(1);
            use.appendReplacement(out, Matcher.quoteReplacement("taczso_invAt(InvViewProj, " + DEPTH
                    + ", " + at + ") * vec4(vec3(" + at + ","));
        }
        use.appendTail(out);
        String result = out.toString();
        requireRewritten(result, INVERSE_USE, "InvViewProj");
        return result;
    }

    /** Fails if a matrix use is left that is not the first argument of one of the helpers */
    private static void requireRewritten(String source, Pattern use, String name) {
        // Declarations are removed first so that "uniform mat4 ViewProj;" is not counted as a use.
        String stripped = DECLARATION.matcher(source).replaceAll("");
        Matcher m = use.matcher(stripped);
        while (m.find()) {
            // Looks back to the nearest opening parenthesis and takes up to 20 characters before
            // it, enough for taczso_project. taczso_invAt(InvViewProj passes, while c = ViewProj *
            // fails; with no parenthesis the lead starts at 0.
            int before = stripped.lastIndexOf('(', m.start());
            String lead = stripped.substring(Math.max(0, before - 20), m.start());
            if (!lead.matches("(?s).*taczso_(invAt|fwdAt|project)\\(\\s*$")) {
                throw new IllegalStateException("an unrecognised use of " + name);
            }
        }
    }

    private static String replaceOnce(String source, String target, String replacement) {
        int at = source.indexOf(target);
        // Searching again from at + 1 finds a second copy, so missing or repeated text throws, and
        // the message shows its first line.
        if (at < 0 || source.indexOf(target, at + 1) >= 0) {
            throw new IllegalStateException("its code has changed (" + target.lines().findFirst().orElse(target) + ")");
        }
        return source.substring(0, at) + replacement + source.substring(at + target.length());
    }

    /** Inserts the scope uniforms and helpers right after the #version line */
    private static String header(String source, boolean depth) {
        // GLSL needs #version ahead of the code, so the insertion goes right after it.
        Matcher version = VERSION_LINE.matcher(source);
        if (!version.find()) {
            throw new IllegalStateException("no #version line");
        }
        // The helpers use taczso_Params, taczso_Mask and taczso_Lens without declaring them, so
        // the inline block comes first; the wrappers call taczso_realDepth, so its function
        // precedes them.
        String header = '\n' + LensShaderPatcher.inlineBlock()
                + HELPERS + (depth ? LensShaderPatcher.realDepthFunction() + "\n" + DEPTH_READS : "");
        return source.substring(0, version.end()) + header + source.substring(version.end());
    }

    /**
     * Clears the flag so that a patched shader from one program cannot register the next. The
     * order is beginProgram, compile for each patched shader, then linked.
     */
    public static void beginProgram() {
        programPatched = false;
    }

    public static void compiled() {
        programPatched = true;
    }

    /**
     * Registers only when a patched shader compiled since beginProgram, and clears the flag either
     * way.
     */
    public static void linked(int program) {
        if (programPatched) {
            InlineScopePass.registerProgram(program, false, false);
        }
        programPatched = false;
    }

    /** Compiles a patched shader, or returns -1 and reports the failure */
    public static int compile(String path, int type, String source) {
        // Reports a failure with up to 32768 characters of log and deletes the shader object; on
        // success it marks the program as patched through compiled.
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            LensShaderPatcher.patchFailed("Lambent", path, log);
            return -1;
        }
        compiled();
        return shader;
    }

    public static void beginLights() {
        // beginLights and endLights only forward to the start and end of InlineScopePass's level
        // overlay.
        InlineScopePass.beginLevelOverlay();
    }

    public static void endLights() {
        InlineScopePass.endLevelOverlay();
    }
}

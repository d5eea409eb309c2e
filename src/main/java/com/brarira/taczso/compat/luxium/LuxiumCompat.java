/*
 * Rewrites the GLSL source of selected Luxium post-process shaders before they compile, so depth
 * reads and screen coordinates line up with the INLINE scope's packed depth and zoom. handles()
 * decides whether a program is eligible, and patch() then picks a strategy by program name and
 * stage. Most strategies reroute depth reads through depthReads, and camera and wet also rename
 * main to taczso_main and append a new main that sets up remapped globals before calling it.
 * header then inserts the shared inline block and the helper GLSL after the preamble. Any
 * IllegalStateException from these helpers aborts the rewrite, which is logged, and the shader
 * compiles unchanged.
 */
package com.brarira.taczso.compat.luxium;

import com.mojang.blaze3d.shaders.Program;
import com.brarira.taczso.inline.LensShaderPatcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Patches Luxium's screen-space shaders so their depth reads and screen
 * coordinates account for the INLINE scope's packed depth and lens zoom.
 * It reuses {@link LensShaderPatcher#inlineBlock()} and
 * {@link LensShaderPatcher#realDepthFunction()}.
 *
 * <p>Anything unexpected returns {@code null} and the shader is left
 * unpatched. Patched sources that fail to compile are reported through
 * {@link LensShaderPatcher#patchFailed}.
 */
@OnlyIn(Dist.CLIENT)
public final class LuxiumCompat {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String NAMESPACE = "luxium:";

    /** Luxium programs this class is asked about. */
    private static final Set<String> SCREEN_PROGRAMS = Set.of(
            "posteffects_combined", "fog", "skygodrays", "lensflare", "godrays_post",
            "tonemap", "posteffect_composite",
            "kawase_source", "kawase_down", "kawase_up",
            "flood_shadow_composite",
            "depth_to_distance",
            "gpu_hard_shadow_bake",
            "neogpuvanilla_bake", "neogpuvanilla_resolve", "neogpuvanilla_fast_resolve",
            "air_distortion", "blackhole",
            "water_surface", "wet_surface",
            "lsr_upscale",
            "temporal_reprojection", "temporal_motion", "temporal_prepare");

    private static final Pattern VERSION_LINE = Pattern.compile("(?m)^[ \\t]*#version\\b.*$");
    /**
     * header inserts after the last match of this pattern, so the helpers land after #version and
     * every #extension directive, which GLSL requires to come first.
     */
    private static final Pattern PREAMBLE_LINE = Pattern.compile("(?m)^[ \\t]*#(?:version|extension)\\b.*$");
    /**
     * Matches both "void main()" and "void main(void)" with any spacing, for finding and renaming
     * the entry point and for checking that no second one remains.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Matches the whole #moj_import line, so replacing from match start to match end drops the
     * directive itself.
     */
    private static final Pattern WET_INCLUDE =
            Pattern.compile("(?m)^[ \\t]*#moj_import\\s*<luxium_wet_surface\\.glsl>.*$");

    /**
     * taczso_packed gates every helper below: when it is false, the depth helpers return the raw
     * sample and taczso_showsScope is false.
     */
    private static final String ACTIVE = """
            bool taczso_packed() {
                return taczso_Params.x > 0.5 && taczso_Params.w < 0.5;
            }

            """;

    /**
     * Depth as the effect expects it: unpacked values pass through, packed
     * full-view depth is restored, a scope pixel reads the zoomed real depth,
     * and otherwise the depth at the lens rim is used.
     */
    private static final String VIEW_DEPTH = """
            float taczso_viewDepth(sampler2D taczso_s, vec2 taczso_c) {
                float taczso_n = textureLod(taczso_s, taczso_c, 0.0).r;
                if (!taczso_packed()) return taczso_n;
                if (taczso_n >= 0.5) return 2.0 * taczso_n - 1.0;
                vec2 taczso_z = (taczso_c - 0.5) * taczso_Params.y + 0.5;
                if (all(greaterThanEqual(taczso_z, vec2(0.0))) && all(lessThanEqual(taczso_z, vec2(1.0)))) {
                    float taczso_d = textureLod(taczso_s, taczso_z, 0.0).r;
                    if (taczso_d < 0.5) return taczso_realDepth(taczso_d);
                }
                vec2 taczso_frame = vec2(taczso_Mask.w, taczso_Lens.w);
                vec2 taczso_off = taczso_c * taczso_frame - taczso_Lens.xy;
                float taczso_len = length(taczso_off);
                vec2 taczso_dir = taczso_len > 0.001 ? taczso_off / taczso_len : vec2(0.0, 1.0);
                vec2 taczso_rim = (taczso_Lens.xy + taczso_dir * (taczso_Motion.z + 2.0)) / taczso_frame;
                float taczso_e = textureLod(taczso_s, clamp(taczso_rim, vec2(0.0), vec2(1.0)), 0.0).r;
                return taczso_e >= 0.5 ? 2.0 * taczso_e - 1.0 : 1.0;
            }

            """;

    /**
     * The same split is used throughout: raw depth below 0.5 marks a scope pixel, and depth at or
     * above 0.5 is packed full-view depth restored as 2n-1, so n=0.75 gives 0.5 and n=1.0 gives
     * 1.0.
     */
    private static final String SHOWS_SCOPE = """
            bool taczso_showsScope(sampler2D taczso_s, vec2 taczso_c) {
                return taczso_packed() && textureLod(taczso_s, taczso_c, 0.0).r < 0.5;
            }

            """;

    /**
     * The wet surface's depth decoding and the zoomed forward and inverse
     * matrices used on scope pixels.
     */
    private static final String OWN_DEPTH = """
            bool taczso_scopePixel = false;

            float taczso_ownDepth(float taczso_d) {
                if (!taczso_packed()) return taczso_d;
                if (taczso_scopePixel) return taczso_d < 0.5 ? taczso_realDepth(taczso_d) : 1.0;
                return taczso_d >= 0.5 ? 2.0 * taczso_d - 1.0 : 1.0;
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

            """;

    /**
     * Null until the first handles call, then cached, so ModList is queried at most once; if
     * ModList is unavailable then, false is cached.
     */
    private static Boolean loaded;

    private LuxiumCompat() {
    }

    private static boolean loaded() {
        if (loaded == null) {
            loaded = ModList.get() != null && ModList.get().isLoaded("luxium");
        }
        return loaded;
    }

    /**
     * Checks the prefix first, so loaded() is only reached for "luxium:" names; a name must also
     * be listed in SCREEN_PROGRAMS after the prefix is stripped.
     */
    public static boolean handles(String programName) {
        return programName.startsWith(NAMESPACE)
                && loaded()
                && SCREEN_PROGRAMS.contains(programName.substring(NAMESPACE.length()));
    }

    /**
     * @return the patched source, or {@code null} if this shader is left
     * alone (problems are logged).
     */
    @Nullable
    public static String patch(String programName, Program.Type stage, String source) {
        if (source.contains("TaczSoInline")) {
            return null; // already patched
        }
        // Strips the prefix by length without checking it, so callers are expected to have passed
        // the name through handles first.
        String name = programName.substring(NAMESPACE.length());
        // Normalizing line endings here and in loadInclude keeps inlined and generated text on a
        // single line-ending style.
        source = source.replace("\r\n", "\n");
        boolean fragment = stage == Program.Type.FRAGMENT;
        // Every expected mismatch in the helpers is signalled by IllegalStateException, so
        // catching only that type turns them into a logged skip.
        try {
            // Each case returns null for the stage it does not touch; for example, the lensflare
            // fragment stage and the wet_surface vertex stage compile unchanged.
            return switch (name) {
                case "posteffects_combined", "skygodrays" ->
                        fragment ? camera(source) : vertexDepth(source);
                case "fog", "godrays_post" -> fragment ? camera(source) : null;
                case "lensflare" -> fragment ? null : vertexDepth(source);
                case "wet_surface" -> fragment ? wet(source) : null;
                case "kawase_source", "flood_shadow_composite",
                     "air_distortion", "blackhole" ->
                        fragment ? depthOnly(source, "DepthSampler") : null;
                case "temporal_motion" ->
                        fragment ? depthOnly(source, "HistoryDepth") : null;
                case "temporal_prepare" ->
                        fragment ? depthOnly(source, "SceneDepth") : null;
                // Listed programs without a case here, such as tonemap, fall through to null and
                // are not rewritten.
                default -> null;
            };
        } catch (IllegalStateException e) {
            LOGGER.warn("[TaCZ-SO] Not patching Luxium's {} {} shader for the INLINE scope: {}. "
                            + "Its effect will be out of place in the lens",
                    name, stage.getName(), e.getMessage());
            return null;
        }
    }

    public static void compileFailed(String programName, String error) {
        LensShaderPatcher.patchFailed("Luxium", programName, error);
    }

    /**
     * Renames the uv input (and the ray inputs, if present) so a new main can
     * remap them onto the zoomed view on scope pixels, and routes the
     * DepthSampler reads through {@code taczso_viewDepth}.
     */
    private static String camera(String source) {
        // The rewrite depends on a texCoord0 input; without one there is nothing to remap, so the
        // shader is skipped.
        if (!Pattern.compile("\\bin\\s+vec2\\s+texCoord0\\s*;").matcher(source).find()) {
            throw new IllegalStateException("no texCoord0 input");
        }
        // Uses of texCoord0 become reads of the taczso_uv global, which the new main can
        // overwrite; the input declaration itself keeps its name.
        String out = renameInput(source, "vec2", "texCoord0", "taczso_uv");
        boolean rays = Pattern.compile("\\bin\\s+vec4\\s+rayBase\\s*;").matcher(out).find();
        boolean viewRays = Pattern.compile("\\bin\\s+vec4\\s+viewRayBase\\s*;").matcher(out).find();
        if (rays) {
            out = renameInput(out, "vec4", "rayBase", "taczso_rayBase");
        }
        if (viewRays) {
            out = renameInput(out, "vec4", "viewRayBase", "taczso_viewRayBase");
        }
        // These calls keep the unmapped screen coordinate.
        out = out.replaceAll("\\bacceptedBloom\\s*\\(\\s*taczso_uv\\b", "acceptedBloom(texCoord0");
        // Like acceptedBloom, lens flares and noise stay anchored to the real screen position
        // rather than the zoomed one.
        out = out.replaceAll("\\brenderLensFlare\\s*\\(\\s*taczso_uv\\b",
                "renderLensFlare(texCoord0");
        out = out.replaceAll("\\binterleavedGradientNoise\\s*\\(\\s*taczso_uv\\b",
                "interleavedGradientNoise(texCoord0");
        // Required, so a shader with no .r read of DepthSampler throws and is left unpatched.
        out = depthReads(out, "DepthSampler", "taczso_viewDepth(DepthSampler, %s)", true);

        // Plain globals stand in for the read-only inputs; the appended main writes them before
        // taczso_main runs.
        StringBuilder globals = new StringBuilder("vec2 taczso_uv;\n");
        if (rays) {
            globals.append("vec4 taczso_rayBase;\n");
        }
        if (viewRays) {
            globals.append("vec4 taczso_viewRayBase;\n");
        }
        // The ray rebuild below needs both inverse matrices; they are declared only when the
        // source does not already declare them, to avoid a redeclaration.
        if (rays || viewRays) {
            globals.append(declareIfMissing(out, "InverseProjMat"))
                    .append(declareIfMissing(out, "InverseViewMat"));
        }
        StringBuilder main = new StringBuilder("\nvoid main() {\n    taczso_uv = texCoord0;\n");
        if (rays) {
            main.append("    taczso_rayBase = rayBase;\n");
        }
        if (viewRays) {
            main.append("    taczso_viewRayBase = viewRayBase;\n");
        }
        // The scope test uses the unmapped coordinate; on a scope pixel with zoom 4, texCoord0=0.9
        // maps to (0.9-0.5)/4+0.5=0.6, the inverse of taczso_viewDepth's (0.6-0.5)*4+0.5=0.9.
        main.append("    if (taczso_showsScope(DepthSampler, texCoord0)) {\n")
                .append("        taczso_uv = (texCoord0 - 0.5) / taczso_Params.y + 0.5;\n");
        if (rays || viewRays) {
            // Unprojects the remapped uv as an NDC point (uv*2-1, depth 0) to get the view-space
            // ray for that pixel.
            main.append("        vec4 taczso_view = InverseProjMat * vec4(taczso_uv * 2.0 - 1.0, 0.0, 1.0);\n");
            if (viewRays) {
                main.append("        taczso_viewRayBase = taczso_view;\n");
            }
            if (rays) {
                // w=0 applies only the view rotation to the view-space direction, and the
                // projection's w is kept in the fourth component.
                main.append("        taczso_rayBase = vec4((InverseViewMat * vec4(taczso_view.xyz, 0.0)).xyz, taczso_view.w);\n");
            }
        }
        main.append("    }\n")
                .append("    taczso_main();\n")
                .append("}\n");
        // Helper order matters because GLSL needs definitions before use: VIEW_DEPTH calls
        // taczso_packed and taczso_realDepth, so ACTIVE and the real-depth function come first.
        return header(renameMain(out) + main,
                ACTIVE + LensShaderPatcher.realDepthFunction() + "\n" + VIEW_DEPTH + SHOWS_SCOPE + globals);
    }

    /**
     * Vertex stages only get their depth reads decoded; their coordinates are not remapped.
     */
    private static String vertexDepth(String source) {
        String out = depthReads(source, "DepthSampler", "taczso_viewDepth(DepthSampler, %s)", true);
        return header(out, ACTIVE + LensShaderPatcher.realDepthFunction() + "\n" + VIEW_DEPTH);
    }

    /**
     * Inlines the wet surface include, decodes its depth reads and swaps its
     * view-projection matrices for zoomed ones on scope pixels.
     */
    private static String wet(String source) {
        Matcher include = WET_INCLUDE.matcher(source);
        if (!include.find()) {
            throw new IllegalStateException("no wet surface include");
        }
        // The include is read from the resource manager and spliced in so that its depth reads and
        // matrix uses can be rewritten too.
        String body = loadInclude("luxium_wet_surface.glsl");
        String out = source.substring(0, include.start()) + body + source.substring(include.end());

        // Both uniforms must be declared exactly as mat4 uniforms, or the matrix swap below would
        // miss them.
        if (!Pattern.compile("uniform\\s+mat4\\s+ViewProj\\s*;").matcher(out).find()
                || !Pattern.compile("uniform\\s+mat4\\s+InvViewProj\\s*;").matcher(out).find()) {
            throw new IllegalStateException("its matrices have changed");
        }
        // The word-boundary rename leaves InvViewProj untouched, since there is no boundary
        // between "v" and "V"; the next line renames it separately.
        out = renameUses(out, "ViewProj", "taczso_ViewProj", "uniform\\s+mat4\\s+");
        out = renameUses(out, "InvViewProj", "taczso_InvViewProj", "uniform\\s+mat4\\s+");
        // Both samplers are decoded by taczso_ownDepth, which uses taczso_scopePixel, so that flag
        // must be set in main before taczso_main runs.
        out = depthReads(out, "DepthSampler",
                "taczso_ownDepth(texture(DepthSampler, %s).r)", true);
        out = depthReads(out, "TerrainDepthSampler",
                "taczso_ownDepth(texture(TerrainDepthSampler, %s).r)", true);
        StringBuilder globals = new StringBuilder(ACTIVE)
                .append(LensShaderPatcher.realDepthFunction())
                .append("\n")
                .append(SHOWS_SCOPE).append(OWN_DEPTH)
                .append("mat4 taczso_ViewProj;\nmat4 taczso_InvViewProj;\n");
        // taczso_zoomedFwd multiplies the clip-space x and y outputs by the zoom, and
        // taczso_zoomedInv divides the clip x and y inputs by it, so projections match the
        // magnified image only on scope pixels.
        out = renameMain(out) + "\nvoid main() {\n"
                + "    taczso_scopePixel = taczso_showsScope(TerrainDepthSampler, texCoord0);\n"
                + "    taczso_ViewProj = taczso_scopePixel ? taczso_zoomedFwd(ViewProj) : ViewProj;\n"
                + "    taczso_InvViewProj = taczso_scopePixel ? taczso_zoomedInv(InvViewProj) : InvViewProj;\n"
                + "    taczso_main();\n"
                + "}\n";
        return header(out, globals.toString());
    }

    /** Routes every depth read of {@code sampler} through {@code taczso_realDepth}. */
    private static String depthOnly(String source, String sampler) {
        // Unlike camera, this path adds no new main; every .r read is decoded by taczso_realDepth,
        // and a shader without one throws.
        String out = depthReads(source, sampler,
                "taczso_realDepth(texture(" + sampler + ", %s).r)", true);
        return header(out, LensShaderPatcher.realDepthFunction());
    }

    /**
     * Rewrites {@code .r} reads of {@code sampler} through {@code texture} or
     * {@code textureLod} with {@code format}. The coordinate is captured with
     * balanced parens, and the optional lod must be literal zero.
     */
    private static String depthReads(
            String source, String sampler, String format, boolean required) {
        // Group 1 is set only for textureLod, which tells the loop to strip and check a trailing
        // lod argument.
        Matcher read = Pattern.compile(
                "\\btexture(Lod)?\\s*\\(\\s*" + Pattern.quote(sampler) + "\\s*,").matcher(source);
        // The word boundary keeps swizzles such as .rg or .rgb from matching, so only
        // single-channel reads are rewritten.
        Pattern channel = Pattern.compile("\\s*\\.\\s*r\\b");
        StringBuilder out = new StringBuilder();
        int copied = 0;
        int searchFrom = 0;
        boolean found = false;
        // find(int) resets the matcher and searches from the given index, which lets the loop skip
        // text it has already consumed.
        while (read.find(searchFrom)) {
            int argStart = read.end();
            // Starts just after the opening parenthesis, so closingParen begins at depth 1.
            int close = closingParen(source, argStart);
            Matcher channelMatch = channel.matcher(source).region(close + 1, source.length());
            // Any other read nested inside these arguments is skipped along with the call that
            // contains it.
            searchFrom = close + 1;
            if (!channelMatch.lookingAt()) {
                continue; // not a .r read
            }
            String args = source.substring(argStart, close);
            String coord = args;
            if (read.group(1) != null) {
                int comma = lastTopLevelComma(args);
                // Accepts "0", "0." or "0.00"; any other level is rejected, because the
                // replacement reads depth at level zero.
                if (comma < 0 || !args.substring(comma + 1).trim().matches("0(\\.0*)?")) {
                    throw new IllegalStateException("a depth read at another level of detail");
                }
                coord = args.substring(0, comma);
            }
            // Example: "textureLod(DepthSampler, uv, 0.0).r" with format
            // "taczso_viewDepth(DepthSampler, %s)" becomes "taczso_viewDepth(DepthSampler, uv)".
            out.append(source, copied, read.start())
                    .append(format.replace("%s", coord.trim()));
            // Moves past the ".r", so the original call and its swizzle are both dropped from the
            // output.
            copied = channelMatch.end();
            searchFrom = copied;
            found = true;
        }
        // When not required and nothing matched, the source is returned unchanged.
        if (!found) {
            if (!required) {
                return source;
            }
            throw new IllegalStateException("no depth reads of " + sampler + " found");
        }
        out.append(source.substring(copied));
        return out.toString();
    }

    /**
     * Stops at a semicolon so an unclosed call cannot run into the next statement, and throws if
     * no closing parenthesis is found.
     */
    private static int closingParen(String source, int from) {
        int depth = 1;
        for (int i = from; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) {
                    return i;
                }
            } else if (c == ';') {
                break;
            }
        }
        throw new IllegalStateException("an unbalanced texture read");
    }

    /**
     * Ignores commas inside nested calls; in "vec2(a, b), 0.0", only the comma after ")" counts,
     * so the coordinate keeps its inner comma.
     */
    private static int lastTopLevelComma(String args) {
        int depth = 0;
        int last = -1;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                last = i;
            }
        }
        return last;
    }

    /** Renames every use of an input while keeping its declaration. */
    private static String renameInput(String source, String type, String from, String to) {
        return renameUses(source, from, to, "(?:flat\\s+)?in\\s+" + type + "\\s+");
    }

    private static String renameUses(String source, String from, String to, String declarationPrefix) {
        String marker = "TACZSO_DECLARED_" + from.toUpperCase();
        Pattern declaration = Pattern.compile("(" + declarationPrefix + ")" + Pattern.quote(from) + "(\\s*;)");
        // Hides the name in declarations of the form "prefix name;" so that only its uses are
        // renamed, then restores it.
        String out = declaration.matcher(source).replaceAll("$1" + marker + "$2");
        out = out.replaceAll("\\b" + Pattern.quote(from) + "\\b", to);
        return out.replace(marker, from);
    }

    /** A mat4 uniform declaration, unless the source already declares it. */
    private static String declareIfMissing(String source, String uniform) {
        return Pattern.compile("uniform\\s+mat4\\s+" + uniform + "\\s*;").matcher(source).find()
                ? "" : "uniform mat4 " + uniform + ";\n";
    }

    /**
     * Renames the first main to taczso_main so the appended main can call it.
     */
    private static String renameMain(String source) {
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            throw new IllegalStateException("no main()");
        }
        String out = source.substring(0, main.start()) + "void taczso_main()" + source.substring(main.end());
        // A second match means another main remains, which the single renamed call would not
        // cover, so the shader is skipped.
        if (MAIN.matcher(out).find()) {
            throw new IllegalStateException("more than one main()");
        }
        return out;
    }

    private static String header(String source, String helpers) {
        if (!VERSION_LINE.matcher(source).find()) {
            throw new IllegalStateException("no #version line");
        }
        // Stays 0 only if no preamble line matched; VERSION_LINE already guarantees at least one
        // match.
        int at = 0;
        Matcher preamble = PREAMBLE_LINE.matcher(source);
        while (preamble.find()) {
            at = preamble.end();
        }
        // The inline block comes before the helpers, which follow it.
        return source.substring(0, at) + "\n" + LensShaderPatcher.inlineBlock()
                + helpers + "\n" + source.substring(at);
    }

    private static String loadInclude(String file) {
        // withDefaultNamespace places the file under the minecraft namespace, in shaders/include.
        ResourceLocation location = ResourceLocation.withDefaultNamespace("shaders/include/" + file);
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            throw new IllegalStateException("no " + location);
        }
        // try-with-resources closes the stream, and IOException is rethrown as
        // IllegalStateException so patch logs it and skips the shader.
        try (InputStream in = resource.get().open()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            throw new IllegalStateException("could not read " + location + ": " + e.getMessage());
        }
    }
}

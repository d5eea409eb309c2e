/*
 * Builds GLSL source rewrites that let the INLINE lens draw a magnified view inside the normal
 * frame. Each patch method checks a source's #version and its single main(), renames that main to
 * taczso_main and adds a new main that calls it, then zooms gl_Position, splits depth or writes
 * clip distances; fragment stages discard pixels on the wrong side of the lens. Most patches
 * declare the std140 block TaczSoInline and the mask sampler, whose values are set outside this
 * class. Shader-pack programs get their projection matrices wrapped in zoom functions, and
 * composites also have their depth reads tracked so history is reprojected per lens side. Static
 * state records patched programs, the clip-distance probe result and warnings already logged.
 */
package com.brarira.taczso.inline;

import com.mojang.blaze3d.shaders.Program;
import com.brarira.taczso.PipScopeMode;
import com.brarira.taczso.config.TaczSoConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Rewrites the shaders that draw the scene, so the INLINE lens can zoom and clip them on the GPU.
 */
@OnlyIn(Dist.CLIENT)
public final class LensShaderPatcher {

    /**
     * Shared by every log call here; messages carry the [TaCZ-SO] prefix by hand.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Doubles as the already-patched marker: patch, patchDepthReads and patchVertex test whether a
     * source contains this name, so a source is never given the block twice.
     */
    public static final String BLOCK_NAME = "TaczSoInline";

    /** The lens-mask sampler. */
    public static final String MASK_SAMPLER = "taczso_MaskTex";

    /**
     * Captures the GLSL version number; patch and explicitBindings parse group 1 as an int, e.g.
     * "#version 330 core" gives 330.
     */
    private static final Pattern VERSION = Pattern.compile("#version\\s+(\\d+)");
    /**
     * Accepts both "void main()" and "void main(void)" with any spacing; patch needs exactly one
     * match, so two mains behind preprocessor branches block the rewrite.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Used only on geometry sources, so each EmitVertex() call goes through taczso_emit, which
     * writes the view flag and clip distances first.
     */
    private static final Pattern EMIT_VERTEX = Pattern.compile("\\bEmitVertex\\s*\\(\\s*\\)");
    /** Every line allowed before the uniform block: the version line and any extensions after it. */
    private static final Pattern PREAMBLE_LINE = Pattern.compile("(?m)^[ \\t]*#(?:version|extension)\\b.*$");

    /**
     * Starts with " {" so it can follow the block name directly. Under std140 each vec4 takes 16
     * bytes and the array of 8 has a 16-byte stride, giving 4 × 16 + 8 × 16 = 192 bytes that the
     * buffer on the Java side must match.
     */
    private static final String BLOCK_BODY =
            """
             {
                vec4 taczso_Params;
                vec4 taczso_Lens;
                vec4 taczso_Mask;
                vec4 taczso_Motion;
                vec4 taczso_Planes[8];
            };
            """;

    /**
     * Vanilla and mod shaders get the block without a binding index, which GLSL below 420 would
     * reject without an extension; the shader-pack variant in irisBlock adds one.
     */
    private static final String BLOCK = "\nlayout(std140) uniform " + BLOCK_NAME + BLOCK_BODY;

    /*
     * Whether the pixel lies in the lens: read from the mask texture when Mask.z is set, otherwise
     * tested against the circle held in Lens.
     */
    private static final String IN_LENS_BODY =
            """
            bool taczso_maskAt(ivec2 taczso_p, bool taczso_aperture) {
                ivec2 taczso_size = textureSize(%s, 0);
                vec4 taczso_m = texelFetch(%s, clamp(taczso_p, ivec2(0), taczso_size - 1), 0);
                float taczso_v = taczso_aperture ? taczso_m.r : taczso_m.a;
                return taczso_v > 0.5;
            }

            bool taczso_inLens() {
                if (taczso_Mask.z > 0.5) {
                    ivec2 taczso_texel = ivec2(gl_FragCoord.xy - taczso_Mask.xy);
                    if (taczso_Motion.w < 0.5) return taczso_maskAt(taczso_texel, false);
                    if (!taczso_maskAt(taczso_texel, true)) return false;
                    int taczso_e = int(taczso_Motion.w - 1.0);
                    if (taczso_e <= 0) return true;
                    return taczso_maskAt(taczso_texel + ivec2(taczso_e, 0), true)
                            && taczso_maskAt(taczso_texel - ivec2(taczso_e, 0), true)
                            && taczso_maskAt(taczso_texel + ivec2(0, taczso_e), true)
                            && taczso_maskAt(taczso_texel - ivec2(0, taczso_e), true);
                }
                vec2 taczso_offset = gl_FragCoord.xy - taczso_Lens.xy;
                return dot(taczso_offset, taczso_offset) <= taczso_Lens.z;
            }
            """
                    .formatted(MASK_SAMPLER, MASK_SAMPLER);

    /**
     * Declares the sampler without a binding, for the own-target fragment patch; irisInLens builds
     * the same test with an explicit unit for shader packs.
     */
    private static final String IN_LENS =
            "uniform sampler2D " + MASK_SAMPLER + ";\n\n" + IN_LENS_BODY;

    /**
     * The lens test must come before this main because main calls it, and the block must come
     * before the test because the test reads Mask, Lens and Motion. In the first mode (Params.w
     * below 0.5) a fragment whose window depth is below 0.4995 belongs to the zoomed view drawn
     * into the low depth range, so it is dropped outside the lens. In the split mode (Params.w
     * above 1.5) a fragment is dropped when its lens side disagrees with Params.z.
     */
    private static final String FRAGMENT_SUFFIX =
            "\nlayout(std140) uniform "
                    + BLOCK_NAME
                    + BLOCK_BODY
                    + "uniform sampler2D "
                    + MASK_SAMPLER
                    + ";\n\n"
                    + IN_LENS_BODY
                    + """

            void main() {
                if (taczso_Params.x > 0.5 && taczso_Params.w < 0.5 && gl_FragCoord.z < 0.4995
                        && !taczso_inLens()) discard;
                if (taczso_Params.x > 0.5 && taczso_Params.w > 1.5
                        && taczso_inLens() != (taczso_Params.z > 0.5)) discard;
                taczso_main();
            }
            """;

    /**
     * Uniforms that project into clip space; rewriteMatrices wraps every use in taczso_zoomFwd so
     * the matrix itself carries the zoom.
     */
    private static final String[] FORWARD_MATRICES = {
            "iris_ProjMat", "iris_ProjectionMatrix", "gbufferProjection", "dhProjection"
    };

    /** Last frame's projections. */
    private static final String[] PREVIOUS_MATRICES = {
            "gbufferPreviousProjection", "dhPreviousProjection"
    };

    /**
     * Inverse projections are wrapped in taczso_zoomInv so that screen positions unprojected in a
     * zoomed pass land back on the unzoomed view positions.
     */
    private static final String[] INVERSE_MATRICES = {
            "iris_ProjMatInverse",
            "iris_ProjectionMatrixInverse",
            "gbufferProjectionInverse",
            "dhProjectionInverse"
    };

    /**
     * zoomFwd scales the x and y components of all four columns, which scales clip x and y by
     * Params.y exactly like gl_Position.xy *= zoom; with zoom 4 a clip x of 0.2 becomes 0.8.
     * zoomInv scales the first two columns by 1/zoom, dividing the incoming x and y before the
     * inverse is applied. Both depend on a taczso_zoomHere defined earlier in the header.
     */
    private static final String ZOOM_FUNCTIONS =
            """
            mat4 taczso_zoomFwd(mat4 taczso_m) {
                if (taczso_zoomHere()) {
                    float taczso_z = taczso_Params.y;
                    taczso_m[0].xy *= taczso_z;
                    taczso_m[1].xy *= taczso_z;
                    taczso_m[2].xy *= taczso_z;
                    taczso_m[3].xy *= taczso_z;
                }
                return taczso_m;
            }

            mat4 taczso_zoomInv(mat4 taczso_m) {
                if (taczso_zoomHere()) {
                    float taczso_z = 1.0 / taczso_Params.y;
                    taczso_m[0] *= taczso_z;
                    taczso_m[1] *= taczso_z;
                }
                return taczso_m;
            }
            """;

    /** The zoom decided per view, set in main(). */
    private static final String ZOOM_BY_VIEW =
            "bool taczso_here;\nbool taczso_zoomHere() { return taczso_here; }\n\n";

    /**
     * The zoom decided from the screen coordinate the pixel reads, with the lens test cached for
     * repeated calls at the same coordinate.
     */
    private static final String ZOOM_BY_SAMPLE =
            """
            mat4 taczso_zoomFwd(mat4 taczso_m);
            vec2 taczso_coord;
            float taczso_depth = 0.0;
            vec2 taczso_testedCoord = vec2(-1.0);
            bool taczso_testedInside = false;

            bool taczso_inLensAt(vec2 taczso_c) {
                vec2 taczso_frame = vec2(taczso_Mask.w, taczso_Lens.w);
                if (taczso_Mask.z > 0.5) {
                    ivec2 taczso_size = textureSize(%s, 0);
                    ivec2 taczso_texel = clamp(ivec2(taczso_c * taczso_frame - taczso_Mask.xy), ivec2(0), taczso_size - 1);
                    return texelFetch(%s, taczso_texel, 0).r > 0.5;
                }
                vec2 taczso_offset = taczso_c * taczso_frame - taczso_Lens.xy;
                return dot(taczso_offset, taczso_offset) <= taczso_Lens.z;
            }

            bool taczso_zoomHere() {
                if (taczso_Params.x < 0.5) return false;
                if (taczso_coord != taczso_testedCoord) {
                    taczso_testedCoord = taczso_coord;
                    taczso_testedInside = taczso_inLensAt(taczso_coord);
                }
                return taczso_testedInside;
            }

            bool taczso_historyCrossesEdge() {
                if (taczso_Params.x < 0.5) return false;
                bool taczso_inside = taczso_zoomHere();
                float taczso_band = taczso_inside ? taczso_Motion.y : taczso_Motion.x;
                if (taczso_band <= 0.0) return false;
                float taczso_d = length(taczso_coord * vec2(taczso_Mask.w, taczso_Lens.w) - taczso_Lens.xy);
                return taczso_inside ? taczso_d > sqrt(taczso_Lens.z) - taczso_band
                                      : taczso_d < taczso_Motion.z + taczso_band;
            }

            mat4 taczso_rejectHistory(mat4 taczso_m) {
                taczso_m[0].xy *= 1.0e4;
                taczso_m[1].xy *= 1.0e4;
                taczso_m[2].xy *= 1.0e4;
                taczso_m[3].xy *= 1.0e4;
                return taczso_m;
            }

            mat4 taczso_zoomPrev(mat4 taczso_m) {
                if (taczso_historyCrossesEdge()) return taczso_rejectHistory(taczso_m);
                if (taczso_depth >= 1.0) {
                    return taczso_zoomHere() ? taczso_rejectHistory(taczso_m) : taczso_m;
                }
                return taczso_zoomFwd(taczso_m);
            }

            vec4 taczso_noteDepth(vec2 taczso_c, vec4 taczso_v, bool taczso_gathered) {
                taczso_coord = taczso_c;
                taczso_depth = taczso_gathered ? max(max(taczso_v.x, taczso_v.y), max(taczso_v.z, taczso_v.w)) : taczso_v.x;
                return taczso_v;
            }
            vec4 taczso_fetchDepth(sampler2D taczso_s, ivec2 taczso_t, int taczso_l) {
                return taczso_noteDepth((vec2(taczso_t) + 0.5) / vec2(textureSize(taczso_s, taczso_l)),
                        texelFetch(taczso_s, taczso_t, taczso_l), false);
            }
            vec4 taczso_sampleDepth(sampler2D taczso_s, vec2 taczso_c) {
                return taczso_noteDepth(taczso_c, texture(taczso_s, taczso_c), false);
            }
            vec4 taczso_sampleDepth(sampler2D taczso_s, vec2 taczso_c, float taczso_b) {
                return taczso_noteDepth(taczso_c, texture(taczso_s, taczso_c, taczso_b), false);
            }
            vec4 taczso_sampleDepthLod(sampler2D taczso_s, vec2 taczso_c, float taczso_l) {
                return taczso_noteDepth(taczso_c, textureLod(taczso_s, taczso_c, taczso_l), false);
            }

            """
                    .formatted(MASK_SAMPLER, MASK_SAMPLER);

    /**
     * Appended to a composite only when a gathered depth read was rewritten; textureGather is core
     * only from GLSL 4.00, so other sources stay free of it.
     */
    private static final String GATHER_DEPTH =
            """
            vec4 taczso_gatherDepth(sampler2D taczso_s, vec2 taczso_c) {
                return taczso_noteDepth(taczso_c, textureGather(taczso_s, taczso_c), true);
            }
            vec4 taczso_gatherDepth(sampler2D taczso_s, vec2 taczso_c, int taczso_comp) {
                return taczso_noteDepth(taczso_c, textureGather(taczso_s, taczso_c, taczso_comp), true);
            }

            """;

    /**
     * Group 1 picks the wrapper and group 2 keeps the sampler; only the call name and its first
     * argument are replaced, so the remaining arguments stay where they were. Example:
     * "texture(depthtex0, uv)" becomes "taczso_sampleDepth(depthtex0, uv)".
     */
    private static final Pattern DEPTH_FETCH =
            Pattern.compile(
                    "\\b(texelFetch|texture|textureLod|textureGather)\\s*"
                            + "\\(\\s*(depthtex[0-2]|dhDepthTex[0-9]?)\\b");

    /** The header of a function whose first parameter is a vec2 or vec3. */
    private static final Pattern SCREEN_FUNCTION =
            Pattern.compile(
                    "(?m)^[ \\t]*(?:vec[234]|float)\\s+\\w+\\s*\\(\\s*(?:in\\s+)?(vec2|vec3)\\s+(\\w+)[^)]*\\)\\s*\\{");

    /**
     * Volatile so a change made with setChunkPatching is seen by threads that later call
     * chunkPatching().
     */
    private static volatile boolean chunkPatching = true;

    /**
     * Cleared by disableIrisPatching; nothing in this class sets it back, so after one failed
     * shader-pack build every later shader-pack patch request returns null.
     */
    private static boolean irisPatchingEnabled = true;

    /**
     * Set whenever a shader-pack program or composite is patched, read through
     * irisPatchedSinceReset and cleared with resetIrisPatched.
     */
    private static boolean irisPatched;

    static {
        // Static initializers run in text order; this block assigns the blank finals declared
        // below it, which Java allows, and the strings exist before any suffix builder can read
        // them.
        StringBuilder clipScope = new StringBuilder();
        StringBuilder clipOpen = new StringBuilder();
        // Eight distances, one per taczso_Planes entry, matching the eighth index the driver probe
        // writes.
        for (int i = 0; i < 8; i++) {
            // Each plane is tested against the homogeneous 2D clip position (x, y, w); e.g. i = 3
            // gives "gl_ClipDistance[3] = dot(taczso_Planes[3].xyz, gl_Position.xyw);", and a
            // negative result clips the vertex's side of the primitive.
            clipScope
                    .append("        gl_ClipDistance[")
                    .append(i)
                    .append("] = dot(taczso_Planes[")
                    .append(i)
                    .append("].xyz, gl_Position.xyw);\n");
            // Writing 1.0 keeps the non-scope view unclipped; because the enabled clip planes
            // apply to every draw of the program, the else branch must still write all eight.
            clipOpen
                    .append("        gl_ClipDistance[")
                    .append(i)
                    .append("] = 1.0;\n");
        }
        CLIP_SCOPE = clipScope.toString();
        CLIP_OPEN = clipOpen.toString();
    }

    /** Clips the scope view to the lens planes. */
    private static final String CLIP_SCOPE;
    /** Leaves every clip distance open. */
    private static final String CLIP_OPEN;

    /** Whether the driver supports gl_ClipDistance; probed on first use. */
    private static Boolean clipDistances;

    /**
     * Probes once and caches the result in the Boolean field; since the probe compiles a GL
     * program, the first call needs a current GL context. Setting the system property
     * taczso.noClipDistance to true forces false without probing.
     */
    public static boolean clipDistances() {
        if (clipDistances == null) {
            clipDistances =
                    !Boolean.getBoolean("taczso.noClipDistance") && probeClipDistances();
            if (!clipDistances) {
                // Logged once, because the field is non-null after the first call.
                LOGGER.info(
                        "[TaCZ-SO] The driver has no gl_ClipDistance; the INLINE scope view is cut"
                                + " to the lens per pixel instead");
            }
        }
        return clipDistances;
    }

    /** Compiles and links a small program that writes gl_ClipDistance[7]. */
    private static boolean probeClipDistances() {
        // Writing index 7 compiles and links only when the driver allows at least eight clip
        // distances, the count the CLIP strings use.
        String vertex =
                """
                #version 150
                void main() {
                    gl_Position = vec4(0.0);
                    gl_ClipDistance[7] = 1.0;
                }
                """;
        String fragment =
                """
                #version 150
                out vec4 taczso_color;
                void main() {
                    taczso_color = vec4(1.0);
                }
                """;
        // Zero means "not created", so the finally block deletes only objects that were actually
        // made, even when compiled fails part-way.
        int vs = 0;
        int fs = 0;
        int program = 0;
        try {
            vs = compiled(GL20.GL_VERTEX_SHADER, vertex);
            fs = compiled(GL20.GL_FRAGMENT_SHADER, fragment);
            // This return still passes through finally, which frees whichever shader did compile.
            if (vs == 0 || fs == 0) {
                return false;
            }
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vs);
            GL20.glAttachShader(program, fs);
            GL20.glLinkProgram(program);
            // Success is judged only by link status; the program is never used to draw.
            return GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_TRUE;
        } catch (RuntimeException e) {
            // Any runtime failure from the GL calls counts as "no clip distances" rather than
            // stopping the probe's caller.
            LOGGER.debug("[TaCZ-SO] Clip distance test failed", e);
            return false;
        } finally {
            if (program != 0) {
                GL20.glDeleteProgram(program);
            }
            if (vs != 0) {
                GL20.glDeleteShader(vs);
            }
            if (fs != 0) {
                GL20.glDeleteShader(fs);
            }
        }
    }

    /** 0 on a compile failure, without the throw. */
    private static int compiled(int type, String source) {
        // Deletes the shader itself on failure so callers only need to free non-zero ids.
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
            GL20.glDeleteShader(id);
            return 0;
        }
        return id;
    }

    /**
     * Static-only holder.
     */
    private LensShaderPatcher() {}

    private static boolean fragmentEdgeCompiled;

    private static final String DH_UNJITTER;

    static {
        StringBuilder unjitter = new StringBuilder();
        unjitter
                .append("        if (uFrameMod8 > 0) gl_Position.xy -= jitterOffsets[int(uFrameMod8)]\n")
                .append("                * (gl_Position.w / vec2(uViewWidth, uViewHeight));")
                .append('\n');
        DH_UNJITTER = unjitter.toString();
    }

    /** Names of the vertex programs rewritten by {@link #patchVertex}. */
    private static final Set<String> patchedVertexPrograms = new HashSet<>();

    /**
     * False until the client config is loaded, so early shader loads are not patched on a default
     * value.
     */
    public static boolean wantsFragmentEdge() {
        if (!TaczSoConfig.CLIENT_SPEC.isLoaded()) {
            return false;
        }
        return TaczSoConfig.CLIENT.mode.get() == PipScopeMode.INLINE;
    }

    /**
     * Set by patchFragment once it returns a patched source.
     */
    public static boolean isFragmentEdgeCompiled() {
        return fragmentEdgeCompiled;
    }

    /** Whether {@link #patchVertex} rewrote the named program. */
    public static boolean isVertexPatched(String programName) {
        // Holds names added by patchVertex and not since removed by patchFailed for the vertex
        // stage.
        return patchedVertexPrograms.contains(programName);
    }

    /**
     * The view is taken from the instance id when {@code byInstance} is set, otherwise from
     * {@code taczso_Params.z} alone.
     */
    private static String vertexSuffix(boolean byInstance) {
        // The clip strings are baked into the source, so the probe result fixes what each later
        // patched program contains.
        boolean clip = clipDistances();
        // With byInstance, an instanced draw can render both views in one call: instance 1 takes
        // the lens branch, while instance 0 takes it only when Params.z is 1, since max(0, 1) is
        // 1.
        String view = byInstance ? "max(gl_InstanceID, int(taczso_Params.z))" : "int(taczso_Params.z)";
        // taczso_main runs first so gl_Position holds the original result before it is altered. In
        // the first mode the lens view has z mapped to 0.499·z − 0.501·w, which puts normalized
        // depth in [−1, −0.002] and window depth in [0, 0.499]; the other view gets 0.5·(z + w),
        // giving window depth [0.5, 1]. So the two views never share depth values, and REAL_DEPTH
        // undoes the mapping.
        return BLOCK
                + "\nvoid main() {\n    taczso_main();\n"
                + "    bool taczso_active = taczso_Params.x > 0.5 && taczso_Params.w < 0.5;\n"
                + "    bool taczso_split = taczso_Params.x > 0.5 && taczso_Params.w > 1.5;\n"
                + "    if ((taczso_active || taczso_split) && "
                + view
                + " == 1) {\n"
                + "        gl_Position.xy *= taczso_Params.y;\n"
                + "        if (taczso_active) gl_Position.z = 0.499 * gl_Position.z - 0.501 * gl_Position.w;\n"
                + (clip ? CLIP_SCOPE : "")
                + "    } else {\n"
                + "        if (taczso_active) {\n"
                + "            gl_Position.z = 0.5 * (gl_Position.z + gl_Position.w);\n"
                + "        }\n"
                + (clip ? CLIP_OPEN : "")
                + "    }\n}\n";
    }

    @Nullable
    public static String patchVertex(String source, String name) {
        // Only this entry records the name, and patchFailed removes it again when the compile
        // fails. A source that arrives with the block already (a shader pack program patched
        // through Iris's TransformPatcher) counts as patched too.
        String patched = patch(source, name, "", vertexSuffix(true), "vertex");
        // A source already holding the block makes patch return null, so this second test is what
        // records such programs.
        if (patched != null || source.contains(BLOCK_NAME)) {
            patchedVertexPrograms.add(name);
        }
        return patched;
    }

    /** Like {@link #patchVertex}, but the view comes from {@code taczso_Params.z} only. */
    @Nullable
    public static String patchRedrawVertex(String source, String name) {
        // The view choice ignores gl_InstanceID here, so every instance follows Params.z.
        return patch(source, name, "", vertexSuffix(false), "vertex");
    }

    /** Also removes the TAA jitter when the source carries the jitter uniforms. */
    @Nullable
    public static String patchOwnTargetVertex(String source, String name) {
        // All five names must be present because DH_UNJITTER reads four uniforms; if any were
        // missing the added line would refer to an undeclared name and the compile would fail.
        boolean taaJitter =
                source.contains("TAAJitter(")
                        && source.contains("jitterOffsets")
                        && source.contains("uFrameMod8")
                        && source.contains("uViewWidth")
                        && source.contains("uViewHeight");
        // The unjitter goes inside the lens branch, so only the zoomed output has its offset
        // removed before it is scaled.
        return patch(source, name, "", ownTargetVertexSuffix(taaJitter), "vertex");
    }

    @Nullable
    public static String patchOwnTargetFragment(String source, String name) {
        // Fails, like every patch call, on sources without #version, older than GLSL 140, already
        // holding the block or without exactly one main.
        return patch(source, name, "", OWN_TARGET_FRAGMENT_SUFFIX, "fragment");
    }

    /**
     * Discards pixels whose lens side differs from Params.z, so a pass with Params.z set keeps
     * only the inside of the lens and one without it only the outside.
     */
    private static final String OWN_TARGET_FRAGMENT_SUFFIX =
            BLOCK
                    + IN_LENS
                    + """

            void main() {
                if (taczso_Params.x > 0.5 && taczso_Params.w < 0.5
                        && taczso_inLens() != (taczso_Params.z > 0.5)) discard;
                taczso_main();
            }
            """;

    /**
     * Unlike vertexSuffix there is no depth remap, so this program's depth stays in the normal
     * range.
     */
    private static String ownTargetVertexSuffix(boolean unjitter) {
        boolean clip = clipDistances();
        return "%s\nvoid main() {\n    taczso_main();\n".formatted(BLOCK)
                + "    if (taczso_Params.x > 0.5 && taczso_Params.w < 0.5 && taczso_Params.z > 0.5) {\n"
                + (unjitter ? DH_UNJITTER : "")
                + "        gl_Position.xy *= taczso_Params.y;\n"
                + (clip ? CLIP_SCOPE : "")
                + "    } else {\n"
                + (clip ? CLIP_OPEN : "")
                + "    }\n}\n";
    }

    /**
     * Lets other code declare the same std140 block, keeping one layout for every shader that
     * reads the buffer.
     */
    public static String inlineBlock() {
        return BLOCK;
    }

    /**
     * Maps a depth read back from the split range the INLINE vertex patch writes: the lens view
     * below 0.499, the rest from 0.5 up.
     */
    public static String realDepthFunction() {
        // The function reads taczso_Params, so a shader that includes it also needs the block.
        return REAL_DEPTH;
    }

    /**
     * Returns the depth unchanged unless the first mode is active. A depth of 0.75 from the outer
     * range gives 2·0.75 − 1 = 0.5; a lens-view depth of 0.2495 gives 0.2495 / 0.499 = 0.5; the
     * unused gap from 0.499 up to 0.5 reads as 1.0, the far plane.
     */
    private static final String REAL_DEPTH =
            """
            float taczso_realDepth(float taczso_d) {
                if (taczso_Params.x < 0.5 || taczso_Params.w > 0.5) return taczso_d;
                if (taczso_d >= 0.5) return 2.0 * taczso_d - 1.0;
                if (taczso_d >= 0.499) return 1.0;
                return taczso_d / 0.499;
            }
            """;

    /**
     * Routes every {@code texture(sampler, ...).r} read through {@code taczso_realDepth}.
     *
     * @return null when there is no such read, the source already has the block, or it has no
     *     #version line.
     */
    @Nullable
    public static String patchDepthReads(String source, String name, String sampler) {
        // The argument group excludes ';', '(' and ')', so only reads whose coordinate has no
        // nested call are matched; e.g. "texture(depthSampler, uv).r" becomes
        // "taczso_realDepth(texture(depthSampler, uv).r)".
        Pattern use =
                Pattern.compile(
                        "\\btexture\\s*\\(\\s*" + Pattern.quote(sampler) + "\\s*,([^;()]*)\\)\\s*\\.r\\b");
        Matcher matcher = use.matcher(source);
        StringBuilder out = new StringBuilder();
        boolean replaced = false;
        while (matcher.find()) {
            replaced = true;
            // quoteReplacement keeps '$' or '\' in the sampler or argument text from being read as
            // group references.
            matcher.appendReplacement(
                    out,
                    Matcher.quoteReplacement(
                            "taczso_realDepth(texture(" + sampler + "," + matcher.group(1) + ").r)"));
        }
        // Checked after the scan so that only sources with at least one wrapped read go on; the
        // block test prevents a second copy of the block in a source already patched.
        if (!replaced || source.contains(BLOCK_NAME) || !VERSION.matcher(source).find()) {
            return null;
        }
        matcher.appendTail(out);
        // The header goes above the body because the wrapped reads call taczso_realDepth, which
        // must be declared before use.
        return afterPreamble(out.toString(), BLOCK + REAL_DEPTH);
    }

    /** Makes Flywheel's depth pyramid read depths below 0.5, the lens view, as far. */
    @Nullable
    public static String patchFlywheelDepthPyramid(String source) {
        // Both the gather call and the function header must appear, since the helper is inserted
        // right before that header and then called in place of the gather.
        String call = "textureGather(depth_tex, uv)";
        String function = "float reduce_load_depth_tex(";
        // A source that already holds taczso_noLens is left alone, so patching it again returns
        // null instead of a second helper.
        if (!source.contains(call)
                || !source.contains(function)
                || source.contains("taczso_noLens")) {
            return null;
        }
        // step(0.5, d) is 1 for d ≥ 0.5, so max(d, 1 − step) keeps such depths and raises lower
        // ones to 1.0: 0.7 stays 0.7, 0.3 becomes 1.0.
        return source.replace(call, "taczso_noLens(" + call + ")")
                .replace(
                        function,
                        "vec4 taczso_noLens(vec4 taczso_d) {\n"
                                + "    return max(taczso_d, vec4(1.0) - step(vec4(0.5), taczso_d));\n"
                                + "}\n\n"
                                + function);
    }

    /** Null when the program cannot be patched. */
    @Nullable
    public static String patchFragment(String source, String name) {
        // No header is passed; the suffix carries the block, sampler and lens test after the
        // renamed main, because the original code never refers to them.
        String patched =
                patch(
                        source,
                        name,
                        "",
                        FRAGMENT_SUFFIX,
                        "fragment");
        if (patched != null) {
            fragmentEdgeCompiled = true;
        }
        return patched;
    }

    /**
     * Removing the name keeps isVertexPatched from reporting a program that is running unpatched.
     */
    public static void patchFailed(Program.Type stage, String name, Exception e) {
        if (stage == Program.Type.VERTEX) {
            patchedVertexPrograms.remove(name);
        }
        // The key is per stage, so the first failure of each stage warns and posts a notice, and
        // later ones go to debug.
        if (skipReasons.add("compile:" + stage)) {
            LOGGER.warn(
                    "[TaCZ-SO] The driver could not compile the INLINE-patched {} shader {}; using"
                            + " the unpatched shader instead, so the INLINE scope mode will not work:"
                            + " {}",
                    stage,
                    name,
                    e.getMessage());
            ScopeNotice.post(
                    "The INLINE scope will not work: the patched " + stage + " shader " + name + " failed to compile",
                    e);
        } else {
            LOGGER.debug(
                    "[TaCZ-SO] Patched {} shader {} failed to compile, using the original", stage, name);
        }
    }

    /**
     * Read without locking; the volatile field provides visibility across threads.
     */
    public static boolean chunkPatching() {
        return chunkPatching;
    }

    public static void setChunkPatching(boolean on) {
        chunkPatching = on;
    }

    /**
     * Unlike the other failure handlers this one has no skipReasons check, so every call warns and
     * posts a notice.
     */
    public static void chunkPatchFailed(String program, RuntimeException e) {
        LOGGER.warn(
                "[TaCZ-SO] Sodium's terrain shader {} did not compile with the INLINE scope patches;"
                        + " built it without them, so terrain will not magnify in the INLINE lens until"
                        + " the game restarts. The driver's error is logged just above by Sodium.",
                program,
                e);
        ScopeNotice.post(
                "Terrain will not magnify in the INLINE lens: Sodium's terrain shader " + program
                        + " failed to compile with the scope patches",
                e);
    }

    /**
     * Deduplicated per mod name through the same skipReasons set that holds stage and skip keys.
     */
    public static void patchFailed(String mod, String name, String error) {
        if (skipReasons.add("compile:" + mod)) {
            LOGGER.warn(
                    "[TaCZ-SO] The driver could not compile the INLINE-patched {} shader {}; using"
                            + " the unpatched shader instead, so {} will not show in the INLINE lens: {}",
                    mod,
                    name,
                    mod,
                    error);
            ScopeNotice.post(
                    mod + " will not show in the INLINE lens: its patched shader " + name + " failed to compile",
                    error);
        } else {
            LOGGER.debug(
                    "[TaCZ-SO] Patched {} shader {} failed to compile, using the original", mod, name);
        }
    }

    public static boolean irisPatchedSinceReset() {
        return irisPatched;
    }

    public static void resetIrisPatched() {
        irisPatched = false;
    }

    /**
     * Turns off every later shader-pack patch for the run; the pack name only enters the log and
     * the notice.
     */
    public static void disableIrisPatching(Exception e, String pack) {
        irisPatchingEnabled = false;
        LOGGER.warn(
                "[TaCZ-SO] The shader pack {} failed to build with the INLINE scope patches;"
                        + " retrying without them, so the INLINE scope will not magnify under"
                        + " this shader pack",
                pack,
                e);
        ScopeNotice.post(
                "The INLINE scope will not magnify under the shader pack " + pack + ": it failed to build with the scope patches",
                e);
    }

    /** Reasons already logged, so each is warned about once. */
    private static final Set<String> skipReasons = new HashSet<>();

    /**
     * @return the patched vertex, geometry and fragment sources, or null to leave the program
     *     untouched.
     */
    @Nullable
    public static String[] patchIrisProgram(
            @Nullable String vertex,
            @Nullable String geometry,
            @Nullable String fragment,
            boolean tessellation,
            String name,
            boolean byInstance) {
        // Vertex and fragment are both required, so a program missing either is left untouched.
        if (!irisPatchingEnabled || vertex == null || fragment == null) {
            return null;
        }
        // The "stages" key makes the note appear once, however many tessellation programs are
        // skipped.
        if (tessellation) {
            if (skipReasons.add("stages")) {
                LOGGER.info(
                        "[TaCZ-SO] Shader pack programs with tessellation stages are left alone;"
                                + " any that draw the world, rather than shadows, will show"
                                + " unmagnified inside the INLINE lens");
            }
            return null;
        }
        // Each result is either "" or an extension line; null means that stage cannot use explicit
        // bindings, and skipped has already logged why.
        String vs = explicitBindings(vertex, name);
        String fs = explicitBindings(fragment, name);
        // A missing geometry stage becomes "" rather than null, so it passes the check below.
        String gs = geometry == null ? "" : explicitBindings(geometry, name);
        if (vs == null || fs == null || gs == null) {
            return null;
        }
        // Called only after every stage has passed the bindings check and before any patched
        // source is built.
        InlineScopePass.ensureReady();
        // Matrices are rewritten in the original source before the header is added, so the zoom
        // functions' own code is never wrapped.
        String[] rewritten = rewriteMatrices(vertex, "taczso_zoomFwd");
        // When a matrix was wrapped the zoom is already inside the projection, so the suffix must
        // not scale gl_Position again; scaling twice would square the zoom.
        boolean zoomed = !rewritten[1].isEmpty();
        // The header is inserted after the preamble, ahead of the renamed main, because wrapped
        // matrix uses inside that main call taczso_zoomFwd.
        String vertexHeader = vs + irisBlock() + "flat out int taczso_view;\n" + ZOOM_BY_VIEW + ZOOM_FUNCTIONS;
        // taczso_here is set before taczso_main runs so that zoomFwd calls made during it see the
        // chosen view; taczso_view passes that choice on, flat, to the next stage.
        String vertexSuffix =
                """

                void main() {
                    taczso_here = taczso_Params.x > 0.5 && %s == 1;
                    taczso_main();
                    taczso_view = taczso_here ? 1 : 0;
                    if (taczso_here) {
                %s%s    } else {
                %s    }
                }
                """
                        .formatted(
                                byInstance ? "max(gl_InstanceID, int(taczso_Params.z))" : "int(taczso_Params.z)",
                                zoomed ? "" : "        gl_Position.xy *= taczso_Params.y;\n",
                                clipDistances() ? CLIP_SCOPE : "",
                                clipDistances() ? CLIP_OPEN : "");
        // patch is given rewritten[0], while vs only contributes the extension line to the header.
        String patchedVertex = patch(rewritten[0], name, vertexHeader, vertexSuffix, "vertex");
        if (patchedVertex == null) {
            return null;
        }
        String patchedGeometry = null;
        // Without a geometry stage the fragment reads the vertex output directly; with one, the
        // geometry stage re-emits it as taczso_gview.
        String fragFlat = "taczso_view";
        if (geometry != null) {
            fragFlat = "taczso_gview";
            // EmitVertex is replaced before the suffix is appended, so the real EmitVertex() call
            // inside taczso_emit stays as it is.
            String converted =
                    EMIT_VERTEX.matcher(rewriteMatrices(geometry, "taczso_zoomFwd")[0])
                            .replaceAll("taczso_emit()");
            // The forward declaration lets the renamed geometry main call taczso_emit, which the
            // suffix defines only after it.
            String header =
                    gs
                            + irisBlock()
                            + ZOOM_BY_VIEW
                            + ZOOM_FUNCTIONS
                            + """
                            void taczso_emit();
                            """;
            // The view flag and clip distances are written per emitted vertex, since each
            // EmitVertex sends the current outputs; the view is taken from input vertex 0, as one
            // primitive belongs to one view.
            String suffix =
                    """

                    flat in int taczso_view[];
                    flat out int taczso_gview;

                    void taczso_emit() {
                        taczso_gview = taczso_here ? 1 : 0;
                        if (taczso_here) {
                    %s    } else {
                    %s    }
                        EmitVertex();
                    }

                    void main() {
                        taczso_here = taczso_Params.x > 0.5 && taczso_view[0] == 1;
                        taczso_main();
                    }
                    """
                            .formatted(
                                    clipDistances() ? CLIP_SCOPE : "", clipDistances() ? CLIP_OPEN : ""
                            );
            // Any stage that cannot be patched makes the whole program null, so no mix of patched
            // and unpatched stages is returned.
            String patched = patch(converted, name, header, suffix, "geometry");
            if (patched == null) {
                return null;
            }
            patchedGeometry = patched;
        }
        // The fragment header adds the lens test with a fixed sampler unit and reads the flat view
        // flag from whichever stage came before.
        String fragHeader =
                fs
                        + irisBlock()
                        + irisInLens()
                        + "flat in int "
                        + fragFlat
                        + ";\n"
                        + ZOOM_BY_VIEW
                        + ZOOM_FUNCTIONS;
        // A fragment drawn by the lens view outside the lens, or by the normal view inside it, is
        // discarded before taczso_main runs.
        String fragSuffix =
                """

                void main() {
                    taczso_here = taczso_Params.x > 0.5 && %s == 1;
                    if (taczso_Params.x > 0.5 && taczso_inLens() != (%s == 1)) discard;
                    taczso_main();
                }
                """
                        .formatted(fragFlat, fragFlat);
        // Fragment matrices are wrapped too, so projection work done per pixel follows the same
        // per-view zoom.
        String patchedFragment =
                patch(rewriteMatrices(fragment, "taczso_zoomFwd")[0], name, fragHeader, fragSuffix, "fragment");
        if (patchedFragment == null) {
            return null;
        }
        // Set only once all stages have been patched.
        irisPatched = true;
        if (!zoomed) {
            LOGGER.debug(
                    "[TaCZ-SO] Shader pack program {} has no projection matrix to zoom; magnifying"
                            + " its output instead, which also magnifies its jitter",
                    name);
        }
        // The geometry entry is null when the program had no geometry stage.
        return new String[] {patchedVertex, patchedGeometry, patchedFragment};
    }

    /** Null when the composite has no projection matrix or cannot be patched. */
    @Nullable
    public static String patchIrisComposite(@Nullable String fragment, String name) {
        if (!irisPatchingEnabled || fragment == null) {
            return null;
        }
        // Previous-frame matrices are wrapped in taczso_zoomPrev, so reprojection of history can
        // be zoomed or rejected per pixel.
        String[] rewritten = rewriteMatrices(fragment, "taczso_zoomPrev");
        // A composite without any listed matrix has nothing to zoom and is left as it is.
        if (rewritten[1].isEmpty()) {
            return null;
        }
        // The bindings check comes after the matrix check, so composites with no matrices are
        // never logged as skipped.
        String fs = explicitBindings(fragment, name);
        if (fs == null) {
            return null;
        }
        InlineScopePass.ensureReady();
        // Depth reads are wrapped first, then functions that rebuild NDC from a screen coordinate
        // are marked; both feed taczso_coord and taczso_depth to the zoom decision.
        String tracked = trackReconstructions(trackDepthFetches(rewritten[0]));
        // zoomFwd is declared up front because zoomPrev calls it before ZOOM_FUNCTIONS defines it.
        // The lens side is tested at the coordinate last read, and cached while that coordinate
        // stays the same.
        String header =
                fs
                        + irisBlock()
                        + irisInLens()
                        + """
                        mat4 taczso_zoomFwd(mat4 taczso_m);
                        vec2 taczso_coord;
                        float taczso_depth = 0.0;
                        vec2 taczso_testedCoord = vec2(-1.0);
                        bool taczso_testedInside = false;

                        bool taczso_inLensAt(vec2 taczso_c) {
                            vec2 taczso_frame = vec2(taczso_Mask.w, taczso_Lens.w);
                            if (taczso_Mask.z > 0.5) {
                                ivec2 taczso_size = textureSize(%s, 0);
                                ivec2 taczso_texel = clamp(ivec2(taczso_c * taczso_frame - taczso_Mask.xy), ivec2(0), taczso_size - 1);
                                return texelFetch(%s, taczso_texel, 0).r > 0.5;
                            }
                            vec2 taczso_offset = taczso_c * taczso_frame - taczso_Lens.xy;
                            return dot(taczso_offset, taczso_offset) <= taczso_Lens.z;
                        }

                        bool taczso_zoomHere() {
                            if (taczso_Params.x < 0.5) return false;
                            if (taczso_coord != taczso_testedCoord) {
                                taczso_testedCoord = taczso_coord;
                                taczso_testedInside = taczso_inLensAt(taczso_coord);
                            }
                            return taczso_testedInside;
                        }

                        bool taczso_historyCrossesEdge() {
                            if (taczso_Params.x < 0.5) return false;
                            bool taczso_inside = taczso_zoomHere();
                            float taczso_band = taczso_inside ? taczso_Motion.y : taczso_Motion.x;
                            if (taczso_band <= 0.0) return false;
                            float taczso_d = length(taczso_coord * vec2(taczso_Mask.w, taczso_Lens.w) - taczso_Lens.xy);
                            return taczso_inside ? taczso_d > sqrt(taczso_Lens.z) - taczso_band
                                                  : taczso_d < taczso_Motion.z + taczso_band;
                        }

                        mat4 taczso_rejectHistory(mat4 taczso_m) {
                            taczso_m[0].xy *= 1.0e4;
                            taczso_m[1].xy *= 1.0e4;
                            taczso_m[2].xy *= 1.0e4;
                            taczso_m[3].xy *= 1.0e4;
                            return taczso_m;
                        }

                        mat4 taczso_zoomPrev(mat4 taczso_m) {
                            if (taczso_historyCrossesEdge()) return taczso_rejectHistory(taczso_m);
                            if (taczso_depth >= 1.0) {
                                return taczso_zoomHere() ? taczso_rejectHistory(taczso_m) : taczso_m;
                            }
                            return taczso_zoomFwd(taczso_m);
                        }

                        vec4 taczso_noteDepth(vec2 taczso_c, vec4 taczso_v, bool taczso_gathered) {
                            taczso_coord = taczso_c;
                            taczso_depth = taczso_gathered ? max(max(taczso_v.x, taczso_v.y), max(taczso_v.z, taczso_v.w)) : taczso_v.x;
                            return taczso_v;
                        }
                        vec4 taczso_fetchDepth(sampler2D taczso_s, ivec2 taczso_t, int taczso_l) {
                            return taczso_noteDepth((vec2(taczso_t) + 0.5) / vec2(textureSize(taczso_s, taczso_l)),
                                    texelFetch(taczso_s, taczso_t, taczso_l), false);
                        }
                        vec4 taczso_sampleDepth(sampler2D taczso_s, vec2 taczso_c) {
                            return taczso_noteDepth(taczso_c, texture(taczso_s, taczso_c), false);
                        }
                        vec4 taczso_sampleDepth(sampler2D taczso_s, vec2 taczso_c, float taczso_b) {
                            return taczso_noteDepth(taczso_c, texture(taczso_s, taczso_c, taczso_b), false);
                        }
                        vec4 taczso_sampleDepthLod(sampler2D taczso_s, vec2 taczso_c, float taczso_l) {
                            return taczso_noteDepth(taczso_c, textureLod(taczso_s, taczso_c, taczso_l), false);
                        }

                        """
                                .formatted(MASK_SAMPLER, MASK_SAMPLER)
                        + (tracked.contains("taczso_gatherDepth(") ? GATHER_DEPTH : "")
                        + ZOOM_FUNCTIONS;
        // The pixel's own coordinate, normalized by the frame size held in Mask.w and Lens.w, is
        // the default until taczso_main reads a depth or calls a tracked function.
        String suffix =
                """

                void main() {
                    taczso_coord = gl_FragCoord.xy / vec2(taczso_Mask.w, taczso_Lens.w);
                    taczso_main();
                }
                """;
        // Passes "composite" as the stage, which appears only in log messages.
        String patched = patch(tracked, name, header, suffix, "composite");
        if (patched != null) {
            irisPatched = true;
        }
        return patched;
    }

    /**
     * At the top of each function that maps its first parameter to NDC and calls a zoom function,
     * notes that parameter as the coordinate (and, for a vec3, its z as the depth).
     */
    private static String trackReconstructions(String source) {
        // Offsets are collected first and applied afterwards so the matcher keeps scanning the
        // unchanged source.
        Matcher header = SCREEN_FUNCTION.matcher(source);
        List<Integer> inserts = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        while (header.find()) {
            // header.end() − 1 is the function's opening brace, which the pattern ends on.
            int open = header.end() - 1;
            int close = matchingBrace(source, open);
            // An unbalanced body is skipped instead of being guessed at.
            if (close < 0) {
                continue;
            }
            String body = source.substring(open, close);
            String param = header.group(2);
            // Looks for the screen-to-NDC step param * 2.0 - 1.0, with or without an f suffix,
            // e.g. "pos * 2.0 - 1.0".
            boolean toNdc =
                    Pattern.compile("\\b" + param + "\\s*\\*\\s*2\\.0f?\\s*-\\s*1\\.0f?")
                            .matcher(body)
                            .find();
            // The body must also call a zoom wrapper, or noting the coordinate would change
            // nothing.
            boolean callsZoom = body.contains("taczso_zoom");
            if (!toNdc || !callsZoom) {
                continue;
            }
            // The note goes just after the opening brace, so it runs before any line of the body.
            inserts.add(open + 1);
            String note = "\ntaczso_coord = " + param + ".xy;";
            // For a vec3 parameter the z is taken as the depth, which zoomPrev compares against
            // 1.0.
            if (header.group(1).equals("vec3")) {
                note += " taczso_depth = " + param + ".z;";
            }
            notes.add(note);
        }
        StringBuilder out = new StringBuilder(source);
        // Inserting from the last offset back keeps the earlier offsets valid, since each insert
        // only shifts text after it.
        for (int i = inserts.size() - 1; i >= 0; i--) {
            out.insert(inserts.get(i), notes.get(i));
        }
        return out.toString();
    }

    /**
     * Counts braces from the opening one; returns the index where the count returns to zero, or −1
     * if it never does.
     */
    private static int matchingBrace(String source, int open) {
        int depth = 0;
        for (int i = open; i < source.length(); ++i) {
            char c = source.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (--depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Wraps every read of a depth texture so the coordinate and depth it read are noted. */
    private static String trackDepthFetches(String source) {
        // Wrappers return the same value as the original call and also record the coordinate and
        // depth it read.
        Matcher matcher = DEPTH_FETCH.matcher(source);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // Each wrapper has overloads for the argument shapes of its call; a texture call with
            // a bias argument reaches the three-argument taczso_sampleDepth.
            String wrapper =
                    switch (matcher.group(1)) {
                        case "texelFetch" -> "taczso_fetchDepth";
                        case "textureLod" -> "taczso_sampleDepthLod";
                        case "textureGather" -> "taczso_gatherDepth";
                        default -> "taczso_sampleDepth";
                    };
            matcher.appendReplacement(out, wrapper + "(" + matcher.group(2));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * The extension line explicit bindings need for this source: none from GLSL 420, the 420pack
     * extension below it, null when neither is possible.
     */
    @Nullable
    private static String explicitBindings(String source, String name) {
        // Explains its refusals through skipped, so the caller returns null without logging again.
        Matcher m = VERSION.matcher(source);
        if (!m.find()) {
            skipped(name, "it has no #version line");
            return null;
        }
        int version = Integer.parseInt(m.group(1));
        if (version >= 420) {
            return "";
        }
        // 140 is the same floor patch uses; e.g. version 330 passes on to the extension check
        // below.
        if (version < 140) {
            skipped(name, "GLSL " + version + " is too old");
            return null;
        }
        // Queries the current context's capabilities, so it must run on a thread with a current GL
        // context.
        if (!GL.getCapabilities().GL_ARB_shading_language_420pack) {
            skipped(name, "the driver lacks GL_ARB_shading_language_420pack");
            return null;
        }
        return "#extension GL_ARB_shading_language_420pack : require\n";
    }

    /**
     * Keyed by reason, not program name, so one warning stands for every program skipped for the
     * same cause.
     */
    private static void skipped(String name, String reason) {
        if (skipReasons.add(reason)) {
            LOGGER.warn(
                    "[TaCZ-SO] Not patching {} for the INLINE scope: {}. The lens will not work"
                            + " properly with this shader pack",
                    name,
                    reason);
        }
    }

    /**
     * Uses binding point 11 in the layout; that is why shader-pack stages must pass
     * explicitBindings first.
     */
    private static String irisBlock() {
        return "\nlayout(std140, binding = 11) uniform " + BLOCK_NAME + BLOCK_BODY;
    }

    /**
     * The sampler unit comes from LensMask.unit() at build time, so the source matches the unit
     * reported then.
     */
    private static String irisInLens() {
        return "layout(binding = "
                + LensMask.unit()
                + ") uniform sampler2D "
                + MASK_SAMPLER
                + ";\n\n"
                + IN_LENS_BODY;
    }

    /** Returns the rewritten source and a comma-separated list of the matrices it wrapped. */
    private static String[] rewriteMatrices(String source, String previous) {
        // Forward matrices are processed first, then previous ones, then inverses; a "\b" match
        // does not fire inside a longer name such as iris_ProjMatInverse, so each pass wraps only
        // its own uniform.
        StringBuilder found = new StringBuilder();
        for (String m : FORWARD_MATRICES) {
            source = rewriteMatrix(source, m, "taczso_zoomFwd", found);
        }
        for (String m : PREVIOUS_MATRICES) {
            source = rewriteMatrix(source, m, previous, found);
        }
        for (String m : INVERSE_MATRICES) {
            source = rewriteMatrix(source, m, "taczso_zoomInv", found);
        }
        return new String[] {source, found.toString()};
    }

    /** Wraps every use of a declared mat4 uniform, except its declaration, in the given function. */
    private static String rewriteMatrix(
            String source, String name, String wrapper, StringBuilder found) {
        // Only a uniform mat4 declaration counts, with at most one word such as a precision
        // qualifier between; a matrix that is not declared this way is left alone.
        Pattern declaration =
                Pattern.compile("uniform\\s+(?:\\w+\\s+)?mat4\\s+" + name + "\\s*;");
        Matcher m = declaration.matcher(source);
        if (!m.find()) {
            return source;
        }
        int declStart = m.start();
        int declEnd = m.end();
        StringBuilder out = new StringBuilder();
        int last = 0;
        Matcher references = Pattern.compile("\\b" + name + "\\b").matcher(source);
        while (references.find()) {
            // Skips the match inside the declaration, which would otherwise become invalid GLSL.
            if (references.start() >= declStart && references.end() <= declEnd) {
                continue;
            }
            out.append(source, last, references.start())
                    .append(wrapper)
                    .append('(')
                    .append(name)
                    .append(')');
            last = references.end();
        }
        // A uniform declared but never used is neither rewritten nor listed in found.
        if (last == 0) {
            return source;
        }
        out.append(source.substring(last));
        // Builds the comma-separated list; callers only test it for emptiness.
        if (found.length() > 0) {
            found.append(',');
        }
        found.append(name);
        return out.toString();
    }

    /**
     * Renames main() to taczso_main(), appends the suffix and puts the header after the preamble.
     * Null when the shader cannot be patched or already is.
     */
    @Nullable
    private static String patch(String source, String name, String header, String suffix, String stage) {
        Matcher version = VERSION.matcher(source);
        if (!version.find()) {
            LOGGER.debug("[TaCZ-SO] Not patching {} shader {}: no #version line", stage, name);
            return null;
        }
        // The version is checked before the block test, so a too-old source is logged even if it
        // already holds the block.
        if (Integer.parseInt(version.group(1)) < 140) {
            LOGGER.info(
                    "[TaCZ-SO] Not patching {} shader {}: GLSL {} is too old for the inline scope",
                    stage,
                    name,
                    version.group(1));
            return null;
        }
        // Silent on purpose: a source holding the block was already patched, and patchVertex still
        // records it.
        if (source.contains(BLOCK_NAME)) {
            return null;
        }
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            LOGGER.info("[TaCZ-SO] Not patching {} shader {}: no main()", stage, name);
            return null;
        }
        int start = main.start();
        int end = main.end();
        // A second find continues after the first match, so any later main() stops the rewrite.
        if (main.find()) {
            LOGGER.info("[TaCZ-SO] Not patching {} shader {}: more than one main()", stage, name);
            return null;
        }
        // The suffix is appended at the very end, after taczso_main, so its new main can call the
        // renamed function.
        String body = source.substring(0, start) + "void taczso_main()" + source.substring(end) + suffix;
        if (header.isEmpty()) {
            return body;
        }
        return afterPreamble(body, header);
    }

    /** Inserts the header after the last #version or #extension line. */
    private static String afterPreamble(String source, String header) {
        // Takes the end of the last #version or #extension line anywhere in the source, since
        // #extension lines must stay before other code; with none found the header goes at offset
        // 0.
        int insertAt = 0;
        Matcher preamble = PREAMBLE_LINE.matcher(source);
        while (preamble.find()) {
            insertAt = preamble.end();
        }
        return source.substring(0, insertAt) + "\n" + header + source.substring(insertAt);
    }
}

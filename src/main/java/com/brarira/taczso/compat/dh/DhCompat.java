package com.brarira.taczso.compat.dh;

import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.inline.LensShaderPatcher;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import javax.annotation.Nullable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL20;

/**
 * Distant Horizons rendering hooks: patches DH's world shaders for the lens and tracks which linked
 * programs had both their vertex and fragment stages patched.
 */
@OnlyIn(Dist.CLIENT)
public final class DhCompat {

    /**
     * Only shaders under this directory are matched by drawsWorld and the fade check below.
     */
    private static final String SHADERS = "assets/distanthorizons/shaders/";

    /** Programs linked from a patched vertex shader and a patched fragment shader. */
    private static final IntOpenHashSet twoViewPrograms = new IntOpenHashSet();
    /**
     * The last program passed to bound, or 0 once that program is freed.
     */
    private static int currentProgram;
    /**
     * Flags for the program whose shaders are being compiled. Each vertex shader and each link
     * clears them, so they never carry into the next program.
     */
    private static boolean vertexPatched, fragmentPatched, anyPatched;

    private DhCompat() {
    }

    private static boolean drawsWorld(String path) {
        return path.startsWith(SHADERS + "terrain/gl/") || path.startsWith(SHADERS + "generic/gl/");
    }

    /**
     * The patched source of one of Distant Horizons' shaders, or null to leave it as it is. A vertex
     * shader starts a new program, so the patch flags are reset there.
     */
    @Nullable
    public static String patch(int type, String path, String source) {
        // A vertex shader clears the flags whether or not it is patched, so an unpatched program
        // cannot inherit the previous program's stages.
        if (type == GL20.GL_VERTEX_SHADER) {
            anyPatched = fragmentPatched = vertexPatched = false;
            return drawsWorld(path) ? LensShaderPatcher.patchOwnTargetVertex(source, path) : null;
        }
        if (drawsWorld(path)) {
            return LensShaderPatcher.patchOwnTargetFragment(source, path);
        }
        // The fade pass only has its depth reads patched.
        if (path.equals(SHADERS + "fade/gl/vanilla_fade.frag")) {
            return LensShaderPatcher.patchDepthReads(source, path, "uMcDepthTexture");
        }
        return null;
    }

    public static void compiled(int type) {
        anyPatched = true;
        // Any type other than a vertex shader counts as the fragment stage.
        if (type == GL20.GL_VERTEX_SHADER) vertexPatched = true;
        else fragmentPatched = true;
    }

    /**
     * Any patched stage registers the program with the scope pass, but only both stages together
     * mark it as drawing both views.
     */
    public static void linked(int program) {
        if (anyPatched) {
            InlineScopePass.ensureReady();
            InlineScopePass.registerProgram(program, false, false);
        }
        if (vertexPatched && fragmentPatched) twoViewPrograms.add(program);
        anyPatched = fragmentPatched = vertexPatched = false;
    }

    public static void bound(int program) {
        currentProgram = program;
    }

    /**
     * Dropped from the set so a later program given the same GL name is not taken as patched.
     */
    public static void freed(int program) {
        twoViewPrograms.remove(program);
        if (currentProgram == program) currentProgram = 0;
    }

    /** Whether the currently bound program had both of its stages patched. */
    public static boolean drawsBothViews() {
        return twoViewPrograms.contains(currentProgram);
    }
}

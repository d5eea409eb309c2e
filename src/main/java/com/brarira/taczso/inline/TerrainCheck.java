/*
 * Detects when the INLINE scope's lens draws no terrain and reports a likely cause once. Chunk
 * render passes are bracketed by beginPass and endPass, terrain draws inside a counted pass are
 * classified by noteDraw, and endFrame closes each frame; all of them share the static counters
 * below. A frame with a scope-view draw clears the counters, while 600 consecutive frames without
 * one trigger a single log warning and on-screen notice that also names mods whose mixin configs
 * target the chunk renderer classes listed here.
 */
package com.brarira.taczso.inline;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;

@OnlyIn(Dist.CLIENT)
public final class TerrainCheck {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Consecutive frames without any scope-view terrain draw before the report fires.
     */
    private static final int FRAMES_BEFORE_REPORT = 600;

    /**
     * Mods beyond this many are summarised as a count in the notice, e.g. 9 suspects show 6 names
     * plus "and 3 more".
     */
    private static final int MAX_NAMED_MODS = 6;

    /**
     * Slash-form internal class names; a mixin config targeting any of these marks its owning mod
     * as a suspect, and '$' names a nested class.
     */
    private static final String[] CHUNK_CLASSES = {
            "net/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer",
            "net/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager",
            "net/caffeinemc/mods/sodium/client/render/chunk/ShaderChunkRenderer",
            "net/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer",
            "net/caffeinemc/mods/sodium/client/gl/device/GLRenderDevice$ImmediateDrawCommandList",
            "net/caffeinemc/mods/sodium/client/gl/shader/ShaderLoader",
            "net/caffeinemc/mods/sodium/client/gl/shader/GlProgram",
            "net/minecraft/client/renderer/chunk/SectionRenderDispatcher",
            "com/mojang/blaze3d/vertex/VertexBuffer",
            "com/mojang/blaze3d/pipeline/MainTarget",
    };

    /**
     * Mod ids whose mixin configs are ignored when listing suspects.
     */
    private static final Set<String> SUPPORTED =
            Set.of("taczso", "sodium", "iris", "minecraft", "neoforge");

    /**
     * Nesting depth of beginPass calls, so only the outermost call samples whether counting
     * applies.
     */
    private static int depth;

    private static boolean counting;

    private static boolean scopeDrawn;

    private static int frames;

    private static int passes;

    private static int hooked;

    private static int unpatched;

    private static int offTarget;

    /**
     * Latched once the report has fired; nothing shown clears it, so the check runs once per
     * session.
     */
    private static boolean reported;

    private TerrainCheck() {
    }

    public static void beginPass() {
        // Inner nested calls only raise the depth, so the whole nest counts as one pass.
        if (depth++ > 0) return;
        counting = InlineScopePass.wantsScopeCulling();
        if (counting) passes++;
    }

    public static void endPass() {
        // Never drops below zero, so an unmatched endPass is harmless.
        if (depth > 0) depth--;
    }

    public static boolean inPass() {
        return depth > 0 && counting && !reported;
    }

    public static void noteDraw(boolean scopeView, boolean patchedProgram) {
        if (!inPass()) return;
        hooked++;
        if (scopeView) {
            scopeDrawn = true;
        } else if (!patchedProgram) {
            unpatched++;
        } else {
            offTarget++;
        }
    }

    public static void endFrame() {
        // Forces the depth back to zero each frame so an unbalanced beginPass cannot keep inPass
        // true into later frames.
        depth = 0;
        if (reported) return;
        // One scope-view draw in a frame proves terrain reaches the lens, so the streak and every
        // tally restart from zero.
        if (scopeDrawn) {
            scopeDrawn = false;
            offTarget = 0;
            unpatched = 0;
            hooked = 0;
            passes = 0;
            frames = 0;
            return;
        }
        if (++frames < FRAMES_BEFORE_REPORT) return;
        reported = true;
        report();
    }

    private static void report() {
        String renderer = ModList.get().isLoaded("sodium") ? "Sodium" : "Minecraft";
        String why;
        // Causes are tested from earliest failure to latest; ties go to the shader, e.g. 40 hooked
        // with 20 unpatched and 20 off target names the shader, while 10 and 30 names the
        // framebuffer.
        if (passes == 0) {
            why = renderer + "'s chunk renderer never ran while aiming, so another mod draws terrain its own way";
        } else if (hooked == 0) {
            why = renderer + "'s chunk renderer ran, but none of its terrain draws reached the scope's draw hook,"
                    + " so another mod sends terrain draws its own way";
        } else if (unpatched >= offTarget) {
            why = "terrain was drawn with a shader that has no scope patch (" + unpatched + " of " + hooked
                    + " draws), so another mod replaced the terrain shader";
        } else {
            why = "terrain was drawn into a different framebuffer than the world's (" + offTarget + " of " + hooked
                    + " draws), so another mod redirects where terrain is drawn";
        }
        Set<String> mods = suspects();
        LOGGER.warn("[TaCZ-SO] The INLINE scope shows no terrain: {} ({} aimed frames, {} chunk passes, {} hooked"
                        + " draws, {} unpatched, {} off target). Other mods that change the chunk renderer: {}",
                why, frames, passes, hooked, unpatched, offTarget, mods.isEmpty() ? "none found" : mods);
        String named = mods.isEmpty() ? "no other mod changes the chunk renderer through mixins"
                : "mods that change the chunk renderer: " + String.join(", ", mods.stream().limit(MAX_NAMED_MODS).toList())
                + (mods.size() > MAX_NAMED_MODS ? " and " + (mods.size() - MAX_NAMED_MODS) + " more (see the log)" : "");
        ScopeNotice.post("The INLINE scope is not drawing terrain inside the lens", why + "; " + named);
    }

    private static Set<String> suspects() {
        Set<String> targets = new HashSet<>();
        for (String name : CHUNK_CLASSES) {
            targets.add(name.replace('/', '.'));
        }
        // Case-insensitive ordering sorts names alphabetically and merges names that differ only
        // by case.
        Set<String> mods = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Config config : Mixins.getConfigs()) {
            IMixinConfig mixins = config.getConfig();
            boolean hits = false;
            for (String target : mixins.getTargets()) {
                // Both sides are converted to dot form, so targets written with slashes or dots
                // both match.
                if (targets.contains(target.replace('/', '.'))) {
                    hits = true;
                    break;
                }
            }
            if (hits) {
                String mod = owner(mixins.getName());
                if (mod != null) mods.add(mod);
            }
        }
        return mods;
    }

    // Returns null for mods that are known to work with the scope; falls back to the config name when no mod file holds it.
    private static String owner(String config) {
        for (IModFileInfo file : ModList.get().getModFiles()) {
            try {
                // Resource lookups that throw are treated as "not in this file"; files declaring
                // no mods are skipped because the first declared mod is used below.
                if (!Files.exists(file.getFile().findResource(config)) || file.getMods().isEmpty()) continue;
            } catch (RuntimeException e) {
                continue;
            }
            IModInfo mod = file.getMods().get(0);
            if (SUPPORTED.contains(mod.getModId())) return null;
            return mod.getDisplayName() + " (" + mod.getModId() + ")";
        }
        return config;
    }
}

/*
 * Declares the mod's two NeoForge config specs and builds both once in the static initializer. The
 * client spec holds each player's optic display options in three sections, "pip", "glass" and
 * "reticle". The common spec holds the server's limits and policies in a "server" section.
 * ModConfigSpec.Builder.configure runs a holder's constructor against a fresh builder and pairs
 * the holder with the finished spec. registerConfigs hands both specs to the mod container.
 * PipSettings then reads CLIENT's options and combines them with the ServerPolicy values before
 * use.
 */
package com.brarira.taczso.config;

import com.brarira.taczso.PipScopeMode;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class TaczSoConfig {

    /**
     * PLAYER defers to the client's own boolean option, ON forces an effect on and makes
     * PipSettings read each option's default, and OFF forces it off. PipSettings.enabled switches
     * over all three constants without a default branch, so a new constant will not compile there
     * until that switch handles it.
     */
    public enum Policy {PLAYER, ON, OFF}

    /**
     * Holds the handles to every client option, each assigned once by the constructor. The push
     * and pop calls around each define give the key path, such as "pip.mode" or "glass.tintColor".
     */
    public static class Client {

        public final ModConfigSpec.EnumValue<PipScopeMode> mode;
        public final ModConfigSpec.DoubleValue realResolutionScale, realMinMagnification;
        public final ModConfigSpec.BooleanValue fakeSmoothSampling, fakeHideScopeInterior;
        public final ModConfigSpec.BooleanValue realRefreshEveryFrame;
        public final ModConfigSpec.DoubleValue gunPullback;
        public final ModConfigSpec.BooleanValue worldBlurEnabled;
        public final ModConfigSpec.DoubleValue worldBlur, worldBlurSights, worldBlurRadius;
        public final ModConfigSpec.BooleanValue glassEnabled;
        /**
         * Both colour strings are checked by isHexColor, so only a value of the form #RRGGBB is
         * accepted.
         */
        public final ModConfigSpec.ConfigValue<String> glassTintColor, glassSightTintColor;
        public final ModConfigSpec.DoubleValue glassTintStrength, glassEdgeDarkening, glassScopeShadow,
                glassReflectionStrength, glassDistortionStrength, glassChromaticAberration,
                glassImperfectionStrength;
        public final ModConfigSpec.BooleanValue reticleEnabled;
        public final ModConfigSpec.DoubleValue reticleGlow, reticleBlur, reticleGhost, reticleParallax,
                reticleDistortion, reticleChromaticAberration;

        /**
         * Each push must be matched by a pop before the next push. Without the pops, the glass and
         * reticle keys would nest inside "pip" and their paths would change.
         */
        public Client(ModConfigSpec.Builder builder) {
            builder.comment("How magnified optics show their image.").push("pip");
            // The mode defaults to INLINE, the only mode its comment does not mark as deprecated.
            mode = builder.comment(
                            "How a magnified optic shows its image.",
                            "OFF: whole-screen zoom (stock TaCZ).",
                            "FAKE (deprecated): crops the already drawn frame into the lens. Cheapest, but adds no detail. Under shader packs the scope tube shows.",
                            "REAL (deprecated): renders the world a second time through the scope. True magnification, roughly double the world cost.",
                            "INLINE: true magnification from a single world render. Works with and without shader packs, and with",
                            "  Sodium, Accelerated Rendering and Distant Horizons.",
                            "  A very fast flick can briefly show a sliver of zoomed image just outside the eyepiece.",
                            "FAKE and REAL are deprecated: they get no new mod support and may be removed. Use INLINE.",
                            "A server can disable this, which forces OFF, and can force or limit the options below.")
                    .defineEnum("mode", PipScopeMode.INLINE);
            // The range allows a quarter to double the screen resolution, and the default of 1.0
            // matches the screen.
            realResolutionScale = builder.comment("REAL only (deprecated). Lens image resolution relative to the screen. Below 1.0 the lens looks soft.")
                    .defineInRange("realResolutionScale", 1.0, 0.25, 2.0);
            // The lower bound equals the default, so 1.0 is both the lowest allowed value and the
            // setting that never falls back to the crop.
            realMinMagnification = builder.comment("REAL and INLINE. Below this magnification the lens uses the cheap FAKE crop instead.", "1.0 always uses true magnification.")
                    .defineInRange("realMinMagnification", 1.0, 1.0, 50.0);
            fakeHideScopeInterior = builder.comment(
                            "FAKE under a shader pack only (deprecated). Raises the lowest magnification so the scope's tube stays out of the lens.",
                            "False keeps the exact magnification but lets the tube show at the low end.")
                    .define("fakeHideScopeInterior", true);
            fakeSmoothSampling = builder.comment("FAKE only (deprecated). True blends pixels (softer), false keeps them square (blocky at high magnification).")
                    .define("fakeSmoothSampling", true);
            realRefreshEveryFrame = builder.comment(
                            "REAL only (deprecated). False reuses the last scope render while the camera is still, which saves FPS but can lag",
                            "behind things moving inside the lens.")
                    .define("realRefreshEveryFrame", true);
            // The upper bound of 0.90 matches the top of the server's maxGunPullback range.
            // PipSettings.gunPullback takes the smaller of this and the server maximum, so 0.35
            // here with a server maximum of 0.2 yields 0.2.
            gunPullback = builder.comment(
                            "INLINE only. While aiming a scope, the gun comes back toward the eye until the eyepiece fills",
                            "this share of the screen's height (0.35 = 35%). Each scope and gun moves by its own amount, so",
                            "they all end up the same size; one already that large is left where it is, and none comes",
                            "nearer the eye than 0.12 blocks. The reticle stays centred and the magnification is unchanged.",
                            "0 keeps TaCZ's position.")
                    .defineInRange("gunPullback", 0.35, 0.0, 0.90);
            worldBlurEnabled = builder.comment("INLINE only. Blurs the world around the optic while aiming. False turns it off for every optic.")
                    .define("worldBlurEnabled", true);
            // Scopes and red dot or holographic sights get separate strengths, worldBlur and
            // worldBlurSights, while worldBlurEnabled above switches both off together.
            worldBlur = builder.comment(
                            "INLINE only. How strongly the world outside a magnified scope blurs while aiming, as the eye",
                            "focuses through the lens. The gun and the lens stay sharp. 0 turns it off for scopes.")
                    .defineInRange("worldBlur", 0.75, 0.0, 1.0);
            worldBlurSights = builder.comment(
                            "INLINE only. How strongly the world blurs while aiming a red dot or holographic sight. The gun",
                            "stays sharp. 0 turns it off for sights.")
                    .defineInRange("worldBlurSights", 0.35, 0.0, 1.0);
            worldBlurRadius = builder.comment("INLINE only. Size of the world blur, in pixels at 1080p.")
                    .defineInRange("worldBlurRadius", 5.0, 0.5, 24.0);
            // Closes the "pip" section so the glass options that follow get their own top-level
            // path.
            builder.pop();

            builder.comment(
                            "INLINE only. Scopes, red dots and holographic sights seen through coated optical glass.",
                            "Only the glass is affected; the scope body and the rest of the screen are not, and the centre",
                            "of the reticle never moves. Every option here applies immediately.")
                    .push("glass");
            // The key "enabled" resolves to "glass.enabled". It does not clash with the reticle's
            // "enabled" because each sits under a different pushed section.
            glassEnabled = builder.comment(
                            "The glass: a tint, light lost toward the edge, the scope's shadow when the eye is off axis,",
                            "coating reflections, and edge distortion, blur, colour fringing and dirt.",
                            "False also turns off the reticle effects.")
                    .define("enabled", true);
            // The third argument is the validator, so a hand-edited value such as "D6EDE4" without
            // the leading # is rejected, while lowercase "#d6ede4" is accepted.
            glassTintColor = builder.comment("Colour a scope's lens coating passes, as #RRGGBB. #FFFFFF is perfectly neutral.")
                    .define("tintColor", "#D6EDE4", TaczSoConfig::isHexColor);
            glassSightTintColor = builder.comment("Colour a red dot or holographic sight's window passes, as #RRGGBB.")
                    .define("sightTintColor", "#CFE6F2", TaczSoConfig::isHexColor);
            glassTintStrength = builder.comment("How strongly the tint colours the image. Above 1 goes past the colour itself. 0 disables it.")
                    .defineInRange("tintStrength", 1.0, 0.0, 4.0);
            glassEdgeDarkening = builder.comment("Light lost toward the edge of the glass, which meets it at a glancing angle. 0 disables it.")
                    .defineInRange("edgeDarkening", 2.0, 0.0, 4.0);
            glassScopeShadow = builder.comment(
                            "Scopes only. The dark crescent of the scope's tube when the eye leaves the eyebox: while",
                            "aiming in, and as the scope sways or kicks off centre. 1 is fully dark. 0 disables it.")
                    .defineInRange("scopeShadow", 0.85, 0.0, 1.0);
            glassReflectionStrength = builder.comment(
                            "Highlights, the coating's coloured sheen, a dim mirror image of the scene and flare ghosts",
                            "from bright lights. 0 disables them.")
                    .defineInRange("reflectionStrength", 2.0, 0.0, 4.0);
            glassDistortionStrength = builder.comment("Stretching and blur near the rim, the reticle included. The centre is never distorted. 0 disables it.")
                    .defineInRange("distortionStrength", 2.0, 0.0, 4.0);
            glassChromaticAberration = builder.comment("Colour fringing near the rim. 0 disables it.")
                    .defineInRange("chromaticAberration", 0.5, 0.0, 4.0);
            glassImperfectionStrength = builder.comment("Out of focus dust, smudges and fingerprints on the glass. 0 disables them.")
                    .defineInRange("imperfectionStrength", 0.5, 0.0, 4.0);
            builder.pop();

            builder.comment(
                            "INLINE only, with the glass on. How reticles look behind the glass: illuminated ones glow, every",
                            "one softens and shifts as the eye leaves the optic's axis, and the glass leaves a faint ghost.",
                            "Aimed and centred, the reticle's aim point stays exactly where TaCZ puts it. Every option here",
                            "applies immediately. Under a shader pack, red dots and holographic sights keep TaCZ's own reticle.")
                    .push("reticle");
            // Resolves to "reticle.enabled". PipSettings.reticleEnabled applies the server's
            // reticle policy to this value on its own, independent of the glass setting.
            reticleEnabled = builder.comment("The reticle effects below.")
                    .define("enabled", true);
            reticleGlow = builder.comment(
                            "Illuminated reticles: a soft halo and an overexposed, whiter core. Stronger in the dark,",
                            "washed out against a bright sky. 0 disables it.")
                    .defineInRange("glow", 1.0, 0.0, 4.0);
            reticleBlur = builder.comment(
                            "A round, out of focus blur of the reticle, growing as the eye leaves the axis and toward",
                            "the rim. 0 keeps it sharp.")
                    .defineInRange("blur", 1.0, 0.0, 4.0);
            reticleGhost = builder.comment(
                            "A faint, soft second image of the reticle, from light bouncing between the lens elements.",
                            "It drifts with the eye. 0 disables it.")
                    .defineInRange("ghost", 0.5, 0.0, 4.0);
            reticleParallax = builder.comment(
                            "How far the reticle drifts across the image when the eye is off axis, as a real sight's",
                            "parallax does. Centred, it does not move. 0 disables it.")
                    .defineInRange("parallax", 1.0, 0.0, 4.0);
            reticleDistortion = builder.comment("The reticle's outer parts bending toward the rim, as seen through the eyepiece's edge. 0 disables it.")
                    .defineInRange("distortion", 1.0, 0.0, 4.0);
            reticleChromaticAberration = builder.comment("Red and blue fringes along the reticle's lines, wider off axis and toward the rim. 0 disables them.")
                    .defineInRange("chromaticAberration", 1.0, 0.0, 4.0);
            builder.pop();
        }
    }

    /**
     * Holds the server-side limits, registered under ModConfig.Type.COMMON rather than CLIENT.
     */
    public static class Common {

        public final ModConfigSpec.BooleanValue pipAllowed;
        /**
         * All three policies default to PLAYER, so each player's own option decides until the
         * server changes them.
         */
        public final ModConfigSpec.EnumValue<Policy> glass, reticle, worldBlur;
        public final ModConfigSpec.DoubleValue maxGunPullback;
        public final ModConfigSpec.DoubleValue maxMagnification;

        public Common(ModConfigSpec.Builder builder) {
            builder.comment(
                            "Enforced on every player who joins this server or world, so no one gains an edge from their own",
                            "client settings. Changes apply to players already online.")
                    .push("server");
            pipAllowed = builder.comment("Allow picture-in-picture scopes. False forces every player to the stock full-screen zoom.")
                    .define("pipAllowed", true);
            glass = builder.comment(
                            "The lens glass (tint, edge darkening, the scope's shadow, reflections, distortion, dirt).",
                            "PLAYER: each player's choice. ON: always on, at the default strengths. OFF: always off.")
                    .defineEnum("glass", Policy.PLAYER);
            reticle = builder.comment(
                            "The reticle effects (glow, blur, ghost, parallax, distortion, fringes). ON needs the glass on.",
                            "PLAYER: each player's choice. ON: always on, at the default strengths. OFF: always off.")
                    .defineEnum("reticle", Policy.PLAYER);
            worldBlur = builder.comment(
                            "The blur of the world around the optic while aiming.",
                            "PLAYER: each player's choice. ON: always on, at the default strengths. OFF: always off.")
                    .defineEnum("worldBlur", Policy.PLAYER);
            // The default of 0.90 equals the top of the client's own range, so by default the
            // server puts no extra bound on a player's pullback.
            maxGunPullback = builder.comment(
                            "The most a player's gunPullback may be: how large the eyepiece may get on screen.",
                            "0 keeps every gun at TaCZ's position.")
                    .defineInRange("maxGunPullback", 0.90, 0.0, 0.90);
            // PipSettings.magnification treats 0 as no limit. A positive maximum below 1 is raised
            // to 1, so 0.5 holds every optic to 1x. A maximum of 4 turns a requested 8x into 4x.
            maxMagnification = builder.comment(
                            "The most any optic may magnify, with or without picture-in-picture. Stronger optics are held",
                            "to this. 0 sets no limit.")
                    .defineInRange("maxMagnification", 0.0, 0.0, 100.0);
            builder.pop();
        }
    }

    /**
     * Serves as the validator for the two tint colour options.
     */
    public static boolean isHexColor(Object value) {
        // The pattern check returns false for any value that is not a String, such as a number
        // read from the file. String.matches must match the whole string, so "#FFF" and
        // "#FFFFFFFF" both fail, and only # followed by exactly six hex digits passes.
        return value instanceof String s && s.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * Assigned once in the static block below, so the holder and its spec always come from the
     * same builder run.
     */
    public static final Common COMMON;
    public static final ModConfigSpec COMMON_SPEC;

    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Each spec gets its own builder, which keeps the server keys out of the client spec and
        // the client keys out of the server spec.
        Pair<Common, ModConfigSpec> commonConfig = new ModConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = commonConfig.getRight();
        COMMON = commonConfig.getLeft();

        // CLIENT is built here in class initialization, before any code reads CLIENT's option
        // handles. The values those handles return still depend on the loaded config file.
        Pair<Client, ModConfigSpec> clientConfig = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT_SPEC = clientConfig.getRight();
        CLIENT = clientConfig.getLeft();
    }

    /**
     * Registers each spec under its own type. This must run during mod setup for the file-backed
     * values to be loaded.
     */
    public static void registerConfigs(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
        container.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);
    }
}

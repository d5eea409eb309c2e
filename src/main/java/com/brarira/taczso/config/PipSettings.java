package com.brarira.taczso.config;

import com.brarira.taczso.network.ServerPolicy;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Resolves each effect's effective setting: the server's policy, and for PLAYER policies the client's
 * own option.
 */
@OnlyIn(Dist.CLIENT)
public final class PipSettings {

    private PipSettings() {
    }

    public static boolean pipAllowed() {
        return ServerPolicy.current().pipAllowed();
    }

    public static boolean glassEnabled() {
        return enabled(ServerPolicy.current().glass(), TaczSoConfig.CLIENT.glassEnabled);
    }

    public static boolean reticleEnabled() {
        return enabled(ServerPolicy.current().reticle(), TaczSoConfig.CLIENT.reticleEnabled);
    }

    public static boolean worldBlurEnabled() {
        return enabled(ServerPolicy.current().worldBlur(), TaczSoConfig.CLIENT.worldBlurEnabled);
    }

    /** A glass option, at its default when the server forces the glass on. */
    public static <T> T glass(ModConfigSpec.ConfigValue<T> option) {
        return value(ServerPolicy.current().glass(), option);
    }

    public static <T> T reticle(ModConfigSpec.ConfigValue<T> option) {
        return value(ServerPolicy.current().reticle(), option);
    }

    public static <T> T worldBlur(ModConfigSpec.ConfigValue<T> option) {
        return value(ServerPolicy.current().worldBlur(), option);
    }

    /**
     * The player's own pullback, bounded by the server's maximum, so a player cannot set a pullback
     * bigger than they are allowed.
     */
    public static double gunPullback() {
        // A player at 0.6 under a server maximum of 0.35 gets 0.35. A maximum of 0 keeps every gun
        // at TaCZ's position.
        return Math.min(TaczSoConfig.CLIENT.gunPullback.get(), ServerPolicy.current().maxGunPullback());
    }

    /**
     * The given magnification, held to the server's maximum (never below 1) when the server sets one
     * above 0.
     */
    public static double magnification(double magnification) {
        double max = ServerPolicy.current().maxMagnification();
        // With a maximum of 0.5 the cap is still 1, so 8x becomes 1x. With a maximum of 4, 8x
        // becomes 4x. Values already under the cap come back unchanged.
        return max > 0.0 ? Math.min(magnification, Math.max(max, 1.0)) : magnification;
    }

    private static boolean enabled(TaczSoConfig.Policy policy, ModConfigSpec.BooleanValue option) {
        // Every Policy value is covered. A null policy throws NullPointerException.
        return switch (policy) {
            case PLAYER -> option.get();
            case ON -> true;
            case OFF -> false;
        };
    }

    private static <T> T value(TaczSoConfig.Policy policy, ModConfigSpec.ConfigValue<T> option) {
        // OFF still returns the player's value, since the effect itself is switched off through
        // enabled.
        return policy == TaczSoConfig.Policy.ON ? option.getDefault() : option.get();
    }
}

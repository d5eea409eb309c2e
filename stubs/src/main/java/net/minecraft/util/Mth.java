// Stand-in for Minecraft 1.21.1's net.minecraft.util.Mth: float maths helpers.
package net.minecraft.util;

public class Mth {
    public static final float TWO_PI = (float) (Math.PI * 2);

    /**
     * Exact Math.sin, whereas Minecraft reads a precomputed table, so results can differ slightly;
     * cos is the same.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }
}

// Stand-in for TaCZ's com.tacz.guns.util.math.MathUtil: the FOV that shows the view magnified.
package com.tacz.guns.util.math;

public class MathUtil {
    public static double magnificationToFov(double magnification, double currentFov) {
        return Math.toDegrees(Math.atan(Math.tan(Math.toRadians(currentFov / 2)) / magnification)) * 2;
    }
}

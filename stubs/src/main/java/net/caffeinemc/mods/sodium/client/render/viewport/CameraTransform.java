// Stand-in for Sodium 0.6's render.viewport.CameraTransform: the camera position in the world.
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
    public final double x, y, z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

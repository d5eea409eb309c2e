// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera: the view's rotation.
package net.minecraft.client;

public class Camera {
    private float xRot;
    private float yRot;

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}

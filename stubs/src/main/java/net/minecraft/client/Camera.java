// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera: the view's eye position and rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private static final double EYE_HEIGHT = 1.62;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;

    /** First person: at the entity's eyes, looking its way. */
    public void setup(Entity entity) {
        position = new Vec3(entity.getX(), entity.getY() + EYE_HEIGHT, entity.getZ());
        xRot = entity.getXRot();
        yRot = entity.getYRot();
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}

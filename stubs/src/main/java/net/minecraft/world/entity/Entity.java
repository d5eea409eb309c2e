// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: position and rotation of an entity.
package net.minecraft.world.entity;

import net.minecraft.core.RegistryAccess;

public abstract class Entity {
    public float yRotO;
    private float yRot;
    private float xRot;
    private double x;
    private double y;
    private double z;

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Nothing moves entities here.
    public void setDeltaMovement(double x, double y, double z) {
    }

    // The level's registries; the stand-in has none.
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }
}

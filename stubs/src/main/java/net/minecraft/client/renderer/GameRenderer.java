// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: the level pass with its projection and
// the core shaders the mod draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final float DEPTH_FAR = 1024.0F;
    // Core shaders, set when the game loads its resources.
    @Nullable
    private static ShaderInstance positionShader;
    @Nullable
    private static ShaderInstance positionTexShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    // Whether renderLevel draws the first-person hand (the hand pass comes with the game).
    private boolean renderHand = true;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return positionShader;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    public void setRenderHand(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        RenderTarget main = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) main.width / Math.max(1, main.height), 0.05F, DEPTH_FAR);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partialTick, true));
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        // The view rotation from the camera, as vanilla builds it.
        Matrix4f view = new Matrix4f().rotationXYZ((float) Math.toRadians(mainCamera.getXRot()),
                (float) Math.toRadians(mainCamera.getYRot() + 180.0F), 0.0F);
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, view, projection);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: the level pass in vanilla's order
// (depth clear, sky, terrain layers) and its Fabulous targets (none here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class LevelRenderer {
    @Nullable
    private RenderTarget translucentTarget;
    @Nullable
    private RenderTarget itemEntityTarget;
    @Nullable
    private RenderTarget particlesTarget;
    @Nullable
    private RenderTarget weatherTarget;
    @Nullable
    private RenderTarget cloudsTarget;

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
        renderSky(frustumMatrix, projectionMatrix, partialTick, camera, false, () -> {
        });
        // Terrain is drawn camera-relative; the scene's camera position comes with the game.
        renderSectionLayer(RenderType.solid(), 0.0, 0.0, 0.0, frustumMatrix, projectionMatrix);
        renderSectionLayer(RenderType.translucent(), 0.0, 0.0, 0.0, frustumMatrix, projectionMatrix);
    }

    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        // The sky comes with the game.
    }

    private void renderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f frustumMatrix,
                                    Matrix4f projectionMatrix) {
        // The terrain comes with the game.
    }

    @Nullable
    public RenderTarget getTranslucentTarget() {
        return translucentTarget;
    }

    @Nullable
    public RenderTarget getItemEntityTarget() {
        return itemEntityTarget;
    }

    @Nullable
    public RenderTarget getParticlesTarget() {
        return particlesTarget;
    }

    @Nullable
    public RenderTarget getWeatherTarget() {
        return weatherTarget;
    }

    @Nullable
    public RenderTarget getCloudsTarget() {
        return cloudsTarget;
    }
}

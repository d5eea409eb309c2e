// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: the level pass in vanilla's order
// (depth clear, sky, terrain layers, entities) over a fixed scene: a striped ground and boxes of distinct colours
// straight ahead at 10, 20, 40 and 80 blocks. No Fabulous targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class LevelRenderer implements net.irisshaders.iris.mixin.LevelRendererAccessor {
    @Override // Iris's accessor (a mixin invoker in Iris): its shadow pass draws the terrain layers.
    public void invokeRenderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f modelView, Matrix4f projection) {
        renderSectionLayer(renderType, x, y, z, modelView, projection);
    }

    /** Boxes: x0, y0, z0, x1, y1, z1 (world +x shows on the left), then RGB. */
    private static final float[][] BOXES = {
            {4.5F, 0, 10, 6, 2.5F, 11.5F, 220, 40, 40},
            {-3.5F, 0, 20, -2, 3, 21.5F, 40, 70, 220},
            {-0.6F, 1.02F, 40, 0.6F, 2.22F, 41.2F, 235, 215, 30},
            {-5, 0, 80, -2, 4, 83, 200, 50, 200}};
    /**
     * None of these targets is ever assigned in this stub, so every target getter returns null; in
     * the game that happens only when Fabulous graphics is off.
     */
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
    @Nullable
    private VertexBuffer solid;

    /**
     * Draws no entities, block entities, particles, weather, clouds or block outline, and
     * renderBlockOutline and lightTexture go unused, unlike the game's renderLevel.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        GL11.glClearColor(0.53F, 0.71F, 0.92F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
        renderSky(frustumMatrix, projectionMatrix, partialTick, camera, false, () -> {
        });
        Vec3 eye = camera.getPosition();
        renderSectionLayer(RenderType.solid(), eye.x, eye.y, eye.z, frustumMatrix, projectionMatrix);
        com.tacz.guns.client.renderer.scope.ScopeThermalRenderer.renderHeat(frustumMatrix, eye); // TaCZ: warm entities
        if (net.neoforged.fml.ModList.get().isLoaded("distanthorizons")) com.seibel.distanthorizons.core.render.LodRenderer.render(frustumMatrix, projectionMatrix, eye);
        if (net.neoforged.fml.ModList.get().isLoaded("flywheel")) dev.engine_room.flywheel.backend.engine.instancing.InstancingEngine.render(frustumMatrix, projectionMatrix, eye);
        if (net.neoforged.fml.ModList.get().isLoaded("acceleratedrendering")) com.github.argon4w.acceleratedrendering.core.buffers.accelerated.AcceleratedBufferSource.drawBuffers(frustumMatrix, projectionMatrix, eye);
        renderSectionLayer(RenderType.translucent(), eye.x, eye.y, eye.z, frustumMatrix, projectionMatrix);
        if (net.neoforged.fml.ModList.get().isLoaded("lambent")) com.brarira.lambent.client.render.LightRenderer.afterLevel(frustumMatrix, projectionMatrix, eye);
        if (net.neoforged.fml.ModList.get().isLoaded("luxium")) com.brarira.luxium.LuxiumEffects.afterLevel(frustumMatrix, projectionMatrix, eye);
    }

    // The sky is the clear colour here.
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        // Only the fog callback runs: no sky dome, sun, moon or stars are drawn, where the game's
        // renderSky draws them.
        skyFogSetup.run();
    }

    /** Draws one terrain layer camera-relative; the scene has solid terrain only. */
    private void renderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f frustumMatrix,
                                    Matrix4f projectionMatrix) {
        if (net.neoforged.fml.ModList.get().isLoaded("sodium")) { // Sodium draws the terrain layers in place of vanilla's
            net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer.instance().drawChunkLayer(renderType, LevelRenderer::buildScene,
                    new net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices(projectionMatrix, frustumMatrix), x, y, z);
            return;
        }
        // Every layer but solid is skipped, and the position arguments only offset the one fixed
        // buffer, where the game draws each visible section's compiled buffer for the layer.
        if (renderType != RenderType.solid()) {
            return;
        }
        if (solid == null) {
            solid = buildScene();
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        solid.bind();
        solid.drawWithShader(new Matrix4f(frustumMatrix).translate((float) -x, (float) -y, (float) -z), projectionMatrix,
                GameRenderer.getRendertypeSolidShader());
        VertexBuffer.unbind();
    }

    private static VertexBuffer buildScene() {
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(65536)) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Ground stripes every 10 blocks.
            for (int z = -50; z < 400; z += 10) {
                int g = (z / 10 & 1) == 0 ? 150 : 130;
                quad(b, new float[]{200, 0, z, -200, 0, z, -200, 0, z + 10, 200, 0, z + 10}, g - 55, g, g - 80);
            }
            for (float[] c : BOXES) {
                float x0 = c[0], y0 = c[1], z0 = c[2], x1 = c[3], y1 = c[4], z1 = c[5];
                int r = (int) c[6], g = (int) c[7], bl = (int) c[8];
                quad(b, new float[]{x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, r, g, bl);
                quad(b, new float[]{x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, r * 9 / 10, g * 9 / 10, bl * 9 / 10);
                quad(b, new float[]{x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, r * 3 / 4, g * 3 / 4, bl * 3 / 4);
                quad(b, new float[]{x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}, r * 3 / 4, g * 3 / 4, bl * 3 / 4);
            }
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(b.buildOrThrow());
            VertexBuffer.unbind();
            return buffer;
        }
    }

    private static void quad(BufferBuilder b, float[] v, int r, int g, int bl) {
        for (int i = 0; i < 12; i += 3) {
            b.addVertex(v[i], v[i + 1], v[i + 2]).setColor(r, g, bl, 255);
        }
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

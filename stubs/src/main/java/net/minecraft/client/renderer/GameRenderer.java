// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: the core shaders, the level pass with
// its projection, and the first-person hand.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.tacz.guns.client.event.CameraSetupEvent;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import org.apache.commons.lang3.tuple.Pair;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

public class GameRenderer {
    /**
     * A fixed far plane for every projection, where the game's GameRenderer derives it from the
     * render distance.
     */
    private static final float DEPTH_FAR = 1024.0F;
    @Nullable
    private static ShaderInstance positionShader;
    @Nullable
    private static ShaderInstance positionColorShader;
    @Nullable
    private static ShaderInstance positionTexShader;
    @Nullable
    private static ShaderInstance rendertypeSolidShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final List<ShaderInstance> shaders = new ArrayList<>();
    private boolean renderHand = true;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return positionShader;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    @Nullable
    public static ShaderInstance getRendertypeSolidShader() {
        // Iris's pack program in its place while a shader pack draws the level or its shadow pass.
        var iris = net.neoforged.fml.ModList.get().isLoaded("iris") ? net.irisshaders.iris.Iris.getPipeline() : null;
        return iris != null && iris.getSolidShader() != null ? iris.getSolidShader() : rendertypeSolidShader;
    }

    /** Loads the core shaders, lets the mods add theirs (RegisterShadersEvent), then hands each to its callback. */
    public void reloadShaders(ResourceProvider provider) {
        // Only four core shaders are loaded here, where the game loads its full set of core
        // shaders before posting RegisterShadersEvent.
        List<Pair<ShaderInstance, Consumer<ShaderInstance>>> loaded = new ArrayList<>();
        try {
            loaded.add(Pair.of(core(provider, "position", DefaultVertexFormat.POSITION), s -> positionShader = s));
            loaded.add(Pair.of(core(provider, "position_color", DefaultVertexFormat.POSITION_COLOR), s -> positionColorShader = s));
            loaded.add(Pair.of(core(provider, "position_tex", DefaultVertexFormat.POSITION_TEX), s -> positionTexShader = s));
            loaded.add(Pair.of(core(provider, "rendertype_solid", DefaultVertexFormat.POSITION_COLOR), s -> rendertypeSolidShader = s));
        } catch (IOException e) {
            loaded.forEach(pair -> pair.getLeft().close());
            throw new UncheckedIOException("Could not reload shaders", e);
        }
        ModLoader.postModBusEvent(new RegisterShadersEvent(provider, loaded));
        shaders.forEach(ShaderInstance::close);
        shaders.clear();
        for (Pair<ShaderInstance, Consumer<ShaderInstance>> pair : loaded) {
            shaders.add(pair.getLeft());
            pair.getRight().accept(pair.getLeft());
        }
    }

    private static ShaderInstance core(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        return new ShaderInstance(provider, ResourceLocation.withDefaultNamespace(name), format);
    }

    public void setRenderHand(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        // The setting is taken without the game's FOV modifier for sprinting and speed effects and
        // without its death and underwater adjustments.
        double fov = useFovSetting ? minecraft.options.fov().get() : 70.0;
        // NeoForge's ViewportEvent.ComputeFov, which TaCZ answers with its scope zoom.
        return CameraSetupEvent.applyScopeMagnification(fov, partialTick, useFovSetting);
    }

    public Matrix4f getProjectionMatrix(double fov) {
        RenderTarget main = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) main.width / Math.max(1, main.height), 0.05F, DEPTH_FAR);
    }

    public void render(DeltaTracker deltaTracker) {
        // Only the level is drawn, with no GUI, screen or overlay pass, unlike the game's render.
        renderLevel(deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.player);
        Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partialTick, true));
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        // The view rotation from the camera, as vanilla builds it.
        Matrix4f view = new Matrix4f().rotationXYZ((float) Math.toRadians(mainCamera.getXRot()),
                (float) Math.toRadians(mainCamera.getYRot() + 180.0F), 0.0F);
        // Iris: the pipeline around the level (begin, shadow pass; the hand depth and the composites at finalize).
        net.irisshaders.iris.pipeline.IrisRenderingPipeline iris = net.neoforged.fml.ModList.get().isLoaded("iris")
                ? net.irisshaders.iris.Iris.beginLevel(minecraft.levelRenderer, mainCamera) : null;
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, view, projection);
        if (iris != null) {
            iris.beginHand();
            iris.finalizeLevelRendering();
        }
        if (renderHand) {
            RenderSystem.depthMask(true);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
            renderItemInHand(mainCamera, partialTick, view);
        }
    }

    /** The hand at its own field of view (not zoomed); NeoForge's RenderHandEvent goes to TaCZ's gun renderer. */
    private void renderItemInHand(Camera camera, float partialTick, Matrix4f frustumMatrix) {
        // No view bobbing or hurt tilt is applied to the hand here, which the game's
        // renderItemInHand adds.
        RenderSystem.setProjectionMatrix(getProjectionMatrix(getFov(camera, partialTick, false)), VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        FirstPersonRenderGunEvent.onRenderHand(new PoseStack(), partialTick);
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}

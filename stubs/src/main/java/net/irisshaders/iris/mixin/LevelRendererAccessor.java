// Stand-in for Iris's net.irisshaders.iris.mixin.LevelRendererAccessor: Iris's view of the LevelRenderer (the game's LevelRenderer implements it).
package net.irisshaders.iris.mixin;

import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;

public interface LevelRendererAccessor {
    void invokeRenderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f modelView, Matrix4f projection);
}

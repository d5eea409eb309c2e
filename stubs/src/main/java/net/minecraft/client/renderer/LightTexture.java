// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: only a type in renderLevel's descriptor.
package net.minecraft.client.renderer;

public class LightTexture {
}

// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager: the client's resource provider.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}

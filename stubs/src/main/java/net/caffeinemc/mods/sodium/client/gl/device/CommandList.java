// Stand-in for Sodium 0.6's gl.device.CommandList: starts draws over a vertex array (Sodium passes a GlTessellation).
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList {
    /** Binds the vertex array and the element buffer the draws index into. */
    DrawCommandList beginTessellating(int vertexArray, int elementBuffer);
}

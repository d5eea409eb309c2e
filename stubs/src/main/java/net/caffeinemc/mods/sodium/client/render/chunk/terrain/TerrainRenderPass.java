// Stand-in for Sodium 0.6's render.chunk.terrain.TerrainRenderPass (the game sets the layer's GL state).
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private final boolean translucent;
    private final boolean fragmentDiscard;

    public TerrainRenderPass(boolean translucent, boolean fragmentDiscard) {
        this.translucent = translucent;
        this.fragmentDiscard = fragmentDiscard;
    }

    public boolean isTranslucent() {
        return this.translucent;
    }

    public boolean supportsFragmentDiscard() {
        return this.fragmentDiscard;
    }
}

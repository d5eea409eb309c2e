// Stand-in for Lambent's com.brarira.lambent.client.render.LightRenderer, written only from taczso's callers.
package com.brarira.lambent.client.render;

public final class LightRenderer {
    private LightRenderer() {}

    /** Lambent's light pass after the level; nothing to light until the stand-in game has a level. */
    public static void afterLevel() {
    }
}

// Stand-in for Sodium 0.6's gl.tessellation.GlIndexType.
package net.caffeinemc.mods.sodium.client.gl.tessellation;

import org.lwjgl.opengl.GL11C;

public enum GlIndexType {
    /**
     * Only the 32-bit type here; Sodium's enum also has unsigned byte and unsigned short types.
     */
    UNSIGNED_INT(GL11C.GL_UNSIGNED_INT);

    private final int id;

    GlIndexType(int id) {
        this.id = id;
    }

    public int getFormatId() {
        return this.id;
    }
}
